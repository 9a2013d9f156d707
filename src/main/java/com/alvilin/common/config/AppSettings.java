/*
 * Holds app-wide tuning values as mutable public static fields, each with a compiled-in default,
 * and refreshes them from three sources. loadSettings reads each key from UmengConfig.
 * loadLocalSettings reads the same keys from ParamsStore, checking each with a string, JSON or int
 * verifier. update applies a map of freshly fetched params, keeping the old value when a string is
 * blank or an int is zero. Most reads pass the field's current value as the fallback, so values
 * layer in the order the loaders run. Each source re-derives the decode detection fields through
 * parseDecodeConfig after decodeConfig may have changed.
 */
package com.alvilin.common.config;

import android.content.Context;
import android.util.Log;

import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.UmengConfig;
import com.alvilin.onlineparams.ParamsStore;
import com.alvilin.verify.json.DefaultVerifier;
import com.alvilin.verify.json.IntValidator;
import com.alvilin.verify.json.JsonVerifier;

import java.util.Map;

import org.json.JSONObject;

/**
 * A wrapper class of app settings.
 */
public final class AppSettings {
    /******************************************************************************
     * Public settings
     ******************************************************************************
     */

    /** The live tv sync interval in millisecond. */
    public static int liveTvSyncInterval = 30 * 60 * 1000;
    /** The webox device name. */
    public static String weboxDeviceName = "we10,we20,we20s,we20c,we20mg";
    /**
     * The webox devices that not support mirror on player first time.
     * Use comma to seperate each device name.
     */
    public static String noMirrorDeviceName = "HM 1SW";
    /** The hardware decode device name. */
    public static String hardwareDecodeDevices = "MiBOX,MiTV,Skyworth 8R93 E660E,Skyworth 8R96 E660E,XMATE_A10S,SoftwinerEvb,we,godbox,Skyworth 8K9,Android on mt,LED,A2,Q2,T2-EM2130,C2-EM2150";
    /** The video caching device name. */
    public static String videoCachingDevices = "all";
    /** The tv caching device name. */
    public static String tvCachingDevices = "";
    /** The current position device name. */
    public static String currentPositionDevices = "MiBOX,MiTV,AMLOGIC8726MX,f16ref,we,KBE_3066,wobo,10MOONS_D6,mygica TV box,10moons_ELF,R-8XX,M310,MagicBox,Leopard SOC,Skyworth 8R96,Fei yun su,rtd299x,Mstar Android Set-Top Box,VIDAABOX,SoftwinerEvb,Excheer,H7,SUBOR_G31,W30,V971,U30GT,Ramos,Nexus,TegraNote,ONDA,softwinner,MI PAD,MeLE-M6L";
    /** The volume shield device name. */
    public static String volumeShieldDevices = "Skyworth,PX3000,LeTVX60,Full AOSP on konka_800C";
    /** The device name of delay video output. */
    public static String delayVideoOutputDevices = "Skyworth 8R93 E660E,Skyworth 8R96 E660E";
    /** Shielded the play of p2p type of video. */
    public static String p2pShieldDevices = "";
    /** The reserved string */
    public static String reservedString = "";

    /**
     * The maximum item count of the api cache.
     */
    public static int maxApiCacheItemSize = 100;

    /**
     * The maximum byte size of the api cache.
     */
    public static int maxApiCacheByteSize = 15 * 1024 * 1024;

    /** The time interval of sync server time. */
    public static int syncServerTimeInterval = 30 * 60 * 1000;

    /** Auto start times delay interval's time. */
    public static int autoStartDelayInterval = 2000;

    /** The frequency of sync server params. */
    public static int syncServerParamsTime = 60 * 60 * 1000;

    /** The decode detection config json. */
    public static String decodeConfig = "";

    /** If upload log, What log will be upload, split by ",". */
    public static String logcatFilter = "";

