/*
 * Stand-in for the Umeng online-config SDK's listener interface, which can't be had.
 */
package com.umeng.analytics.onlineconfig;

import org.json.JSONObject;

public interface UmengOnlineConfigureListener {
    void onDataReceived(JSONObject data);
}
