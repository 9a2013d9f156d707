/*
 * Builds the downloader in two tiers. It first tries the class registered as bt_downloader in the
 * plugin lookup, then the default class of the same name. Each candidate is constructed with the
 * Context and has create called before it is returned.
 */
package com.alvilin.plugincenter.service.downloader;

import android.content.Context;

public final class DownloaderFactory {
    public static AbstractDownloader createDownloader(Context ctx) {
        AbstractDownloader downloader;
        try {
            Class<?> cls = com.alvilin.plugincenter.PluginUtil.loadPluginClass(ctx, "bt_downloader");
            if (cls != null) {
                downloader = (AbstractDownloader) cls.getConstructor(new Class[]{Context.class}).newInstance(new Object[]{ctx});
                if (downloader != null) {
                    downloader.create();
                    return downloader;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Reached on any failure above, including an exception thrown by create.
        downloader = createFallbackDownloader(ctx);
        return downloader;
    }

    private static AbstractDownloader createFallbackDownloader(Context ctx) {
        AbstractDownloader downloader;
        try {
            Class<?> cls = com.alvilin.plugincenter.PluginUtil.loadDefaultClass(ctx, "bt_downloader");
            if (cls != null) {
                downloader = (AbstractDownloader) cls.getConstructor(new Class[]{Context.class}).newInstance(new Object[]{ctx});
                if (downloader != null) {
                    downloader.create();
                    return downloader;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Null means neither tier produced a working downloader, so callers must check for it.
        return null;
    }
}
