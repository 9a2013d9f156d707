/*
 * A long-lived Android service builds and starts a fixed set of backend managers in onCreate,
 * stops them in onDestroy, and serves them to client processes through the IBackendService stub
 * returned from onBind. Nearly every binder method forwards straight to one manager, so the
 * manager fields are the state shared between the lifecycle code and the binder. The player cache
 * manager is optional and exists only on webox devices, so each path that touches it checks for
 * null. The service also binds to PluginService, keeping the connected interface in pluginService
 * for plugin listeners and refresh calls. Clients are expected to call setLauncherRunning before
 * initBackend, since that flag decides which startup steps run.
 */
package com.alvilin.backend;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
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
import com.alvilin.common.util.SystemUtil;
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

/**
 * Owns every manager it creates: each one is constructed and started in onCreate and, apart from
 * pushMessageManager, stopped in onDestroy. Binder calls can only reach the managers after
 * onCreate has assigned them.
 */
public class BackendService extends Service {

    private static final String TAG = "BackendService";

    /**
     * Shared store that is passed into both tvChannelManager and videoManager at construction. It
     * also backs the binder's bookmark, channel upload and cache reset calls.
     */
    private CloudStoreManager cloudStoreManager;

    private WeixinManager weixinManager;

    private NetworkMonitor networkMonitor;

    private MetroManager metroManager;

    private VideoManager videoManager;

    private SslTokenManager sslTokenManager;

    private NotificationManager2 notificationManager;

    private DataStatisticsManager dataStatisticsManager;

    private LogcatManager logcatManager;

    private TvChannelManager tvChannelManager;

    /**
     * Declared as a VideoRecordManager. It holds the play history, favorites and chase-drama
     * records, and it is also handed to playerCacheManager, which uses it for its record lookups.
     */
    private VideoRecordManager bookmarkManager;

    /**
     * Null unless the device is a webox device. It is assigned once in onCreate and never changed
     * after that.
     */
    private VideoPlayerCacheManager playerCacheManager;

    private SectionManager sectionManager;

    private VideoPlayLogManager videoPlayLogManager;

    private SplashManager splashManager;

    private PushMessageManager pushMessageManager;

    /**
     * Holds a value only while the plugin service is connected. onServiceConnected sets it and
     * onServiceDisconnected clears it. Callers read it without any lock and treat null as "no
     * plugin service".
     */
    private IPluginService pluginService;

    /**
     * Holds the ProcessExitCallback objects registered through the binder. killBackendProcess
     * reads them just before the process exits.
     */
    private final CallbackList exitCallbacks = new CallbackList();

