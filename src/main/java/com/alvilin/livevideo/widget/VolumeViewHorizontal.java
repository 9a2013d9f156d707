/*
 * Horizontal volume control that keeps a progress bar and an icon in step with the music volume,
 * through a VolumeHelper it registers with as listener. Left and right D-pad keys become volume
 * down and up, and touches set the level from the touch position. Dragging only moves the bar;
 * lifting the finger applies the level, after which the helper calls onUpdateUI to redraw from the
 * real volume.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.livevideo.R;

public class VolumeViewHorizontal extends ScaleLayoutParamsRelativeLayout implements
        VolumeHelper.VolumeChangeListener {

    public static interface OnVolumeTouchListener {
        public void onVolumeTouch();
    }

    private VolumeHelper mVolumeHelper;
    private VolumeProgressBar mVolumeBar;
    private ImageView mVolumeIcon;
    private OnVolumeTouchListener mCallback;

    public VolumeViewHorizontal(Context context) {
        this(context, null, 0);
    }

    public VolumeViewHorizontal(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VolumeViewHorizontal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after inflation because init looks up the icon and bar among the inflated children.
        init();
    }

    public void setOnTouchCallback(OnVolumeTouchListener callback) {
        mCallback = callback;
    }

    private void init() {
        mVolumeHelper = new VolumeHelper(getContext());
        mVolumeHelper.setListener(this);
        mVolumeIcon = (ImageView) findViewById(R.id.volume_icon);
        mVolumeBar = (VolumeProgressBar) findViewById(R.id.volume_progress);
        mVolumeBar.setOrientation(true);
        // The bar's maximum is the helper's maximum, so progress values are volume levels.
        mVolumeBar.setMax(mVolumeHelper.getMaxLevel());
        updateProgressBar();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // The D-pad key is swapped for the matching volume key and passed through again,
                // reaching the helper in the default branch.
                event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
                return onKeyDown(event.getKeyCode(), event);

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
                return onKeyDown(event.getKeyCode(), event);

            default:
                return mVolumeHelper.handleKeyEvent(event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
                return onKeyUp(event.getKeyCode(), event);

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
                return onKeyUp(event.getKeyCode(), event);

            default:
                // Key-up for volume and mute keys is reported as handled without acting, since the
                // key-down already changed the volume.
                return VolumeHelper.isVolumeKey(event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled;
        if (trackVolumeTouch(event)) {
            handled = true;
            // The callback fires on every tracked down, move and up event, not only when the level
            // is applied.
            if (mCallback != null) {
                mCallback.onVolumeTouch();
            }
        } else {
            handled = super.onTouchEvent(event);
        }
        return handled;
    }

    private boolean trackVolumeTouch(MotionEvent event) {
        // Down and move only preview the level on the bar, and up also applies it. Any other
        // action returns false so onTouchEvent passes it to the parent class.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                {
                    int level = computeVolumeLevel(event.getX());
                    mVolumeBar.setProgress(level);
                }
                break;
            case MotionEvent.ACTION_UP:
                {
                    int level = computeVolumeLevel(event.getX());
                    mVolumeBar.setProgress(level);
                    mVolumeHelper.setLevel(level);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    private int computeVolumeLevel(float x) {
        if (x <= mVolumeBar.getLeft()) {
            return 0;
        } else if (x >= mVolumeBar.getRight()) {
            return mVolumeBar.getMax();
        } else {
            // Maps x across the bar to a level, rounding up. With left 20, width 200 and maximum
            // 15, an x of 120 gives 100 × 15 / 200 = 7.5, so 8. At or past an edge it gives 0 or
            // the maximum.
            return (int) Math.ceil((x - mVolumeBar.getLeft())
                    * mVolumeBar.getMax() / mVolumeBar.getWidth());
        }
    }

    @Override
    public void onUpdateUI() {
        updateProgressBar();
    }

    public void changeVolume(boolean isUp, boolean isMute) {
        // Mute takes precedence over the direction flag.
        if (isMute) {
            mVolumeHelper.mute();
        } else if (isUp) {
            mVolumeHelper.volumeUp();
        } else {
            mVolumeHelper.volumeDown();
        }
    }

    public void updateProgressBar() {
        // Re-reads the system volume first, so the bar and icon also reflect changes made outside
        // this view.
        mVolumeHelper.refreshCurrentLevel();
        if (mVolumeBar != null) {
            mVolumeBar.setProgress(mVolumeHelper.getCurrentLevel());
        }
        if (mVolumeHelper.isMuted()) {
            mVolumeIcon.setImageResource(R.drawable.volume_bg);
        } else {
            mVolumeIcon.setImageResource(R.drawable.volume_progress_bar_vertical);
        }
    }

}
