/*
 * Displays the current time as text and keeps it current with a self-rescheduling Handler message.
 * Each MSG_UPDATE_TIME redraws the text and posts the next message after a delay chosen by the
 * update mode. Attachment and visibility changes first clear any pending message, then restart the
 * loop only when the view is both visible and attached. Detaching clears the message, so at most
 * one is queued at a time.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;

import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.ScaleTextView;

public class TimeView extends ScaleTextView {
    public static final int MODE_UPDATE_SECOND = 0;
    public static final int MODE_UPDATE_MINUTE = 1;
    public static final int MODE_UPDATE_HOUR = 2;

    private static final int MSG_UPDATE_TIME = 0;

    private static final long TIME_SECOND = DateUtils.SECOND_IN_MILLIS;
    private static final long TIME_MINUTE = TIME_SECOND * 60;
    private static final long TIME_HOUR = TIME_MINUTE * 60;

    private static final String FORMAT_SECOND = "kk:mm";

    /**
     * Read on every reschedule, so a new mode takes effect only after the tick already queued
     * fires.
     */
    private int mCurrentMode = MODE_UPDATE_SECOND;

    private String mCurrentFormat = FORMAT_SECOND;

    private Handler mHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_TIME:
                    updateTime();
                    // Queues the next tick after the current one, forming a loop that runs until a
                    // lifecycle callback removes the pending message.
                    Message message = mHandler.obtainMessage(MSG_UPDATE_TIME);
                    mHandler.sendMessageDelayed(message, getSleepTime());
                    break;
            }
        }
    };

    public TimeView(Context context) {
        this(context, null);
    }

    public TimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        mHandler.removeMessages(MSG_UPDATE_TIME);
        // getWindowToken is non-null only while attached, so a visibility change on a detached
        // view does not start the loop.
        if (visibility == View.VISIBLE && getWindowToken() != null) {
            Message message = mHandler.obtainMessage(MSG_UPDATE_TIME);
            mHandler.sendMessage(message);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mHandler.removeMessages(MSG_UPDATE_TIME);
        // Only the view's own visibility is checked here, not that of its ancestors.
        if (getVisibility() == View.VISIBLE) {
            Message message = mHandler.obtainMessage(MSG_UPDATE_TIME);
            mHandler.sendMessage(message);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing before the superclass detaches leaves no queued tick that would update a
        // detached view.
        mHandler.removeMessages(MSG_UPDATE_TIME);
        super.onDetachedFromWindow();
    }

    /**
     * set update mode, which tell TimeView how to update time.For example, set
     * UpdateTimeMode as MODE_UPDATE_SECOND, means update time every second.
     */
    public void setUpdateTimeMode(int mode) {
        mCurrentMode = mode;
    }

    public int getUpdateTimeMode() {
        return mCurrentMode;
    }

    /**
     * set time format, which will be passed to DateFormat.format method,
     * default format is FORMAT_SECOND
     */
    public void setDateFormat(String format) {
        mCurrentFormat = format;
    }

    public String getDateFormat() {
        return mCurrentFormat;
    }

    private void updateTime() {
        // Time comes from SystemUtil.getServerTimeMillis and is formatted with the current
        // pattern.
        long time = SystemUtil.getServerTimeMillis();
        setText(DateFormat.format(mCurrentFormat, time));
    }

    private long getSleepTime() {
        // Example: MODE_UPDATE_MINUTE gives 60 000 ms and MODE_UPDATE_HOUR gives 3 600 000 ms. Any
        // unrecognized mode keeps the one-second default.
        long time = TIME_SECOND;
        switch (mCurrentMode) {
            case MODE_UPDATE_SECOND:
                time = TIME_SECOND;
                break;
            case MODE_UPDATE_MINUTE:
                time = TIME_MINUTE;
                break;
            case MODE_UPDATE_HOUR:
                time = TIME_HOUR;
                break;
        }
        return time;
    }
}
