/*
 * Stand-in for the Umeng update SDK (com.umeng.update.UmengUpdateAgent), which can't be had.
 * There is no Umeng update server: every check answers "no update" (status 1) to the listener,
 * so the app's own upgrade path (its own upgrade server) is the one that delivers upgrades.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    /** The status the SDK reports when there is no newer version. */
    public static final int STATUS_NO_UPDATE = 1;

    private static UmengUpdateListener sListener;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sListener = listener;
    }

    public static void update(Context context) {
        UmengUpdateListener listener = sListener;
        if (listener != null) {
            listener.onUpdateReturned(STATUS_NO_UPDATE, null);
        }
    }
}
