/*
 * Fetches ad JSON from the /api/ads endpoint, stores it with its lastmodified stamp in the
 * "alvilin_ads" shared preferences, and mirrors its fields into one static VideoDetailInfo.
 * refreshAd fills that object from the network, while getAdInfo and isAdEnabled rebuild it from
 * the stored JSON when nothing has set it yet. A weixin config is parsed from
 * AppSettings.weixinConfig, either by loadWeixinConfig, which also evicts cached images, or lazily
 * by isWeixinEnabled. Both of those share the static weixinConfig field. fetchAdStatus only checks
 * that the endpoint returns parseable JSON and stores nothing.
 */
package com.alvilin.livevideo.support;

import android.content.Context;

import com.alvilin.common.api.HttpBaseApi;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.common.entity.livevideo.VideoDetailInfo;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.weixin.data.WeixinConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdController {
    /**
     * Shared by refreshAd, getAdInfo and isAdEnabled; null until one of the first two builds it.
     */
    private static VideoDetailInfo adInfo;
    private static WeixinConfig weixinConfig;

    public static void refreshAd(Context ctx) {
        if (ctx == null || ctx.isRestricted()) {
            return;
        }

        long currentLastModified = 0;
        // The default of 0 means that on the first run any positive server stamp counts as newer.
        currentLastModified = ctx.getSharedPreferences("alvilin_ads", Context.MODE_PRIVATE)
                .getLong("lastmodified", 0);
        String oldAdContent = getPrefString(ctx, "dataJson");

        // A blank result skips the whole update, so adInfo and the stored values stay as they
        // were.
        String result = HttpBaseApi.fetchCached(getAdUrl());
        LogUtil.launchVerbose("AlvilinAdController", "checkAd result = " + result);
        if (!StringUtil.isBlank(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // A missing lastmodified key throws here, and the catch below leaves everything
                // unchanged.
                long serverLastModified = jsonObject.getLong("lastmodified");
                // Updates when the server stamp is newer, or when no JSON is stored at all.
                // Example: stored 100, server 100, JSON stored → skipped; the same stamps with
                // nothing stored → updated.
                if(currentLastModified <  serverLastModified || StringUtil.isBlank(oldAdContent)) {
                    // A server stamp of 0 is not written, so the stored stamp keeps its old value
                    // even though the JSON is replaced.
                    if (serverLastModified != 0) {
                        ctx.getSharedPreferences("alvilin_ads", Context.MODE_PRIVATE).edit()
                                .putLong("lastmodified", serverLastModified).commit();
                    }
                    if (!StringUtil.isBlank(result)) {
                        ctx.getSharedPreferences("alvilin_ads", Context.MODE_PRIVATE).edit()
                                .putString("dataJson", result).commit();
                    }

                    // The preferences are already written at this point, so a response missing one
                    // of the keys below is still stored for getAdInfo, while the in-memory adInfo
                    // is left untouched.
                    String adsWelcomeUrl = jsonObject.getString("ads_welcome_pic"); // 开始页url
                    String adsDetailUrl = jsonObject.getString("ads_detail_pic");
                    String adsTitle = jsonObject.getString("ads_title");
                    // getInt throws if the key is missing, which stops
                    // the update before adInfo is touched.
                    int adsStatus = jsonObject.getInt("ads_status");
                    String adsSubtitle = jsonObject.getString("ads_subtitle");
                    // The value is discarded; the call only makes a missing weixin_status key
                    // abort the update, as ads_status does.
                    jsonObject.getInt("weixin_status");


                    // The existing instance is reused, so callers already holding it from
                    // getAdInfo see the new values.
                    if(adInfo == null) {
                        adInfo = new VideoDetailInfo();
                    }
                    adInfo.imageUrl = adsDetailUrl;
                    // programId carries the welcome picture URL, and pageUrl (below) carries the
                    // subtitle.
                    adInfo.programId = adsWelcomeUrl;
                    adInfo.description = adsTitle;
                    // hidden carries ads_status == 1. Here selected is always false; getAdInfo
                    // instead derives it from weixin_status.
                    adInfo.hidden= adsStatus == 1;
                    adInfo.pageUrl= adsSubtitle;
                    adInfo.selected=  false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces weixinConfig with a new object whenever the setting is non-blank. If the key is
     * absent, that object keeps its default fields.
     */
    public static void loadWeixinConfig(Context ctx) {
        String result = AppSettings.weixinConfig;
        LogUtil.launchVerbose("weixin", "WEIXIN_CONFIG_JSON = " + result);

        try {
            if(!StringUtil.isBlank(result)) {

                weixinConfig = new WeixinConfig();
                JSONObject jObj = new JSONObject(result);
                // Checks the raw string for the key before reading. Without the key, none of the
                // three fields is assigned.
                if(result.contains("show_in_myfav_status")) {

                    weixinConfig.showInMyFav = jObj.optInt("show_in_myfav_status") == 1;
                    weixinConfig.myFavImageUrl = jObj.optString("show_in_myfav_img");
                    weixinConfig.detailImageUrl = jObj.optString("weixin_detail_img");

                    // Evicts the disk entries for both image URLs, but only when the config is
                    // shown and the URL is non-blank.
                    if (weixinConfig.showInMyFav) {
                        if (!StringUtil.isBlank(weixinConfig.myFavImageUrl)) {
                            ImageFetcher.getMetro(ctx).removeDiskEntry(weixinConfig.myFavImageUrl);
                        }
                        if (!StringUtil.isBlank(weixinConfig.detailImageUrl)) {
                            ImageFetcher.getMetro(ctx).removeDiskEntry(weixinConfig.detailImageUrl);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取ad状态
     * return -1网络异常，0获取成功
     */
    public static int fetchAdStatus(Context ctx) {
        // Returns -1 for a null or restricted context, a blank response or unparseable JSON.
        // Otherwise it returns 0, and nothing is stored or applied.
        int status = -1;
        if (ctx == null || ctx.isRestricted()) {
            return status;
        }

        String result = HttpBaseApi.fetchCached(getAdUrl());
        LogUtil.launchVerbose("AlvilinAdController", "checkAd result = " + result);
        if (!StringUtil.isBlank(result)) {
            try {
                new JSONObject(result);
                status = 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    /**
     * Returns "" for a null key or a missing preference.
     */
    private static String getPrefString(Context ctx, String key) {
        // Every read goes to the same "alvilin_ads" file that refreshAd writes.
        String value = "";
        if (key == null)
            return value;

        value = ctx.getSharedPreferences("alvilin_ads", Context.MODE_PRIVATE).getString(key, "");

        return value;
    }

    /**
     * Parses the stored JSON only while adInfo is null. Unlike refreshAd, it sets selected from
     * weixin_status. On a JSON error, the fields set before the failing key keep their values, and
     * that partial object stays cached.
     */
    public static VideoDetailInfo getAdInfo(Context ctx) {
        if(adInfo == null) {
            String oldAdContent = getPrefString(ctx, "dataJson");
            // adInfo is assigned before parsing, so this method never returns null, even with no
            // stored JSON.
            adInfo =new VideoDetailInfo();
            if(!StringUtil.isBlank(oldAdContent)) {
                try {
                    JSONObject jsonObject = new JSONObject(oldAdContent);
                    adInfo.programId = jsonObject.getString("ads_welcome_pic"); // 开始页url
                    adInfo.description = jsonObject.getString("ads_title");
                    adInfo.imageUrl = jsonObject.getString("ads_detail_pic");
                    adInfo.hidden= jsonObject.getInt("ads_status") == 1;
                    adInfo.pageUrl= jsonObject.getString("ads_subtitle");
                    adInfo.selected=  jsonObject.getInt("weixin_status") == 1;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return adInfo;
    }
    /**
     * getAdInfo always leaves adInfo non-null, which is why the dereference below can follow it.
     */
    public static boolean isAdEnabled(Context ctx){
        if(adInfo==null){
            getAdInfo(ctx);
        }
        // hidden carries ads_status == 1.
        return adInfo.hidden;
    }
    /**
     * After the first call, the cached config answers without reparsing. Unlike loadWeixinConfig,
     * this path evicts no images.
     */
    public static boolean isWeixinEnabled() {
        if(weixinConfig != null) {
            return weixinConfig.showInMyFav;
        }
        String result = AppSettings.weixinConfig;
        weixinConfig = new WeixinConfig();
        try {
            if (!StringUtil.isBlank(result)){
                JSONObject jObj = new JSONObject(result);
                if (result.contains("show_in_myfav_status")) {

                    weixinConfig.showInMyFav = jObj.optInt("show_in_myfav_status") == 1;
                    weixinConfig.myFavImageUrl = jObj.optString("show_in_myfav_img");
                    weixinConfig.detailImageUrl = jObj.optString("weixin_detail_img");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // If the setting is blank or lacks the key, this returns the WeixinConfig default for
        // showInMyFav.
        return weixinConfig.showInMyFav;
    }
    private static String getAdUrl() {
        // Built from the configured gvod domain on each call.
        return AppSettings.withHttpPrefix(HttpSettings.gvodDomain).append("/api/ads").toString();
    }

    public static WeixinConfig getWeixinConfig() {
        // Null until loadWeixinConfig or isWeixinEnabled has run.
        return weixinConfig;
    }
}
