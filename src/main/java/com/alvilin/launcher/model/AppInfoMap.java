/*
 * A HashMap whose put casts keys to ComponentName and values to AppInfo.
 */
package com.alvilin.launcher.model;

import android.content.ComponentName;

import java.util.HashMap;

/**
 * set key only as ComponentName in Map<br>
 */
@SuppressWarnings("serial")
public final class AppInfoMap extends HashMap{

    @Override
    public final Object put(Object key, Object value){
        // A key or value of another type fails with ClassCastException before anything is stored.
        return putAppInfo((ComponentName)key, (AppInfo)value);
    }


    public final AppInfo putAppInfo(ComponentName key, AppInfo value){
        return (AppInfo)super.put(key, value);
    }
}
