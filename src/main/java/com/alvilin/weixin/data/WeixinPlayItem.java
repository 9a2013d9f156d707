/*
 * Holds the fields parseItem copies from one play message.
 */
package com.alvilin.weixin.data;

public final class WeixinPlayItem {
	public String pid;
	public int category;
	public String index;
	public String title;
	/** 用户的openid */
	public String openid;
}