    @Override
    public void onCreate() {
        super.onCreate();

        CrashHandler.getInstance().init(this);

        // networkMonitor must exist before metroManager, which takes it in its constructor. Both
        // start before the other managers are built.
        networkMonitor = new NetworkMonitor(this);
        metroManager = new MetroManager(this, networkMonitor);
        networkMonitor.start();
        metroManager.start();
        // videoPlayLogManager is built here but started only further down, with the other start
        // calls.
        videoPlayLogManager = new VideoPlayLogManager();
        cloudStoreManager = new CloudStoreManager(this);
        weixinManager = new WeixinManager(this);
        sslTokenManager = new SslTokenManager(this);

        notificationManager = new NotificationManager2(this);

        logcatManager = new LogcatManager(this);

        // TvChannelManager reads channel data through cloudStoreManager, so cloudStoreManager
        // has to be created first.
        tvChannelManager = new TvChannelManager(this, cloudStoreManager);

        bookmarkManager = new VideoRecordManager(this);
        
        // playerCacheManager exists only on webox devices and stays null everywhere else. Every use
        // below checks for null, and videoManager is built with the null value on other
        // devices.
        if (AbsMediaPlayer.isWeboxDevice()) {
            playerCacheManager = new VideoPlayerCacheManager(this, bookmarkManager);
        }

        // VideoManager is built after every manager it takes, including playerCacheManager, which may
        // be null.
        videoManager = new VideoManager(this, networkMonitor, metroManager,
                cloudStoreManager, playerCacheManager);
        sectionManager =new SectionManager(this, networkMonitor);
        splashManager = new SplashManager(this);

        // Unlike the other managers, this one comes from a static getInstance factory rather than
        // from a constructor call.
        pushMessageManager = PushMessageManager.getInstance(this);

        videoPlayLogManager.start();
        videoManager.start();
        cloudStoreManager.start();
        weixinManager.start();
        sslTokenManager.start();
        notificationManager.start();
        logcatManager.start();
        tvChannelManager.start();
        bookmarkManager.start();
        // The player cache manager is started and handed to networkMonitor only when it exists.
        if (playerCacheManager != null) {
            playerCacheManager.start();
            networkMonitor.setPlayerCacheManager(playerCacheManager);
        }
        dataStatisticsManager = new DataStatisticsManager(this);
        dataStatisticsManager.start();
        sectionManager.start();
        splashManager.start();
        pushMessageManager.start();
        
        // dataStatisticsManager must already be assigned here, because pluginServiceConnection calls it as
        // soon as the plugin service connects.
        bindService(new Intent(this, PluginService.class), pluginServiceConnection,
                Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Receives the plugin service binder asynchronously after bindService in onCreate. Until then,
     * pluginService is null and any plugin calls are skipped.
     */
    private ServiceConnection pluginServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface yields null for a null binder, which the check below handles. Otherwise
            // it wraps the binder in an IPluginService proxy.
            pluginService = IPluginService.Stub.asInterface(service);
            if (pluginService != null) {
                // Once the plugin service is reachable, dataStatisticsManager listens for updates of the
                // statistic agent plugin.
                dataStatisticsManager.registerAgentListener();
                // Throwable is caught, not just RemoteException, so that no failure inside refresh
                // can escape the connection callback. registerStart makes the same refresh call if
                // initBackend runs after the connection.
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
            // Clearing the field turns later addPluginListener, removePluginListener and
            // registerStart plugin calls into no-ops until the service reconnects.
            pluginService = null;
            
        }

    };

    /**
     * Registers the callback for one plugin package. A call made while pluginService is null is
     * dropped, not queued, so a caller that comes in before the connection exists has to register
     * again later. Any exception from the remote call is printed and swallowed.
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
     * Mirrors addPluginListener. With no connected plugin service nothing is unregistered, and
     * remote failures are only printed.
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
        // Only an Intent carrying exactly this action string gets the stub. Any other action,
        // including a null one, gets a null binder and so no connection.
        return "doule.intent.action.MEDIATUBE.BACKENDSERVICE".equals(intent.getAction()) ? stubBinder : null;
    }

    @Override
    public void onDestroy() {
        // Stop order is not the reverse of start order: networkMonitor and metroManager stop early
        // here, although they were the first to start in onCreate.
        super.onDestroy();

        videoPlayLogManager.stop();
        cloudStoreManager.stop();
        weixinManager.stop();
        networkMonitor.stop();
        metroManager.stop();
        videoManager.stop();
        sslTokenManager.stop();
        notificationManager.stop();
        dataStatisticsManager.stop();
        bookmarkManager.stop();
        logcatManager.stop();
        tvChannelManager.stop();
        // Skipped on devices where playerCacheManager was never created.
        if (playerCacheManager != null) {
            playerCacheManager.stop();
        }
        sectionManager.stop();
        splashManager.stop();
        
        // Unbinding comes last, after every manager has stopped. That releases the plugin service
        // binding made at the end of onCreate.
        unbindService(pluginServiceConnection);
    }

    // ------------------------------------------------------------
    // Getter
    // ------------------------------------------------------------
    public final NetworkMonitor getNetworkMonitor() {
        // The getters return the fields as they are. They are null before onCreate has run.
        return networkMonitor;
    }

    public final TvChannelManager getTvChannelManager() {
        return tvChannelManager;
    }

    public final VideoRecordManager getBookmarkManager() {
        return bookmarkManager;
    }

    public final NotificationManager2 getNotificationManager() {
        return notificationManager;
    }

    /**
     * True only when metroManager exists and reports registered callbacks. Before onCreate assigns
     * metroManager the result is false rather than an exception.
     */
    public final boolean isTaskRunning() {
        return metroManager != null ? metroManager.hasCallbacks() : false;
    }

    // ------------------------------------------------------------
    // IBinder implementation
    // ------------------------------------------------------------

    public IBackendService.Stub stubBinder = new IBackendService.Stub() {

        // Set by the launcher before initBackend; it decides whether the task-only steps run.
        private boolean launcherRunning = false;

        @Override
        public final void initBackend() throws RemoteException {
            // Passes the launcherRunning flag as it stands at this moment. If
            // setLauncherRunning(true) has not been called yet, the task-only steps in
            // registerStart are skipped for this call.
            registerStart(launcherRunning);
        }

        // Runs the startup work for one launcher session. It calls the managers in a fixed order,
        // and the steps guarded by isRunTask and by the null checks may be skipped.
        private void registerStart(boolean isRunTask) throws RemoteException {
            LogUtil.verbose(TAG, "registerStart, isRunTask: " + isRunTask);
            // The token refresh is started before the video update and configuration requests that
            // follow it.
            sslTokenManager.refreshToken();
            
            videoManager.checkUpdate();
            // The same isRunTask flag that guards the weixin and cloud steps is also passed into
            // the video configuration request.
            videoManager.requestVideoConfig(isRunTask);
            
            // Region, default categories and remote channels sync on every start, the launcher's
            // too. Type 0 is passed as given here; its meaning lives in TvChannelManager.
            tvChannelManager.syncRegionInfo();
            tvChannelManager.syncRemoteCategories(0);
            tvChannelManager.syncRemoteChannels(0);
            
            // LogcatManager.loadConfig is a static call, whereas the player cache config is loaded
            // through the instance and only when that instance exists.
            LogcatManager.loadConfig();

            if(playerCacheManager != null) {
                playerCacheManager.loadConfig();
            }
            
            sectionManager.requestInitialLayout();

            // Example: after setLauncherRunning(true) and then initBackend, weixinManager.resume
            // and checkInitStatus both run. After onLauncherDestroyed they are skipped until the
            // flag is set again.
            if (isRunTask) {
                weixinManager.resume();
                cloudStoreManager.checkInitStatus();
            }

            // If the plugin service is not connected yet, this refresh is skipped, and
            // onServiceConnected performs it once the connection arrives.
            if(pluginService != null) {
                try {
                    pluginService.refresh();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public final void setLauncherRunning(boolean running) {
            // Writes the stub's private flag. The flag is read only when initBackend is called,
            // not when it is set.
            launcherRunning = running;
        }

        @Override
        public final void onLauncherDestroyed() {
            // Clears the same flag as setLauncherRunning(false), so the next initBackend runs
            // without the task-only steps.
            launcherRunning = false;
        }

        // Hands the current network and screen state to every listener again.
        @Override
        public final void syncState() {
            networkMonitor.checkState();
        }

        @Override
        public final void registerStateCallback(SystemCallback callback) {
            // State callbacks are held by networkMonitor. syncState pushes the current state to
            // them on demand.
            networkMonitor.registerCallback(callback);
        }

        @Override
        public final void unregisterStateCallback(SystemCallback callback) {
            networkMonitor.unregisterCallback(callback);
        }

        @Override
        public final void registerMetroCallback(MetroCallback call, Pages pages) {
            LogUtil.verbose(TAG, "register metro callback, isRunTask: ");
            // This overload, which takes a Pages argument, registers with metroManager. The
            // overload that takes a section name registers with sectionManager instead.
            metroManager.registerCallback(call, pages);
        }

        @Override
        public final void unregisterMetroCallback(MetroCallback call) {
            metroManager.unregisterCallback(call);
        }

        @Override
        public final void registerListCallback(ServerCallback call) {
            // Server list callbacks are a separate registry in metroManager from the metro
            // callbacks above.
            metroManager.registerServerListCallback(call);
        }

        @Override
        public final void unregisterListCallback(ServerCallback call) {
            metroManager.unregisterServerListCallback(call);
        }

        @Override
        public final void registerEventCallback(TvChannelCallback callback) throws RemoteException {
            tvChannelManager.registerCallback(callback);
        }

        @Override
        public final void unregisterEventCallback(TvChannelCallback callback) throws RemoteException {
            tvChannelManager.unregisterCallback(callback);
        }

        @Override
        public final void registerNotificationCallback(NotificationCallback remoteCallback) throws RemoteException {
            notificationManager.registerNotificationCallback(remoteCallback);
        }

        @Override
        public final void unregisterNotificationCallback(NotificationCallback remoteCallback) throws RemoteException {
            notificationManager.unregisterNotificationCallback(remoteCallback);
        }

        @Override
        public final void registerStatusCallback(WeixinPushCallback callback) throws RemoteException {
            weixinManager.registerListener(callback);
        }

        @Override
        public final void unregisterStatusCallback(WeixinPushCallback callback) throws RemoteException {
            weixinManager.unregisterListener(callback);
        }

        @Override
        public final void sendNotification(String action, Bundle extras) throws RemoteException {
            // The action and extras are passed on unchanged to notificationManager.notify.
            notificationManager.notify(action, extras);
        }

        // Each action is sent again with state false, which takes its notice down.
        @Override
        public final void cancelNotifications(List<String> actions) throws RemoteException {
            notificationManager.sendPendingNotifications(actions);
        }

        @Override
        public final void updateServerList(String listName, boolean reset) {
            // The list name and reset flag go straight to metroManager. updateServerListItem adds
            // a single URL to the same call.
            metroManager.updateServerList(listName, reset);
        }

        @Override
        public final void updateServerListItem(String listName, boolean reset, String url)
                throws RemoteException {
            metroManager.updateServerListItem(listName, reset, url);
        }

        @Override
        public final void addBookmarkTo(String category, String key, Bookmark bookmark, boolean sync)
                throws RemoteException {
            // The sync flag is passed to cloudStoreManager with the bookmark. The overload further
            // down stores a bookmark by program id instead of by object.
            cloudStoreManager.putBookmark(category, key, bookmark, sync);
        }

        @Override
        public final void saveCloudChannel(String item, String operate, Channel channel)
                throws RemoteException {
            cloudStoreManager.putChannel(item, operate, channel);
        }

        @Override
        public final void saveCloudChannelUrl(String item, String operate, ChannelUrl url)
                throws RemoteException {
            cloudStoreManager.putChannelUrl(item, operate, url);
        }

        @Override
        public final void saveCloudChannels(String item, List<Channel> channels) throws RemoteException {
            cloudStoreManager.putChannels(item, channels);
        }

        // Local changes go up first, then the cloud's channel lists are pulled back.
        @Override
        public final void syncCloudData() throws RemoteException {
            cloudStoreManager.startUploadCache();
            tvChannelManager.initLoader();
        }

        @Override
        public final void deleteCloudData(String item) throws RemoteException {
            // Resets the cloud cache for a single item name through cloudStoreManager.
            cloudStoreManager.resetCache(item);
        }

        @Override
        public final void uploadData() throws RemoteException {
            // Performs only the upload half of syncCloudData, without reloading the channel lists
            // afterwards.
            cloudStoreManager.startUploadCache();
        }

        @Override
        public final void startLogcat() throws RemoteException {
            // Catching starts here, and stopLogcat ends it by uploading the log. Progress reaches
            // clients through the registered CatchLogcatCallback objects.
            logcatManager.startCatch();
        }

        // Catching ends with the upload of what was caught.
        @Override
        public final void stopLogcat() throws RemoteException {
            logcatManager.uploadLog();
        }

        @Override
        public final void registerLogcatCallback(CatchLogcatCallback callback) throws RemoteException {
            logcatManager.registerCallback(callback);
        }

        @Override
        public final void unregisterLogcatCallback(CatchLogcatCallback callback) throws RemoteException {
            logcatManager.unregisterCallback(callback);
        }

        // A source already stored keeps its row and takes the new codec.
        @Override
        public final void addChannelUrl(ChannelUrl url) throws RemoteException {
            tvChannelManager.insertChannelUrl(url);
            tvChannelManager.updateChannelUrl(url);
        }

        @Override
        public final ChannelUrl getChannelUrl(String id) throws RemoteException {
            // Looks the source up by id in tvChannelManager and returns it to the binder caller.
            return tvChannelManager.getChannelUrl(id);
        }

        @Override
        public final void saveChannel(Channel channel) throws RemoteException {
            tvChannelManager.updateChannel(channel);
        }

        @Override
        public final void loadChannels() throws RemoteException {
            // Asks tvChannelManager for every channel. Results go to the TvChannelCallback objects
            // registered through registerEventCallback, not to the return value, which is void.
            tvChannelManager.requestAllChannels();
        }

        @Override
        public final void syncRemoteChannels(int type) throws RemoteException {
            // The type is passed through unchanged. registerStart calls the same manager method
            // with type 0.
            tvChannelManager.syncRemoteChannels(type);
        }

        // A live TV screen that is open when a player setting changes (the decoder) is closed, as
        // finishPlayer closes the players, and opened again once the new value is stored, so
        // that it plays with it.
        private boolean tvStopped = false;

        // isTvShown is read before finishPlayer runs, so tvStopped records whether the TV screen
        // was open before playback was stopped.
        @Override
        public final void stopPlayback() throws RemoteException {
            tvStopped = tvChannelManager.isTvShown();
            finishPlayer(true);
        }

        // The key argument is not read: any setting change restarts the TV screen if stopPlayback
        // had stopped it.
        @Override
        public final void notifySettingChanged(String key) throws RemoteException {
            // The flag is cleared before the restart, so only the first notification after a stop
            // reopens the screen. Example: stopPlayback with TV shown sets tvStopped to true,
            // notifySettingChanged("a") restarts the screen and sets it to false, and
            // notifySettingChanged("b") does nothing.
            if (tvStopped) {
                tvStopped = false;
                tvChannelManager.restartTvActivity();
            }
        }

        @Override
        public final void deleteRecord(String id) throws RemoteException {
            bookmarkManager.deleteRecord(id);
        }

        @Override
        public final void deleteFavoriteRecord(String id) throws RemoteException {
            bookmarkManager.deleteFavoriteRecord(id);
        }

        @Override
        public final void removeNewFlag(String id) throws RemoteException {
            bookmarkManager.removeNewFlag(id);
        }

        @Override
        public final void removeRecommendFlag(String id) throws RemoteException {
            bookmarkManager.removeRecommendFlag(id);
        }

        @Override
        public final void updateBookmark(Bookmark bookmark) throws RemoteException {
            bookmarkManager.updateRecord(bookmark);
        }

        @Override
        public final void updateVideoDecoder(int decoder) throws RemoteException {
            // The decoder value goes to bookmarkManager.updateDecodeMode.
            bookmarkManager.updateDecodeMode(decoder);
        }

        @Override
        public final Bookmark getBookmark(String id) throws RemoteException {
            return bookmarkManager.getRecord(id);
        }

        @Override
        public final List<Bookmark> getBookmarks() throws RemoteException {
            // Returns the favorite records from bookmarkManager, not every bookmark.
            return bookmarkManager.getFavoriteRecords();
        }

        @Override
        public final int getFavouriteCount() throws RemoteException {
            return bookmarkManager.getFavoriteCount();
        }

        @Override
        public final int getHistoryCount() throws RemoteException {
            return bookmarkManager.getHistoryCount();
        }

        @Override
        public final int getChaseDramaCount() throws RemoteException {
            return bookmarkManager.getChaseDramaCount();
        }

        @Override
        public final int getTvFavouriteCount() throws RemoteException {
            // The TV counts come from tvChannelManager, while the video counts above come from
            // bookmarkManager.
            return tvChannelManager.countFavoriteChannels();
        }

        @Override
        public final int getTvCommonCount() throws RemoteException {
            return tvChannelManager.countCommonUseChannels();
        }

        @Override
        public final int getWeixinPicCount() throws RemoteException {
            return weixinManager.getMediaCount();
        }

        @Override
        public final void clearPlayHistory() throws RemoteException {
            // Each clear call removes one kind of record through its own manager: history,
            // favorites or chase dramas in bookmarkManager, channels in tvChannelManager, and
            // media in weixinManager.
            bookmarkManager.deleteAllHistory();
        }

        @Override
        public final void clearFavourites() throws RemoteException {
            bookmarkManager.deleteAllFavorites();
        }

        @Override
        public final void clearChaseDrama() throws RemoteException {
            bookmarkManager.deleteAllChaseDramas();
        }

        @Override
        public final void clearTvFavourites() throws RemoteException {
            tvChannelManager.deleteFavoriteChannels();
        }

        @Override
        public final void clearTvCommon() throws RemoteException {
            tvChannelManager.deleteCommonUseChannels();
        }

        @Override
        public final void clearWeixinPics() throws RemoteException {
            weixinManager.clearAllMedias();
        }

        @Override
        public final void refreshData() throws RemoteException {
            // Only the favorites are refreshed here, through bookmarkManager.
            bookmarkManager.refreshFavorites();
        }

        @Override
        public final long getTimestamp() throws RemoteException {
            // The value comes from SystemUtil.getServerTimeMillis rather than from the device
            // clock.
            return SystemUtil.getServerTimeMillis();
        }

        @Override
        public final void setCurrentPlayingId(String id) throws RemoteException {
            videoManager.setCurrentPlayingId(id);
        }

        // Without a player cache manager, the pre-caching calls and add, remove, update do
        // nothing.
        @Override
        public final void loadProgramInfo(String id, int episodeIndex) throws RemoteException {
            if (playerCacheManager != null) {
                // The record is looked up by id in bookmarkManager first, and that record,
                // possibly absent, is passed to the cache manager together with the episode index.
                playerCacheManager.loadProgramInfo(bookmarkManager.getRecord(id), episodeIndex);
            }
        }

        @Override
        public final void setPaused(boolean paused) throws RemoteException {
            if (playerCacheManager != null) {
                // The paused flag controls pre-caching only. pauseDownloadCache below is a
                // separate call.
                playerCacheManager.setPausePreCaching(paused);
            }
        }

        @Override
        public final void pauseDownloadCache() throws RemoteException {
            if (playerCacheManager != null) {
                playerCacheManager.pauseDownloadCache();
            }
        }

        @Override
        public final void addCacheData(VideoPlayerCacheData data) {
            if (playerCacheManager != null) {
                playerCacheManager.addCacheData(data);
            }
        }

        @Override
        public final void removeCacheData(VideoPlayerCacheData data) {
            if (playerCacheManager != null) {
                playerCacheManager.removeCacheData(data);
            }
        }

        @Override
        public final void clearVideoCaching() {
            if (playerCacheManager != null) {
                playerCacheManager.clearAllCache();
            }
        }

        @Override
        public final VideoPlayerCacheData getCacheData(String id, int index) {
            // Returns null in two cases: when there is no cache manager, or when the manager
            // itself returns null for that id and index pair.
            return playerCacheManager != null ? playerCacheManager.getCacheData(id, index) : null;
        }

        @Override
        public final void updateCacheData(VideoPlayerCacheData data) throws RemoteException {
            if (playerCacheManager != null) {
                playerCacheManager.updateCacheData(data);
            }
        }

        @Override
        public final boolean hasCacheData(VideoPlayerCacheData data) {
            // The existence check asks bookmarkManager, not playerCacheManager. Example: on a
            // webox device whose stored cache entry matches, the result is true; on any other
            // device it is false without a query.
            return playerCacheManager != null ? bookmarkManager.queryPlayerCache(data) != null : false;
        }

        // System.exit ends the whole backend process at once, so onDestroy and the manager stop
        // calls below never run on this path. Registered clients hear onExit first.
        @Override
        public final void killBackendProcess() {
            LogUtil.verbose(TAG, "exit backend service process");
            // flush analytics before killing the backend process
            MobclickAgent.onKillProcess(BackendService.this);
            // Only a RemoteException from one client is caught, and the loop moves on to the next.
            // A client that has died therefore does not keep the rest from hearing onExit.
            for (IInterface callback : exitCallbacks.getCallbacks()) {
                try {
                    ((ProcessExitCallback) callback).onExit();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Exit status 0 ends the process right after the callbacks have been notified.
            System.exit(0);
        }

        @Override
        public final void setForceRefreshAllPages(boolean forceRefresh) {
            LogUtil.verbose(TAG, "load all bitmap finished, force refresh all pages: " + forceRefresh);
            // The flag goes to metroManager.refreshPendingPages, which handles pages that were
            // waiting on the bitmap load.
            metroManager.refreshPendingPages(forceRefresh);
        }

        @Override
        public final void notifyBitmapsLoaded(String section) {
            // Per-section refresh goes through sectionManager, while setForceRefreshAllPages goes
            // through metroManager.
            sectionManager.refreshLayoutData(section);
        }

        @Override
        public final void registerMetroCallback(MetroCallback call, String section) {
            // Callbacks registered here are keyed by section in sectionManager. They must be
            // removed with the same section through unregisterMetroCallback(call, section).
            sectionManager.addSectionCallback(call, section);
        }

        @Override
        public final void unregisterMetroCallback(MetroCallback call, String section) {
            sectionManager.removeSectionCallback(call, section);
        }

        @Override
        public final void postSessionEvent(Map event) throws RemoteException {
            // The binder path goes directly to dataStatisticsManager, without the null check made
            // by the service's own postSessionEvent.
            dataStatisticsManager.postSessionEvent(event);
        }

        @Override
        public final void uploadBookmark(int type, Bookmark bookmark) throws RemoteException {
            weixinManager.uploadBookmark(type, bookmark);
        }

        @Override
        public final void finishPlayer(boolean exit) throws RemoteException {
            // The exit flag is forwarded to weixinManager.notifyBindStatus, and that is all this
            // method does. stopPlayback calls it with true.
            weixinManager.notifyBindStatus(exit);
        }

        @Override
        public final void deleteMedia(WeixinMediaData media) throws RemoteException {
            weixinManager.deleteMedia(media);
        }

        @Override
        public final void addBookmarkTo(String category, String key, String programId, boolean sync)
                throws RemoteException {
            // This overload passes a program id instead of a Bookmark object, using
            // cloudStoreManager.putBookmarkById.
            cloudStoreManager.putBookmarkById(category, key, programId, sync);
        }

        @Override
        public final void registerProcessExitCallback(ProcessExitCallback callback) throws RemoteException {
            // Registered callbacks stay in exitCallbacks until they are unregistered or the
            // process exits in killBackendProcess.
            exitCallbacks.register(callback);
        }

        @Override
        public final void unregisterProcessExitCallback(ProcessExitCallback callback) throws RemoteException {
            exitCallbacks.unregister(callback);
        }

        // HttpSettings and AppSettings are updated before metroManager is told. That way
        // reloadMetro reads the new values, and so do getRefreshInterval and getConfigurationsCheckInterval.
        @Override
        public final void updateSettings(Map settings) throws RemoteException {
            // The raw map is handed to both settings classes in turn. metroManager may be null
            // only before onCreate, in which case the settings are stored but nothing is reloaded.
            HttpSettings.update(settings);
            AppSettings.update(settings);
            if (metroManager != null) {
                metroManager.reloadMetro();
            }
        }

        @Override
        public final void logPlay(VideoPlayLog log) throws RemoteException {
            LogUtil.debug(TAG, "insertVideoPlayLog");
            // Each play log is inserted through videoPlayLogManager, which onCreate started before
            // the other managers.
            videoPlayLogManager.insertPlayLog(log);
        }

        @Override
        public final void resetSslToken() throws RemoteException {
            // resetToken differs from the refreshToken call that registerStart makes on every
            // initBackend.
            sslTokenManager.resetToken();
        }

        @Override
        public final boolean isRunning() throws RemoteException {
            // Gives binder clients the same result as isTaskRunning: whether metroManager has
            // callbacks.
            return BackendService.this.isTaskRunning();
        }

        @Override
        public final boolean registerPushCallback(String key, PushMessageCallback callback)
                throws RemoteException {
            // The boolean result from pushMessageManager is returned to the caller as it is.
            // Callbacks are keyed by string, and unregisterPushCallback removes them by that key
            // alone.
            return pushMessageManager.registerCallback(key, callback);
        }

        @Override
        public final boolean unregisterPushCallback(String key) throws RemoteException {
            return pushMessageManager.unregisterCallback(key);
        }

    };

    /**
     * Reads AppSettings at each call, so a value changed through updateSettings shows up on the
     * next read without a restart.
     */
    public static int getRefreshInterval() {
        return AppSettings.launcherTaskSyncInterval;
    }

    public static int getConfigurationsCheckInterval() {
        return AppSettings.configurationsUpdateInterval;
    }

    /**
     * The four timeout getters return fixed values that rise from min to long: 6000, 15000, 30000
     * and 60000.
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
     * Forwards the map as a session event. Nothing is posted when dataStatisticsManager is null, which is
     * the case before onCreate.
     */
    public final void postSessionEvent(Map event) {
        if (dataStatisticsManager != null) {
            dataStatisticsManager.postSessionEvent(event);
        }

    }
}
