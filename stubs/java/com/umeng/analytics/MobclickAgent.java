/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), which can't be had.
 * Only the members that the app calls. Nothing is sent to any server: events, sessions and errors
 * are written to the log. Online configuration holds no parameters, so getConfigParams answers ""
 * and the callers keep their defaults (the app's own online-parameters path supplies the rest).
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    private static final Map<String, Long> sEventStarts = new HashMap<String, Long>();
    private static UmengOnlineConfigureListener sOnlineConfigureListener;
    private static long sSessionContinueMillis = 30 * 1000;
    private static long sPausedAt;

    public static void onResume(Context context) {
        long now = System.currentTimeMillis();
        if (sPausedAt == 0 || now - sPausedAt > sSessionContinueMillis) {
            Log.d(TAG, "new session in " + context.getClass().getName());
        }
    }

    public static void onPause(Context context) {
        sPausedAt = System.currentTimeMillis();
    }

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        Log.d(TAG, "event " + eventId + " " + params);
    }

    public static synchronized void onEventBegin(Context context, String eventId) {
        sEventStarts.put(eventId, System.currentTimeMillis());
    }

    public static synchronized void onEventEnd(Context context, String eventId) {
        Long start = sEventStarts.remove(eventId);
        if (start != null) {
            Log.d(TAG, "event " + eventId + " lasted " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    public static void reportError(Context context, Throwable error) {
        Log.e(TAG, "error report", error);
    }

    public static void onKillProcess(Context context) {
        flush(context);
    }

    public static synchronized void flush(Context context) {
        sEventStarts.clear();
    }

    public static void setSessionContinueMillis(long millis) {
        sSessionContinueMillis = millis;
    }

    /** There is no online configuration server: no parameters arrive, the listener is not called. */
    public static void updateOnlineConfig(Context context) {
    }

    public static void setOnlineConfigureListener(UmengOnlineConfigureListener listener) {
        sOnlineConfigureListener = listener;
    }

    public static String getConfigParams(Context context, String key) {
        return "";
    }
}
