/*
 * Downloads a JSON configuration from the gvod domain's /api/config endpoint and pushes its live
 * TV and on-demand video playback settings into LauncherSettings. updateConfig compares each
 * server section with the last saved response, which it reads from the system setting
 * "doule_local_config_string". It applies only the keys whose string value differs, or every key
 * when nothing is saved. The apply helpers turn server words such as "enable", "hardware" or "hd"
 * into small integer codes, and unrecognised words are logged but write nothing. When anything
 * changed, the raw response is saved through LauncherSettings so the next call diffs against it.
 */
package com.alvilin.common.api;

import android.content.Context;
import android.provider.Settings;

import com.alvilin.common.config.AppSettings;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.mediacenter.player.AbsMediaPlayer;

import org.json.JSONObject;

public final class ConfigApi {
    /**
     * The locally stored region wins; the "doule_local_region" system setting is consulted only
     * when it is blank, and its result is returned as is, even if that is blank too.
     */
    public static String getRegion(Context context) {
        String regionString = LauncherSettings.getLocalRegion(context);
        if (StringUtil.isBlank(regionString)) {
            regionString = SystemUtil.getSystemSetting(context, "doule_local_region");
        }
        return regionString;
    }

    /**
     * Returns false when the body is blank, which fetchString produces for non-200 statuses and
     * network errors, or when any exception is thrown; otherwise it returns true.
     */
    public static boolean updateConfig(Context context) {
        try {
            StringBuilder jsonUrl = AppSettings.withHttpPrefix(HttpSettings.gvodDomain)
                    .append("/api/config?");
            String jsonString = HttpBaseApi.fetchString(jsonUrl.toString());
            LogUtil.launchVerbose("ConfigApi", "getVideoPlayConfig response :" + jsonString);
            if (!StringUtil.isBlank(jsonString)) {
                JSONObject jsonObj = new JSONObject(jsonString);
                // optInt yields 0 when "state_code" is missing, so a response without it skips all
                // updates but still returns true below.
                int rc = jsonObj.optInt("state_code");
                if (1 == rc) {
                    JSONObject serverLiveTvInfos = jsonObj.optJSONObject("livetv");
                    JSONObject serverVodInfos = jsonObj.optJSONObject("livevideo");

                    boolean tmpChanged = false;
                    String localConfig = Settings.System.getString(context.getContentResolver(),
                            "doule_local_config_string");
                    if (!StringUtil.isBlank(localConfig)) {
                        JSONObject localJson = new JSONObject(localConfig);
                        // The two helpers run as separate statements before their results are
                        // combined, so the video section is always applied; folding both calls
                        // into one || expression would skip applyVideoChanges whenever live TV
                        // changed.
                        tmpChanged = applyLiveTvChanges(context, localJson.optJSONObject("livetv"), serverLiveTvInfos);
                        boolean vodChanged = applyVideoChanges(context, localJson.optJSONObject("livevideo"), serverVodInfos);
                        if (tmpChanged || vodChanged) {
                            tmpChanged = true;
                        } else {
                            tmpChanged = false;
                        }
                    } else {
                        // With no saved copy, each helper gets a null local section and applies
                        // every key of its server section, reporting a change whenever that
                        // section exists.
                        tmpChanged = applyLiveTvChanges(context, null, serverLiveTvInfos);
                        boolean vodChanged = applyVideoChanges(context, null, serverVodInfos);
                        if (tmpChanged || vodChanged) {
                            tmpChanged = true;
                        } else {
                            tmpChanged = false;
                        }
                    }
                    if (tmpChanged) {
                        LogUtil.info("ConfigApi", "server confing changed!!!!!!!!!");
                        // The whole raw response is stored, not only the two sections, and it
                        // becomes the baseline for the next comparison.
                        LauncherSettings.setLocalConfigString(context, jsonString);
                    } else {
                        LogUtil.info("ConfigApi", "server confing not changed!!!!!!!!!");
                    }
                }
                // any non-empty server answer counts as success, whether or not the config changed
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing the saved copy after a failure, such as malformed JSON in the response or
            // in the saved string, makes the next call treat every key as new and reapply it.
            LauncherSettings.setLocalConfigString(context, "");
            LogUtil.info("ConfigApi", "some error occur reset local config string!!");
        }
        return false;
    }

    /**
     * Diffs the "livevideo" section key by key and reports whether any of decode, auto_decode,
     * definition or cache differs. A missing server section returns false and writes nothing.
     * optString turns an absent key into "". For example, a saved decode of "hardware" with no
     * decode from the server counts as a change, yet applyDecode("") matches no branch and leaves
     * the setting untouched.
     */
    private static boolean applyVideoChanges(Context context, JSONObject localVodInfos, JSONObject serverVodInfos) {
        boolean hasChanged = false;
        if (serverVodInfos != null) {
            String decode = serverVodInfos.optString("decode");
            String autoDecode = serverVodInfos.optString("auto_decode");
            String hd = serverVodInfos.optString("definition");
            String cacheVideo = serverVodInfos.optString("cache");
            if (localVodInfos == null) {
                hasChanged = true;
                applyDecode(decode, false, context);
                applyAutoDecode(autoDecode, false, context);
                applyDefinition(context, hd);
                applyVideoCache(context, cacheVideo);
            } else {
                if (!StringUtil.isEqual(localVodInfos.optString("decode"), decode)) {
                    hasChanged = true;
                    applyDecode(decode, false, context);
                }
                if (!StringUtil.isEqual(localVodInfos.optString("auto_decode"), autoDecode)) {
                    hasChanged = true;
                    applyAutoDecode(autoDecode, false, context);
                }
                if (!StringUtil.isEqual(localVodInfos.optString("definition"), hd)) {
                    hasChanged = true;
                    applyDefinition(context, hd);
                }
                if (!StringUtil.isEqual(localVodInfos.optString("cache"), cacheVideo)) {
                    hasChanged = true;
                    applyVideoCache(context, cacheVideo);
                }
            }
        }
        return hasChanged;
    }

    /**
     * Same per-key diff as applyVideoChanges for the "livetv" section, but with p2p in place of
     * definition, and with the decode helpers told to write the TV decoder settings.
     */
    private static boolean applyLiveTvChanges(Context context, JSONObject localTvInfos, JSONObject serverTvInfos) {
        boolean hasChanged = false;
        if (serverTvInfos != null) {
            String decode = serverTvInfos.optString("decode");
            String autoDecode = serverTvInfos.optString("auto_decode");
            String supportP2p = serverTvInfos.optString("p2p");
            String cacheVideo = serverTvInfos.optString("cache");

            if (localTvInfos == null) {
                hasChanged = true;
                applyDecode(decode, true, context);
                applyAutoDecode(autoDecode, true, context);
                applyP2p(context, supportP2p);
                applyTvCache(context, cacheVideo);
            } else {
                hasChanged = false;
                if (!StringUtil.isEqual(localTvInfos.optString("decode"), decode)) {
                    hasChanged = true;
                    applyDecode(decode, true, context);
                }
                if (!StringUtil.isEqual(localTvInfos.optString("auto_decode"), autoDecode)) {
                    hasChanged = true;
                    applyAutoDecode(autoDecode, true, context);
                }
                if (!StringUtil.isEqual(localTvInfos.optString("p2p"), supportP2p)) {
                    hasChanged = true;
                    applyP2p(context, supportP2p);
                }
                if (!StringUtil.isEqual(localTvInfos.optString("cache"), cacheVideo)) {
                    hasChanged = true;
                    applyTvCache(context, cacheVideo);
                }
            }
        }
        return hasChanged;
    }

    /**
     * The codes run opposite to the words: "enable" stores 0 and "disable" stores 1,
     * case-insensitively. Any other value stores nothing but is still logged as a change.
     */
    private static void applyP2p(Context context, String supportP2p) {
        if ("enable".equalsIgnoreCase(supportP2p)) {
            LauncherSettings.setP2pMode(context, 0);
        } else if ("disable".equalsIgnoreCase(supportP2p)) {
            LauncherSettings.setP2pMode(context, 1);
        }
        LogUtil.info("ConfigApi", "live tv p2p support changed to :" + supportP2p);
    }

    /**
     * "enable" maps to 0 and "disable" to 1, matching the p2p convention. Other values leave the
     * video caching setting unchanged.
     */
    private static void applyVideoCache(Context context, String cacheVideo) {
        if ("enable".equalsIgnoreCase(cacheVideo)) {
            LauncherSettings.setSupportVideoCaching(context, 0);
        } else if ("disable".equalsIgnoreCase(cacheVideo)) {
            LauncherSettings.setSupportVideoCaching(context, 1);
        }
        LogUtil.info("ConfigApi", "video cache changed to :" + cacheVideo);
    }

    /**
     * Same 0/1 mapping as applyVideoCache, written to the TV caching setting.
     */
    private static void applyTvCache(Context context, String cacheTv) {
        if ("enable".equalsIgnoreCase(cacheTv)) {
            LauncherSettings.setSupportTvCaching(context, 0);
        } else if ("disable".equalsIgnoreCase(cacheTv)) {
            LauncherSettings.setSupportTvCaching(context, 1);
        }
        LogUtil.info("ConfigApi", "tv cache changed to :" + cacheTv);
    }

    /**
     * Maps the definition word to a code from 0 to 4 in the order default, sd, hd, super, real,
     * ignoring case, so "HD" stores 2. Unknown words store nothing.
     */
    private static void applyDefinition(Context context, String videoDefinition) {
        if ("default".equalsIgnoreCase(videoDefinition)) {
            LauncherSettings.setVideoSmartDefinition(context, 0);
        } else if ("sd".equalsIgnoreCase(videoDefinition)) {
            LauncherSettings.setVideoSmartDefinition(context, 1);
        } else if ("hd".equalsIgnoreCase(videoDefinition)) {
            LauncherSettings.setVideoSmartDefinition(context, 2);
        } else if ("super".equalsIgnoreCase(videoDefinition)) {
            LauncherSettings.setVideoSmartDefinition(context, 3);
        } else if ("real".equalsIgnoreCase(videoDefinition)) {
            LauncherSettings.setVideoSmartDefinition(context, 4);
        }
        LogUtil.info("ConfigApi", "video definition changed to :" + videoDefinition);
    }

    /**
     * "software" (0) is stored only when AbsMediaPlayer reports soft-decode support. Otherwise
     * that request falls through both branches and the current decoder setting is kept. "hardware"
     * stores 1, and isLiveTv selects the TV or video setter.
     */
    private static void applyDecode(String decode, boolean isLiveTv, Context context) {
        if (isLiveTv) {
            LogUtil.info("ConfigApi", "livetv decode changed to :" + decode);
        } else {
            LogUtil.info("ConfigApi", "livevideo decode changed to :" + decode);
        }
        if ("software".equalsIgnoreCase(decode) && AbsMediaPlayer.isSupportSoftDecode()) {
            if (isLiveTv) {
                LauncherSettings.setTvDecoder(context, 0);
            } else {
                LauncherSettings.setVideoDecoder(context, 0);
            }
        } else if ("hardware".equalsIgnoreCase(decode)) {
            if (isLiveTv) {
                LauncherSettings.setTvDecoder(context, 1);
            } else {
                LauncherSettings.setVideoDecoder(context, 1);
            }
        }
    }

    /**
     * "enable" stores 0 and "disable" stores 1 in the TV or video smart-decoder setting chosen by
     * isLiveTv; other values only produce the log line.
     */
    private static void applyAutoDecode(String value, boolean isLiveTv, Context context) {
        if (isLiveTv) {
            LogUtil.info("ConfigApi", "livetv autodecode changed to :" + value);
        } else {
            LogUtil.info("ConfigApi", "livevideo autodecode changed to :" + value);
        }
        if ("enable".equalsIgnoreCase(value)) {
            if (isLiveTv) {
                LauncherSettings.setTvSmartDecoder(context, 0);
            } else {
                LauncherSettings.setVideoSmartDecoder(context, 0);
            }
        } else if ("disable".equalsIgnoreCase(value)) {
            if (isLiveTv) {
                LauncherSettings.setTvSmartDecoder(context, 1);
            } else {
                LauncherSettings.setVideoSmartDecoder(context, 1);
            }
        }
    }
}
