/*
 * Shows a single advertisement image and reports when the ad session starts and ends. onCreate
 * asks AdController for the current ad and shows its image if ImageFetcher returns a usable
 * bitmap. Otherwise it shows a placeholder drawable and queues a message that removes that URL's
 * disk cache entry. Both that removal and an AdController refresh run on a private HandlerThread
 * through WorkHandler. The backend bind and unbind callbacks post start and end session events
 * that share mSessionId, and onDestroy drops pending work and stops the thread.
 */
package com.alvilin.livevideo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.entity.livevideo.VideoDetailInfo;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.livevideo.support.AdController;

import java.util.HashMap;
import java.util.Map;

public class AdActivity extends AlvilinActivity {

    /**
     * Message codes handled by WorkHandler; the poster code deletes the cached image rather than
     * downloading it.
     */
    private static final int MSG_CHECK_AD = 1;
    private static final int MSG_PRELOAD_POSTER = 2;

    private ImageView mAdView;
    private WorkHandler mWorkHandler;
    private HandlerThread mWorkThread;
    /**
     * Server time in milliseconds, set when the backend binds and reused on unbind so the start
     * and end events carry the same id.
     */
    private String mSessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);

        mAdView = (ImageView) findViewById(R.id.ad_view);

        // getLooper returns null for a thread that has not started, so start must come before
        // building the handler.
        mWorkThread = new HandlerThread("WorkThread");
        mWorkThread.start();
        mWorkHandler = new WorkHandler(mWorkThread.getLooper());

        // imageUrl stays null unless the ad info exists and has a non-blank image URL.
        String imageUrl = null;
        VideoDetailInfo videoDetailInfo = AdController.getAdInfo(this);
        if (videoDetailInfo != null && !StringUtil.isBlank(videoDetailInfo.imageUrl)) {
            imageUrl = videoDetailInfo.imageUrl;
        }
        if (StringUtil.isBlank(imageUrl)) {
            preloadImage(imageUrl);
            mAdView.setImageResource(R.drawable.small_subject_program_item_bg);
        } else {
            ImageFetcher imageFetcher = ImageFetcher.getMetro(this);
            Bitmap bitmap = imageFetcher.loadBitmap(imageUrl, true);
            // A null or recycled bitmap is treated the same as no cached image, and the
            // placeholder is shown instead.
            if (bitmap != null && !bitmap.isRecycled()) {
                mAdView.setImageBitmap(bitmap);
            } else {
                preloadImage(imageUrl);
                mAdView.setImageResource(R.drawable.small_subject_program_item_bg);
            }
        }

        // Both messages go to one looper in order, so any queued cache removal runs before the
        // refresh.
        mWorkHandler.sendEmptyMessage(MSG_CHECK_AD);
    }

    /**
     * Wraps the URL in a message for the worker thread, which removes its disk cache entry.
     */
    private void preloadImage(String imageUrl) {
        Message msg = new Message();
        msg.what = MSG_PRELOAD_POSTER;
        msg.obj = imageUrl;
        mWorkHandler.sendMessage(msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWorkHandler != null) {
            // Passing null clears every pending message and callback before the looper is told to
            // quit.
            mWorkHandler.removeCallbacksAndMessages(null);
        }
        if (mWorkThread != null) {
            mWorkThread.quit();
        }
    }

    private final class WorkHandler extends Handler {
        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_AD:
                    AdController.refreshAd(getApplicationContext());
                    break;
                case MSG_PRELOAD_POSTER:
                    ImageFetcher imageFetcher = ImageFetcher.getMetro(AdActivity.this);
                    String imageUrl = (String) msg.obj;
                    // Falls through to default, which only breaks.
                    imageFetcher.removeDiskEntry(imageUrl);
                default:
                    break;

            }
        }
    }

    @Override
    protected void onBindBackendService() {
        try {
            if (mBackendService != null) {
                mSessionId = String.valueOf(SystemUtil.getServerTimeMillis());
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("session_id", mSessionId);
                map.put("session_type", "ad_count");
                map.put("event_type", "event_session_start");
                map.put("device_id", AccountApi.getDeviceId(this));
                // Server time is read a second time here, so the timestamp can differ slightly
                // from the session id.
                map.put("time_stamp", SystemUtil.getServerTimeMillis());
                mBackendService.postSessionEvent(map);
            }
        } catch (Exception e) {
            // Any failure while posting is printed and swallowed, so a session event never crashes
            // the activity.
            e.printStackTrace();
        }
    }

    @Override
    protected void onUnbindBackendService() {
        try {
            if (mBackendService != null) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("session_id", mSessionId);
                map.put("session_type", "ad_count");
                // The end event has no device_id; it is tied to the start event only through
                // session_id.
                map.put("event_type", "event_session_end");
                map.put("time_stamp", SystemUtil.getServerTimeMillis());
                mBackendService.postSessionEvent(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
