package com.alvilin.weixin.data;

/**
 * The WeChat settings parsed from AppSettings.weixinConfig.
 * showInMyFav defaults to false, and myFavImageUrl and detailImageUrl start as null.
 */
public final class WeixinConfig {
	public String myFavImageUrl;
	public String detailImageUrl;
	public boolean showInMyFav = false;
}