    /**
     * The log center config json.
     */
    public static String newLogcatConfig = "";
    /**
     * These six JSON config strings start empty. loadLocalSettings checks all six with
     * jsonVerifier. update refreshes weixinConfig, cloudStore and weboxCacheConfig but never
     * switchProviderConfig, touchConfig or playerTimeoutConfig, so those three change only through
     * the two loaders.
     */
    public static String weixinConfig = "";
    public static String cloudStore = "";
    public static String switchProviderConfig = "";
    public static String touchConfig = "";
    public static String playerTimeoutConfig = "";
    public static String weboxCacheConfig = "";
    /** Video play log number config json */
    public static String videoPlayLogNumber = "";
    /**
     * splashConfig and dataStatistics are both checked as JSON when read from local storage. Only
     * splashConfig is also taken from update.
     */
    public static String splashConfig = "";
    public static String dataStatistics = "";
    /**
     * Comma-separated file extensions. Both loaders read it as a plain string with stringVerifier
     * rather than as JSON, and update never changes it.
     */
    public static String fileSuffix = "gif,jpeg,jpg,txt,png,bmp,jar,war,gz,json,torrent,so,tar,dll,zip,dex,apk";
    /** The account host url */
    public static String accountNetworkUrl = "my.video.example";
    /**
     * The play progress filter for the like option.
     */
    public static int likeFilterProgress = 50;
    /**
     * The cumulative play time filter for the like option, default is 100 minutes
     */
    public static int likeFilterCumulativePlayerTime = 100 * 60 * 1000;
    /** The time interval of upload cloud log ,default is 30 minutes */
    public static int cloudUploadDuration = 30 * 60 * 1000;
    /** The time interval of sync recommend live tv ,default is 20 minutes*/
    public static int syncRecommendLiveTvInterval = 20 * 60 * 1000;
    /** The default value of the minimum number of decoded video frames */
    public static int decodeMinVideoFrames = 25;
    /** The default value of the decoded video detection time */
    public static int decodeDetectionTime = 5;
    /** The default value of whether to keep checking the decoded video */
    public static int decodeIsContinueCheck = 1;
    /** The low bandwidth timeout config json. */
    public static String lowBandwidthTimeoutJson = "{\"time_set\":5000,\"speed_limit\":0}";

    /**
     * The push message notify allow config json.
     */
    public static String pushMsgNotifyAllowConfigJson = "{\"max_times_daily\":2,\"hours\":[{\"hour\":10},{\"hour\":11},{\"hour\":17},{\"hour\":18}],\"guess_like_forbid_days\":7}";

    /**
     * The push message send retry config json.
     */
    public static String pushMsgSendTryTimeJson = "{\"first_retry_time\":60000,\"retry_increase\":2,\"max_retry_count\":2}";

    /**
     * JSON with a page_size of 500 by default. Both loaders read it, but update leaves it alone.
     */
    public static String musicConfig = "{\"page_size\":500}";

    /*
     * Setting live TV page config json.
     */
    public static String settingLiveTv = "{\"endemic_channel_setting\":1}";

    /**
     * Returns onlineParamsType, which both loaders overwrite from key online_params_type and
     * update never touches. The field is declared further down, which is fine because static
     * initializers finish before any method of the class can run.
     */
    public static int getOnlineParamsType() {
        return onlineParamsType;
    }

    /** The time interval to update online parameter. */
    public static int configurationsUpdateInterval = 6 * 60 * 1000;
    /**
     * Launcher task sync period in milliseconds: 90 * 60 * 1000 = 5,400,000, i.e. 90 minutes.
     * update replaces it only with a nonzero value.
     */
    public static int launcherTaskSyncInterval = 90 * 60 * 1000;
    /**
     * The hint show times.
     */
    public static int hintShowTimes = 10;
    /**
     * Integer switches with defaults 1, 1 and 0. Both loaders refresh all three, while update
     * changes only upgradDialogCancelButtonConfig and only to a nonzero value, so update can never
     * set it back to 0.
     */
    public static int onlineParamsType = 1;
    public static int appUpgradeType = 1;
    public static int upgradDialogCancelButtonConfig = 0;
    /**
     * Read under key weixin_photo_slide_duration_config by every source. Note the key carries a
     * _config suffix that the field name lacks, so a rename must keep the key as it is.
     */
    public static int weixinPhotoSlideDuration = 5000;
    /**
     * The timeout of labels in the program list, in milliseconds
     */
    public static int programlistLabelTimeout = 2000;

