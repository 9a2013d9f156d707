package com.alvilin.launcher.util;

import android.content.Context;

import com.alvilin.common.util.SystemUtil;

/**
 * The cloud upload flags and the network check under the names that the cloud recovery uses; the
 * flags are LauncherSettings' per-key upload flags.
 */
public final class AppUtil {

    public static boolean isCloudUploaded(Context context, String key) {
        return LauncherSettings.isUploaded(context, key);
    }

    public static boolean setCloudUploaded(Context context, String key) {
        return LauncherSettings.markUploaded(context, key);
    }

    public static boolean isNetworkAvailable(Context context) {
        return SystemUtil.isNetworkConnected(context);
    }
}
