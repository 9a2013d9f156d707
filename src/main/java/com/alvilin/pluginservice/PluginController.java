package com.alvilin.pluginservice;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.alvilin.api.PluginUpdateApi;
import com.alvilin.common.util.CollectionUtils;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.onlineparams.OnlineParamsManager;
import com.alvilin.plugincenter.PluginUtil;
import com.alvilin.plugincenter.service.cleaner.AbstractCleaner;
import com.alvilin.plugincenter.service.cleaner.CleanerFactory;
import com.alvilin.plugincenter.service.downloader.AbstractDownloader;
import com.alvilin.plugincenter.service.downloader.DownloaderFactory;
import com.alvilin.plugincenter.service.updater.AbstractUpdater;
import com.alvilin.plugincenter.service.updater.UpdaterFactory;
import com.alvilin.plugincenter.service.updater.config.ConfigItem;
import com.alvilin.plugincenter.service.updater.config.PluginFile;
import com.alvilin.pluginservice.clean.DataCleaner;
import com.alvilin.pluginservice.clean.DefaultDownloader;
import com.alvilin.pluginservice.config.CleanConfig;
import com.alvilin.pluginservice.config.ClearConfigItem;
import com.alvilin.pluginservice.config.UpdateConfig;
import com.alvilin.pluginservice.prefs.CleanTaskPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PluginController implements PluginUpdateApi.ResponseListener, AbstractDownloader.DownloadCallback {
    private static final String TAG = "PluginController";

    private static final int MESSAGE_GET_CLEAN_CONFIG = 1;
    private static final int MESSAGE_DO_CLEAN_TASK = 2;
    private static final int MESSAGE_CLEAN_BY_PLUGIN = 3;
    private static final int MESSAGE_GET_UPDATE_CONFIG = 4;
    private static final int MESSAGE_CHECK_WORKER_UPDATE = 5;
    private static final int MESSAGE_CHECK_PLUGIN_UPDATE = 6;
    private static final int MESSAGE_READ_ONLINE_PARAMS = 7;
    private static final int MESSAGE_EXIT_PROCESS = 8;

    private static int checkIntervalMs = 30 * 60 * 1000;

    private boolean updateScheduled = false;
    private boolean cleanScheduled = false;

    private Context context;
    private Handler handler;

    private AbstractUpdater pluginUpdater;

    private AbstractDownloader defaultDownloader;
    private AbstractDownloader btDownloader;

    private Map<String, PluginFile> defaultDownloading;
    private Map<String, PluginFile> btDownloading;
    private Map<String, PluginFile> readyPlugins;

    private CleanConfig cleanConfig;
    private UpdateConfig updateConfig;

    private Map<String, List<IPluginUpdateCallback>> listeners;

    public PluginController(Context context) {
        this.context = context;

        defaultDownloader = DefaultDownloader.getInstance();
        btDownloader = DownloaderFactory.createDownloader(this.context);
        defaultDownloading = new ConcurrentHashMap<String, PluginFile>();
        btDownloading = new ConcurrentHashMap<String, PluginFile>();
        readyPlugins = new ConcurrentHashMap<String, PluginFile>();

        initHandler();

        getHandler().sendEmptyMessage(MESSAGE_READ_ONLINE_PARAMS);
    }

    private void initHandler() {
        HandlerThread hThread = new HandlerThread("plugin_controller_thread");
        hThread.start();
        handler = new Handler(hThread.getLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                String name = "MESSAGE_UNKNOWN";
                switch (msg.what) {
                    case MESSAGE_GET_CLEAN_CONFIG:
                        name = "MESSAGE_GET_CLEAN_CONFIG";
                        break;
                    case MESSAGE_DO_CLEAN_TASK:
                        name = "MESSAGE_DO_CLEAN_TASK";
                        break;
                    case MESSAGE_CLEAN_BY_PLUGIN:
                        name = "MESSAGE_CLEAN_BY_PLUGIN";
                        break;
                    case MESSAGE_GET_UPDATE_CONFIG:
                        name = "MESSAGE_GET_UPDATE_CONFIG";
                        break;
                    case MESSAGE_CHECK_WORKER_UPDATE:
                        name = "MESSAGE_CHECK_WORKER_UPDATE";
                        break;
                    case MESSAGE_CHECK_PLUGIN_UPDATE:
                        name = "MESSAGE_CHECK_PLUGIN_UPDATE";
                        break;
                    case MESSAGE_READ_ONLINE_PARAMS:
                        name = "MESSAGE_READ_ONLINE_PARAMS";
                        break;
                    case MESSAGE_EXIT_PROCESS:
                        name = "MESSAGE_EXIT_PROCESS";
                        break;
                }
                LogUtil.debug(TAG, "handling message : " + name);

                switch (msg.what) {
                    case MESSAGE_GET_CLEAN_CONFIG: {
                        if (SystemUtil.isNetworkConnected(context) && PluginUpdateApi.getInstance().fetch("clean_config.json", PluginController.this)) {
                            LogUtil.debug(TAG, "getCleanConfig");
                        } else {
                            getHandler().sendEmptyMessageDelayed(MESSAGE_GET_CLEAN_CONFIG, 1000);
                        }
                    }
                    break;

                    case MESSAGE_DO_CLEAN_TASK: {
                        try {
                            if (cleanConfig != null) {
                                List<ClearConfigItem> tasks = cleanConfig.getCleanTasks();
                                if (!CollectionUtils.isEmpty(tasks)) {
                                    try {
                                        DataCleaner cleaner = new DataCleaner(context);
                                        cleaner.clean(tasks);
                                        LogUtil.debug(TAG, "do local clean");
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                }

                                ConfigItem cleanPlugin = cleanConfig.getCleanPlugin();
                                if (cleanPlugin != null) {
                                    cleanPlugin.resolveFilePaths(context, "controller");
                                    cleanPlugin.markUpdatedFiles(PluginUtil.getPluginInfo(context, "clean_plugin"));
                                    if (cleanPlugin.hasEnabledFile()) {
                                        List<PluginFile> files = cleanPlugin.getEnabledFiles();
                                        for (PluginFile file : files) {
                                            if (PluginUtil.isFileValid(context, file)) {
                                                readyPlugins.put(file.getName(), file);
                                                file.setEnabled(false);
                                                onDownloadSuccess(file.getName());
                                            } else if (defaultDownloader.start(file, PluginController.this)) {
                                                defaultDownloading.put(file.getName(), file);
                                            } else {
                                                readyPlugins.put(file.getName(), file);
                                                onDownloadFailed(file.getName(), 0);
                                            }
                                        }
                                        return;
                                    } else {
                                        getHandler().sendEmptyMessage(MESSAGE_CLEAN_BY_PLUGIN);
                                        return;
                                    }
                                }
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                        onCleanFinished();
                    }
                    break;

                    case MESSAGE_GET_UPDATE_CONFIG: {
                        if (SystemUtil.isNetworkConnected(context) && PluginUpdateApi.getInstance().fetchEncoded("update_config.json", PluginController.this)) {
                            LogUtil.debug(TAG, "getUpdateConfig");
                        } else {
                            getHandler().sendEmptyMessageDelayed(MESSAGE_GET_UPDATE_CONFIG, 1000);
                        }
                    }
                    break;

                    case MESSAGE_CLEAN_BY_PLUGIN:
                        try {
                            PluginFile file = cleanConfig.getCleanPlugin().getJarOrDexFile();
                            String md5 = file.getMd5();
                            if (!StringUtil.isBlank(md5) && CleanTaskPrefs.isTaskEnabled(context, md5)) {
                                AbstractCleaner cleaner = CleanerFactory.createCleaner(context);
                                if (cleaner != null) {
                                    cleaner.clean();
                                    CleanTaskPrefs.disableTask(context, md5);
                                }
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                        onCleanFinished();
                        break;

                    case MESSAGE_CHECK_WORKER_UPDATE: {
                        try {
                            PluginUtil.cleanInvalidPlugins(context);

                            if (updateConfig != null) {
                                boolean scheduled = false;
                                ConfigItem updatePlugin = updateConfig.getUpdatePlugin();
                                ConfigItem btPlugin = updateConfig.getBtDownloader();
                                if (updatePlugin != null) {
                                    updatePlugin.resolveFilePaths(context, "controller");
                                    updatePlugin.markUpdatedFiles(PluginUtil.getPluginInfo(context, "update_plugin"));
                                }

                                if (btPlugin != null) {
                                    btPlugin.resolveFilePaths(context, "controller");
                                    btPlugin.markUpdatedFiles(PluginUtil.getPluginInfo(context, "bt_downloader"));
                                }

                                if (updatePlugin != null && updatePlugin.hasEnabledFile()) {
                                    List<PluginFile> files = updatePlugin.getEnabledFiles();
                                    if (!CollectionUtils.isEmpty(files)) {
                                        for (PluginFile file : files) {
                                            downloadPlugin(file);
                                        }

                                        scheduled = true;
                                    }
                                }

                                if (btPlugin != null && btPlugin.hasEnabledFile()) {
                                    List<PluginFile> files = btPlugin.getEnabledFiles();
                                    if (!CollectionUtils.isEmpty(files)) {
                                        for (PluginFile file : files) {
                                            downloadPlugin(file);
                                        }

                                        scheduled = true;
                                    }
                                }

                                if (scheduled) {
                                    return;
                                }
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                        onUpdateFinished();
                        break;
                    }

                    case MESSAGE_CHECK_PLUGIN_UPDATE:
                        LogUtil.debug(TAG, "checkPluginUpdate");
                        if (pluginUpdater == null) {
                            pluginUpdater = UpdaterFactory.createUpdater(context, PluginController.this, defaultDownloader, btDownloader);
                        }

                        if (pluginUpdater != null) {
                            try {
                                pluginUpdater.start();
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                        break;

                    case MESSAGE_READ_ONLINE_PARAMS: {
                            try {
                                OnlineParamsManager manager = OnlineParamsManager.getInstance();
                                manager.readLocalParams(context);
                                PluginUpdateApi.init();

                                getHandler().sendEmptyMessageDelayed(MESSAGE_READ_ONLINE_PARAMS, checkIntervalMs);
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                        break;

                    case MESSAGE_EXIT_PROCESS:
                        System.exit(0);
                        break;

                    default:
                        break;
                }
            }
        };
    }

    private Handler getHandler() {
        if (handler == null) {
            initHandler();
        }

        return handler;
    }

    public final void scheduleCleanConfig() {
        if (!cleanScheduled) {
            getHandler().removeMessages(MESSAGE_GET_CLEAN_CONFIG);
            getHandler().sendEmptyMessage(MESSAGE_GET_CLEAN_CONFIG);
            cleanScheduled = true;
        }
    }

    @Override
    public final void onResponse(int id, String json) {
        switch (id) {
            case -1: {
                try {
                    if (!StringUtil.isBlank(json)) {
                        Gson gson = new Gson();
                        cleanConfig = gson.fromJson(json, CleanConfig.class);
                        LogUtil.debug(TAG, "mCleanConfig = " + cleanConfig);
                        getHandler().sendEmptyMessage(MESSAGE_DO_CLEAN_TASK);
                        return;
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                try {
                    LogUtil.debug(TAG, "request clean config failed");
                    onCleanFinished();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            break;

            case -2: {
                try {
                    if (!StringUtil.isBlank(json)) {
                        Gson gson = new Gson();
                        updateConfig = gson.fromJson(json, UpdateConfig.class);
                        LogUtil.debug(TAG, "mUpdateConfig = " + updateConfig);
                        getHandler().sendEmptyMessage(MESSAGE_CHECK_WORKER_UPDATE);
                        return;
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                try {
                    LogUtil.debug(TAG, "get update config failed");
                    onUpdateFinished();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            break;
        }
    }

    private void onCleanFinished() {
        if (!updateScheduled) {
            getHandler().removeMessages(MESSAGE_GET_UPDATE_CONFIG);
            getHandler().sendEmptyMessage(MESSAGE_GET_UPDATE_CONFIG);
            getHandler().sendEmptyMessage(MESSAGE_CHECK_PLUGIN_UPDATE);
            updateScheduled = true;
        }

        getHandler().removeMessages(MESSAGE_GET_CLEAN_CONFIG);
        getHandler().sendEmptyMessageDelayed(MESSAGE_GET_CLEAN_CONFIG, checkIntervalMs);
        cleanScheduled = false;
        LogUtil.debug(TAG, "clean finished.");
    }

    private void onUpdateFinished() {
        getHandler().removeMessages(MESSAGE_GET_UPDATE_CONFIG);
        getHandler().sendEmptyMessageDelayed(MESSAGE_GET_UPDATE_CONFIG, checkIntervalMs);
        LogUtil.debug(TAG, "worker update finished.");
    }

    private void downloadPlugin(PluginFile file) {
        boolean started = false;

        if (file != null) {
            try {
                if (PluginUtil.isFileValid(context, file)) {
                    readyPlugins.put(file.getName(), file);
                    onDownloadSuccess(file.getName());
                    return;
                }

                // Magnet files go to the BT downloader when it is available, everything else to the default one
                if (btDownloader != null && btDownloader.isAvailable() && file.isMagnet() && btDownloader.start(file, PluginController.this)) {
                    started = true;
                    btDownloading.put(file.getName(), file);
                } else {
                    started = defaultDownloader.start(file, PluginController.this);
                    if (started) {
                        defaultDownloading.put(file.getName(), file);
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            if (!started) {
                readyPlugins.put(file.getName(), file);
                onDownloadFailed(file.getName(), 0);
            }
        }
    }

    @Override
    public final void onDownloadSuccess(String name) {
        try {
            PluginFile file = readyPlugins.remove(name);
            if (file == null) {
                file = btDownloading.remove(name);
            }

            if (file == null) {
                file = defaultDownloading.remove(name);
            }

            if (file != null) {
                file.copyToDestPath();
                file.setEnabled(false);

                ConfigItem item = file.getConfigItem();
                LogUtil.debug(TAG, "on donwload success :" + name);
                if (item != null && !item.hasEnabledFile()) {
                    if (cleanConfig != null
                            && cleanConfig.getCleanPlugin() == item) {
                        if (cleanConfig.getCleanPlugin().getJarOrDexFile() != null) {
                            cleanConfig.getCleanPlugin().save(context);
                            getHandler().sendEmptyMessage(MESSAGE_CLEAN_BY_PLUGIN);
                        }
                    } else if (updateConfig != null
                            && (updateConfig.getUpdatePlugin() == item || updateConfig.getBtDownloader() == item)) {
                        if (updateConfig.getUpdatePlugin() == item) {
                            updateConfig.getUpdatePlugin().save(context);
                            if (pluginUpdater != null) {
                                try {
                                    pluginUpdater.destory();
                                    pluginUpdater = null;
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            }
                            getHandler().removeMessages(MESSAGE_CHECK_PLUGIN_UPDATE);
                            getHandler().sendEmptyMessage(MESSAGE_CHECK_PLUGIN_UPDATE);
                        } else if (updateConfig.getBtDownloader() == item) {
                            updateConfig.getBtDownloader().save(context);
                            LogUtil.debug(TAG, "Plugin BtDownloader updated. Plugin process will restart in 1 minute.");
                            getHandler().sendEmptyMessageDelayed(MESSAGE_EXIT_PROCESS, 60 * 1000);
                        }

                        if (updateConfig != null
                                && (updateConfig.getUpdatePlugin() == null || !updateConfig.getUpdatePlugin().hasEnabledFile())
                                && (updateConfig.getBtDownloader() == null || !updateConfig.getBtDownloader().hasEnabledFile())) {
                            onUpdateFinished();
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public final void onDownloadFailed(String name, int errorCode) {
        try {
            boolean started = false;
            // A failed BT download is retried once with the default downloader
            PluginFile file = btDownloading.remove(name);
            if (file != null && defaultDownloader.start(file, PluginController.this)) {
                started = true;
                defaultDownloading.put(name, file);
            }

            if (!started) {
                file = defaultDownloading.remove(name);
                if (file == null) {
                    file = readyPlugins.remove(name);
                }

                if (file != null) {
                    file.setEnabled(false);
                    ConfigItem item = file.getConfigItem();
                    LogUtil.debug(TAG, "on download failed :" + name + ", errorCode = " + errorCode);
                    if (item != null && !item.hasEnabledFile()) {
                        if (cleanConfig != null
                                && cleanConfig.getCleanPlugin() == item) {
                            onCleanFinished();
                        } else if (updateConfig != null
                                && (updateConfig.getUpdatePlugin() == null || !updateConfig.getUpdatePlugin().hasEnabledFile())
                                && (updateConfig.getBtDownloader() == null || !updateConfig.getBtDownloader().hasEnabledFile())) {
                            onUpdateFinished();
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public final void registerListener(String name, IPluginUpdateCallback callback) {
        if (!StringUtil.isBlank(name) && callback != null) {
            if (listeners == null) {
                listeners = new HashMap<String, List<IPluginUpdateCallback>>();
            }

            List<IPluginUpdateCallback> callbacks = listeners.get(name);
            if (callbacks == null) {
                callbacks = new ArrayList<IPluginUpdateCallback>();
            }

            callbacks.add(callback);
            listeners.put(name, callbacks);
        }
    }

    public final void unregisterListener(String name, IPluginUpdateCallback callback) {
        if (!StringUtil.isBlank(name) && callback != null && listeners != null) {
            List<IPluginUpdateCallback> callbacks = listeners.get(name);
            if (callbacks != null) {
                callbacks.remove(callback);
            }
        }
    }

    public final void notifyListeners(String name) {
        if (!StringUtil.isBlank(name) && !CollectionUtils.isEmpty(listeners)) {
            List<IPluginUpdateCallback> callbacks = listeners.get(name);
            if (!CollectionUtils.isEmpty(callbacks)) {
                for (IPluginUpdateCallback callback : callbacks) {
                    if (callback != null) {
                        try {
                            callback.onUpdate();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public final void scheduleUpdateCheck() {
        if (!cleanScheduled) {
            getHandler().removeMessages(MESSAGE_GET_CLEAN_CONFIG);
            getHandler().sendEmptyMessage(MESSAGE_GET_CLEAN_CONFIG);
            cleanScheduled = true;
        }

        if (updateScheduled) {
            getHandler().removeMessages(MESSAGE_CHECK_PLUGIN_UPDATE);
            getHandler().sendEmptyMessage(MESSAGE_CHECK_PLUGIN_UPDATE);
        }
    }

    public final void startUpdater(String namespace) {
        if (pluginUpdater != null) {
            try {
                pluginUpdater.start(namespace);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    public final void pauseUpdater() {
        if (pluginUpdater != null) {
            try {
                pluginUpdater.pause();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    public final void resumeUpdater() {
        if (pluginUpdater != null) {
            try {
                pluginUpdater.resume();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    public final void release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            Looper looper = handler.getLooper();
            if (looper != null && !looper.equals(Looper.getMainLooper())) {
                looper.quit();
            }
        }
    }

    public static void setCheckIntervalMs(int ms) {
        checkIntervalMs = ms;
    }
}
