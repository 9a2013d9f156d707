/*
 * Runs the recommendation screen: a background HandlerThread fetches the live recommend section
 * through VideoHttpApi and posts the result to the UI thread, where MainView shows it. Each load
 * schedules the next one, after mSyncInterval on success or after a growing back-off on failure.
 * All scheduling goes through handleTaskMessage, so only one load is queued at a time. onStart
 * queues an immediate load, onStop drops pending loads, and onDestroy quits the worker looper and
 * recycles the view.
 */
package com.alvilin.recommend;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.doule.video.R;
import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.VideoHttpApi;
import com.alvilin.common.api.impl.types.RecommendSection;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.util.LogUtil;
import com.alvilin.recommend.widget.MainView;

public class RecommendActivity extends AlvilinActivity {
    private static final String TAG ="RecommendActivity";

    private MainView mMainView;
    /**
     * Created lazily by handleTaskMessage on its own thread, and set back to null by
     * destroyHandler, so the next request builds a fresh thread.
     */
    private Handler mTaskHandler;
    private int mSyncInterval;
    /**
     * Gates rescheduling in loadRecommendData; set in onStart and cleared in onStop, so a load
     * that finishes after onStop queues no further work.
     */
    private boolean mResumed;

    // retry task
    private static final int SCHEDULE_FAILED = 30000;
    private static final int MAX_TRY_COUNT = 3;
    /**
     * Consecutive failures, counted by getFailedDuration and reset on any successful response and
     * in onStart.
     */
    private int mFailedTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommend_main_layout);
        mMainView = (MainView) findViewById(R.id.recommend_main_view);
        mSyncInterval = AppSettings.syncRecommendLiveTvInterval;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        mResumed = true;
        // A delay of 0 runs the first load at once on the worker thread and replaces any load
        // already queued.
        handleTaskMessage(MSG_LOAD_RECOMMEND_DATA, 0); 
        mMainView.showLoadingInfo(getString(R.string.program_list_load_prompt));
        mFailedTime = 0;
    };

    @Override
    protected void onStop() {
        super.onStop();
        mResumed = false;
        if (mTaskHandler != null) mTaskHandler.removeMessages(MSG_LOAD_RECOMMEND_DATA);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyHandler();
        mMainView.recycle();
    }

    private static final int MSG_LOAD_RECOMMEND_DATA = 1;

    /**
     * Runs on the worker thread because the api call blocks; only the outcome is posted to the UI
     * thread, where mFailedTime, mResumed and the view are touched. When the api instance is null
     * nothing is rescheduled, so loading stops until the next onStart.
     */
    private void loadRecommendData() {
        final VideoHttpApi api = VideoHttpApi.getInstance();
        if (api == null) {
            return;
        }
        
        final RecommendSection section = api.getLiveRecommend();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (section == null || !section.hasTitle()) {
                    // showLoadingInfo returns false only once data has been shown, so a retry is
                    // queued only when earlier data stays on screen; on a first-load failure the
                    // failure text stays up and no retry is queued.
                    if (!mMainView.showLoadingInfo(getString(R.string.loading_program_failed)) && mResumed) {
                        handleTaskMessage(MSG_LOAD_RECOMMEND_DATA, getFailedDuration());
                    }
                } else {
                    mFailedTime = 0;
                    // An empty section shows the empty image and is not rescheduled; a non-empty
                    // one refreshes after mSyncInterval.
                    if (section.items.isEmpty()) {
                        mMainView.showEmptyView();
                    } else {
                        mMainView.setData(section);
                        if (mResumed) 
                            handleTaskMessage(MSG_LOAD_RECOMMEND_DATA, mSyncInterval);
                    }
                }
            }
        });
    }

    /**
     * The back-off doubles from SCHEDULE_FAILED: failures 1, 2 and 3 give 30000, 60000 and 120000
     * ms, and the fourth resets the count and falls back to mSyncInterval, so the cycle starts
     * over.
     */
    private int getFailedDuration() {
        mFailedTime++;
        if (mFailedTime > MAX_TRY_COUNT) {
            mFailedTime = 0;
            return mSyncInterval;
        } else {
            return (int) (SCHEDULE_FAILED * Math.pow(2, mFailedTime - 1));
        }
    }

    private void handleTaskMessage(int message, long delayMillis) {
        if (mTaskHandler == null) {
            HandlerThread thread = new HandlerThread("recommend_thread");
            thread.start();
            mTaskHandler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_LOAD_RECOMMEND_DATA:
                            loadRecommendData();
                            break;
                    }
                }
            };
        }
        // Removing first keeps at most one pending message of this kind.
        mTaskHandler.removeMessages(message);
        mTaskHandler.sendEmptyMessageDelayed(message, delayMillis);
        LogUtil.info(TAG, "handle messge " + message + " delay " + delayMillis);
    }
    
    private void destroyHandler() {
        if (mTaskHandler == null) return;   
        mTaskHandler.removeCallbacksAndMessages(null);
        Looper looper = mTaskHandler.getLooper();
        // The main looper cannot be quit, so only the worker thread's looper is stopped, which
        // ends that thread.
        if (looper != null && !looper.equals(getMainLooper())) {
            looper.quit();
            LogUtil.info(TAG, "quit task looper :" + looper);
        }
        mTaskHandler = null;
    }
}