    /******************************************************************************
     * Verifiers of the locally stored params.
     ******************************************************************************
     */
    private static DefaultVerifier stringVerifier = new DefaultVerifier();
    /**
     * Shared verifier instances handed to ParamsStore: stringVerifier for device lists, hosts and
     * other plain text, jsonVerifier for keys that hold JSON documents, and intValidator for
     * numeric keys.
     */
    private static JsonVerifier jsonVerifier = new JsonVerifier();
    private static IntValidator intValidator = new IntValidator();

    /**
     * Loads the settings from the umeng online config.
     */
    public static void loadSettings(Context context) throws Throwable {
        // Each getConfig call passes the field's current value as its default argument, so what
        // comes back layers over the compiled-in default or any value set by an earlier load. The
        // device-name keys hold comma-separated lists.
        weboxDeviceName = UmengConfig.getConfigString(context,
                    "webox_device_name", weboxDeviceName);
        noMirrorDeviceName = UmengConfig.getConfigString(context,
                "no_mirror_device_name", noMirrorDeviceName);
        Log.d("AppSettings", "initUmengParams ~~~  WEBOX_DEVICES_NAME = " + weboxDeviceName);
        hardwareDecodeDevices = UmengConfig.getConfigString(context,
                "default_use_hardware_decode_devices", hardwareDecodeDevices);
        currentPositionDevices = UmengConfig.getConfigString(context,
                "support_current_positon_devices", currentPositionDevices);
        videoCachingDevices = UmengConfig.getConfigString(context,
                "support_video_caching_devices", videoCachingDevices);

        tvCachingDevices = UmengConfig.getConfigString(context,
                "support_tv_caching_devices", tvCachingDevices);
        Log.d("AppSettings", "initUmengParams ~~~  SUPPORT_TV_CACHING_DEVICES = " + tvCachingDevices);
        volumeShieldDevices = UmengConfig.getConfigString(context,
                "volume_shield_device", volumeShieldDevices);
        delayVideoOutputDevices = UmengConfig.getConfigString(context,
                "delay_video_output_device",
                delayVideoOutputDevices);
        p2pShieldDevices = UmengConfig.getConfigString(context,
                "p2p_shield_devices", p2pShieldDevices);
        maxApiCacheItemSize = UmengConfig.getConfigInt(context,
                "max_api_cache_item_size", maxApiCacheItemSize);
        maxApiCacheByteSize = UmengConfig.getConfigInt(context,
                "max_api_cache_byte_size", maxApiCacheByteSize);
        syncServerTimeInterval = UmengConfig.getConfigInt(context,
                "sync_server_time_interval", syncServerTimeInterval);
        autoStartDelayInterval = UmengConfig.getConfigInt(context,
                "auto_start_delay_interval", autoStartDelayInterval);
        // parseDecodeConfig must run after this read, because it parses whatever decodeConfig
        // holds at that moment into decodeMinVideoFrames, decodeDetectionTime and
        // decodeIsContinueCheck.
        decodeConfig = UmengConfig.getConfigString(context, "decode_config", decodeConfig);
        parseDecodeConfig();
        cloudUploadDuration = UmengConfig.getConfigInt(context, "cloud_upload_duration", cloudUploadDuration);
        logcatFilter = UmengConfig.getConfigString(context, "logcat_filter", logcatFilter);
        newLogcatConfig = UmengConfig.getConfigString(context, "new_logcat_config", newLogcatConfig);
        weixinConfig = UmengConfig.getConfigString(context, "weixin_config", weixinConfig);
        cloudStore = UmengConfig.getConfigString(context, "cloudstore", cloudStore);
        switchProviderConfig = UmengConfig.getConfigString(context, "switch_provider_config", switchProviderConfig);
        touchConfig = UmengConfig.getConfigString(context, "touch_config", touchConfig);
        videoPlayLogNumber = UmengConfig.getConfigString(context,"video_play_log_number", videoPlayLogNumber);
        splashConfig = UmengConfig.getConfigString(context, "splash_config", splashConfig);
        playerTimeoutConfig = UmengConfig.getConfigString(context, "player_timeout_config", playerTimeoutConfig);
        dataStatistics = UmengConfig.getConfigString(context, "data_statistics", dataStatistics);
        fileSuffix = UmengConfig.getConfigString(context, "file_suffix", fileSuffix);
        likeFilterProgress = UmengConfig.getConfigInt(context, "like_filter_progress", likeFilterProgress);
        likeFilterCumulativePlayerTime = UmengConfig.getConfigInt(context, "like_filter_cumulative_player_time", likeFilterCumulativePlayerTime);
        syncRecommendLiveTvInterval = UmengConfig.getConfigInt(context, "sync_recommend_live_tv_interval", syncRecommendLiveTvInterval);
        liveTvSyncInterval = UmengConfig.getConfigInt(context, "live_tv_sync_interval", liveTvSyncInterval);
        launcherTaskSyncInterval = UmengConfig.getConfigInt(context, "launcher_task_sync_interval", launcherTaskSyncInterval);
        configurationsUpdateInterval = UmengConfig.getConfigInt(context, "configurations_update_interval", configurationsUpdateInterval);
        hintShowTimes = UmengConfig.getConfigInt(context, "hint_show_times", hintShowTimes);
        onlineParamsType = UmengConfig.getConfigInt(context, "online_params_type", onlineParamsType);
        appUpgradeType = UmengConfig.getConfigInt(context, "app_upgrade_type", appUpgradeType);
        weboxCacheConfig = UmengConfig.getConfigString(context, "webox_cache_config", weboxCacheConfig);
        accountNetworkUrl = UmengConfig.getConfigString(context,"account_network_url",accountNetworkUrl);
        // syncServerParamsTime defaults to 60 * 60 * 1000 = 3,600,000 ms, an hour, and is only
        // refreshed by the two loaders, not by update.
        syncServerParamsTime = UmengConfig.getConfigInt(context, "sync_server_params_time", syncServerParamsTime);
        upgradDialogCancelButtonConfig = UmengConfig.getConfigInt(context,"upgrad_dialog_cancel_button_config",upgradDialogCancelButtonConfig);
        weixinPhotoSlideDuration = UmengConfig.getConfigInt(context,"weixin_photo_slide_duration_config",weixinPhotoSlideDuration);
        programlistLabelTimeout = UmengConfig.getConfigInt(context, "programlist_label_timeout", programlistLabelTimeout);
        lowBandwidthTimeoutJson = UmengConfig.getConfigString(context,"low_bandwidth_timeout_json",lowBandwidthTimeoutJson);
        pushMsgNotifyAllowConfigJson = UmengConfig.getConfigString(context,"push_msg_notify_allow_config_json",pushMsgNotifyAllowConfigJson);
        pushMsgSendTryTimeJson = UmengConfig.getConfigString(context,"push_msg_send_try_time_json",pushMsgSendTryTimeJson);
        musicConfig = UmengConfig.getConfigString(context,"music_config",musicConfig);
    }

