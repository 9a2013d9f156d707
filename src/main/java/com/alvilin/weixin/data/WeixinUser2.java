package com.alvilin.weixin.data;

/**
 * subscribed defaults to false, and openid and nickname start as null.
 */
public final class WeixinUser2 {
	public String openid;
	public String nickname;
	public boolean subscribed = false;
}
