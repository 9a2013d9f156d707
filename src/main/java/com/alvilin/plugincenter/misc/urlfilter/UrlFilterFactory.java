/*
 * Loads the url_filter plugin class and creates it through a public no-argument constructor; there
 * is no default fallback, so callers get null when the plugin is absent or fails.
 */
package com.alvilin.plugincenter.misc.urlfilter;

import android.content.Context;

import com.alvilin.plugincenter.PluginUtil;

import java.lang.reflect.Constructor;

public final class UrlFilterFactory {
    public static LivetvUrlFilter create(Context context) {
        try {
            Class<?> clsLoad = PluginUtil.loadPluginClass(context,
                    "url_filter");
            if (clsLoad != null) {
                Constructor<?> ctr = clsLoad.getConstructor(new Class[] {});
                if (ctr != null) {
                    return (LivetvUrlFilter) ctr.newInstance(new Object[] {});
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