    /**
     * Loads the settings from the locally stored params.
     */
    public static void loadLocalSettings(Context context) throws Throwable {
        // Reads each key from ParamsStore with the current field as the default and a verifier
        // chosen by the value's shape. String reads take the Context, while the integer reads
        // below call getValidatedInt without one.
        weboxDeviceName = ParamsStore.getValidatedString(context,
                "webox_device_name", weboxDeviceName, stringVerifier);
        noMirrorDeviceName = ParamsStore.getValidatedString(context,
                "no_mirror_device_name", noMirrorDeviceName, stringVerifier);
        hardwareDecodeDevices = ParamsStore.getValidatedString(context,
                "default_use_hardware_decode_devices", hardwareDecodeDevices,
                stringVerifier);
        currentPositionDevices = ParamsStore.getValidatedString(context,
                "support_current_positon_devices", currentPositionDevices,
                stringVerifier);
        videoCachingDevices = ParamsStore.getValidatedString(context,
                "support_video_caching_devices", videoCachingDevices,
                stringVerifier);
        tvCachingDevices = ParamsStore.getValidatedString(context,
                "support_tv_caching_devices", tvCachingDevices,
                stringVerifier);
        volumeShieldDevices = ParamsStore.getValidatedString(context,
                "volume_shield_device", volumeShieldDevices,
                stringVerifier);
        delayVideoOutputDevices = ParamsStore.getValidatedString(context,
                "delay_video_output_device",
                delayVideoOutputDevices, stringVerifier);
        p2pShieldDevices = ParamsStore.getValidatedString(context,
                "p2p_shield_devices", p2pShieldDevices,
                stringVerifier);
        // Integer keys go through getValidatedInt with intValidator. Their defaults are the
        // current fields, e.g. 100 items and 15 * 1024 * 1024 = 15,728,640 bytes for the API cache
        // limits.
        maxApiCacheItemSize = ParamsStore.getValidatedInt(
                "max_api_cache_item_size", maxApiCacheItemSize,
                intValidator);
        maxApiCacheByteSize = ParamsStore.getValidatedInt(
                "max_api_cache_byte_size", maxApiCacheByteSize,
                intValidator);
        syncServerTimeInterval = ParamsStore.getValidatedInt(
                "sync_server_time_interval", syncServerTimeInterval,
                intValidator);
        autoStartDelayInterval = ParamsStore.getValidatedInt(
                "auto_start_delay_interval", autoStartDelayInterval,
                intValidator);
        // Unlike every other read, the default passed here is null rather than the current
        // decodeConfig. parseDecodeConfig then re-derives the decode fields from whatever this
        // read returns.
        decodeConfig = ParamsStore.getValidatedString(context, "decode_config", null, jsonVerifier);
        parseDecodeConfig();
        cloudUploadDuration = ParamsStore.getValidatedInt("cloud_upload_duration", cloudUploadDuration, intValidator);
        // logcatFilter is a comma-separated list and gets the plain string verifier.
        // newLogcatConfig and the configs after it hold JSON and go through jsonVerifier.
        logcatFilter = ParamsStore.getValidatedString(context, "logcat_filter", logcatFilter, stringVerifier);
        newLogcatConfig = ParamsStore.getValidatedString(context, "new_logcat_config", newLogcatConfig, jsonVerifier);
        weixinConfig = ParamsStore.getValidatedString(context,"weixin_config",weixinConfig,jsonVerifier);
        cloudStore = ParamsStore.getValidatedString(context,"cloudstore",cloudStore,jsonVerifier);
        switchProviderConfig = ParamsStore.getValidatedString(context,"switch_provider_config",switchProviderConfig,jsonVerifier);
        touchConfig = ParamsStore.getValidatedString(context, "touch_config",touchConfig,jsonVerifier);
        videoPlayLogNumber = ParamsStore.getValidatedString(context, "video_play_log_number", videoPlayLogNumber, jsonVerifier);
        splashConfig = ParamsStore.getValidatedString(context, "splash_config",splashConfig,jsonVerifier);
        playerTimeoutConfig = ParamsStore.getValidatedString(context, "player_timeout_config", playerTimeoutConfig, jsonVerifier);
        dataStatistics = ParamsStore.getValidatedString(context, "data_statistics", dataStatistics, jsonVerifier);
        fileSuffix = ParamsStore.getValidatedString(context, "file_suffix", fileSuffix, stringVerifier);
        likeFilterProgress = ParamsStore.getValidatedInt("like_filter_progress", likeFilterProgress, intValidator);
        Log.d("AppSettings", "initAlvilinParams ~~~  LIKE_FILTER_PROGRESS = " + likeFilterProgress);
        likeFilterCumulativePlayerTime = ParamsStore.getValidatedInt("like_filter_cumulative_player_time", likeFilterCumulativePlayerTime, intValidator);
        syncRecommendLiveTvInterval = ParamsStore.getValidatedInt("sync_recommend_live_tv_interval", syncRecommendLiveTvInterval, intValidator);
        liveTvSyncInterval = ParamsStore.getValidatedInt("live_tv_sync_interval", liveTvSyncInterval, intValidator);
        launcherTaskSyncInterval = ParamsStore.getValidatedInt("launcher_task_sync_interval", launcherTaskSyncInterval, intValidator);
        configurationsUpdateInterval = ParamsStore.getValidatedInt("configurations_update_interval", configurationsUpdateInterval, intValidator);
        hintShowTimes = ParamsStore.getValidatedInt("hint_show_times", hintShowTimes, intValidator);
        onlineParamsType = ParamsStore.getValidatedInt("online_params_type", onlineParamsType, intValidator);
        appUpgradeType = ParamsStore.getValidatedInt("app_upgrade_type", appUpgradeType, intValidator);
        weboxCacheConfig = ParamsStore.getValidatedString(context, "webox_cache_config", weboxCacheConfig, jsonVerifier);
        // accountNetworkUrl is a bare host without a scheme by default. Callers can add one with
        // withHttpPrefix.
        accountNetworkUrl = ParamsStore.getValidatedString(context, "account_network_url", accountNetworkUrl, stringVerifier);
        syncServerParamsTime = ParamsStore.getValidatedInt("sync_server_params_time", syncServerParamsTime, intValidator);
        lowBandwidthTimeoutJson = ParamsStore.getValidatedString(context, "low_bandwidth_timeout_json", lowBandwidthTimeoutJson, jsonVerifier);
        upgradDialogCancelButtonConfig = ParamsStore.getValidatedInt("upgrad_dialog_cancel_button_config", upgradDialogCancelButtonConfig, intValidator);
        weixinPhotoSlideDuration = ParamsStore.getValidatedInt("weixin_photo_slide_duration_config",weixinPhotoSlideDuration,intValidator);
        programlistLabelTimeout = ParamsStore.getValidatedInt("programlist_label_timeout", programlistLabelTimeout, intValidator);
        Log.v("AppSettings", "SUPPORT_VIDEO_CACHING_DEVICES: " + videoCachingDevices + ", SYNC_SERVER_TIME_INTERVAL: " + syncServerTimeInterval + ", auto_start_delay_interval: "+autoStartDelayInterval);
        pushMsgNotifyAllowConfigJson = ParamsStore.getValidatedString(context, "push_msg_notify_allow_config_json", pushMsgNotifyAllowConfigJson, jsonVerifier);
        pushMsgSendTryTimeJson = ParamsStore.getValidatedString(
                context, "push_msg_send_try_time_json", pushMsgSendTryTimeJson, jsonVerifier);
        musicConfig =ParamsStore.getValidatedString(context,"music_config",musicConfig,jsonVerifier);
        // setting_live_tv is read only from local storage. Neither loadSettings nor update touches
        // settingLiveTv, so its default JSON stays unless a stored value exists.
        settingLiveTv = ParamsStore.getValidatedString(context,"setting_live_tv",settingLiveTv,jsonVerifier);
    }

