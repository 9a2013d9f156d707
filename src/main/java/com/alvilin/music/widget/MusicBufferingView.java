/*
 * Buffering indicator that shows a spinner and the current download speed. show starts a sampling
 * loop on a background HandlerThread. Each sample reads the total received bytes from TrafficStats
 * and a time from SystemUtil, computes kilobytes per second against the previous sample, posts the
 * result to a main-thread handler for display one second later, and schedules the next sample one
 * second later. Clearing mSampling ends the loop: hide clears it and drops pending messages, while
 * exit also quits the background looper so a later show starts a new thread. The spinner can be
 * switched between two scaled sizes.
 */
package com.alvilin.music.widget;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.ScaleLayoutParamsLinearLayout;
import com.alvilin.common.widget.ViewScaler;

import java.text.DecimalFormat;

public class MusicBufferingView extends ScaleLayoutParamsLinearLayout {

    private static final String TAG = "MusicBufferingView";

    private static final int MSG_SET_SPEED = 1;
    private static final int MSG_GET_NETWORK_SPEED = 24577;
    /**
     * Threshold and divisor for switching the speed text from KB to MB units.
     */
    private static int KB_PER_MB = 1024;

    private ProgressBar mProgressBar;
    private TextView mTipView;

    private Handler mTaskHandler;
    private Handler mHandler;

    /**
     * Set by show and cleared by hide and exit; getNetworkSpeed returns immediately when it is
     * false, which ends the sampling loop.
     */
    private boolean mSampling;

    /**
     * Scaled pixel sizes cached on first use; 0 means not loaded yet.
     */
    private int mFullSize;
    private int mNormalSize;

