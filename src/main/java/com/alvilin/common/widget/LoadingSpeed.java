/*
 * Loading overlay that combines a LoadIcon with a two-line prompt and shows a measured download
 * speed. While shown in calculate mode, a background HandlerThread reads the device's total
 * received bytes about once a second, turns the difference into KB/s and posts it to a main
 * handler that updates the LoadIcon. Callers can also push speeds with setSpeed, which fall back
 * to zero after three seconds without a new value, and queue a delayed prompt that is skipped
 * while a menu is showing. hide and removeTaskMessage stop sampling; exit tears down both handlers
 * and the thread, after which speeds and prompts are dropped.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.SystemUtil;

public class LoadingSpeed extends ScaleLayoutParamsLinearLayout {

    private static final String TAG = "LoadingSpeed";
    private static final int MSG_SET_SPEED = 0x0001;
    private static final int MSG_RESET_SPEED = 0x0002;
    private static final int MSG_SHOW_PROMPT = 0x03;
    private static final int MSG_REFRESH_SPEED = 0x04;
    private static final int MSG_GET_NETWORK_SPEED = 0x6001;

    private LoadIcon mLoadView;
    private LinearLayout mPromptLayout;
    private TextView mPrompt1;
    private TextView mPrompt2;
    private Handler mTaskHandler;
    private HandlerThread mTaskThread;

    /**
     * When false, show does not start sampling; speeds pushed through setSpeed are still
     * displayed.
     */
    private boolean mIsCalculateDownloadSpeed = true;
    private Handler mHandler;
    /**
     * Set through setIsShowMenu; while true, delayed prompts are dropped when they fire rather
     * than postponed.
     */
    private boolean mIsShowMenu = false;

    public LoadingSpeed(Context context) {
        super(context);
    }

    public LoadingSpeed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLoadView = (LoadIcon) findViewById(R.id.loadIcon);
        mPromptLayout = (LinearLayout) findViewById(R.id.play_interrupt_prompt);
        mPrompt1 = (TextView) findViewById(R.id.prompt1_text);
        mPrompt2 = (TextView) findViewById(R.id.prompt2_text);
        if (mLoadView == null) {
            throw new InflateException(
                    "do you miss some widgets in a ChannelLoading?");
        }
        // Created here, so this handler runs on the thread that inflates the view; the sampling
        // thread posts speeds to it instead of touching views itself.
        mHandler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case MSG_SHOW_PROMPT:
                            showPrompt(msg.arg1, msg.arg2, (Boolean) msg.obj);
                            break;
                        case MSG_SET_SPEED: {
                            // The speed arrives boxed as a Float in msg.obj, as setSpeed and
                            // refreshSpeed send it.
                            float speed = (Float) msg.obj;
                            // update text immediately
                            LogUtil.d(TAG, "update download speed: " + speed
                                    + " loadview:" + mLoadView);
                            mLoadView.updateSpeed(speed);
                            // sometimes, no new data transferred in a short
                            // time;
                            // so we need to notify user self;
                            mHandler.sendEmptyMessageDelayed(MSG_RESET_SPEED,
                                    3000L);
                            break;
                        }
                        // Sampled speeds come in through this case and, unlike pushed ones,
                        // schedule no three-second reset.
                        case MSG_REFRESH_SPEED: {
                            // immediately
                            float speed = (Float) msg.obj;
                            mLoadView.updateSpeed(speed);
                            break;
                        }
                        case MSG_RESET_SPEED:
                            LogUtil.d(TAG, "reset download speed :"
                                    + mLoadView);
                            mLoadView.updateSpeed(0f);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * 
     * @param calMode
     *            true means we need to calculate download speed; false means we
     *            do not combine with any speed;
     */
    public void setCalculateMode(boolean calMode) {
        this.mIsCalculateDownloadSpeed = calMode;
    }

    /**
     * 
     * @param speed
     *            KB/s
     */
    public void setSpeed(float speed) {
        // After exit has nulled mHandler, pushed speeds are dropped.
        if (mHandler != null) {
            // we must remove reset msg, in case of resetting at the most time;
            mHandler.removeMessages(MSG_RESET_SPEED);
            Message msg = Message.obtain(mHandler, MSG_SET_SPEED, speed);
            mHandler.sendMessage(msg);
        }
    }

    public void exit() {
        LogUtil.d(TAG, "load speed view exit ~~~~~~~~~~~~");
        try {
            // This is the same monitor that scheduleNextSample and removeTaskMessage lock, so a
            // sample cannot reschedule itself while the thread is being torn down.
            synchronized (this) {
                if (mTaskHandler != null) {
                    mTaskHandler.removeCallbacksAndMessages(null);
                    mTaskHandler = null;
                }
                if (mTaskThread != null) {
                    // quit stops the looper and discards its pending messages; with mTaskThread
                    // null, scheduleNextSample refuses to queue new ones.
                    mTaskThread.quit();
                    mTaskThread = null;
                }
            }
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void refreshSpeed(float speed) {
        if (mHandler != null) {
            // Only the newest sampled speed is kept in the queue.
            mHandler.removeMessages(MSG_REFRESH_SPEED);
            Message msg = Message.obtain(mHandler, MSG_REFRESH_SPEED, speed);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * show it
     */
    public void show() {
        setVisibility(View.VISIBLE);
        mLoadView.show(null);
        // 如果需要计算下载速度时，单独起一个handler线程
        if (mIsCalculateDownloadSpeed) {
            // Set before the first sample is queued so the sample chain is allowed to continue.
            mSampling = true;
            // The first sample only records current bytes and time, so the first measured speed
            // appears about one second later.
            handlerTask(MSG_GET_NETWORK_SPEED, new RxSample(TrafficStats
                    .getTotalRxBytes(), SystemUtil.getServerTimeMillis()),
                    1000);
        }
    }

    public void hide() {
        setVisibility(View.INVISIBLE);
        mLoadView.hide();
        removeTaskMessage();
    }

    // --------------------------stuff for task------------------------------
    final class RxSample {
        Long rxBytes;
        long time;

        public RxSample(Long rxBytes, long time) {
            this.rxBytes = rxBytes;
            this.time = time;
        }

    }

    /**
     * The thread and its handler are created on first use, and again after exit has cleared them.
     */
    private void createTaskHandler() {
        if (mTaskHandler == null) {
            mTaskThread = new HandlerThread("network_speed_thread");
            mTaskThread.start();
            mTaskHandler = new Handler(mTaskThread.getLooper()) {
                @Override
                public final void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_GET_NETWORK_SPEED:
                            RxSample mRxSample = (RxSample) msg.obj;
                            getNetworkSpeed(mRxSample.rxBytes, mRxSample.time);
                            break;

                        default:
                            break;
                    }
                }
            };
        }
    }

    private void handlerTask(int msgId, RxSample rxSample, long delay) {
        createTaskHandler();
        // Replacing any pending message of the same id keeps a single sample chain running even if
        // show is called twice.
        mTaskHandler.removeMessages(msgId);
        Message msg = mTaskHandler.obtainMessage(msgId, rxSample);
        mTaskHandler.sendMessageDelayed(msg, delay);
        LogUtil.d(TAG, "handle task :" + this);
    }

    /**
     * Written on the calling thread and read on the sampling thread.
     */
    private volatile boolean mSampling;

    private synchronized void scheduleNextSample(RxSample rxSample) {
        // Only a sampling thread that exit() has not quit schedules the next sample, and only
        // until the view is hidden.
        if (mSampling && mTaskThread != null && mTaskThread.getLooper() == Looper.myLooper()) {
            handlerTask(MSG_GET_NETWORK_SPEED, rxSample, 1000);
        }
    }

    public synchronized void removeTaskMessage() {
        // Clearing the flag first stops a sample that is already running from scheduling the next
        // one, since scheduleNextSample takes this same lock.
        mSampling = false;
        if (mTaskHandler != null) {
            mTaskHandler.removeCallbacksAndMessages(null);
            LogUtil.d(TAG, "remove task message ~~~~~");
        }
    }

    // compares received bytes with the previous sample to get KB/s, then
    // schedules the next sample
    private void getNetworkSpeed(Long lastBytes, long lastTime) {
        // TrafficStats.getTotalRxBytes returns -1 when the device does not support it; such a
        // sample yields no speed and just takes a fresh reading.
        if (lastBytes > 0L && lastTime > 0L) {
            long now = TrafficStats.getTotalRxBytes();
            long nowTime = SystemUtil.getServerTimeMillis();
            long realTime = nowTime - lastTime;
            float speed = 0f;
            float realTimes2S = ((float) realTime) / 1000f;
            // If both readings carry the same time, the update is skipped but the next sample is
            // still scheduled.
            if (realTimes2S > 0f) {
                // Example: 10,000,000 bytes earlier and 10,512,000 bytes 1000 ms later give
                // 512,000 bytes per second, and dividing by 1024 yields 500 KB/s.
                speed = (float) (now - lastBytes) / realTimes2S;
                speed = speed / 1024f;
                refreshSpeed(speed);
            }
            scheduleNextSample(new RxSample(now, nowTime));
        } else {
            scheduleNextSample(new RxSample(TrafficStats
                    .getTotalRxBytes(), SystemUtil.getServerTimeMillis()));
        }
    }

    private boolean isAvailable() {
        return true;
    }

    /**
     * a 2 level show method show the difference : when showing prompt instead
     * of loading;
     */
    public void show(boolean showPrompt, int prompt1ResId, int prompt2ResId,
            boolean prompt1Color, int delay) {
        // The prompt is posted with the given delay in milliseconds, replacing any prompt still
        // pending, while show below runs at once whatever showPrompt is.
        if (showPrompt && isAvailable() && mHandler != null) {
            mHandler.removeMessages(MSG_SHOW_PROMPT);
            Message msg = mHandler.obtainMessage(MSG_SHOW_PROMPT, prompt1ResId,
                    prompt2ResId, Boolean.valueOf(prompt1Color));
            mHandler.sendMessageDelayed(msg, delay);
        }
        show();
    }

    public void hide(boolean hideLoad, boolean hidePrompt) {
        if (hideLoad) {
            mLoadView.hide();
            removeTaskMessage();
        }
        if (hidePrompt) {
            if (mHandler != null) {
                mHandler.removeMessages(MSG_SHOW_PROMPT);
            }
            // INVISIBLE keeps the prompt's space in the layout; the check below decides whether
            // the whole view collapses.
            mPromptLayout.setVisibility(View.INVISIBLE);
        }
        // isShown also checks ancestors, so when this view is already invisible both children
        // report false and it becomes GONE.
        if (!mLoadView.isShown() && !mPromptLayout.isShown()) {
            this.setVisibility(View.GONE);
        }
    }

    private void showPrompt(int prompt1ResId, int prompt2ResId,
            boolean showPrompt1Color) {
        // prompts are not shown while the menu is showing
        if (!mIsShowMenu) {
            // A prompt that fires while the menu shows is lost, since nothing reposts it.
            Context context = getContext();
            String prompt1 = "";
            // -1 stands for no line and leaves that prompt text empty.
            if (prompt1ResId != -1) {
                prompt1 = context.getString(prompt1ResId);
            }
            String prompt2 = "";
            if (prompt2ResId != -1) {
                prompt2 = context.getString(prompt2ResId);
            }
            mPrompt1.setText(prompt1);
            mPrompt2.setText(prompt2);
            mPromptLayout.setVisibility(View.VISIBLE);
            setVisibility(VISIBLE);
        }
    }

    public void setIsShowMenu(boolean isShow) {
        this.mIsShowMenu = isShow;
    }
}