    /**
     * Applies freshly fetched params, casting each value to String or Integer according to its
     * key. A string replaces its field only when not blank, and an int only when nonzero, so a
     * fetched 0 or blank cannot clear a setting. For example, auto_start_delay_interval = 0 leaves
     * autoStartDelayInterval at its previous value, such as 2000. Locals shadow the static fields,
     * hence the AppSettings. qualifier on each assignment.
     */
    public static void update(Map<String, Object> params) {
        String weboxDeviceName = (String) params.get("webox_device_name");
        if (!StringUtil.isBlank(weboxDeviceName)) {
            AppSettings.weboxDeviceName = weboxDeviceName;
        }
        String hardwareDecodeDevices = (String) params
                .get("default_use_hardware_decode_devices");
        if (!StringUtil.isBlank(hardwareDecodeDevices)) {
            AppSettings.hardwareDecodeDevices = hardwareDecodeDevices;
        }
        String currentPositionDevices = (String) params
                .get("support_current_positon_devices");
        if (!StringUtil.isBlank(currentPositionDevices)) {
            AppSettings.currentPositionDevices = currentPositionDevices;
        }
        String videoCachingDevices = (String) params
                .get("support_video_caching_devices");
        if (!StringUtil.isBlank(videoCachingDevices)) {
            AppSettings.videoCachingDevices = videoCachingDevices;
        }
        String tvCachingDevices = (String) params
                .get("support_tv_caching_devices");
        if (!StringUtil.isBlank(tvCachingDevices)) {
            AppSettings.tvCachingDevices = tvCachingDevices;
        }
        String volumeShieldDevices = (String) params
                .get("volume_shield_device");
        if (!StringUtil.isBlank(volumeShieldDevices)) {
            AppSettings.volumeShieldDevices = volumeShieldDevices;
        }
        String delayVideoOutputDevices = (String) params
                .get("delay_video_output_device");
        if (!StringUtil.isBlank(delayVideoOutputDevices)) {
            AppSettings.delayVideoOutputDevices = delayVideoOutputDevices;
        }
        String p2pShieldDevices = (String) params
                .get("p2p_shield_devices");
        if (!StringUtil.isBlank(p2pShieldDevices)) {
            AppSettings.p2pShieldDevices = p2pShieldDevices;
        }
        // Values for the integer keys must be Integer objects in the map. A String value such as
        // "100" makes this cast throw ClassCastException and abandons the rest of the update.
        int maxApiCacheItemSize = (Integer) params
                .get("max_api_cache_item_size");
        if (maxApiCacheItemSize != 0) {
            AppSettings.maxApiCacheItemSize = maxApiCacheItemSize;
        }
        int maxApiCacheByteSize = (Integer) params
                .get("max_api_cache_byte_size");
        if (maxApiCacheByteSize != 0) {
            AppSettings.maxApiCacheByteSize = maxApiCacheByteSize;
        }
        int syncServerTimeInterval = (Integer) params
                .get("sync_server_time_interval");
        if (syncServerTimeInterval != 0) {
            AppSettings.syncServerTimeInterval = syncServerTimeInterval;
        }
        int autoStartDelayInterval = (Integer) params
                .get("auto_start_delay_interval");
        if (autoStartDelayInterval != 0) {
            AppSettings.autoStartDelayInterval = autoStartDelayInterval;
        }
        int cloudUploadDuration = (Integer) params
                .get("cloud_upload_duration");
        if (cloudUploadDuration != 0) {
            AppSettings.cloudUploadDuration = cloudUploadDuration;
        }
        String decodeConfig = (String) params
                .get("decode_config");
        if (!StringUtil.isBlank(decodeConfig)) {
            AppSettings.decodeConfig = decodeConfig;
        }
        // Runs whether or not a new decode_config arrived. Re-parsing an unchanged string yields
        // the same values, so the decode fields always match the current decodeConfig.
        parseDecodeConfig();
        String logcatFilter = (String) params
                .get("logcat_filter");
        if (!StringUtil.isBlank(logcatFilter)) {
            AppSettings.logcatFilter = logcatFilter;
        }
        String newLogcatConfig = (String) params
                .get("new_logcat_config");
        if (!StringUtil.isBlank(newLogcatConfig)) {
            AppSettings.newLogcatConfig = newLogcatConfig;
        }
        String cloudStore = (String) params
                .get("cloudstore");
        if (!StringUtil.isBlank(cloudStore)) {
            AppSettings.cloudStore = cloudStore;
        }
        String weixinConfig = (String)params.get("weixin_config");
        if(!StringUtil.isBlank(weixinConfig)){
            AppSettings.weixinConfig = weixinConfig;
        }
        // likeFilterProgress defaults to 50 and likeFilterCumulativePlayerTime to 100 * 60 * 1000
        // = 6,000,000 ms. Both are replaced here only by nonzero values.
        int likeFilterProgress = (Integer) params.get("like_filter_progress");
        if (likeFilterProgress != 0) {
            AppSettings.likeFilterProgress = likeFilterProgress;
        }
        int likeFilterCumulativePlayerTime = (Integer) params.get("like_filter_cumulative_player_time");
        if (likeFilterCumulativePlayerTime != 0) {
            AppSettings.likeFilterCumulativePlayerTime = likeFilterCumulativePlayerTime;
        }
        int launcherTaskSyncInterval = (Integer) params.get("launcher_task_sync_interval");
        if (launcherTaskSyncInterval != 0) {
            AppSettings.launcherTaskSyncInterval = launcherTaskSyncInterval;
        }
        int configurationsUpdateInterval = (Integer) params.get("configurations_update_interval");
        if (configurationsUpdateInterval != 0) {
            AppSettings.configurationsUpdateInterval = configurationsUpdateInterval;
        }
        String weboxCacheConfig = (String) params.get("webox_cache_config");
        if(!StringUtil.isBlank(weboxCacheConfig)){
            AppSettings.weboxCacheConfig = weboxCacheConfig;
        }

        int upgradDialogCancelButtonConfig = (Integer)params.get("upgrad_dialog_cancel_button_config");
        if(upgradDialogCancelButtonConfig != 0){
            AppSettings.upgradDialogCancelButtonConfig = upgradDialogCancelButtonConfig;
        }

        String videoPlayLogNumber = (String) params.get("video_play_log_number");
        if (!StringUtil.isBlank(videoPlayLogNumber)) {
            AppSettings.videoPlayLogNumber = videoPlayLogNumber;
        }
        String splashConfig = (String)params.get("splash_config");
        if(!StringUtil.isBlank(splashConfig)){
            AppSettings.splashConfig = splashConfig;
        }
        int weixinPhotoSlideDuration = (Integer)params.get("weixin_photo_slide_duration_config");
        if(weixinPhotoSlideDuration != 0){
            AppSettings.weixinPhotoSlideDuration = weixinPhotoSlideDuration;
        }
    }

