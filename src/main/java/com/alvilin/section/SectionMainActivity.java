/*
 * Hosts a section in a single MainTopView and forwards backend metro callbacks to it. After the
 * backend service is bound, mMetroCallback is registered under the section id from the intent.
 * Each callback prepares pages on the calling thread by scaling them and matching categories, then
 * posts the matching MainTopView call to the UI thread, guarded by mActivityDestroyFlag. Image
 * URLs are loaded on a static background HandlerThread with exponential-backoff retries, and the
 * backend is notified once a whole batch loads. Resume and pause pass to the top view, which is
 * destroyed and dropped in onDestroy.
 */
package com.alvilin.section;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;

import com.doule.video.R;
import com.alvilin.backend.MetroCallback;
import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.impl.types.Category;
import com.alvilin.common.cache.CategoryCache;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.launcher.model.Page;
import com.alvilin.launcher.model.Pages;
import com.alvilin.launcher.widget.MainTopView;

import java.util.ArrayList;
import java.util.List;

public class SectionMainActivity extends AlvilinActivity {

    private static final String TAG = "SectionMainActivity";
    private String mSectionId;
    private MainTopView mTopView;
    private ImageFetcher mImageFetcher;

    private static final int ACTION_DECODE_BITMAP = 0;
    /**
     * Started in the static block below, before any instance exists, so getLooper in the handler
     * initializer has a running thread; all instances share it. It is a separate thread from the
     * one in SectionActivity despite the same name.
     */
    private static HandlerThread mBitmapDecodeThread = new HandlerThread("BitmapDecodeThread_section");
    private static final int MAX_RETRY_COUNT = 8;
    private static final int MAX_RETRY_INTERVAL = 1800; //30MIN
    /**
     * Base delay in seconds; MAX_RETRY_INTERVAL, also in seconds, replaces the doubling once
     * MAX_RETRY_COUNT retries have run.
     */
    private static final int RETRY_INTERVAL = 10;

    /**
     * Handles decode work off the UI thread; the retry counter is touched only on this thread.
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
                        // Each pass tries every URL; failed ones only decide whether a retry is
                        // due, and totalSize is only logged.
                        for (int i = 0, size = urls.size(); i < size; i++) {
                            Bitmap bitmap = mImageFetcher.loadBitmap(urls.get(i), true);
                            if (bitmap == null) {
                                retryList.add(urls.get(i));
                            } else {
                                totalSize += FileUtil.getBitmapSize(bitmap);
                            }
                        }

                        if (retryList.size() > 0) {
                            // Skips rescheduling for a pass that was running when onDestroy
                            // removed pending messages.
                            if (mActivityDestroyFlag) {
                                break;
                            }
                            // The whole list is resent, so URLs that loaded in this pass are
                            // loaded again in the next one.
                            Message retryMsg = mBitmapDecodeHandler.obtainMessage(ACTION_DECODE_BITMAP, urls);
                            mBitmapDecodeHandler.sendMessageDelayed(retryMsg, getRetryDecodeBitmapTime() * 1000);
                        } else {
                            // The counter is reset after notifyBitmapsLoaded, so a throwing or
                            // null service leaves it unchanged; the exception is swallowed.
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

    private MetroCallback.Stub mMetroCallback = new MetroCallback.Stub() {

        // mTopView is nulled in destroyView; each posted Runnable checks the destroy flag first so
        // it never calls into the released view.
        @Override
        public void onLoadFailed() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!mActivityDestroyFlag) {
                        mTopView.onError();
                    }
                }
            });
        }

        @Override
        public void onAllPagesRefreshed(final Pages pages) {
            LogUtil.info(TAG, "onRefreshAllPages --");
            // Category reload comes before refreshPagesParams so pages are matched against the
            // latest cached categories.
            loadCategorys();
            refreshPagesParams(pages);
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!mActivityDestroyFlag) {
                        mTopView.onRefreshAllPages(pages);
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
                        mTopView.onRefreshBackground(drawableUrl);
                    }
                }
            });
        }

        @Override
        public void onLayoutChanged(final Pages pages) {
            refreshPagesParams(pages);
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!mActivityDestroyFlag) {
                        mTopView.onRefreshLayout(pages);
                    }
                }
            });
        }

        @Override
        public void onPageReplaced(final int position, final Page page) {
            // Replaced and inserted pages are scaled and categorised before reaching the UI
            // thread; removed pages need no preparation.
            refreshPageParams(page);
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!mActivityDestroyFlag) {
                        mTopView.onReplacePage(position, page);
                    }
                }
            });
        }

        @Override
        public void onPageRemoved(final int position, final Page page) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!mActivityDestroyFlag) {
                        mTopView.onRemovePage(position, page);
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
                        mTopView.onInsertPage(position, page);
                    }
                }
            });
        }

        @Override
        public void onImageUrls(List<String> names) {
            // Null or empty lists are dropped; a new batch is queued at once, and only retries are
            // delayed.
            if (names != null && names.size() > 0) {
                mBitmapDecodeHandler.obtainMessage(ACTION_DECODE_BITMAP, names).sendToTarget();
            }
        }
    };

    /**
     * Counts consecutive retries across batches; reset only after a batch fully loads and the
     * backend is notified.
     */
    private int mRetryDecodeBitmapCount = 0;
    /**
     * Volatile since onDestroy writes it on the UI thread while the decode thread and posted
     * runnables read it.
     */
    private volatile boolean mActivityDestroyFlag = false;
    /**
     * Holds the last non-empty category list; an empty or failing cache read keeps the previous
     * one.
     */
    private List<Category> mCategoryList = new ArrayList<Category>();

    static {
        mBitmapDecodeThread.start();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Key under which callbacks are registered and bitmaps reported; null when the intent
        // carries no EXTRA_TEXT.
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
        // Set before messages are cleared and the top view destroyed, so queued UI runnables and a
        // running decode pass skip their work.
        mActivityDestroyFlag = true;
        mBitmapDecodeHandler.removeMessages(ACTION_DECODE_BITMAP);
        releaseResources();
    }

    private void resume() {
        mTopView.onResume();
    }

    private void pause() {
        mTopView.onPause();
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
        setContentView(R.layout.section_launcher_layout);
        mTopView = (MainTopView) findViewById(R.id.top_view);
    }

    /**
     * The top view is told to destroy itself before the reference is dropped; later callbacks rely
     * on the destroy flag rather than a null check.
     */
    private void destroyView() {
        mTopView.onDestroy();
        mTopView = null;
    }

    @Override
    protected void onBindBackendService() {
        registerCallback();
    }

    @Override
    protected void onUnbindBackendService() {
        unregisterCallback();
    }

    /**
     * Called from onBindBackendService; remote errors are only logged.
     */
    private void registerCallback() {
        if (mBackendService != null) {
            try {
                mBackendService.registerMetroCallback(mMetroCallback, mSectionId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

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
     * The comparison uses the count before incrementing, the delay the count after. Example: count
     * 0 gives 10 × 2^1 = 20 s, count 7 gives 10 × 2^8 = 2560 s, count 8 and above give 1800 s. The
     * handler converts to milliseconds.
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
}
