/*
 * Holds the fields parsePhoto copies from one photo message.
 */
package com.alvilin.weixin.data;

public final class WeixinPhoto {
	public String pid;
	public String category;
	/** 图片所对应的用户 */
	public String openid;
	/** 图片所对应的地址 */
	public String imgUrl;
}