    public MusicBufferingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MusicBufferingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicBufferingView(Context context) {
        this(context, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mProgressBar = (ProgressBar) findViewById(R.id.music_loading);
        mTipView = (TextView) findViewById(R.id.load_tip);
    }

    /**
     * Clears both handlers and quits the background looper; both handlers are rebuilt lazily the
     * next time they are needed. Exceptions are printed and swallowed.
     */
    public synchronized void exit() {
        LogUtil.info(TAG, "load speed view exit ~~~~~~~~~~~~");
        mSampling = false;
        try {
            if (null != mTaskHandler) {
                mTaskHandler.removeCallbacksAndMessages(null);
                mTaskHandler.getLooper().quit();
                mTaskHandler = null;
            }

            if (null != mHandler) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Speeds of 1024 KB/s or more are shown in MB with one decimal, so 1536 gives "1.5" plus the
     * MB unit. Lower speeds are truncated to whole kilobytes, so 800.7 gives "800".
     */
    private void updateSpeed(float netSpeed) {
        String speedText;
        if (netSpeed >= KB_PER_MB) {
            float mb = netSpeed / KB_PER_MB;
            speedText = new DecimalFormat("0.0").format(mb) + getResources().getString(R.string.speed_unit_mb);
        } else {
            speedText = String.valueOf((int) netSpeed) + getResources().getString(R.string.speed_unit_kb);
        }

        mTipView.setText(speedText);
    }

    public synchronized void show() {
        setVisibility(VISIBLE);
        mSampling = true;
        // The first sample carries zero bytes and zero time, so getNetworkSpeed only records a
        // baseline. The first speed is computed about one second later and displayed a further
        // second after that.
        sendTaskMessage(MSG_GET_NETWORK_SPEED, new TrafficSample(0L, 0), 0);
    }

    public synchronized void hide() {
        setVisibility(GONE);
        // Clearing the sampling flag and pending messages stops the loop, because each sample
        // schedules the next one only while sampling.
        mSampling = false;
        removeTaskMessage();
    }

    /**
     * One reading passed between task messages; rxBytes is a boxed Long that is unboxed when
     * compared in getNetworkSpeed.
     */
    final class TrafficSample {
        Long rxBytes;
        long timeMillis;

        public TrafficSample(Long rxBytes, long timeMillis) {
            this.rxBytes = rxBytes;
            this.timeMillis = timeMillis;
        }
    }

    /**
     * Built lazily on the main looper so that updateSpeed changes the TextView on the UI thread.
     * Messages with other codes are ignored.
     */
    private Handler getUiHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    try {
                        switch (msg.what) {

                            case MSG_SET_SPEED:
                                // The float computed in getNetworkSpeed arrives here boxed as a
                                // Float.
                                float netSpeed = (Float) msg.obj;
                                updateSpeed(netSpeed);
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        return mHandler;
    }

    private void sendUiTaskMessage(int what, Object obj, long delay) {
        // Removing earlier messages with the same code keeps only the newest speed pending.
        getUiHandler().removeMessages(what);
        Message message = getUiHandler().obtainMessage(what, obj);
        getUiHandler().sendMessageDelayed(message, delay);
        LogUtil.info(TAG, "handle task :" + this);
    }

    /**
     * Starts a new HandlerThread on first use, or again after exit has cleared the handler.
     */
    private Handler getTaskHandler() {
        if (mTaskHandler == null) {
            HandlerThread handlerThread = new HandlerThread("network_speed_thread");
            handlerThread.start();
            mTaskHandler = new Handler(handlerThread.getLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_GET_NETWORK_SPEED:
                            TrafficSample tSample = (TrafficSample) msg.obj;
                            getNetworkSpeed(tSample.rxBytes, tSample.timeMillis);
                            break;
                    }
                }
            };
        }
        return mTaskHandler;
    }

    private void sendTaskMessage(int what, TrafficSample tSample, long delay) {
        // Keeps at most one pending sample, so calling show while sampling is running does not
        // start a second loop.
        getTaskHandler().removeMessages(what);
        Message message = getTaskHandler().obtainMessage(what, tSample);
        getTaskHandler().sendMessageDelayed(message, delay);
        LogUtil.info(TAG, "handle task :" + this);
    }

    /**
     * Only drops pending messages; unlike exit, it leaves the background thread running.
     */
    private void removeTaskMessage() {
        if (mTaskHandler != null) {
            mTaskHandler.removeCallbacksAndMessages(null);
            LogUtil.info(TAG, "remove task message ~~~~~");
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Runs on the background thread and synchronizes on the view together with show, hide and
     * exit, so flag changes and sampling never overlap. A previous reading with zero bytes or zero
     * time counts as having no baseline.
     */
    private synchronized void getNetworkSpeed(Long lastRx, long lastTime) {
        if (!mSampling) {
            return;
        }
        if (lastRx > 0 && lastTime > 0) {
            long nowRx = TrafficStats.getTotalRxBytes();
            long nowTime = SystemUtil.getServerTimeMillis();
            // Example: 2,048,000 more bytes received over 2000 ms gives a timeDiff of 2.0, and
            // 2,048,000 / 2 / 1024 = 1000 KB/s, shown as "1000" plus the KB unit.
            float timeDiff = (nowTime - lastTime) / 1000.0F;

            // A time reading that is not after the previous one skips the display update but still
            // stores the new reading as the next baseline.
            if (timeDiff > 0) {
                // speed in KB/s
                sendUiTaskMessage(MSG_SET_SPEED, (nowRx - lastRx) / timeDiff / 1024.0F, 1000L);
            }
            sendTaskMessage(MSG_GET_NETWORK_SPEED, new TrafficSample(nowRx, nowTime), 1000L);
        } else {
            sendTaskMessage(MSG_GET_NETWORK_SPEED, new TrafficSample(TrafficStats.getTotalRxBytes(), SystemUtil.getServerTimeMillis()), 1000L);
        }
    }

    /**
     * Loads and scales the size only once. If the lookup throws, 0 is returned and the lookup is
     * retried on the next call.
     */
    private int getFullSize() {
        try {
            if (mFullSize <= 0) {
                mFullSize = getResources().getDimensionPixelSize(R.dimen.dip_160);
                mFullSize = ViewScaler.scaleWidthPixels(mFullSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mFullSize;
    }

    private int getNormalSize() {
        try {
            if (mNormalSize <= 0) {
                mNormalSize = getResources().getDimensionPixelSize(R.dimen.dip_97);
                mNormalSize = ViewScaler.scaleWidthPixels(mNormalSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mNormalSize;
    }

    /**
     * A size of 0 leaves width and height unchanged but still reapplies the params. If the spinner
     * was not found during inflation, the resulting exception is printed and nothing changes.
     */
    public void changeLoadIcon2FullModel() {
        try {
            ViewGroup.LayoutParams layoutParams = mProgressBar.getLayoutParams();
            if (layoutParams != null) {
                int size = getFullSize();
                if (size > 0) {
                    layoutParams.width = size;
                    layoutParams.height = size;
                }
                mProgressBar.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as the full-size variant, but using the smaller normal size.
     */
    public void changeLoadIcon2NormalModel() {
        try {
            ViewGroup.LayoutParams layoutParams = mProgressBar.getLayoutParams();
            if (layoutParams != null) {
                int size = getNormalSize();
                if (size > 0) {
                    layoutParams.width = size;
                    layoutParams.height = size;
                }
                mProgressBar.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
