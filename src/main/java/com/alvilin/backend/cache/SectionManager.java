/*
 * Keeps per-section page layouts in memory and pushes them to registered MetroCallback clients,
 * reloading each section on a dedicated handler thread. addSectionCallback registers a client and
 * either sends cached pages and schedules a refresh, or queues an immediate MSG_READ_METRO. The
 * handler runs readMetro, which passes the disk cache and the section's localLoaded flag to
 * LayoutParser.loadLayout; the parser reports back through onLayoutResult. Results are either
 * diffed against the cache in notifyPagesParsed and updatePages, which also schedule the next
 * read, or held in pendingPages until refreshLayoutData or removeSectionCallback applies them.
 * Network and screen events cancel or schedule reads for currentSection, and every map is keyed by
 * section id.
 */
package com.alvilin.backend.cache;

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
import com.alvilin.common.cache2.CacheListener;
import com.alvilin.common.cache2.DiskCache;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.launcher.model.Page;
import com.alvilin.launcher.model.Pages;
import com.alvilin.launcher.util.LayoutParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主要功能：
 * 1、管理metro，包括读取、解析vmetro文件、存储、
 * 通知、通信；
 * 2、相关操作中的耗时操作运行在子线程中（使用专门的HandlerThread）；
 */
public final class SectionManager extends BaseManager implements
        NetworkMonitor.NetworkListener, LayoutParser.LayoutCallback {

    /**
     * Supplies the application context for initCache and is handed to LayoutParser.loadLayout as
     * its context.
     */
    private final BackendService service;

    /**
     * start registers this manager as a listener and stop removes it; addSectionCallback also
     * calls checkState on it after a successful registration.
     */
    private final NetworkMonitor monitor;

    /**
     * Its size decides a lot: with no clients, onLayoutResult caches network pages directly, and
     * notifyPagesParsed and onNetworkStateChanged schedule no further reads.
     */
    private final CallbackList callbacks = new CallbackList();

    // MSG
    protected static final int MSG_READ_METRO = 18;

    /** stood for one cache section. */
    private Map<String, Pages> sectionPages = new HashMap<String, Pages>();

    /** data need to be stored for late use. */
    private Map<String, Pages> pendingPages = new HashMap<String, Pages>();

    // set to true when a section callback is added for the first time,
    // set to false by readMetro or once the section data has been loaded.
    private Map<String, Boolean> localLoaded = new HashMap<String, Boolean>();

    // flag when is reading vmetro file.
    // only be changed in readMetro method
    private Map<String, Boolean> readingSections = new HashMap<String, Boolean>();

    /**
     * Bound to the worker looper made in createHandlers; getHandler builds it on first use if it
     * is still null.
     */
    private Handler handler;

    /**
     * Last value reported by the monitor; readMetro skips a section that has no localLoaded entry
     * while this is false, and reads are rescheduled only while it is true.
     */
    private boolean networkReady = false;

    /**
     * A restored network schedules a reload only while this is true.
     */
    private boolean screenOn = false;

    /**
     * Consecutive failed loads per section while it has no usable cache; reset to 0 by any valid
     * result or a valid cache, and a third failure reports onLoadFailed.
     */
    private Map<String, Integer> retryCounts = new HashMap<String, Integer>();

    /**
     * Network state flips counted for currentSection and reset to 0 when the screen turns on;
     * flips 1 to 4 may schedule a reload, the fifth and later do not.
     */
    private Map<String, Integer> networkChangeCounts = new HashMap<String, Integer>();

    /**
     * Section of the most recent successful addSectionCallback; network and screen handlers act
     * only on this section and return early while it is blank.
     */
    private String currentSection;

    /**
     * Null when the image fetcher has no disk cache; readMetro calls initCache again before each
     * read while it stays null.
     */
    private DiskCache diskCache;

    /**
     * Only stores the collaborators; listening and disk cache setup wait for start.
     */
    public SectionManager(BackendService service, NetworkMonitor monitor) {
        this.service = service;
        this.monitor = monitor;
    }

    /**
     * Registers for network events, sets up the disk cache, and seeds an empty Pages for the fixed
     * default section that requestInitialLayout reads.
     */
    @Override
    public final void start() {
        super.start();
        
        monitor.addListener(this);
        
        // init cache
        initCache();
        
        // 初始化sohu页面信息类
        sectionPages.put("sohu", new Pages());
    }
    
    /**
     * Takes the disk cache from the metro background image fetcher; on failure diskCache stays
     * null and only a warning is logged, otherwise a CacheListener is attached.
     */
    private void initCache() {
        diskCache = ImageFetcher.getMetroBackground(service
                .getApplicationContext()).getDiskCache();

        if (diskCache == null) {
            LogUtil.warn(getTag(),
                    "&&&&&&&&&&&&&&&&&&&&&&&& can't init sdcard cache.");
        } else {
            LogUtil.verbose(getTag(),
                    "&&&&&&&&&&&&&&&&&&&&&&&& sdcard cache: "
                            + diskCache.getCacheDir());

            diskCache.setCacheListener(new CacheListener());
        }
    }

    /**
     * Stops network and screen notifications; cached pages, pending pages and counters remain in
     * memory.
     */
    @Override
    public final void stop() {
        super.stop();
        monitor.removeListener(this);
    }

    /**
     * Creates the worker thread and handler only once, so readMetro runs off the caller's thread
     * and repeated calls reuse the same looper.
     */
    @Override
    protected final void createHandlers() {
        if (handler == null) {
            HandlerThread ht = new HandlerThread("Section_Task_Thread");
            ht.start();
            handler = new SectionHandler(ht.getLooper());
        }
    }

    /**
     * Drops every queued message and callback before quitting the worker looper; the main-looper
     * check keeps this from quitting the UI thread if the handler were bound to it.
     */
    @Override
    protected final void releaseHandlers() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            Looper looper = handler.getLooper();
            if (looper != Looper.getMainLooper()) {
                looper.quit();
            }
        }
    }

    /**
     * Lazily creates the handler so messages can be obtained even before createHandlers has run.
     */
    @Override
    protected final Handler getHandler() {
        if (handler == null) {
            createHandlers();
        }
        return handler;
    }

    /**
     * Lets the base handler process the message first, then runs readMetro for MSG_READ_METRO with
     * the section id carried in msg.obj, on the worker thread.
     */
    final class SectionHandler extends BackendHandler {
        public SectionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_READ_METRO:
                    readMetro((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected final String getTag() {
        return "SectionManager";
    }

    /**
     * Gives a readable name for a message code; MSG_READ_METRO is the only named code, and every
     * other value maps to "MSG_UNKNOWN".
     */
    @Override
    protected final String getMessageName(int what) {
        String name = "MSG_UNKNOWN";
        switch (what) {
            case MSG_READ_METRO:
                name = "MSG_READ_METRO";
                break;
        }
        return name;
    }

    /**
     * Raw data results are ignored here; pages arrive only through onLayoutResult.
     */
    @Override
    public final void onDataReady(String result) {
    }

    /**
     * A local read clears any pending network pages for the section, so refreshLayoutData or
     * removeSectionCallback cannot later apply them over the local result; the image list reaches
     * clients only when pages are held pending.
     */
    @Override
    public final void onLayoutResult(boolean localRead, Pages pages,
            List<String> imageFiles, String sectionId) {
        LogUtil.launchVerbose(getTag(),
                "&&&&&&&&&&&&&&&&&&&&&&&&& onParsePagesFinished, " + localRead
                        + "  " + pages);
        // A local read, or a network read that brought no pages, triggers an immediate diff and
        // reschedule. Otherwise the pages are cached directly when nobody listens, or held until
        // refreshLayoutData or removeSectionCallback applies them.
        if (localRead) {
            pendingPages.put(sectionId, null);
            notifyPagesParsed(pages, sectionId);
        } else if (pages == null) {
            notifyPagesParsed(null, sectionId);
        } else {
            // 没有回调时直接装入缓存，否则暂存
            if (callbacks.size() == 0) {
                sectionPages.put(sectionId, pages);
            } else {
                pendingPages.put(sectionId, pages);
                // 将图片列表通知给所有回调
                for (IInterface callback : callbacks.getCallbacks()) {
                    // Failures from one client are swallowed so the remaining clients still
                    // receive the image list.
                    try {
                        ((MetroCallback) callback)
                                .onImageUrls(imageFiles);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Picks the delay before the next read. For example, the first valid pages while localLoaded
     * is still true wait the long timeout, and later valid pages wait the refresh interval; with
     * no usable cache, failures 1 and 2 retry at the minimum timeout and failure 3 reports
     * onLoadFailed and stops scheduling.
     */
    private void notifyPagesParsed(Pages pages, String sectionId) {
        LogUtil.info(
                getTag(),
                "notifyParsePagesFinished sectionId = " + sectionId);
        int delay;
        if (pages != null && pages.hasValidPage()) {
            retryCounts.put(sectionId, 0);
            updatePages(pages, sectionId);
            // updatePages reads localLoaded before it is cleared here, so the first valid load
            // reaches clients as a full refresh rather than a diff.
            if (localLoaded.containsKey(sectionId) && localLoaded.get(sectionId)) {
                localLoaded.put(sectionId, false);
                delay = BackendService.getLongTimeout();
            } else {
                delay = BackendService.getRefreshInterval();
            }
        } else {
            // A local read that found no pages leaves the retries to the server.
            localLoaded.put(sectionId, false);
            Pages pagesCache = sectionPages.get(sectionId);
            int retryCount;

            if (retryCounts.containsKey(sectionId)) {
                retryCount = retryCounts.get(sectionId);
            } else {
                retryCount = 0;
            }
            // With a valid cache, a failed load is not retried quickly; the counter resets and the
            // normal refresh interval applies.
            if (pagesCache != null && pagesCache.hasValidPage()) {
                retryCounts.put(sectionId, 0);
                delay = BackendService.getRefreshInterval();
            } else {
                // With no usable cache, two failures are retried at the minimum timeout, and the
                // third resets the count, sends onLoadFailed and schedules nothing.
                if (retryCount >= 2) {
                    // 本地无缓存数据，且多次重试失败
                    retryCounts.put(sectionId, 0);
                    notifyLayoutReset();
                    return;
                }
                retryCounts.put(sectionId, retryCount + 1);
                delay = BackendService.getMinTimeout();
            }
        }

        // Without network or listeners nothing is queued, and reading resumes only when a network,
        // screen or registration event schedules it.
        if (networkReady && callbacks.size() > 0) {
            Message msg = getHandler().obtainMessage(MSG_READ_METRO, sectionId);
            sendDelayedMessage(msg, delay);
        }
    }

    /**
     * Sends a full onAllPagesRefreshed to every client when the section is still in its local
     * phase or has no valid cache, copying the pages into the cache first. Otherwise it sends only
     * the differences in background, layout and individual pages.
     */
    private void updatePages(Pages pages, String sectionId) {
        Pages oldCache = sectionPages.get(sectionId);
        if (localLoaded.get(sectionId) || oldCache == null || !oldCache.hasValidPage()) {
            LogUtil.verbose(getTag(), "update all pages");
            if (oldCache == null) {
                // cache pages
                Pages cache = new Pages(pages);
                sectionPages.put(sectionId, cache);
            } else {
                oldCache.copyFrom(pages);
            }

            for (IInterface callback : callbacks.getCallbacks()) {
                sendPages((MetroCallback) callback, pages);
            }
        } else {
            // Clients hear about a background change before the cache takes the new background, so
            // the comparison is made against the old value.
            if (!oldCache.isSameBackground(pages)) {
                final String background = pages.background;
                // 背景不同，通知所有回调
                for (IInterface inf : callbacks.getCallbacks()) {
                    MetroCallback callback = (MetroCallback) inf;
                    try {
                        callback.onBackgroundChanged(background);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                oldCache.setBackgroundFrom(pages);
            }
            // The layout is compared and copied separately from the page list, so a layout change
            // alone does not produce page notifications.
            if (!oldCache.isSameLayout(pages)) {
                for (IInterface inf : callbacks.getCallbacks()) {
                    MetroCallback callback = (MetroCallback) inf;
                    try {
                        callback.onLayoutChanged(pages);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                oldCache.copyLayout(pages);
            }

            // Pages are diffed by position. With 5 old and 3 new, positions 0 to 2 are replaced
            // where unequal, then 4 and 3 are removed in descending order so each removal leaves
            // the lower indices valid. With 2 old and 4 new, positions 0 and 1 are compared and 2
            // and 3 are inserted.
            final List<Page> oldPages = oldCache.getPages();
            final List<Page> tweenPages = pages.getPages();
            int oldSize = oldPages.size();
            int size = tweenPages.size();
            LogUtil.info(getTag(),
                    "checkPageData oldSize = " + oldSize + "; size = " + size);
            if (oldSize >= size) {
                for (int pos = 0; pos < size; pos++) {
                    Page newPage = tweenPages.get(pos);
                    Page oldPage = oldPages.get(pos);
                    if (!newPage.equals(oldPage)) {
                        // 当前page，需要更新为新的page
                        notifyPageChanged(pos, newPage);
                    }
                }
                // 删除被多余的旧page
                int pos = (oldSize - 1);
                for (; pos >= size; pos--) {
                    // 没有对应的新page，需要删除旧page
                    notifyPageRemoved(pos, oldPages.get(pos));
                }
            } else {
                for (int pos = 0; pos < oldSize; pos++) {
                    Page newPage = tweenPages.get(pos);
                    Page oldPage = oldPages.get(pos);
                    if (!newPage.equals(oldPage)) {
                        // 当前page，需要更新为新的page
                        notifyPageChanged(pos, newPage);
                    }
                }
                // 添加新的page
                for (int pos = oldSize; pos < size; pos++) {
                    notifyPageInserted(pos, tweenPages.get(pos));
                }
            }
            // The cache's list is overwritten only after all notifications, so the diff above
            // still compares against the old entries.
            oldPages.clear();
            oldPages.addAll(tweenPages);

            LogUtil.info(getTag(),
                    "checkPageData pages.size = " + tweenPages.size());
        }
    }

    /**
     * Reports onLoadFailed to each client; a RemoteException from one client is logged and the
     * loop continues.
     */
    private void notifyLayoutReset() {
        for (IInterface callback : callbacks.getCallbacks()) {
            MetroCallback callback2 = (MetroCallback) callback;
            try {
                callback2.onLoadFailed();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards a replaced page at a position to each client; a remote failure for one client does
     * not stop the others.
     */
    private void notifyPageChanged(int pos, Page page) {
        for (IInterface callback : callbacks.getCallbacks()) {
            MetroCallback callback2 = (MetroCallback) callback;
            try {
                callback2.onPageReplaced(pos, page);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards a removed page and its old position to each client, logging remote failures per
     * client.
     */
    private void notifyPageRemoved(int pos, Page page) {
        for (IInterface callback : callbacks.getCallbacks()) {
            MetroCallback callback2 = (MetroCallback) callback;
            try {
                callback2.onPageRemoved(pos, page);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards an inserted page and its new position to each client, logging remote failures per
     * client.
     */
    private void notifyPageInserted(int pos, Page page) {
        for (IInterface callback : callbacks.getCallbacks()) {
            MetroCallback callback2 = (MetroCallback) callback;
            try {
                callback2.onPageInserted(pos, page);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Repeated states are ignored. A real flip is counted for currentSection before the blank
     * check. Losing the network cancels queued reads once the section has left its local phase.
     * Regaining it schedules a read after the long timeout, but only if the screen is on, there
     * have been fewer than 5 flips and clients are registered.
     */
    @Override
    public final void onNetworkStateChanged(boolean ready) {
        LogUtil.verbose(getTag(),
                "&&&&&&&&&&&&&&&&&&& onNetworkStateChanged: " + ready);
        if (ready == networkReady) {
            return;
        }
        networkReady = ready;

        int changedCount = 0;
        if (networkChangeCounts.containsKey(currentSection)) {
            changedCount = networkChangeCounts.get(currentSection);
        }
        changedCount++;
        networkChangeCounts.put(currentSection, changedCount);

        if (StringUtil.isBlank(currentSection)) {
            return;
        }

        if (!networkReady) {
             // 网络连接失败，将之前延迟发送的消息移除
             if (!localLoaded.get(currentSection))
             cancelMessage(MSG_READ_METRO);
        } else {
            if (screenOn && changedCount < 5 && callbacks.size() > 0) {
                // 网络连接成功时，需要更新数据，
                // 当屏幕不亮的情况下，不请求更新。
                final Message msg = getHandler().obtainMessage(MSG_READ_METRO,
                        currentSection);
                sendDelayedMessage(msg,
                        BackendService.getLongTimeout());
            }
        }
    }

    /**
     * Turning the screen off cancels queued reads once local loading is done. Turning it on resets
     * the flip counter and schedules a read after the long timeout when the network is ready and
     * local loading is done.
     */
    @Override
    public final void onScreenStateChanged(boolean on) {
        LogUtil.verbose(getTag(),
                "&&&&&&&&&&&&&&&&&&& onScreenStateChanged: " + on);
        if (this.screenOn == on) {
            return;
        }
        this.screenOn = on;

        if (StringUtil.isBlank(currentSection)) {
            return;
        }

        if (!screenOn) {
            if (!localLoaded.get(currentSection))
                cancelMessage(MSG_READ_METRO);
        } else {
            networkChangeCounts.put(currentSection, 0);
            if (networkReady && !localLoaded.get(currentSection)) {
                final Message msg = getHandler().obtainMessage(MSG_READ_METRO,
                        currentSection);
                sendDelayedMessage(msg,
                        BackendService.getLongTimeout());
            }
        }
    }

    /**
     * Order matters: the Pages entry is ensured before registering, and a rejected registration
     * returns with nothing else changed. The first registration of a section marks it as
     * local-loading. A valid cache is sent at once and then refreshed after the long timeout.
     * Otherwise an immediate local read is queued when the section is still local-loading, or when
     * no read is running and none is queued.
     */
    public final void addSectionCallback(MetroCallback callback, String sectionId) {
        if (!sectionPages.containsKey(sectionId)) {
            sectionPages.put(sectionId, new Pages());
        }
        LogUtil.info(getTag(), "addSectionCallbackSync " + sectionId);

        boolean result = callbacks.register(callback);

        if (!result) {
            LogUtil.info(getTag(), "addCallback is false");
            return;
        }

        if (!localLoaded.containsKey(sectionId))
            localLoaded.put(sectionId, true);

        currentSection = sectionId;
        // Later network and screen events act on this section from here on.
        monitor.checkState();

        final Pages cache = sectionPages.get(sectionId);
        if (cache == null)
            LogUtil.verbose(getTag(), "pages is null");
        if (cache != null && cache.hasValidPage()) {
            LogUtil.verbose(getTag(),
                    "cache layout is valid, mNetworkReady : "
                            + networkReady);
            sendPages(callback, cache);
            
            // Pending network pages are discarded because the client has just received the cached
            // pages.
            pendingPages.put(sectionId, null);

            // 本地数据有效时，做一次数据更新
            localLoaded.put(sectionId, false);

            if (networkReady) {
                Message msg = getHandler().obtainMessage(MSG_READ_METRO, sectionId);
                sendDelayedMessage(msg, BackendService.getLongTimeout());
            }

        } else if (localLoaded.get(sectionId)
                || (!readingSections.get(sectionId) && !getHandler().hasMessages(MSG_READ_METRO))) {
            // 当前没有缓存，读取默认layout和数据
            localLoaded.put(sectionId, true);
            LogUtil.verbose(getTag(), "read default layout and data");

            final Message msg = getHandler().obtainMessage(MSG_READ_METRO,
                    sectionId);
            sendDelayedMessage(msg, 0);
        }
        LogUtil.info(getTag(), "addSectionCallbackSync end");
    }

    /**
     * While other clients remain, pending pages stay held for refreshLayoutData; the pending entry
     * is not cleared after being copied into the cache.
     */
    public final void removeSectionCallback(MetroCallback callback, String sectionId) {
        // Pending pages move into the cache once the last callback has left.
        callbacks.unregister(callback);
        if (pendingPages.get(sectionId) != null) {
            if (callbacks.size() <= 0) {
                sectionPages.put(sectionId, pendingPages.get(sectionId));

                LogUtil.verbose(getTag(),
                        "update new layout");
            }
        }
    }

    /**
     * Sends the whole page set to one client; a RemoteException is only logged.
     */
    private static void sendPages(MetroCallback callback, Pages pages) {
        try {
            callback.onAllPagesRefreshed(pages);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the worker thread. For example, with the network down, a section that was never
     * registered is skipped. If the disk cache is still missing after another initCache, only
     * sections that already have a localLoaded entry go on, and the loader then receives a null
     * cache. readingSections is true only while loadLayout runs.
     */
    public final void readMetro(String sectionId) {
        LogUtil.info(getTag(), "readMetroSync sectionId : "
                + sectionId);

        if (!networkReady && !localLoaded.containsKey(sectionId)) {
            LogUtil.verbose(getTag(),
                    "network is not ready and not first start, don't read metro");
            return;
        }

        if (diskCache == null) {
            // 缓存未初始化时，再初始化一次
            initCache();

            // 非首次启动且disk cache依然为null时，直接返回
            if (!localLoaded.containsKey(sectionId) && diskCache == null) {
                LogUtil.warn(
                        getTag(),
                        "not first start and cache is null, do nothing.");
                return;
            }
        }

        // A section reaching this point without an entry is read with the local flag false.
        if (!localLoaded.containsKey(sectionId))
            localLoaded.put(sectionId, false);

        readingSections.put(sectionId, true);
        LayoutParser.loadLayout(service, this, diskCache,
                localLoaded.get(sectionId), sectionId);
        readingSections.put(sectionId, false);
    }

    /**
     * Applies the held network pages through notifyPagesParsed, which diffs them, notifies clients
     * and schedules the next read, then clears the held entry; it does nothing when no pages are
     * pending.
     */
    public final synchronized void refreshLayoutData(String sectionId) {
        LogUtil.info(getTag(), "refreshLayoutData sectionId = " + sectionId);
        final Pages pages = pendingPages.get(sectionId);
        if (pages != null) {
            notifyPagesParsed(pages, sectionId);
            pendingPages.put(sectionId, null);
        }
    }
    
    /**
     * Queues a read of the default section after 30000 ms, which is 30 seconds.
     */
    public final void requestInitialLayout() {
        LogUtil.info(getTag(), "init---");
        final Message msg = getHandler().obtainMessage(MSG_READ_METRO,
                "sohu");
        sendDelayedMessage(msg, 30000);
    }
}
