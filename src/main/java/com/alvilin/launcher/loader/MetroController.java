/*
 * Keeps one shared Pages model for the metro screen and loads it from the layout parser on a
 * background HandlerThread. init stores the application context and starts the read thread, so it
 * has to run before requestAllPages posts to that thread's handler. requestAllPages hands back
 * pages at once when they already hold a valid page; otherwise it posts a load message, and
 * ReadHandler obtains the external disk cache and calls LayoutParser.loadDefaultLayout, which
 * reports back through onLayoutResult. The loading flag stops a second request from queuing
 * another load while one is running.
 */
package com.alvilin.launcher.loader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.cache2.CacheListener;
import com.alvilin.common.cache2.DiskCache;
import com.alvilin.common.util.LogUtil;
import com.alvilin.launcher.model.Pages;
import com.alvilin.launcher.util.LayoutParser;

import java.util.List;

/**
 * @Package com.alvilin.launcher.loader 
 * @Description: Metro view的数据控制器
 */
public final class MetroController implements LayoutParser.LayoutCallback {
    
    public interface PagesListener {
        /** 返回解析好layout得到的数据 */
        void onLoadAllPages(Pages pages);
    }
    
    
    private final String tag = "MetroController";
    /**
     * Message code handled by ReadHandler; requestAllPages clears any queued copy before posting a
     * new one.
     */
    private final int loadMessage = 1;
    
    /**
     * Filled lazily by getInstance; the constructor is public, so objects built directly are
     * separate from this one.
     */
    private static MetroController instance;
    
    private Context appContext;
    
    // 保存layout解析得到的page信息
    private volatile Pages pages;
    //背景使用外部存储卡cache
    private DiskCache sdcardCache;
    
    private Handler readHandler;
    
    private volatile PagesListener listener;
    
    // 传给loadLayout的标志，首次成功读取后置为false
    private volatile boolean cacheRequired;
    
    // true表示当前正在异步读取loadLayout， false相反
    private volatile boolean loading;
    
    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized MetroController getInstance() {
        if (instance == null) {
            instance = new MetroController();
        }
        return instance;
    }
    
    /**
     * pages starts as an empty Pages object, and onLayoutResult only replaces it with a non-null
     * value, so getPages never returns null.
     */
    public MetroController() {
        cacheRequired = true;
        loading = false;
        appContext = null;
        
        pages = new Pages();
    }
    
    /**
     * Only the first non-null context is kept, as its application context; repeated calls reuse
     * the existing read thread.
     */
    public void init(Context context) {
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext();
        }
        //start read thread
        if (readHandler == null) {
            HandlerThread mWorkThread = new HandlerThread("Read_Metro_Thread");
            mWorkThread.start();
            readHandler = new ReadHandler(mWorkThread.getLooper());
        }
    }
    
    /**
     * The listener is stored before the early returns, so a call made while a load is running
     * replaces the old listener, and the new one receives the result in onLayoutResult.
     */
    public void requestAllPages(PagesListener listener) {
        this.listener = listener;
        if (this.listener == null) return;
        if (loading) return;
        try {
            // Already loaded: the callback runs synchronously on the caller's thread.
            if (pages != null && pages.hasValidPage()) {
                // 如果pages对象已经有数据，则直接返回
                this.listener.onLoadAllPages(pages);
            } else {
                // 如果没有数据，则执行异步loadLayout这个耗时的操作
                loading = true;
                // loading is set before posting, so a request arriving before the result returns
                // at the loading check, and removing first keeps at most one load message queued.
                readHandler.removeMessages(loadMessage);
                readHandler.sendEmptyMessageDelayed(loadMessage, 0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    public Pages getPages() {
        return pages;
    }
    
    // interface  begin ----------------------------------------------------------------
    
    @Override
    public void onDataReady(String result) { }

    /**
     * Clears loading whatever the outcome, so a result without usable data lets the next
     * requestAllPages try again. Only a cached result with a valid page is kept: it ends
     * cacheRequired, replaces pages and notifies the latest listener.
     */
    @Override
    public void onLayoutResult(boolean readCache, Pages pgs, List<String> imageUrls, String sectionId) {
        loading = false;
        if (readCache && pgs != null && pgs.hasValidPage()) {
            cacheRequired = false;
            pages = pgs;
            if (listener != null) {
                listener.onLoadAllPages(pages);
            }
        }
    }
    
    // interface   end  ----------------------------------------------------------------
    
    final class ReadHandler extends Handler {

        public ReadHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the Read_Metro_Thread looper; without an application context nothing is loaded.
         */
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case loadMessage:
                    try {
                        if (appContext != null) {
                            // The disk cache is looked up while it is still null, so a lookup that
                            // yields nothing is retried on the next load message.
                            if (sdcardCache == null) {
                                try {
                                    sdcardCache = ImageFetcher.getMetroBackground(appContext).getDiskCache();
                                    if (sdcardCache == null) {
                                        LogUtil.warn(tag, "&&&&&&&&&&&&&&&&&&&&&&&&" + " can't init sdcard cache.");
                                    } else {
                                        LogUtil.verbose(tag, "&&&&&&&&&&&&&&&&&&&&&&&&" + " sdcard cache: " + sdcardCache.getCacheDir());
                                        // 外部存储卡cache使用单独的listener
                                        sdcardCache.setCacheListener(new CacheListener());
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                if (!cacheRequired && sdcardCache == null) {
                                    // 如果在这里不return，而继续往下，那么UI上的图片将不会使用本地文件缓存
                                    return;
                                }
                            }
                            try {
                                // cacheRequired stays true until a valid cached result has come
                                // back; sdcardCache can still be null here while it is true.
                                LayoutParser.loadDefaultLayout(appContext, MetroController.this, sdcardCache, cacheRequired);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
}
