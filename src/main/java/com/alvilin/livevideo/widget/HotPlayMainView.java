/*
 * Vertical list of HotPlayItemView rows. initContainerView inflates one row per Section, focuses
 * the first row and then refreshes every row's images after 200 ms. Rows request preloading
 * through preloadImage, which queues the URL list on a background HandlerThread shared by all
 * instances. There the instance's ImageFetcher receives the list. HotPlayScrollView reports the
 * end of a vertical scroll, which refreshes images in every row. destory cancels queued preloads,
 * pauses the memory cache and tears the rows down.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.alvilin.common.api.impl.types.Section;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.scroll.ScrollListener;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.widget.LoadIcon;
import com.alvilin.common.widget.ScaleLayoutParamsLinearLayout;
import com.alvilin.livevideo.R;

import java.util.ArrayList;
import java.util.List;

public class HotPlayMainView extends ScaleLayoutParamsLinearLayout implements ScrollListener,
        HotPlayItemView.PreloadImageCallback {
    private static final String TAG = "HotPlayMainView";
    private HotPlayScrollView mScrollView;
    private LinearLayout mContentView;
    private ImageFetcher mImageFetcher;
    /**
     * Static: created lazily on the first preload and reused by every instance. destory clears the
     * handler's queue but does not stop this thread.
     */
    private static HandlerThread sTaskThread;
    private static Handler sTaskHandler;
    private LoadIcon mLoadView;
    
    /**
     * Identifies preload requests on the shared handler.
     */
    private static final int MSG_PRELOAD_IMAGE = 8193;

    public HotPlayMainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HotPlayMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HotPlayMainView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mScrollView = (HotPlayScrollView) findViewById(R.id.scroll_view_v);
        mContentView = (LinearLayout) findViewById(R.id.container_view);
        mLoadView = (LoadIcon) findViewById(R.id.progressBar);
        // The indicator stays up until initContainerView gets rows; notifyLoadFailed swaps in the
        // failure text.
        mLoadView.show(getResources().getString(R.string.other_info));
        mImageFetcher = ImageFetcher.getImage(getContext());
        mScrollView.setScrollChangeCallback(this);
        mScrollView.setVerticalFadingEdgeEnabled(true);
    }

    // 初始化数据 加载图片
    public void initContainerView(ArrayList<Section> hotDatas) {

        View temp = null;
        // A null or empty list returns before hide, so the loading indicator stays on screen.
        if(hotDatas != null && !hotDatas.isEmpty()){
            int len = hotDatas.size();
            for (int i = 0; i < len; i++) {
                Section hotInfo = hotDatas.get(i);
                HotPlayItemView item = (HotPlayItemView) View.inflate(
                        getContext(), R.layout.hotlist_item_view, null);
                item.setData(hotInfo);
                if(i == 0){
                    temp = item;
                }
                item.setPreloadImageCallback(this);
                mContentView.addView(item);
            }
        }else{
            return;
        }
        
        mLoadView.hide();
        if(temp != null){
            temp.requestFocus();
        }
        
        // Runs once, 200 ms after the rows are added, asking each row to refresh its item images.
        mContentView.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                int len = mContentView.getChildCount();
                for (int i = 0; i < len; i++) {
                    View child = mContentView.getChildAt(i);
                    if(child instanceof HotPlayItemView){
                        HotPlayItemView item = (HotPlayItemView)child;
                        item.refreshItemImages();
                    }
                }
            }
        }, 200);
    }
    
    public void destory(){
        if(sTaskHandler != null){
            // The handler is shared, so this drops pending preloads queued by every instance, not
            // only this one.
            sTaskHandler.removeCallbacksAndMessages(null);
        }
        
        if(mImageFetcher != null){
            mImageFetcher.pauseMemCache();
        }
        
        int len = mContentView.getChildCount();
        for (int i = 0; i < len; i++) {
            View child = mContentView.getChildAt(i);
            if(child instanceof HotPlayItemView){
                HotPlayItemView item = (HotPlayItemView)child;
                item.onDestory();
                // Each row first clears its static selection reference through onDestory, then
                // drops its child views.
                item.removeAllViewsInLayout();
            }
        }
        removeAllViewsInLayout();
        System.gc();
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        LogUtil.info("tag", "dispatchKeyEvent:" + event.getAction());
        return super.dispatchKeyEvent(event);
    }
    
    private void handleTask(int what, Object obj, int delayMillis) {
        
        // The handler is shared by all instances. Each request carries the calling instance's
        // mImageFetcher.
        if (sTaskHandler == null) {
            sTaskThread = new HandlerThread("load_image_thread");
            sTaskThread.start();
            sTaskHandler = createTaskHandler(sTaskThread.getLooper());
        }
        // Only the newest request survives. A preload still waiting its 100 ms is removed, even
        // one from another instance, so rapid selection changes deliver just the last URL list.
        sTaskHandler.removeMessages(what);
        // The static handler cannot reach instance fields, so the fetcher travels with the URLs.
        Message msg = sTaskHandler.obtainMessage(what, new Object[] {mImageFetcher, obj});
        sTaskHandler.sendMessageDelayed(msg, delayMillis);
        
    }

    private static Handler createTaskHandler(Looper looper) {
        return new Handler(looper) {
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {

                        case MSG_PRELOAD_IMAGE: {
                            Object[] args = (Object[]) msg.obj;
                            ImageFetcher fetcher = (ImageFetcher) args[0];
                            List<String> urls = (List<String>) args[1];
                            LogUtil.info(TAG, "preload size:" + urls.size());
                            if (!urls.isEmpty()) {
                                // Passes the first URL together with the whole list to the
                                // fetcher's addUrlGroup.
                                fetcher.addUrlGroup(urls.get(0), urls);
                            }
                            break;
                        }
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }
    
    public void notifyLoadFailed() {
        mLoadView.show(getResources().getString(R.string.conn_failed));
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        
    }

    @Override
    public void onScrollEnd() {
        // Called after vertical scrolling has been quiet for 300 ms; every row reloads its visible
        // images.
        int len = mContentView.getChildCount();
        for (int i = 0; i < len; i++) {
            View child = mContentView.getChildAt(i);
            if(child instanceof HotPlayItemView){
                HotPlayItemView item = (HotPlayItemView)child;
                item.refreshItemImages();
            }
        }
    }

    @Override
    public void preloadImage(List<String> urls) {
        // A 100 ms delay lets a newer request from any row replace this one first.
        handleTask(MSG_PRELOAD_IMAGE, urls, 100);
    }

}
