/*
 * Shows a section as paged metro content with a sliding tab bar and a status bar, driven by
 * backend callbacks. Once the backend service is bound, mMetroCallback is registered under the
 * section id from the intent. Page data is scaled and matched to cached categories on the thread
 * that calls the callback, then handed to the UI thread, where adapter, tabs, layout and focus are
 * updated. Image URLs are loaded on a static background HandlerThread, retried with growing delays
 * until a whole batch loads, and then reported to the backend. mActivityDestroyFlag, set in
 * onDestroy, stops UI updates and further retries once views are released.
 */
package com.alvilin.section;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.doule.video.R;
import com.alvilin.backend.MetroCallback;
import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.impl.types.Category;
import com.alvilin.common.cache.CategoryCache;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.launcher.metro.MetroAdapter;
import com.alvilin.launcher.model.Page;
import com.alvilin.launcher.model.Pages;
import com.alvilin.launcher.util.ItemLinkUtil;
import com.alvilin.launcher.widget.SlideTabLayout;
import com.alvilin.launcher.widget.StatusBar;
import com.alvilin.mediacenter.player.AbsMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class SectionActivity extends AlvilinActivity {

    private static final String TAG = "SectionMainActivity";
    private String mSectionId;
    private ImageFetcher mImageFetcher;
    private RelativeLayout mRootView;
    private ViewPager mViewPager;
    private MetroAdapter mMetroAdapter;
    private SlideTabLayout mTabLayout;
    private StatusBar mStatus;

    private static final int ACTION_DECODE_BITMAP = 0;
    /**
     * Started in the static initializer below, so its looper exists before any instance builds
     * mBitmapDecodeHandler; one thread serves every instance and is not quit in this class.
     */
    private static HandlerThread mBitmapDecodeThread = new HandlerThread("BitmapDecodeThread_section");
    private static final int MAX_RETRY_COUNT = 8;
    /**
     * Delay in seconds once the retry count has passed MAX_RETRY_COUNT; RETRY_INTERVAL is the base
     * delay, also in seconds.
     */
    private static final int MAX_RETRY_INTERVAL = 1800; //30MIN
    private static final int RETRY_INTERVAL = 10;

    /**
     * Runs on the decode thread, so bitmap loading stays off the UI thread;
     * mRetryDecodeBitmapCount is read and written only here and in getRetryDecodeBitmapTime, both
     * on this thread.
     */
    private Handler mBitmapDecodeHandler = new Handler(mBitmapDecodeThread.getLooper()) {

        public void handleMessage(Message msg) {
            switch(msg.what) {
                case ACTION_DECODE_BITMAP:
                    LogUtil.verbose(TAG, "handle ACTION_DECODE_BITMAP");
                    if (msg.obj != null) {
                        List<String> urls = (List<String>) msg.obj;
                        List<String> retryList = new ArrayList<String>();
                        int totalSize = 0;
                        // Every URL is tried on each pass; failures only decide whether another
                        // pass is due, and totalSize only feeds the log line.
                        for (int i = 0, size = urls.size(); i < size; i++) {
                            Bitmap bitmap = mImageFetcher.loadBitmap(urls.get(i), true);
                            if (bitmap == null) {
                                retryList.add(urls.get(i));
                            } else {
                                totalSize += FileUtil.getBitmapSize(bitmap);
                            }
                        }

                        if (retryList.size() > 0) {
                            // onDestroy already removed pending messages; this check covers a pass
                            // that was running at that moment, so it schedules nothing further.
                            if (mActivityDestroyFlag) {
                                break;
                            }
                            // The retry carries the full original list, so the next pass requests
                            // every URL again, not only those that failed.
                            Message retryMsg = mBitmapDecodeHandler.obtainMessage(ACTION_DECODE_BITMAP, urls);
                            mBitmapDecodeHandler.sendMessageDelayed(retryMsg, getRetryDecodeBitmapTime() * 1000);
                        } else {
                            // The counter is reset only after notifyBitmapsLoaded returns; if that
                            // call throws, a null service included, the exception is dropped and
                            // the counter keeps its value.
                            try {
                                LogUtil.verbose(TAG, "load bitmap finish, total size: " + totalSize);
                                mBackendService.notifyBitmapsLoaded(mSectionId);
                                mRetryDecodeBitmapCount = 0;
                            } catch (Exception e) {
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Callback methods may run off the UI thread, so each one that touches views posts a Runnable
     * and checks mActivityDestroyFlag inside it, since views may be released by the time it runs.
     */
    private MetroCallback.Stub mMetroCallback = new MetroCallback.Stub() {

        @Override
        public void onLoadFailed() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!mActivityDestroyFlag) {
                    }
                }
            });
        }

        @Override
        public void onAllPagesRefreshed(final Pages pages) {
            LogUtil.info(TAG, "onRefreshAllPages --");
            // Categories are reloaded before refreshPagesParams so applyCategories sees the
            // current cache; this preparation happens before the UI hand-off.
            loadCategorys();
            refreshPagesParams(pages);
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!mActivityDestroyFlag) {
                        List<Page> pageList = pages.getPages();
                        if (mMetroAdapter != null) {
                            mMetroAdapter.setPages(pageList);
                        }
                        //tab
                        mTabLayout.setTabs(pageList);
                        refreshLayout(pages);
                        autoMoveFocusToTab0(pageList.size() == 1);
                    }
                }
            });
        }

        @Override
        public void onPageListChanged(List<Page> pages) {
        }

        @Override
        public void onBackgroundChanged(final String drawableUrl) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!mActivityDestroyFlag) {
                        // mRootView is nulled in destroyView; the flag check keeps this call from
                        // reaching it afterwards.
                        ItemLinkUtil.loadImage(SectionActivity.this, mRootView, drawableUrl);
                    }
                }
            });
        }

        @Override
        public void onLayoutChanged(final Pages pages) {
            // Only the layout is refreshed here; adapter pages and tabs stay as they are.
            refreshPagesParams(pages);
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!mActivityDestroyFlag) {
                        refreshLayout(pages);
                    }
                }
            });
        }

        @Override
        public void onPageReplaced(final int position, final Page page) {
            refreshPageParams(page);
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!mActivityDestroyFlag) {
                    }
                }
            });
        }

        @Override
        public void onPageRemoved(final int position, final Page page) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!mActivityDestroyFlag) {
                    }
                }
            });
        }

        @Override
        public void onPageInserted(final int position, final Page page) {
            refreshPageParams(page);
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!mActivityDestroyFlag) {
                    }
                }
            });
        }

        @Override
        public void onImageUrls(List<String> names) {
            // Null or empty lists are ignored; otherwise the batch goes to the decode thread at
            // once, and only its retries are delayed.
            if (names != null && names.size() > 0) {
                mBitmapDecodeHandler.obtainMessage(ACTION_DECODE_BITMAP, names).sendToTarget();
            }
        }
    };

    /**
     * Backoff step counter shared by successive batches and reset only when a batch fully loads.
     */
    private int mRetryDecodeBitmapCount = 0;
    /**
     * Volatile because onDestroy writes it on the UI thread while the decode thread and posted
     * runnables read it.
     */
    private volatile boolean mActivityDestroyFlag = false;
    /**
     * Last non-empty category list from CategoryCache; an empty, null or failing read keeps the
     * previous list.
     */
    private List<Category> mCategoryList = new ArrayList<Category>();

    static {
        mBitmapDecodeThread.start();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mSectionId = intent.getStringExtra(Intent.EXTRA_TEXT);
        mImageFetcher = ImageFetcher.getMetroSub(this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is set before pending messages are removed and views released, so runnables
        // already queued on the UI thread and a decode pass in progress both see it and skip their
        // work.
        mActivityDestroyFlag = true;
        mBitmapDecodeHandler.removeMessages(ACTION_DECODE_BITMAP);
        releaseResources();
    }

    private void resume() {
        mStatus.onResume();
    }

    private void pause() {
        mStatus.onPause();
    }

    /**
     * release resources
     */
    private void releaseResources() {
        mImageFetcher.pauseMemCache();
        destroyView();
        System.gc();
    }

    private void initView() {
        setContentView(R.layout.activity_section);
        mRootView = (RelativeLayout) findViewById(R.id.main_view);
        ItemLinkUtil.cancelImage(this, mRootView);
        mViewPager = (ViewPager) findViewById(R.id.pagers);
        mStatus = (StatusBar) findViewById(R.id.status);
        mTabLayout = (SlideTabLayout) findViewById(R.id.tab);
        //for page
        mMetroAdapter = new MetroAdapter(this, mViewPager, mTabLayout);
        mViewPager.setAdapter(mMetroAdapter);
    }

    /**
     * Detaches the tab listener and registration, empties the adapter so its pages are dropped,
     * and removes child views before letting go of mRootView.
     */
    private void destroyView() {
        mTabLayout.setOnTabChangedListener(null);
        mTabLayout.registerOrUnregister(false);
        mMetroAdapter.setPages(new ArrayList<Page>(0));
        mRootView.removeAllViewsInLayout();
        mRootView = null;
    }

    @Override
    protected void onBindBackendService() {
        registerCallback();
    }

    @Override
    protected void onUnbindBackendService() {
        unregisterCallback();
    }

    private void registerCallback() {
        if (mBackendService != null) {
            try {
                mBackendService.registerMetroCallback(mMetroCallback, mSectionId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same section id as registration; any failure is only logged.
     */
    private void unregisterCallback() {
        if (mBackendService != null) {
            try {
                mBackendService.unregisterMetroCallback(mMetroCallback, mSectionId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void loadCategorys() {
        try {
            List<Category> categorys = CategoryCache.getInstance().getAll(this);
            if (categorys != null && categorys.size() != 0) {
                mCategoryList.clear();
                mCategoryList.addAll(categorys);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshPagesParams(Pages pages) {
        pages.scaleLayout();
        pages.applyCategories(mCategoryList);
    }

    private void refreshPageParams(Page page) {
        page.scaleLayout();
        page.applyCategories(mCategoryList);
    }

    /**
     * The check uses the count before incrementing and the delay the count after. Traced: count 0
     * gives 10 × 2^1 = 20 s, count 7 gives 10 × 2^8 = 2560 s, and from count 8 on each call
     * returns 1800 s. The caller multiplies by 1000 for milliseconds.
     */
    private int getRetryDecodeBitmapTime() {
        int retryTime;
        if (mRetryDecodeBitmapCount++ < MAX_RETRY_COUNT) {
            LogUtil.verbose(TAG, "retry decode bitmap " + mRetryDecodeBitmapCount + " times");
            retryTime = (int)(RETRY_INTERVAL * Math.pow(2, mRetryDecodeBitmapCount));
        } else {
            LogUtil.verbose(TAG, "retry decode bitmap after " + MAX_RETRY_INTERVAL + "s");
            retryTime = MAX_RETRY_INTERVAL;
        }
        return retryTime;
    }

    /**
     * Always shows page 0. With one page the tab bar stops taking focus; otherwise it requests
     * focus, first calling requestFocusFromTouch when AbsMediaPlayer.isWeboxDevice() holds in
     * touch mode, since that call leaves touch mode and plain requestFocus does not.
     */
    private void autoMoveFocusToTab0(boolean only1Page) {
        if (mViewPager == null || mTabLayout == null) {
            return;
        }
        mViewPager.setCurrentItem(0);
        if (only1Page) {
            mTabLayout.setFocusable(false);
        } else {
            //request focus to slide bar
            if (AbsMediaPlayer.isWeboxDevice() && mTabLayout.isInTouchMode()) {
                mTabLayout.requestFocusFromTouch();
            }
            mTabLayout.requestFocus();
        }
    }

    /**
     * Pages values are applied as they stand: columns sets tab bar height, rows and spacing its
     * horizontal and vertical padding, marginLeft the status bar height, marginTop and marginRight
     * its padding. Both widths become MATCH_PARENT.
     */
    private void refreshLayout(Pages pages) {
        RelativeLayout.LayoutParams params = (LayoutParams) mTabLayout.getLayoutParams();
        params.width = LayoutParams.MATCH_PARENT;
        params.height = pages.columns;
        mTabLayout.setLayoutParams(params);
        mTabLayout.setPadding(pages.rows, pages.spacing, pages.rows, pages.spacing);

        RelativeLayout.LayoutParams statusParam = (LayoutParams) mStatus.getLayoutParams();
        statusParam.width = LayoutParams.MATCH_PARENT;
        statusParam.height = pages.marginLeft;
        mStatus.setLayoutParams(statusParam);
        mStatus.setPadding(pages.marginTop, pages.marginRight, pages.marginTop, pages.marginRight);
    }
}
