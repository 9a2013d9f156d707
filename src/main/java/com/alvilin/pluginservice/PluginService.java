package com.alvilin.pluginservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the PluginController: the plugin configs are fetched from the plugin domain, plugins are
 * downloaded and loaded by it; clients steer it through IPluginService.
 */
public class PluginService extends Service {

    private PluginController controller;

    private final IPluginService.Stub binder = new IPluginService.Stub() {

        @Override
        public void refresh() {
            controller.scheduleUpdateCheck();
        }

        @Override
        public void registerCallback(String pkgName, IPluginUpdateCallback callback) {
            controller.registerListener(pkgName, callback);
        }

        @Override
        public void unregisterCallback(String pkgName, IPluginUpdateCallback callback) {
            controller.unregisterListener(pkgName, callback);
        }

        @Override
        public void pauseUpdate() {
            controller.pauseUpdater();
        }

        @Override
        public void resumeUpdate() {
            controller.resumeUpdater();
        }

        // A plugin that failed is fetched again by the updater.
        @Override
        public void uninstall(String pluginName) {
            controller.startUpdater(pluginName);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        controller = new PluginController(this);
        controller.scheduleCleanConfig();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        controller.release();
        super.onDestroy();
    }
}
