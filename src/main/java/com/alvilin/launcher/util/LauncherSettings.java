/*
 * Reads and writes launcher options, most of them as keys in the shared Settings.System table,
 * some in SharedPreferences, and the metro Layout as a serialized object in a private file. Each
 * getter supplies its own default for when no value is stored. Some defaults are computed at call
 * time from the device model, from AbsMediaPlayer capability checks, or from JSON held in
 * AppSettings. Settings.System writes run on the calling thread. resetFirstSignIn and
 * setBackground instead commit on a new thread and return before the write is done.
 */
package com.alvilin.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alvilin.common.config.AppSettings;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.launcher.model.Layout;
import com.alvilin.mediacenter.player.AbsMediaPlayer;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class LauncherSettings {

    /**
     * Writes false to "key_first_sign_in" in the private "first_sign_app_pref" file on a new
     * thread, so the disk write of commit() stays off the caller's thread. The method returns at
     * once, and any Throwable is only printed.
     */
    public static final void resetFirstSignIn(final Context context) {
        new Thread() {
            @Override
            public void run() {
                try {
                    context.getSharedPreferences("first_sign_app_pref", Context.MODE_PRIVATE)
                            .edit().putBoolean("key_first_sign_in", false).commit();
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }
        }.start();
    }
    
    public static final String getLastChannelId(Context context) {
        // Settings.System.getString returns null when the key has never been written, so callers
        // must handle null.
        return Settings.System.getString(context.getContentResolver(),
                "doule_last_channel_id");
    }

    public static final void setLastChannelId(Context context, String lastChannelId) {
        Settings.System
                .putString(context.getContentResolver(), "doule_last_channel_id", lastChannelId);
    }

    public static final int getTvDecoder(Context context) {
        // Default when unset: 0 if AbsMediaPlayer reports soft decode support and hardware decode
        // is not its default, otherwise 1. For example, with soft decode supported and hardware
        // decode the default, it returns 1.
        return Settings.System.getInt(context.getContentResolver(), "doule_tv_decoder",
                (AbsMediaPlayer.isSupportSoftDecode() && !AbsMediaPlayer.isDefaultUseHardwareDecode())
                        ? 0 : 1);
    }

    public static final void setTvDecoder(Context context, int decoder) {
        Settings.System.putInt(context.getContentResolver(), "doule_tv_decoder", decoder);
    }

    public static final int getAutoBoot(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "doule_autoboot", 0);
    }

    public static final void setAutoBoot(Context context, int autoBoot) {
        Settings.System.putInt(context.getContentResolver(), "doule_autoboot", autoBoot);
    }

    public static final int getP2pMode(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "doule_p2p_mode", 0);
    }

    public static final void setP2pMode(Context context, int mode) {
        Settings.System.putInt(context.getContentResolver(), "doule_p2p_mode", mode);
    }

    public static final int getLeftRightKeySetting(Context context) {
        // Java evaluates the default argument first, so getDefaultLeftRightKeySetting parses the
        // server JSON on every call, even when a stored value exists.
        return Settings.System.getInt(context.getContentResolver(),
                "doule_left_right_key_setting", getDefaultLeftRightKeySetting());
    }

    public static final void setLeftRightKeySetting(Context context, int setting) {
        Settings.System.putInt(context.getContentResolver(), "doule_left_right_key_setting",
                setting);
    }

    public static final int getUpDownKeySetting(Context context) {
        // As with the left/right key setting, getDefaultUpDownKeySetting runs on every call before
        // the stored value is read.
        return Settings.System.getInt(context.getContentResolver(), "doule_up_down_key_setting",
                getDefaultUpDownKeySetting());
    }

    public static final void setUpDownKeySetting(Context context, int setting) {
        Settings.System.putInt(context.getContentResolver(), "doule_up_down_key_setting",
                setting);
    }

    public static final int getTvSmartDecoder(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "doule_tv_smart_decoder", 0);
    }

    public static final void setTvSmartDecoder(Context context, int setting) {
        Settings.System.putInt(context.getContentResolver(), "doule_tv_smart_decoder", setting);
    }

    public static final int getVideoSmartDecoder(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "doule_video_smart_decoder", 0);
    }

    public static final void setVideoSmartDecoder(Context context, int setting) {
        Settings.System.putInt(context.getContentResolver(), "doule_video_smart_decoder", setting);
    }

    public static final int getTvSmartChangeSource(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                "doule_tv_smart_change_source", 0);
    }

    public static final int getVideoSmartChangeSource(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                "doule_video_smart_change_source", 0);
    }

    public static final int getVideoSmartDefinition(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                "doule_video_smart_definition", 0);
    }

    public static final void setVideoSmartDefinition(Context context, int setting) {
        Settings.System.putInt(context.getContentResolver(), "doule_video_smart_definition",
                setting);
    }

    public static final int getVideoDecoder(Context context) {
        // Queries the telephony service on each call. The default is 1 only when the SIM state is
        // SIM_STATE_UNKNOWN and 0 for every other state, and a stored value overrides it.
        boolean enable3gdecoder = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE))
                .getSimState() == TelephonyManager.SIM_STATE_UNKNOWN;
        return Settings.System.getInt(context.getContentResolver(), "doule_video_decoder",
                enable3gdecoder ? 1 : 0);
    }

    public static final void setVideoDecoder(Context context, int decoder) {
        Settings.System.putInt(context.getContentResolver(), "doule_video_decoder", decoder);
    }

    public static final String getBackground(Context context) {
        // Reads from the "<package>_preferences" file with MODE_MULTI_PROCESS, so writes from
        // another process are picked up. Returns an empty string when nothing is stored.
        return context.getSharedPreferences(getPreferencesName(context), Context.MODE_MULTI_PROCESS)
                .getString("background", "");
    }

    /**
     * This is the same file name PreferenceManager uses for its default preferences, so
     * getBackground, getPushMessageRecordTimes and getShowEcdemicChannel all read one file.
     */
    private static String getPreferencesName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    public static final void setBackground(final Context context, final String url) {
        // The commit runs on a new thread, so a getBackground call made right after this may still
        // return the previous value.
        new Thread(new Runnable() {
            public void run() {
                context.getSharedPreferences(getPreferencesName(context),
                        Context.MODE_MULTI_PROCESS).edit().putString("background", url)
                        .commit();
            }
        }).start();
    }

    // metro
    public static final String getMetroLayoutFileName(Context context, String uhdEnable) {
        // A blank uhdEnable gives the base key, while "1" gives "doule_metro_layout_file_name_1".
        // setMetroLayoutFileName builds the key the same way, and the two must stay matched.
        String settingName = "doule_metro_layout_file_name";
        if (!StringUtil.isBlank(uhdEnable)) {
            settingName += "_" + uhdEnable;
        }
        return Settings.System.getString(context.getContentResolver(), settingName);
    }

    public static final void setMetroLayoutFileName(Context context, String fileName,
            String uhdEnable) {
        // Same key rule as the getter, so a value stored with a given uhdEnable is read back only
        // with that same uhdEnable.
        String settingName = "doule_metro_layout_file_name";
        if (!StringUtil.isBlank(uhdEnable)) {
            settingName += "_" + uhdEnable;
        }
        Settings.System.putString(context.getContentResolver(), settingName, fileName);
    }

    public static final String getLocalRegion(Context context) {
        return Settings.System.getString(context.getContentResolver(), "doule_key_local_region");
    }

    public static final Layout loadLayout(Context context, String uhdEnable) {
        ObjectInputStream input = null;
        FileInputStream fileInput = null;
        try {
            // Unlike the settings key, the file name has no blank check: uhdEnable "1" gives
            // "metro1.obj", "" gives "metro.obj", and null gives "metronull.obj".
            fileInput = context.openFileInput("metro" + uhdEnable + ".obj");
            input = new ObjectInputStream(fileInput);
            return (Layout) input.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure deletes the file, whether it is missing, corrupt or holds an
            // incompatible class, so the next load does not hit the same bad data. Callers must
            // handle the null return.
            context.deleteFile("metro" + uhdEnable + ".obj");
            return null;
        } finally {
            FileUtil.closeQuietly(input);
            FileUtil.closeQuietly(fileInput);
        }
    }

    public static final void saveLayout(Context context, Layout layout, String uhdEnable) {
        ObjectOutputStream output = null;
        try {
            // openFileOutput in MODE_PRIVATE replaces any existing file with the same uhdEnable
            // name that loadLayout reads.
            output = new ObjectOutputStream(context.openFileOutput("metro" + uhdEnable + ".obj",
                    Context.MODE_PRIVATE));
            output.writeObject(layout);
            output.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // Deletes the partly written file so loadLayout never deserializes half a layout. The
            // failure is only printed and not reported to the caller.
            context.deleteFile("metro" + uhdEnable + ".obj");
        } finally {
            FileUtil.closeQuietly(output);
        }
    }
    
    public static final int getSkipConfig(Context context) {
        // Unlike most keys here, the default is 1.
        return Settings.System.getInt(context.getContentResolver(), "doule_skip_config", 1);
    }

    /**
     * Returns 1 only when "tv_left_right_key_switch_source" is 1 in
     * AppSettings.switchProviderConfig and either "not_support_model" is blank or
     * AbsMediaPlayer.findFeature rejects it. All other cases return 0: a missing key, a blank
     * config or a parse error. For example, {"tv_left_right_key_switch_source":1} gives 1.
     */
    private static final int getDefaultLeftRightKeySetting() {
        int settingfromserver = 0;
        String config = AppSettings.switchProviderConfig;
        if (!StringUtil.isBlank(config)) {
            try {
                JSONObject root = new JSONObject(config);
                if (root.optInt("tv_left_right_key_switch_source") == 1) {
                    String models = root.optString("not_support_model");
                    if (StringUtil.isBlank(models)) {
                        settingfromserver = 1;
                    } else {
                        if (AbsMediaPlayer.findFeature(models)) {
                            settingfromserver = 0;
                        } else {
                            settingfromserver = 1;
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return settingfromserver;
    }

    /**
     * Same rule as the left/right default, but gated by "video_up_down_key_select_episode". It
     * shares the same "not_support_model" exclusion list.
     */
    private static int getDefaultUpDownKeySetting() {
        int settingfromserver = 0;
        String config = AppSettings.switchProviderConfig;
        if (!StringUtil.isBlank(config)) {
            try {
                JSONObject root = new JSONObject(config);
                if (root.optInt("video_up_down_key_select_episode") == 1) {
                    String models = root.optString("not_support_model");
                    if (StringUtil.isBlank(models)) {
                        settingfromserver = 1;
                    } else {
                        if (AbsMediaPlayer.findFeature(models)) {
                            settingfromserver = 0;
                        } else {
                            settingfromserver = 1;
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return settingfromserver;
    }

    public static final boolean isUploaded(Context context, String userTK) {
        // The key is per user: userTK "abc" reads "abc_doule_upload". Only a stored 1 counts as
        // uploaded.
        return (Settings.System.getInt(context.getContentResolver(), userTK + "_" + "doule_upload",
                0) == 1);

    }

    public static final boolean markUploaded(Context context, String userTK) {
        // Returns the result of Settings.System.putInt, so false means the flag was not stored.
        return Settings.System.putInt(context.getContentResolver(),
                userTK + "_" + "doule_upload", 1);
    }

    public static final boolean setSslToken(Context context, String token) {
        boolean result = Settings.System.putString(context.getContentResolver(),
                "DOULE_SSL_TOKEN", token);
        return result;
    }

    public static boolean isCloudStoreInit(Context mContext) {
        // Stored as 1 or 0 by setCloudStoreInit. Any value other than 1 reads as false.
        return (Settings.System.getInt(mContext.getContentResolver(),
                "doule_cloud_store_init", 0) == 1);
    }

    public static void setCloudStoreInit(Context mContext, boolean isInitCloudStore) {
        if (isInitCloudStore) {
            Settings.System.putInt(mContext.getContentResolver(),
                    "doule_cloud_store_init", 1);
        } else {
            Settings.System.putInt(mContext.getContentResolver(),
                    "doule_cloud_store_init", 0);
        }
    }
    
    public static final int getSupportVideoCaching(Context mContext) {
        // The default is 1 only when Build.MODEL equals the single model string checked here, and
        // 0 on every other device.
        int setting = 0;
        if (Build.MODEL.equals("HIMEDIA_Q12")) {
            setting = 1;
        }
        return Settings.System.getInt(mContext.getContentResolver(),
                "doule_support_video_caching", setting);
    }
    public static final void setSupportVideoCaching(Context mContext,int support) {
        Settings.System.putInt(mContext.getContentResolver(),
                "doule_support_video_caching",support);
    }
    public static final int getSupportTvCaching(Context mContext) {
        return Settings.System.getInt(mContext.getContentResolver(),
                "doule_support_tv_caching", 0);
    }

    public static final void setSupportTvCaching(Context mContext, int i) {
        Settings.System.putInt(mContext.getContentResolver(),
                "doule_support_tv_caching", i);
    }

    public static final int getOpenPreparatoryCaching(Context mContext) {
        // Defaults to 0 on devices AbsMediaPlayer.isWeboxDevice reports, and 1 elsewhere. A stored
        // value overrides either default.
        int setting = 1;
        if (AbsMediaPlayer.isWeboxDevice()) {
            setting = 0;
        }
        return Settings.System.getInt(mContext.getContentResolver(),
                "doule_open_preparatory_caching", setting);
    }

    public static final void setLocalConfigString(Context mContext, String config) {
        // A null config is ignored, so any earlier stored string stays in place, while an empty
        // string is written as is.
        if (config != null) {
            Settings.System.putString(mContext.getContentResolver(),
                    "doule_local_config_string", config);
        }
    }

    public static final boolean isPluginSoFileUpdate(Context mContext) {
        // True only for a stored 1. The default of 0 and any other value give false.
        return (Settings.System.getInt(mContext.getContentResolver(),
                "doule_plugin_so_file_update", 0) == 1 ? true
                : false);
    }

    public static final int getLivevideoRatio(Context mContext) {
        return Settings.System.getInt(mContext.getContentResolver(),
                "doule_livevideo_ratio", 1);

    }

    public static final int getPushMessageRecordTimes(Context context) {
        // Read from the default preferences file. Returns 0 when the value has never been written.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("push_message_record_times", 0);
    }

    public static final int getShowEcdemicChannel(Context context) {
        // The fallback is taken from "endemic_channel_setting" in AppSettings.settingLiveTv, and
        // is 1 when that string is empty, the key is missing or the JSON fails to parse. For
        // example, {"endemic_channel_setting":0} gives 0 unless "show_ecdemic_channel" is stored.
        int value = 1;
        if (!TextUtils.isEmpty(AppSettings.settingLiveTv)) {
            try {
                value = new JSONObject(AppSettings.settingLiveTv).optInt("endemic_channel_setting",
                        1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getInt("show_ecdemic_channel", value);
    }
}
