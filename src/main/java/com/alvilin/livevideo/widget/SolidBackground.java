/*
 * Draws a two-layer parallax backdrop from two SubjectView children. A handler loop redraws them
 * every 50 ms, and syncLocation sets where each layer should slide to. The foreground moves twice
 * as far and twice as fast as the background. onRecycle stops the loop and frees both layers'
 * bitmaps.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.livevideo.R;

public class SolidBackground extends ScaleLayoutParamsRelativeLayout {

    private static final int BG_MOVE_SPEED = 1;
    private static final int FG_MOVE_SPEED = 2;

    /**
     * Pixels of layer travel per unit of location, before each layer's own factor.
     */
    private static final int MOVE_FREQUENCY = 3;

    private static final int REFRESH_DELAYED = 50;

    private SubjectView mBackground;
    private SubjectView mForeground;

    private String mBgUrl = null;
    private String mFgUrl = null;

    private int mLocation = 0;

    public SolidBackground(Context context) {
        super(context);
    }

    public SolidBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SolidBackground(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mBackground = (SubjectView) findViewById(R.id.background_view);
        mForeground = (SubjectView) findViewById(R.id.foreground_view);
        mBackground.setMoveSpeed(1 * BG_MOVE_SPEED);
        mForeground.setMoveSpeed(1 * FG_MOVE_SPEED);
        // Starts the refresh loop, which then reschedules itself until onRecycle.
        mRefreshHandler.sendEmptyMessage(0);
    }

    public void syncLocation(int location) {
        if (mLocation != location) {
            // For location 10 the background targets -30 and the foreground -60. At speeds 1 and 2
            // both layers need 30 draws to arrive, about 1.5 s if each refresh yields one draw.
            mBackground.setTargetLocation(-location * MOVE_FREQUENCY * 1);
            mForeground.setTargetLocation(-location * MOVE_FREQUENCY * 2);
            mLocation = location;
        }
    }

    /**
     * Drops both layers and clears every pending refresh so the loop ends.
     */
    public void onRecycle() {
        if (mForeground != null) {
            mForeground.recycle();
            mForeground = null;
        }
        if (mBackground != null) {
            mBackground.recycle();
            mBackground = null;
        }
        mRefreshHandler.removeCallbacksAndMessages(null);
        System.gc();
    }

    // Handler to refresh the canvas.
    Handler mRefreshHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Clearing pending refreshes first keeps at most one queued at a time.
            mRefreshHandler.removeMessages(0);
            move();
            mRefreshHandler.sendEmptyMessageDelayed(0, REFRESH_DELAYED);
        }
    };

    protected void move() {
        mBackground.postInvalidate();
        mForeground.postInvalidate();
        postInvalidate();
    }

    public void setBackgroundUrl(String url) {
        // Loads only when the URL changes; a null URL is passed on each time, because mBgUrl then
        // stays null.
        if (mBgUrl == null || !mBgUrl.equals(url)) {
            ImageFetcher.getSubjectBackground(getContext())
                    .displayImage(url, mBackground);
            mBgUrl = url;
        }
    }

    public void setForegroundUrl(String url) {
        // Same rule as setBackgroundUrl, for the front layer.
        if (mFgUrl == null || !mFgUrl.equals(url)) {
            ImageFetcher.getSubjectBackground(getContext())
                    .displayImage(url, mForeground);
            mFgUrl = url;
        }
    }
}
