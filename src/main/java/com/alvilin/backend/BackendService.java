package com.alvilin.backend;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.alvilin.backend.cache.CloudStoreManager;
import com.alvilin.backend.cache.DataStatisticsManager;
import com.alvilin.backend.cache.LogcatManager;
import com.alvilin.backend.cache.MetroManager;
import com.alvilin.backend.cache.NetworkMonitor;
import com.alvilin.backend.cache.NotificationManager2;
import com.alvilin.backend.cache.PushMessageManager;
import com.alvilin.backend.cache.SectionManager;
import com.alvilin.backend.cache.SplashManager;
import com.alvilin.backend.cache.SslTokenManager;
import com.alvilin.backend.cache.TvChannelManager;
import com.alvilin.backend.cache.VideoManager;
import com.alvilin.backend.cache.VideoPlayLogManager;
import com.alvilin.backend.cache.VideoPlayerCacheManager;
import com.alvilin.backend.cache.VideoRecordManager;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.common.crash.CrashHandler;
import com.alvilin.common.entity.livetv.Channel;
import com.alvilin.common.entity.livetv.ChannelUrl;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.entity.livevideo.VideoPlayLog;
import com.alvilin.common.entity.livevideo.VideoPlayerCacheData;
import com.alvilin.common.util.LogUtil;
import com.alvilin.launcher.model.Pages;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.pluginservice.IPluginService;
import com.alvilin.pluginservice.IPluginUpdateCallback;
import com.alvilin.pluginservice.PluginService;
import com.alvilin.weixin.WeixinManager;
import com.alvilin.weixin.weixinphoto.data.WeixinMediaData;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

public class BackendService extends Service {

    private static final String TAG = "BackendService";

    private CloudStoreManager channelDataManager;

    private WeixinManager weixinManager;

    private NetworkMonitor pageDataManager;

    private MetroManager metroManager;

    private VideoManager localDataManager;

    private SslTokenManager searchManager;

    private NotificationManager2 remoteCallbackManager;

    private DataStatisticsManager configManager;

    private LogcatManager taskManager;

    private TvChannelManager videoUrlManager;

    private VideoRecordManager bookmarkManager;

    private VideoPlayerCacheManager webboxManager;

    private SectionManager pluginDataManager;

    private VideoPlayLogManager videoPlayLogManager;

    private SplashManager updateManager;

    private PushMessageManager cacheManager;

    private IPluginService pluginService;

    @Override
    public void onCreate() {
        super.onCreate();

        CrashHandler.getInstance().init(this);

        // pageDataManager must exist before metroManager, which takes it in its constructor. Both
        // start before the other managers are built.
        pageDataManager = new NetworkMonitor(this);
        metroManager = new MetroManager(this, pageDataManager);
        pageDataManager.start();
        metroManager.start();
        // videoPlayLogManager is built here but started only further down, with the other onStart
        // calls.
        videoPlayLogManager = new VideoPlayLogManager();
        channelDataManager = new CloudStoreManager(this);
        weixinManager = new WeixinManager(this);
        searchManager = new SslTokenManager(this);

        remoteCallbackManager = new NotificationManager2(this);

        taskManager = new LogcatManager(this);

        // TvChannelManager reads channel data through channelDataManager, so channelDataManager
        // has to be created first.
        videoUrlManager = new TvChannelManager(this, channelDataManager);

        bookmarkManager = new VideoRecordManager(this);
        
        // webboxManager exists only on webox devices and stays null everywhere else. Every use
        // below checks for null, and localDataManager is built with the null value on other
        // devices.
        if (AbsMediaPlayer.isWeboxDevice()) {
            webboxManager = new VideoPlayerCacheManager(this, bookmarkManager);
        }

        // VideoManager is built after every manager it takes, including webboxManager, which may
        // be null.
        localDataManager = new VideoManager(this, pageDataManager, metroManager,
                channelDataManager, webboxManager);
        pluginDataManager =new SectionManager(this, pageDataManager);
        updateManager = new SplashManager(this);

        // PushMessageManager is a shared instance from getInstance, not one owned by this service.
        // It is created here and gets onCreate below.
        cacheManager = PushMessageManager.getInstance(this);

        videoPlayLogManager.onStart();
        localDataManager.onStart();
        channelDataManager.start();
        weixinManager.start();
        searchManager.start();
        remoteCallbackManager.start();
        taskManager.start();
        videoUrlManager.startReceiver();
        bookmarkManager.start();
        // The player cache manager is started and handed to pageDataManager only when it exists.
        if (webboxManager != null) {
            webboxManager.start();
            pageDataManager.setPlayerCacheManager(webboxManager);
        }
        configManager = new DataStatisticsManager(this);
        configManager.start();
        pluginDataManager.start();
        updateManager.start();
        cacheManager.onCreate();
        
        // configManager must already be assigned here, because pluginServiceConnection calls it as
        // soon as the plugin service connects.
        bindService(new Intent(this, PluginService.class), pluginServiceConnection,
                Context.BIND_AUTO_CREATE);
    }
    
