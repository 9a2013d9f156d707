/*
 * Keeps a launcher page layout in step for remote MetroCallback clients and sends the current
 * server domains to ServerCallback clients. Layout reads run as READ_METRO messages on their own
 * read thread, and LayoutParser hands each result to onLayoutResult. A local result is applied at
 * once, while a network result is held in pendingPages. applyPages then either refreshes
 * everything or diffs against currentPages, notifies clients, and schedules the next read. Network
 * and screen events cancel or restart reads, and a second task thread runs the server-list
 * refresh, device-id check and ad refresh. No read can be queued until createHandlers has run.
 */
package com.alvilin.backend.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.alvilin.backend.BackendService;
import com.alvilin.backend.BaseManager;
import com.alvilin.backend.CallbackList;
import com.alvilin.backend.MetroCallback;
import com.alvilin.backend.ServerCallback;
import com.alvilin.backend.ServerList;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.cache2.CacheListener;
import com.alvilin.common.cache2.DiskCache;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.launcher.model.Page;
import com.alvilin.launcher.model.Pages;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.launcher.util.LayoutParser;
import com.alvilin.livevideo.support.AdController;
import com.alvilin.onlineparams.ParamsStore;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;

import org.json.JSONObject;

import java.util.List;

public final class MetroManager extends BaseManager
        implements NetworkMonitor.NetworkListener, LayoutParser.LayoutCallback {
    /**
     * Clients that receive layout events; while it is empty no follow-up read is scheduled, and
     * emptying it promotes held pages.
     */
    private final CallbackList callbacks = new CallbackList();
    /**
     * Clients that get the two current domains each time pushServerList runs.
     */
    private final CallbackList serverListCallbacks = new CallbackList();

    private final BackendService service;
    private final NetworkMonitor stateMonitor;
    
    /**
     * Starts true, so reads can be scheduled before the monitor first reports.
     */
    private boolean networkOn = true;
    private boolean screenOn = false;
    /**
     * Stays true until valid pages are applied or a client supplies valid default pages; while
     * true, a read runs even offline or without a disk cache.
     */
    private boolean firstRead = true;
    /**
     * Set by the read thread around the parser call; addCallbackSync checks it, together with the
     * queue, so it does not start a duplicate read.
     */
    private boolean reading = false;
    /**
     * Edited in place by applyPages, and replaced outright by valid default pages or by promoted
     * pending pages.
     */
    private Pages currentPages = new Pages();
    private Pages pendingPages = null;
    /**
     * Failed reads in a row while nothing valid is shown; applyPages uses it to pick quick retries
     * or a failure report.
     */
    private int retryCount = 0;
    /**
     * Limits device-id rechecks to three per registration or screen-on.
     */
    private int startRetryCount = 0;
    /**
     * Counts both on and off transitions since the last screen-on or registration. For example,
     * off(1) then on(2) reads, off(3) then on(4) reads, but off(5) then on(6) does not, because a
     * reconnect read needs a count below 5.
     */
    private int networkChangeCount = 0;
    private DiskCache diskCache;
    
    private UpdateReceiver updateReceiver;

    private Handler taskHandler;
    /**
     * A separate thread, so a slow layout load does not hold up task messages.
     */
    private Handler readHandler;

    public MetroManager(BackendService service, NetworkMonitor stateMonitor) {
        this.service = service;
        this.stateMonitor = stateMonitor;
    }    
    
    @Override
    public void start() {
        // Builds the server list and pushes it once. Whenever the analytics online-config listener
        // reports data that changes the list, it pushes again. A failure to open the disk cache is
        // only logged, because the read thread tries again.
        super.start();
        stateMonitor.addListener(this);
        
        metroData = new ServerList(service);
        pushServerList();
        MobclickAgent.updateOnlineConfig(service);
        MobclickAgent.setOnlineConfigureListener(new UmengOnlineConfigureListener() {

            @Override
            public void onDataReceived(JSONObject data) {
                if (metroData != null && metroData.onUmengData(data)) {
                    pushServerList();
                }
            }
           
        });
        
        ParamsStore.loadParams(service);
        try {
            initDiskCache();
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        
        // The null check keeps repeated start calls from registering a second receiver.
        if (updateReceiver == null) {
            updateReceiver = new UpdateReceiver();
            IntentFilter filter = new IntentFilter("intent.update.metro");
            service.registerReceiver(updateReceiver, filter);
        }                  
    }

    @Override
    public void stop() {
        super.stop();
        stateMonitor.removeListener(this);
    }
    
    /**
     * Only the first client triggers a server time sync.
     */
    public void registerCallback(MetroCallback callback, Pages defaultPages) {
        LogUtil.verbose("MetroManager", "register metro callback, size: " + callbacks.size());
        if (callbacks.size() <= 0) {
            SystemUtil.syncServerTime();
        }
        addCallbackSync(callback, defaultPages);
    }
    
    /**
     * When the last client leaves while network pages are held, those pages become current with no
     * notice to anyone, and the time sync is cancelled.
     */
    public synchronized void unregisterCallback(MetroCallback callback) {
        LogUtil.verbose("MetroManager", "unregister metro callback, size: " + callbacks.size());
        callbacks.unregister(callback);
        if (pendingPages != null && callbacks.size() <= 0) {
            this.currentPages = pendingPages;
            pendingPages = null;
            SystemUtil.cancelSync();
            LogUtil.verbose("MetroManager", "update new layout");
        }
    }
    
    public void registerServerListCallback(ServerCallback callback) {
        serverListCallbacks.register(callback);
    }
    
    public void unregisterServerListCallback(ServerCallback callback) {
        serverListCallbacks.unregister(callback);
    }

    /**
     * With reset set, only the list's error count is cleared and nothing is pushed. Otherwise
     * clients are told only when the domain really switched.
     */
    public void updateServerList(String listName, boolean reset) {
        if (reset) {
            metroData.resetErrorCount(listName);
        } else {
            if (metroData.switchDomain(listName)) {
                pushServerList();
            }           
        }
    }
    
    /**
     * Same as updateServerList, but the switch is chosen by the failing url.
     */
    public void updateServerListItem(String listName, boolean reset, String url) {
        if (reset) {
            metroData.resetErrorCount(listName);
        } else {
            if (metroData.switchServerListForUrl(listName, url)) {
                pushServerList();
            }           
        }
    }
    
    public boolean hasCallbacks() {
        return callbacks.size() > 0;
    }
    
    @Override
    public void onNetworkStateChanged(boolean on) {
        LogUtil.verbose("MetroManager", "&&&&&&&&&&&&&&&&&&& onNetworkStateChanged: " + on);
        if (on != networkOn) {
            networkOn = on;
            networkChangeCount++;
            if (!networkOn) {
                if (!firstRead) {
                    cancelRead();
                }
            } else {
                if (screenOn && networkChangeCount < 5 && callbacks.size() > 0) {
                    scheduleRead(BackendService.getShortTimeout());
                }
            }
        }
    }
    
    @Override
    public void onScreenStateChanged(boolean on) {
        LogUtil.verbose("MetroManager", "&&&&&&&&&&&&&&&&&&& onScreenStateChanged: " + on);
        if (screenOn != on) {
            screenOn = on;
            if (!screenOn) {
                if (!firstRead) {
                    cancelRead();
                }
            } else {
                networkChangeCount = 0;
                startRetryCount = 0;
                if (networkOn && !firstRead) {
                    scheduleRead(BackendService.getShortTimeout());
                }
            }
        }
    }
    
    @Override
    public void onDataReady(String content) {
        LogUtil.verbose("MetroManager", "&&&&&&&&&&&&&&&&&&&&&&&&& onPreloadSuccess: " + content);
    }
    
    @Override
    public synchronized void onLayoutResult(boolean localRead, Pages pages, List<String> imageUrls, String sectionId) {
        LogUtil.launchVerbose("MetroManager", "&&&&&&&&&&&&&&&&&&&&&&&&& onParsePagesFinished, " + localRead + "  " + pages);
        // Pages from a network read are held back, not shown. Callbacks only get the
        // image URLs. The held pages apply on refreshPendingPages or become current once the
        // last callback unregisters.
        if (localRead) {
            // A local result replaces anything held from the network.
            pendingPages = null;
            applyPages(pages, false);
        } else if (pages != null) {
            pendingPages = pages;
            // One failing client must not stop the image URLs from reaching the rest, so
            // exceptions are swallowed.
            for (IInterface item : callbacks.getCallbacks()) {
                try {
                    ((MetroCallback) item).onImageUrls(imageUrls);
                } catch (Exception e) {}
            }
        } else {
            // A null network result goes through the failure path, so retries and the next read
            // are still scheduled.
            applyPages(null, false);
        }       
    }
    
    /**
     * With force set, the held pages are sent as one full refresh instead of being diffed.
     */
    public synchronized void refreshPendingPages(boolean force) {
        if (pendingPages != null) {
            applyPages(pendingPages, force);
            pendingPages = null;
        }
    }
    
    /**
     * Runs under the lock of its synchronized callers, so every client callback below runs while
     * holding it. Valid pages reset retryCount and are either copied whole or diffed. Every path
     * picks a delay, and the last step schedules the next read only while online and with clients
     * present. This is why polling stops once the last client leaves.
     */
    private void applyPages(Pages pages, boolean force) {
        int delay = 0;
        if (pages != null && pages.hasValidPage()) {
            retryCount = 0;
            try {
                // An alias, not a copy, so every change below lands in currentPages itself.
                final Pages oldPages = currentPages;
                // A full refresh is sent on the first read, when forced, or when nothing valid is
                // shown yet; there is nothing useful to diff against in those cases.
                if (this.firstRead || force || !oldPages.hasValidPage()) {
                    LogUtil.verbose("MetroManager", "update all pages");
                    oldPages.copyFrom(pages);
                    LogUtil.verbose("MetroManager", "enter notifyRefreshAllPages()");
                    for (IInterface item : this.callbacks.getCallbacks()) {
                        MetroCallback callback = (MetroCallback) item;
                        try {
                            LogUtil.verbose("MetroManager", "notify refresh all pages, cbk: " + callback + ", pages: " + pages);
                            callback.onAllPagesRefreshed(pages);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    LogUtil.verbose("MetroManager", "check all pages");
                    // The old background is read from LauncherSettings, not from currentPages.
                    // Because equalsIgnoreCase is false for a null argument, a null new background
                    // counts as a change.
                    final String oldBackground = LauncherSettings.getBackground(service);
                    final String newBackground = pages.background;
                    if (!oldBackground.equalsIgnoreCase(newBackground)) {
                        for (IInterface item : this.callbacks.getCallbacks()) {
                            MetroCallback callback = (MetroCallback) item;
                            try {
                                callback.onBackgroundChanged(newBackground);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        oldPages.setBackgroundFrom(pages);
                    }

                    // Layout changes are reported separately from page content, then copied in so
                    // the next comparison starts from them.
                    if (!oldPages.isSameLayout(pages)) {
                        for (IInterface item : this.callbacks.getCallbacks()) {
                            MetroCallback callback = (MetroCallback) item;
                            try {
                                callback.onLayoutChanged(pages);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        oldPages.copyLayout(pages);
                    }
                    
                    List<Page> oldPages2 = oldPages.getPages();
                    List<Page> newPages2 = pages.getPages();
                    int oldCount = oldPages2.size();
                    int newCount = newPages2.size();
                    // For example, old 5 and new 3: indexes 0 to 2 get onPageReplaced where the
                    // pages differ, then onPageRemoved is sent for 4 and then 3. Going from the
                    // highest index down leaves the lower indexes unchanged while a client removes
                    // pages.
                    if (oldCount >= newCount) {
                        for (int i = 0; i < newCount; i++) {
                            Page newPage = newPages2.get(i);
                            Page oldPage = oldPages2.get(i);
                            if (!newPage.equals(oldPage)) {
                                notifyPageChanged(i, newPage);
                            }
                        }

                        for (int i = oldCount - 1; i >= newCount; i--) {
                            Page oldPage = oldPages2.get(i);
                            for (IInterface item : callbacks.getCallbacks()) {
                                MetroCallback callback = (MetroCallback) item;
                                try {
                                    callback.onPageRemoved(i, oldPage);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // For example, old 2 and new 4: indexes 0 and 1 are compared, then
                        // onPageInserted is sent for 2 and then 3, in ascending order.
                        for (int i = 0; i < oldCount; i++) {
                            Page newPage = newPages2.get(i);
                            Page oldPage = oldPages2.get(i);
                            if (!newPage.equals(oldPage)) {
                                notifyPageChanged(i, newPage);
                            }
                        }

                        for (int i = oldCount; i < newCount; i++) {
                            Page newPage = newPages2.get(i);
                            for (IInterface item : callbacks.getCallbacks()) {
                                MetroCallback callback = (MetroCallback) item;
                                try {
                                    callback.onPageInserted(i, newPage);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // The diff above reads oldPages2, so it is replaced only after all the
                    // per-page events have been sent.
                    oldPages2.clear();
                    oldPages2.addAll(newPages2);
                    for (IInterface item : callbacks.getCallbacks()) {
                        MetroCallback callback = (MetroCallback) item;
                        try {
                            callback.onPageListChanged(newPages2);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // After the first success the next read comes soon; later ones wait for the regular
            // refresh interval.
            if (firstRead) {
                firstRead = false;
                delay = BackendService.getShortTimeout();
            } else {
                delay = BackendService.getRefreshInterval();
            }
            
        } else {
            if (!currentPages.hasValidPage()) {
                // With nothing valid to show, failures are retried quickly twice. On the third,
                // callbacks get onLoadFailed and polling falls back to the refresh interval. For
                // example: fail gives retryCount 1 and min timeout; fail gives 2 and min timeout;
                // fail resets it to 0 and calls onLoadFailed.
                if (retryCount < 2) {
                    retryCount++;
                    delay = BackendService.getMinTimeout();
                } else {
                    retryCount = 0;
                    for (IInterface item : callbacks.getCallbacks()) {
                        MetroCallback callback = (MetroCallback) item;
                        try {
                            callback.onLoadFailed();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    delay = BackendService.getRefreshInterval();
                }
            } else {
                // When valid pages are already shown, a failed read just waits for the normal
                // interval.
                retryCount = 0;
                delay = BackendService.getRefreshInterval();
            }
        }
        if (networkOn && callbacks.size() > 0) {
            scheduleRead(delay);
        }
    }
        
    /**
     * Uses the disk cache of the background image fetcher. A null result leaves diskCache null,
     * and READ_METRO retries it.
     */
    private void initDiskCache() throws Throwable {
        diskCache = ImageFetcher.getMetroBackground(service.getApplicationContext()).getDiskCache();
        if (diskCache == null) {
            LogUtil.warn("MetroManager", "&&&&&&&&&&&&&&&&&&&&&&&& can't init sdcard cache.");
        } else {
            LogUtil.verbose("MetroManager", "&&&&&&&&&&&&&&&&&&&&&&&& sdcard cache: " + diskCache.getCacheDir());
            diskCache.setCacheListener(new CacheListener());
        }
    }
    
    /**
     * A repeat registration returns early with no side effects. Valid default pages become current
     * and clear firstRead; otherwise firstRead is set. Server-list refresh, device-id check and ad
     * refresh are queued at once, and checkState asks the monitor to report its state.
     */
    private synchronized void addCallbackSync(MetroCallback callback, Pages defaultPages) {
        if (!this.callbacks.register(callback)) {
            return;
        }
        LogUtil.verbose("MetroManager", "enter addMetroCallbackSync()");
        if (defaultPages.hasValidPage()) {
            this.firstRead = false;
            this.currentPages = defaultPages;
        } else {
            this.firstRead = true;
        }
        
        LogUtil.verbose("MetroManager", "addMetroCallbackSync mFirstReadMetro = " + this.firstRead);
        this.startRetryCount = 0;
        this.networkChangeCount = 0;
        this.scheduleMessage(MSG_REFRESH_SERVER_LIST, 0);
        this.scheduleMessage(MSG_CHECK_DEVICE_UUID, 0);
        
        this.scheduleMessage(MSG_CHECK_ALVILIN_AD, 0);
        
        this.stateMonitor.checkState();
        
        // This checks currentPages, which may still hold pages from an earlier client or read even
        // when defaultPages was not valid.
        boolean pageOK = this.currentPages.hasValidPage();
        if (pageOK) {
            this.pendingPages = null;
            if (networkOn) {
                // Pages are already shown, so the refresh read waits 2000 ms.
                this.scheduleRead(2000);
            }
        } else if (this.firstRead || !(this.reading || this.readHandler.hasMessages(READ_METRO))) {
            this.firstRead = true;
            LogUtil.verbose("MetroManager", "read default layout and data");
            scheduleRead(0);
        }   
    }
       
    /**
     * Sends onPageReplaced for one index to every client, logging each RemoteException.
     */
    private void notifyPageChanged(int pos, Page page) {
        for (IInterface item : this.callbacks.getCallbacks()) {
            MetroCallback callback = (MetroCallback) item;
            try {
                callback.onPageReplaced(pos, page);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Runs on the task thread; the message codes here are sent through scheduleMessage.
     */
    class MetroTaskHandler extends BackendHandler {
        public MetroTaskHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_SERVER_LIST:
                    // Asks for fresh online config, resets every domain group and pushes the
                    // result.
                    MobclickAgent.updateOnlineConfig(service);
                    if (metroData != null) {
                        metroData.resetAllGroups();
                        pushServerList();
                    }
                    break;

                case MSG_CHECK_DEVICE_UUID:
                    int result = AccountApi.checkDeviceId(service);
                    // Rechecks after the min timeout while a reserved string is set, the device is
                    // not bound and the result is not 1. startRetryCount++ < 3 passes for 0, 1 and
                    // 2, so there are at most three rechecks.
                    if (!StringUtil.isBlank(AppSettings.reservedString)
                            && !AccountApi.isBoundWithServer(service)
                            && result != 1
                            && startRetryCount++ < 3) {
                        scheduleMessage(MSG_CHECK_DEVICE_UUID, BackendService.getMinTimeout());
                    }
                    break;
                    
                case MSG_CHECK_ALVILIN_AD:
                    AdController.refreshAd(service);
                    AdController.loadWeixinConfig(service);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Runs layout reads one at a time on the read thread.
     */
    class ReadMetroHandler extends BackendHandler {
        public ReadMetroHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case READ_METRO:
                    // This read is skipped without being rescheduled; a later reconnect or
                    // registration queues a new one.
                    if (!networkOn && !firstRead) {
                        LogUtil.verbose("MetroManager", "network is not ready and not first start, don't read metro");
                        return;
                    }
                    
                    if (diskCache == null) {
                        //try again!
                        try {
                            initDiskCache();
                        } catch (Throwable tr) {
                            tr.printStackTrace();
                        }

                        // Only the first read may go ahead without a disk cache.
                        if (!firstRead && diskCache == null) {
                            LogUtil.warn("MetroManager", "not first start and cache is null, do nothing.");
                            return;
                        }
                    }
                    reading = true;
                    try {
                        // Passes this manager as the LayoutCallback that receives the result.
                        LayoutParser.loadDefaultLayout(service, MetroManager.this, diskCache, firstRead);
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                    reading = false;
                    break;
            }
        }
    }
    
    /**
     * Removing first keeps at most one READ_METRO queued, and the newest delay wins. Before
     * createHandlers or after releaseHandlers it does nothing.
     */
    private void scheduleRead(int delay) {
        Handler h = readHandler;
        if (h == null) {
            return;
        }
        h.removeMessages(READ_METRO);
        h.sendEmptyMessageDelayed(READ_METRO, delay);
    }
    
    private void cancelRead() {
        Handler h = readHandler;
        if (h != null) {
            h.removeMessages(READ_METRO);
        }
    }
    
    /**
     * An update broadcast forces an immediate read, replacing any queued one.
     */
    private final class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();            
            if ("intent.update.metro".equals(action)) {
                scheduleRead(0);
            }
        }
        
    }
    
    /**
     * Null until start; start must run before pushServerList or either updateServerList method.
     */
    ServerList metroData;
    
    /**
     * Sends the current domains of the list_server and list_tv_epg lists to each client, logging a
     * failure and moving on to the next client.
     */
    void pushServerList() {
        final String videoListData = metroData.getCurrentDomain("list_server");
        final String programListData = metroData.getCurrentDomain("list_tv_epg");
        for (IInterface item : this.serverListCallbacks.getCallbacks()) {
            try {
                ((ServerCallback) item).onServerEvent(videoListData, programListData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    static final int MSG_CHECK_DEVICE_UUID = 20;
    static final int MSG_REFRESH_SERVER_LIST = 21;
    static final int MSG_CHECK_ALVILIN_AD = 22;
    
    static final int READ_METRO = 18;

    /**
     * Each handler gets its own HandlerThread, created only once.
     */
    @Override
    protected void createHandlers() {
        if (this.taskHandler == null) {
            HandlerThread t = new HandlerThread("Metro_Task_Thread");
            t.start();
            this.taskHandler = new MetroTaskHandler(t.getLooper());
        }
        if (this.readHandler == null) {
            HandlerThread t = new HandlerThread("Read_Metro_Thread");
            t.start();
            this.readHandler = new ReadMetroHandler(t.getLooper());
        }
    }
    
    @Override
    protected void releaseHandlers() {
        if (this.taskHandler != null) {
            this.taskHandler.removeCallbacksAndMessages(null);
            Looper l = this.taskHandler.getLooper();
            if (l != Looper.getMainLooper()) {
                l.quit();
            }
            this.taskHandler = null;
        }
        if (this.readHandler != null) {
            this.readHandler.removeCallbacksAndMessages(null);
            this.readHandler.getLooper().quit();
            this.readHandler = null;
        }
    }

    @Override
    protected Handler getHandler() {
        if (this.taskHandler == null) {
            this.createHandlers();
        }
        return this.taskHandler;
    }
    
    @Override
    protected String getTag() {
        return "MetroManager";
    }
    
    @Override
    protected String getMessageName(int what) {
        String name = "MSG_UNKNOWN";
        switch(what) {
            case MSG_REFRESH_SERVER_LIST:
                name = "MSG_REFRESH_SERVER_LIST";
                break;
                
            case MSG_CHECK_DEVICE_UUID:
                name = "MSG_CHECK_DEVICE_UUID";
                break;
                
            case MSG_CHECK_ALVILIN_AD:
                name = "MSG_CHECK_ALVILIN_AD";
                break;
                
        }
        return name;
    }
    
    /**
     * Reloads only the server list and pushes it; no layout read is started.
     */
    public void reloadMetro() {
        if (metroData != null) {
            metroData.loadFromRemote();
            pushServerList();
        }
    }
}