    /**
     * Returns the delay last set by a loader or update, 2000 by default.
     */
    public static int getAutoStartDelayInterval() {
        return AppSettings.autoStartDelayInterval;
    }

    /** Reads the decode detection values from the decode config json. */
    private static void parseDecodeConfig() {
        // Copies the field to a local so the whole parse works on one string. For a config of
        // {"min_video_frames":30,"detection_time":"8"}, decodeMinVideoFrames becomes 30 and
        // decodeDetectionTime becomes 8, while decodeIsContinueCheck stays 1 because its key is
        // absent.
        String decodeConfig = AppSettings.decodeConfig;
        try {
            if (!StringUtil.isBlank(decodeConfig)) {
                // A string that is not a JSON object throws JSONException here, before any field
                // changes, and the catch below leaves all three decode fields untouched.
                JSONObject jsonObject = new JSONObject(decodeConfig);
                // optString returns an empty string for a missing key, which skips the assignment.
                // A JSON number is turned into text, so both 30 and "30" parse.
                String min_video_frames = jsonObject.optString("min_video_frames");
                if (!StringUtil.isBlank(min_video_frames)) {
                    // Text that is not an integer, such as "8.5" or "30.0", throws
                    // NumberFormatException, which is caught below. Fields assigned before the
                    // throw keep their new values, and later ones are not reached.
                    decodeMinVideoFrames = Integer.parseInt(min_video_frames);
                }
                String detection_time = jsonObject.optString("detection_time");
                if (!StringUtil.isBlank(detection_time)) {
                    decodeDetectionTime = Integer.parseInt(detection_time);
                }
                // optInt falls back to the current value when the key is missing or not numeric,
                // so the previous setting survives.
                decodeIsContinueCheck = jsonObject.optInt("is_continue_check",decodeIsContinueCheck);
                LogUtil.d("AppSettings", "DECODE_MIN_VIDEO_FRAMES : " + decodeMinVideoFrames
                        + "; DECODE_DETECTION_TIME : " + decodeDetectionTime
                        + "; DECODE_IS_CONTINUE_CHECK : "+decodeIsContinueCheck);

            }
        } catch (Exception e) {
            // Failures are printed and swallowed, so a bad decodeConfig never stops the loader or
            // update that called this.
            e.printStackTrace();
        }
    }

    public static StringBuilder withHttpPrefix(String url) {
        StringBuilder sb = new StringBuilder(url);
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            sb.insert(0, "http://");
        }
        return sb;
    }
}
