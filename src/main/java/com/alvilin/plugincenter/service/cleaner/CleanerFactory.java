/*
 * Loads the class registered as clean_plugin, builds it through its Context constructor and casts
 * it to AbstractCleaner. Any failure, including a missing constructor or a wrong type, is printed
 * and yields null.
 */
package com.alvilin.plugincenter.service.cleaner;

import android.content.Context;

public final class CleanerFactory {
    public static AbstractCleaner createCleaner(Context ctx) {
        try {

            Class<?> cls = com.alvilin.plugincenter.PluginUtil.loadPluginClass(ctx, "clean_plugin");
            if (cls != null) {
                Object instance = cls.getConstructor(new Class[]{Context.class}).newInstance(new Object[]{ctx});
                if (instance != null) {
                    return (AbstractCleaner) instance;
                }

            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