    private ServiceConnection pluginServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface can return null for a null binder, so the agent listener and refresh are
            // skipped in that case.
            pluginService = IPluginService.Stub.asInterface(service);
            if (pluginService != null) {
                // Once the plugin service is reachable, configManager stops listening for agent
                // events.
                configManager.unregisterAgentListener();
                // Any Throwable from the remote refresh is only printed, so a failing plugin
                // process cannot crash this service's main thread.
                try {
                    pluginService.refresh();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            LogUtil.verbose(TAG, "Plugin service connected, mPluginService = " + pluginService);
            
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.verbose(TAG, "Plugin service disconnected");
            // After a disconnect, plugin calls quietly do nothing until onServiceConnected runs
            // again.
            pluginService = null;
            
        }

    };

    /**
     * Registers a callback with the plugin service. Before the service connects, or after it
     * disconnects, the callback is dropped and never queued. Remote errors are printed and
     * swallowed.
     */
    public final void addPluginListener(String pkgName, IPluginUpdateCallback callback) {
        if (pluginService != null) {
            try {
                pluginService.registerCallback(pkgName, callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same rules as addPluginListener: a no-op while pluginService is null, and errors are only
     * printed.
     */
    public final void removePluginListener(String pkgName, IPluginUpdateCallback callback) {
        if (pluginService != null) {
            try {
                pluginService.unregisterCallback(pkgName, callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only an intent with this exact action gets the binder. Any other intent gets null, so
        // that bind gives the caller no interface.
        return "doule.intent.action.MEDIATUBE.BACKENDSERVICE".equals(intent.getAction()) ? stubBinder : null;
    }

    @Override
    public void onDestroy() {
        // Managers are stopped roughly in their start order. The plugin service is unbound last,
        // so pluginService stays usable until every manager has stopped.
        super.onDestroy();

        channelDataManager.stop();
        weixinManager.stop();
        pageDataManager.stop();
        metroManager.stop();
        localDataManager.onStop();
        searchManager.stop();
        remoteCallbackManager.stop();
        configManager.stop();
        bookmarkManager.stop();
        taskManager.stop();
        videoUrlManager.release();
        // Skipped on devices where webboxManager was never created.
        if (webboxManager != null) {
            webboxManager.onStop();
        }
        pluginDataManager.stop();
        updateManager.stop();
        
        unbindService(pluginServiceConnection);
    }

    // ------------------------------------------------------------
    // Getter
    // ------------------------------------------------------------
    public final NetworkMonitor getPageDataManager() {
        return pageDataManager;
    }

    public final TvChannelManager getVideoUrlManager() {
        return videoUrlManager;
    }

    public final VideoRecordManager getBookmarkManager() {
        return bookmarkManager;
    }

    public final NotificationManager2 getRemoteCallbackManager() {
        return remoteCallbackManager;
    }

    /**
     * Returns false when metroManager is null as well as when no task is running.
     */
    public final boolean isTaskRunning() {
        return metroManager != null ? metroManager.isTaskRunning() : false;
    }

    // ------------------------------------------------------------
    // IBinder implementation
    // ------------------------------------------------------------

    public IBackendService.Stub stubBinder = new IBackendService.Stub() {

        // Startup refresh, run in this order: the SSL token first, then the update check and video
        // config, then channel sync, logcat and cache config, and the initial layout. Last come
        // the task-only resume steps and a plugin refresh.
        @Override
        public final void registerStart(boolean isRunTask) throws RemoteException {
            LogUtil.verbose(TAG, "registerStart, isRunTask: " + isRunTask);
            searchManager.refreshToken();
            
            localDataManager.checkUpdate();
            localDataManager.requestVideoConfig(isRunTask);
            
            // Region and remote channel sync run when no task is requested, and always on webox
            // devices. Type 0 is passed as given here; its meaning lives in TvChannelManager.
            if (!isRunTask || AbsMediaPlayer.isWeboxDevice()) {
                videoUrlManager.syncRegionInfo();
                videoUrlManager.syncRemoteChannels(0);
            }
            
            LogcatManager.loadConfig();

            // Player cache config loads only where the cache manager exists.
            if(webboxManager != null) {
                webboxManager.loadConfig();
            }
            
            pluginDataManager.requestInitialLayout();

            // The Weixin resume and the cloud init check run only when a task is requested.
            if (isRunTask) {
                weixinManager.resume();
                channelDataManager.checkInitStatus();
            }

            // pluginService can still be null if the plugin service has not connected yet. The
            // refresh is then skipped for this call.
            if(pluginService != null) {
                try {
                    pluginService.refresh();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public final void registerSystemCallback(SystemCallback callback) {
            pageDataManager.registerCallback(callback);
        }

        @Override
        public final void unregisterStateCallback(SystemCallback callback) {
            pageDataManager.unregisterCallback(callback);
        }

        @Override
        public final void bindPages(MetroCallback call, Pages page) {
            LogUtil.verbose(TAG, "register metro callback, isRunTask: ");
            metroManager.registerCallback(call, page);
        }

        // This call removes the given callback from metroManager; it does not add one.
        @Override
        public final void registerPagesCallback(MetroCallback call) {
            metroManager.unregisterCallback(call);
        }

        @Override
        public final void registerListCallback(ServerCallback call) {
            metroManager.registerServerListCallback(call);
        }

        @Override
        public final void unregisterListCallback(ServerCallback call) {
            metroManager.unregisterServerListCallback(call);
        }

        @Override
        public final void registerEventCallback(TvChannelCallback callback) throws RemoteException {
            videoUrlManager.registerCallback(callback);
        }

        @Override
        public final void unregisterEventCallback(TvChannelCallback callback) throws RemoteException {
            videoUrlManager.unregisterCallback(callback);
        }

        @Override
        public final void registerStatusCallback(NotificationCallback remoteCallback) throws RemoteException {
            remoteCallbackManager.registerNotificationCallback(remoteCallback);
        }

        @Override
        public final void unregisterStatusCallback(NotificationCallback remoteCallback) throws RemoteException {
            remoteCallbackManager.unregisterNotificationCallback(remoteCallback);
        }

        @Override
        public final void registerChannelCallback(WeixinPushCallback callback) throws RemoteException {
            weixinManager.registerListener(callback);
        }

        @Override
        public final void unregisterChannelCallback(WeixinPushCallback callback) throws RemoteException {
            weixinManager.unregisterListener(callback);
        }

        @Override
        public final void sendNotification(String action, Bundle extras) throws RemoteException {
            remoteCallbackManager.sendNotification(action, extras);
        }

        @Override
        public final void cancelNotifications(List<String> actions) throws RemoteException {
            remoteCallbackManager.cancelNotifications(actions);
        }

        @Override
        public final void updatePageState(String pageId, boolean state) {
            metroManager.updatePageState(pageId, state);
        }

        @Override
        public final void updatePageStateWithExtra(String pageId, boolean state, String extra)
                throws RemoteException {
            metroManager.updatePageStateWithExtra(pageId, state, extra);
        }

        @Override
        public final void saveCloudBookmark(String category, String key, Bookmark bookmark, boolean sync)
                throws RemoteException {
            channelDataManager.saveBookmark(category, key, bookmark, sync);
        }

        @Override
        public final void saveCloudRecord(String category, String key, String value, boolean sync)
                throws RemoteException {
            channelDataManager.saveRecord(category, key, value, sync);
        }

        @Override
        public final void deleteCloudRecord(String key) throws RemoteException {
            channelDataManager.deleteRecord(key);
        }

        @Override
        public final void saveCloudChannel(String category, String key, Channel channel)
                throws RemoteException {
            channelDataManager.saveChannel(category, key, channel);
        }

        @Override
        public final void saveCloudChannelUrl(String category, String key, ChannelUrl url)
                throws RemoteException {
            channelDataManager.saveChannelUrl(category, key, url);
        }

        // Cloud data syncs first, then Weixin data. Neither call is conditional on the other.
        @Override
        public final void syncCloudData() throws RemoteException {
            channelDataManager.syncData();
            weixinManager.syncData();
        }

        @Override
        public final void saveCloudChannels(String category, List<Channel> channels) throws RemoteException {
            channelDataManager.saveChannels(category, channels);
        }

        @Override
        public final void startLogcat() throws RemoteException {
            taskManager.startLogcat();
        }

        @Override
        public final void stopLogcat() throws RemoteException {
            taskManager.stopLogcat();
        }

        @Override
        public final void registerLogcatCallback(LogcatCallback callback) throws RemoteException {
            taskManager.registerCallback(callback);
        }

        @Override
        public final void unregisterLogcatCallback(LogcatCallback callback) throws RemoteException {
            taskManager.unregisterCallback(callback);
        }

        @Override
        public final void selectChannel(int index) throws RemoteException {
            videoUrlManager.selectChannel(index);
        }

        @Override
        public final void addChannelUrl(ChannelUrl url) throws RemoteException {
            videoUrlManager.addChannelUrl(url);
        }

        @Override
        public final void removeChannelUrl(ChannelUrl url) throws RemoteException {
            videoUrlManager.removeChannelUrl(url);
        }

        @Override
        public final void refreshChannels() throws RemoteException {
            videoUrlManager.refreshChannels();
        }

        @Override
        public final void saveChannels() throws RemoteException {
            videoUrlManager.saveChannels();
        }

        @Override
        public final ChannelUrl getChannelUrl(String id) throws RemoteException {
            return videoUrlManager.getChannelUrl(id);
        }

        @Override
        public final void removeChannelUrlById(String id) throws RemoteException {
            videoUrlManager.removeChannelUrlById(id);
        }

        @Override
        public final void clearChannelUrls() throws RemoteException {
            videoUrlManager.clearChannelUrls();
        }

        @Override
        public final void saveChannel(Channel channel) throws RemoteException {
            videoUrlManager.saveChannel(channel);
        }

        @Override
        public final void loadChannels() throws RemoteException {
            videoUrlManager.loadChannels();
        }

        @Override
        public final void syncFavoriteChannels() throws RemoteException {
            videoUrlManager.syncFavoriteChannels();
        }

        @Override
        public final void syncRecentChannels() throws RemoteException {
            videoUrlManager.syncRecentChannels();
        }

        @Override
        public final int getChannelCount() throws RemoteException {
            return videoUrlManager.getChannelCount();
        }

        @Override
        public final int getFavoriteChannelCount() throws RemoteException {
            return videoUrlManager.getFavoriteChannelCount();
        }

        @Override
        public final void setDefaultChannel(int index) throws RemoteException {
            videoUrlManager.setDefaultChannel(index);
        }

        @Override
        public final void syncRemoteChannels(int type) throws RemoteException {
            videoUrlManager.syncRemoteChannels(type);
        }

        @Override
        public final void setChannelSource(int source) throws RemoteException {
            videoUrlManager.setChannelSource(source);
        }

        @Override
        public final void addFavorite(Bookmark bookmark) throws RemoteException {
            bookmarkManager.addFavorite(bookmark);
        }

        @Override
        public final void addFavorites(List<Bookmark> bookmarks) throws RemoteException {
            bookmarkManager.addFavorites(bookmarks);
        }

        @Override
        public final void removeFavorite(String id) throws RemoteException {
            bookmarkManager.removeFavorite(id);
        }

        @Override
        public final void removeHistory(String id) throws RemoteException {
            bookmarkManager.removeHistory(id);
        }

        @Override
        public final void addHistory(Bookmark bookmark) throws RemoteException {
            bookmarkManager.addHistory(bookmark);
        }

        @Override
        public final void clearFavorites() throws RemoteException {
            bookmarkManager.clearFavorites();
        }

        @Override
        public final void clearHistories() throws RemoteException {
            bookmarkManager.clearHistories();
        }

        @Override
        public final void syncBookmarks() throws RemoteException {
            bookmarkManager.syncBookmarks();
        }

        @Override
        public final void markFavoriteWatched(String id) throws RemoteException {
            bookmarkManager.markFavoriteWatched(id);
        }

        @Override
        public final void markHistoryWatched(String id) throws RemoteException {
            bookmarkManager.markHistoryWatched(id);
        }

        @Override
        public final void updateFavorite(Bookmark bookmark) throws RemoteException {
            bookmarkManager.updateFavorite(bookmark);
        }

        @Override
        public final void updateHistory(Bookmark bookmark) throws RemoteException {
            bookmarkManager.updateHistory(bookmark);
        }

        @Override
        public final void addHistories(List<Bookmark> bookmarks) throws RemoteException {
            bookmarkManager.addHistories(bookmarks);
        }

        @Override
        public final void trimHistories(int count) throws RemoteException {
            bookmarkManager.trimHistories(count);
        }

        @Override
        public final Bookmark getBookmark(String id) throws RemoteException {
            return bookmarkManager.getBookmark(id);
        }

        @Override
        public final List<Bookmark> getFavorites() throws RemoteException {
            return bookmarkManager.getFavorites();
        }

        @Override
        public final List<Bookmark> getHistories() throws RemoteException {
            return bookmarkManager.getHistories();
        }

        @Override
        public final List<Bookmark> filterFavorites(List ids, boolean flag) throws RemoteException {
            return bookmarkManager.filterFavorites(ids, flag);
        }

        @Override
        public final List<Bookmark> filterHistories(List ids, boolean flag) throws RemoteException {
            return bookmarkManager.filterHistories(ids, flag);
        }

        @Override
        public final Bookmark getLatestHistory() throws RemoteException {
            return bookmarkManager.getLatestHistory();
        }

        @Override
        public final int getFavoriteCount() throws RemoteException {
            return bookmarkManager.getFavoriteCount();
        }

        @Override
        public final int getHistoryCount() throws RemoteException {
            return bookmarkManager.getHistoryCount();
        }

        @Override
        public final int getUpdatedFavoriteCount() throws RemoteException {
            return bookmarkManager.getUpdatedFavoriteCount();
        }

        @Override
        public final int getUpdatedHistoryCount() throws RemoteException {
            return bookmarkManager.getUpdatedHistoryCount();
        }

        @Override
        public final long getLastSyncTime() throws RemoteException {
            return bookmarkManager.getLastSyncTime();
        }

        @Override
        public final void refreshBookmarks() throws RemoteException {
            bookmarkManager.refreshBookmarks();
        }

        @Override
        public final void requestVideoInfo(String id) throws RemoteException {
            localDataManager.requestVideoInfo(id);
        }

        // Without a player cache manager, add, remove, clear, update and setCacheEnabled do
        // nothing.
        @Override
        public final void addCache(VideoPlayerCacheData data) {
            if (webboxManager != null) {
                webboxManager.addCache(data);
            }
        }

        @Override
        public final void removeCache(VideoPlayerCacheData data) {
            if (webboxManager != null) {
                webboxManager.removeCache(data);
            }
        }

        @Override
        public final void clearCache() {
            if (webboxManager != null) {
                webboxManager.clearCache();
            }
        }

        // Returns null when this device has no player cache manager.
        @Override
        public final VideoPlayerCacheData getCache(String id, int index) {
            return webboxManager != null ? webboxManager.getCache(id, index) : null;
        }

        @Override
        public final void updateCache(VideoPlayerCacheData data) throws RemoteException {
            if (webboxManager != null) {
                webboxManager.updateCache(data);
            }
        }

        // Returns false when this device has no player cache manager.
        @Override
        public final boolean containsCache(VideoPlayerCacheData data) {
            return webboxManager != null ? webboxManager.containsCache(data) : false;
        }

        @Override
        public final void setCacheEnabled(boolean enabled) {
            if (webboxManager != null) {
                webboxManager.setCacheEnabled(enabled);
            }
        }

        // System.exit ends the whole backend process at once, so onDestroy and the manager stop
        // calls below never run on this path.
        @Override
        public final void exitProcess() {
            LogUtil.verbose(TAG, "exit backend service process");
            // flush analytics before killing the backend process
            MobclickAgent.onKillProcess(BackendService.this);
            System.exit(0);
        }

        @Override
        public final void onAllBitmapLoaded(boolean forceRefresh) {
            LogUtil.verbose(TAG, "load all bitmap finished, force refresh all pages: " + forceRefresh);
            metroManager.refreshAllPages(forceRefresh);
        }

        @Override
        public final void registerSectionCallback(MetroCallback call, String section) {
            pluginDataManager.registerSectionCallback(call, section);
        }

        @Override
        public final void unregisterSectionCallback(MetroCallback call, String section) {
            pluginDataManager.unregisterSectionCallback(call, section);
        }

        @Override
        public final void requestSection(String section) {
            pluginDataManager.requestSection(section);
        }

        @Override
        public final void reloadCloudData() throws RemoteException {
            channelDataManager.reloadData();
        }

        @Override
        public final void flushStatistics() throws RemoteException {
            configManager.flushEvents();
        }

        @Override
        public final void postSessionEvent(Map event) throws RemoteException {
            configManager.postSessionEvent(event);
        }

        @Override
        public final void pushBookmark(int type, Bookmark bookmark) throws RemoteException {
            weixinManager.pushBookmark(type, bookmark);
        }

        @Override
        public final void pushChannel(int type, Channel channel) throws RemoteException {
            weixinManager.pushChannel(type, channel);
        }

        @Override
        public final void setWeixinPushEnabled(boolean enabled) throws RemoteException {
            weixinManager.setPushEnabled(enabled);
        }

        @Override
        public final void sendEvent(String action, int event) throws RemoteException {}

        @Override
        public final void registerDataCallback(ProcessExitCallback callback) throws RemoteException {}

        @Override
        public final void unregisterDataCallback(ProcessExitCallback callback) throws RemoteException {}

        // Only bookmark and channel user data are cleared. Cloud, Weixin and cache data are left
        // as they are.
        @Override
        public final void clearUserData() throws RemoteException {
            bookmarkManager.clearUserData();
            videoUrlManager.clearUserData();
        }

        @Override
        public final int getWeixinUnreadCount() throws RemoteException {
            return weixinManager.getUnreadCount();
        }

        @Override
        public final void clearWeixinUnreadCount() throws RemoteException {
            weixinManager.clearUnreadCount();
        }

        // HttpSettings and AppSettings are updated before metroManager is told. That way
        // onConfigChanged reads the new values, and so do getConfigValueA and getConfigValueB.
        @Override
        public final void updateSettings(Map settings) throws RemoteException {
            HttpSettings.update(settings);
            AppSettings.update(settings);
            if (metroManager != null) {
                metroManager.onConfigChanged();
            }
        }

        @Override
        public final void insertVideoPlayLog(VideoPlayLog log) throws RemoteException {
            LogUtil.debug(TAG, "insertVideoPlayLog");
            videoPlayLogManager.insertVideoPlayLog(log);
        }

        @Override
        public final void addWeixinMedia(WeixinMediaData data) throws RemoteException {
            weixinManager.addMediaData(data);
        }

        @Override
        public final void resetSslToken() throws RemoteException {
            searchManager.resetToken();
        }

        // Delegates to the service method, which treats a null metroManager as not running.
        @Override
        public final boolean isTaskRunning() throws RemoteException {
            return BackendService.this.isTaskRunning();
        }

        @Override
        public final boolean registerPushCallback(String key, PushMessageCallback callback)
                throws RemoteException {
            return cacheManager.registerCallback(key, callback);
        }

        @Override
        public final boolean unregisterPushCallback(String key) throws RemoteException {
            return cacheManager.unregisterCallback(key);
        }

        // Any exception from the push manager is printed and reported as false, so the remote
        // caller never sees it.
        @Override
        public final boolean hasPushMessage(String key) throws RemoteException {
            boolean result;
            try {
                result = cacheManager.hasMessage(key);
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
            return result;
        }

        // Same rule as hasPushMessage: a failure while sending returns false and does not throw to
        // the caller.
        @Override
        public final boolean sendPushMessage(String key, String message) throws RemoteException {
            boolean result;
            try {
                result = cacheManager.sendMessage(key, message);
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
            return result;
        }

    };

    /**
     * Reads the live AppSettings value, so it changes after updateSettings.
     */
    public static int getConfigValueA() {
        return AppSettings.launcherTaskSyncInterval;
    }

    public static int getConfigValueB() {
        return AppSettings.configurationsUpdateInterval;
    }

    /**
     * Fixed constants, not taken from settings. From min to long they rise 6000, 15000, 30000,
     * 60000.
     */
    public static int getMinTimeout() {
        return 6000;
    }

    public static int getShortTimeout() {
        return 15000;
    }

    public static int getMediumTimeout() {
        return 30000;
    }

    public static int getLongTimeout() {
        return 60000;
    }

    /**
     * Forwards the map as a session event. Nothing is posted when configManager is null, which is
     * the case before onCreate.
     */
    public final void applyConfig(Map t) {
        if (configManager != null) {
            configManager.postSessionEvent(t);
        }

    }
}
