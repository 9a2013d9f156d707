/*
 * Builds the updater in two tiers. It first tries the class registered as update_plugin in the
 * plugin lookup, then the default class of that name. Each candidate needs a constructor taking a
 * Context and two AbstractDownloader arguments. It gets the PluginController attached before it is
 * returned.
 */
package com.alvilin.plugincenter.service.updater;

import android.content.Context;

import com.alvilin.plugincenter.service.downloader.AbstractDownloader;
import com.alvilin.pluginservice.PluginController;

public final class UpdaterFactory {
    public static AbstractUpdater createUpdater(Context ctx,
                                                PluginController pluginService, AbstractDownloader httpDownloader, AbstractDownloader btDownloader) {
        AbstractUpdater updater;
        try {
            Class<?> cls = com.alvilin.plugincenter.PluginUtil.loadPluginClass(ctx, "update_plugin");
            if (cls != null) {
                // Argument order is Context, HTTP downloader, BT downloader, matching
                // AbstractUpdater's constructor. Swapping the two downloaders would compile and
                // run but give each the other's role.
                updater = (AbstractUpdater) cls.getConstructor(new Class[]{Context.class, AbstractDownloader.class, AbstractDownloader.class}).newInstance(new Object[]{ctx, httpDownloader, btDownloader});
                if (updater != null) {
                    updater.setPluginController(pluginService);
                    return updater;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Reached on any failure above, such as a missing constructor or a class that is not an
        // AbstractUpdater.
        updater = createFallbackUpdater(ctx, pluginService, httpDownloader, btDownloader);

        return updater;
    }

    private static AbstractUpdater createFallbackUpdater(Context ctx, PluginController pluginService, AbstractDownloader httpDownloader, AbstractDownloader btDownloader) {
        AbstractUpdater updater;
        try {
            Class<?> cls = com.alvilin.plugincenter.PluginUtil.loadDefaultClass(ctx, "update_plugin");
            if (cls != null) {
                updater = (AbstractUpdater) cls.getConstructor(new Class[]{Context.class, AbstractDownloader.class, AbstractDownloader.class}).newInstance(new Object[]{ctx, httpDownloader, btDownloader});
                if (updater != null) {
                    updater.setPluginController(pluginService);
                    return updater;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Null when neither tier works; callers must handle it.
        return null;
    }
}
