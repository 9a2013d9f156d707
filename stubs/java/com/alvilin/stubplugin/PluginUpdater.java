/*
 * Stand-in for the update plugin ("update_plugin"), which can't be had. The stand-in server lists
 * it in update_config.json (the file it serves is a placeholder, stubs/server/data/plugins; the
 * class itself comes from the class path); PluginController downloads it, saves its config and
 * builds it through UpdaterFactory. The real plugin also fetches the other plugins' updates; the
 * stand-in server offers none, so here a start only checks the plugins already saved: one whose
 * files are gone is dropped, and the app falls back to its default plugin.
 */
package com.alvilin.stubplugin;

import android.content.Context;

import com.alvilin.plugincenter.service.downloader.AbstractDownloader;
import com.alvilin.plugincenter.service.updater.AbstractUpdater;

public class PluginUpdater extends AbstractUpdater {

    public PluginUpdater(Context context, AbstractDownloader httpDownloader,
            AbstractDownloader btDownloader) {
        super(context, httpDownloader, btDownloader);
    }

    @Override
    public void start() {
        checkLocalFile();
    }

    /** A plugin that failed (IPluginService.uninstall): its saved config is checked again. */
    @Override
    public void start(String pluginName) {
        checkLocalFile();
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void destory() {
    }
}
