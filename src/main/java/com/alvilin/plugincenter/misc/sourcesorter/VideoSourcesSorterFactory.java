/*
 * Builds a video source sorter by reflection, first from the plugin registered as
 * video_sources_sorter and, when that yields nothing, from the bundled default class under the
 * same key. Both classes need a public constructor taking a Context, and the result is null if
 * neither loads.
 */
package com.alvilin.plugincenter.misc.sourcesorter;

import android.content.Context;

import com.alvilin.common.util.LogUtil;
import com.alvilin.plugincenter.PluginUtil;

import java.lang.reflect.Constructor;

public final class VideoSourcesSorterFactory {
    public static AbstractVideoSourcesSorter create(Context context) {
        AbstractVideoSourcesSorter sorter = null;
        try {
            Class<?> clsLoad = PluginUtil.loadPluginClass(context, "video_sources_sorter");
            if (clsLoad != null) {
                Constructor<?> ctr = clsLoad
                        .getConstructor(new Class[] {Context.class});
                if (ctr != null) {
                    sorter = (AbstractVideoSourcesSorter) ctr
                    		.newInstance(new Object[] {context});
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (sorter == null) {
            sorter = createDefault(context);
        }
        return sorter;
    }

    private static AbstractVideoSourcesSorter createDefault(Context context) {
    	LogUtil.debug("VideoSourcesSorterFactory", "createDefault");
        try {
            Class<?> clsLoad = PluginUtil.loadDefaultClass(context, "video_sources_sorter");
            if (clsLoad != null) {
                Constructor<?> ctr = clsLoad
                        .getConstructor(new Class[] {Context.class});
                if (ctr != null) {
                    return (AbstractVideoSourcesSorter) ctr
                    		.newInstance(new Object[] {context});
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

}
