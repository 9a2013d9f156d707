/*
 * Vertical volume panel. After inflation it creates a VolumeHelper, registers itself as the
 * helper's listener and sets the bar's maximum to the helper's maximum level. D-pad up and down
 * are turned into volume key events for the helper. Touches map their y position to a level: the
 * bar previews the level while dragging and the volume is set on release. Handled input and
 * changeVolume call show, which makes the panel visible and posts a hide 5 seconds later,
 * replacing any pending one. updateProgressBar copies the helper's current level and mute state
 * into the bar and the icon.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.doule.video.R;
import com.alvilin.livevideo.widget.VolumeHelper;
import com.alvilin.livevideo.widget.VolumeProgressBar;
import com.alvilin.mediacenter.player.AbsMediaPlayer;

public class VolumeViewVertical extends ScaleLayoutParamsRelativeLayout implements VolumeHelper.VolumeChangeListener {

    private static final int MSG_VOLUME_HIDE = 1;
    /**
     * Milliseconds the panel stays visible after the last show().
     */
    private static final int DELAY_HIDE = 5000;
    
    private VolumeHelper mVolumeHelper;
    private VolumeProgressBar mVolumeBar;
    private ImageView mVolumeIcon;
    private boolean mIsUseSystemVolume;

    public VolumeViewVertical(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public VolumeViewVertical(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public VolumeViewVertical(Context context) {
        this(context, null, 0);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // init looks up child views, so it must run after inflation rather than in a constructor.
        init();
    }
    
    private void init() {
        mVolumeHelper = new VolumeHelper(getContext());
        mVolumeHelper.setListener(this);
        mVolumeIcon = (ImageView)findViewById(R.id.volume_icon);
        mVolumeBar = (VolumeProgressBar)findViewById(R.id.volume_progress);
        mVolumeBar.setOrientation(false);
        // The maximum is set before updateProgressBar so the first progress value falls inside the
        // bar's range.
        mVolumeBar.setMax(mVolumeHelper.getMaxLevel());
        updateProgressBar();
        mIsUseSystemVolume = AbsMediaPlayer.isUseSystemVolume();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The switch reads the event's own key code, not the keyCode parameter. D-pad up and down
        // become fresh ACTION_DOWN volume-up and volume-down events; any other key goes to the
        // helper unchanged.
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_DPAD_UP:
            event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
            break;  
        case KeyEvent.KEYCODE_DPAD_DOWN:
            event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
            break;
        default:
            break;
        }

        boolean handled = mVolumeHelper.handleKeyEvent(event);

        // Only handled keys show the panel and restart the hide timer.
        if (handled) {
            show();
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Key-up never changes the volume. It only reports whether the helper treats the key (with
        // d-pad mapped the same way as on key-down) as a volume key, so the release is consumed
        // together with its press.
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_DPAD_UP:
            handled = mVolumeHelper.isVolumeKey(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            handled = mVolumeHelper.isVolumeKey(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
            break;
        default:
            handled = mVolumeHelper.isVolumeKey(event);
            break;
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down, move and up are consumed. Any other action returns false from trackVolumeTouch and
        // goes to the default handling.
        if (trackVolumeTouch(event)) {
            show();
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean trackVolumeTouch(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE: {
            // Down and move only move the bar; the volume itself is set only on ACTION_UP.
            int level = computeVolumeLevel(event.getY());
            mVolumeBar.setProgress(level);
            break;
        }

        case MotionEvent.ACTION_UP: {
            int level = computeVolumeLevel(event.getY());
            mVolumeBar.setProgress(level);
            mVolumeHelper.setLevel(level);
            break;
        }

        default:
            return false;
        }
        return true;
    }

    /**
     * A touch at or above the bar's top gives the maximum, and one at or below its bottom gives 0.
     * For example, top 100, height 200, max 15 and y = 200 give trackTouch = 100 and a level of
     * ceil(100*15/200) = ceil(7.5) = 8.
     */
    private int computeVolumeLevel(float y) {
        int level;

        if (y <= mVolumeBar.getTop()) {
            level = mVolumeBar.getMax();
        } else if (y >= mVolumeBar.getBottom()) {
            level = 0;
        } else {
            int trackHeight = mVolumeBar.getHeight();
            float trackTouch = trackHeight - y + mVolumeBar.getTop();
            level = (int)Math.ceil(trackTouch * mVolumeBar.getMax() / trackHeight);
        }
        return level;
    }
    
    @Override
    public void onUpdateUI() {
        updateProgressBar();
    }
    
    public void updateProgressBar() {
        // The level is refreshed before it is read, so the bar shows the helper's latest value.
        mVolumeHelper.refreshCurrentLevel();
        if (mVolumeBar != null) {
            mVolumeBar.setProgress(mVolumeHelper.getCurrentLevel());
        }
        if (mVolumeHelper.isMuted()) 
            mVolumeIcon.setImageResource(R.drawable.video_volume_mute);
        else
            mVolumeIcon.setImageResource(R.drawable.video_volume_voice);
    }
    
    public void changeVolume(boolean incremental, boolean isMute) {
        // Mute takes precedence over the direction; incremental matters only when isMute is false.
        if (isMute) {
            mVolumeHelper.mute();
        } else if (incremental) {
            mVolumeHelper.volumeUp();
        } else {
            mVolumeHelper.volumeDown();
        }
        show();
    }
    
    public boolean isUseSystemVolume() {
        return mIsUseSystemVolume;
    }
        
    public void show() {
        // Removing the pending hide first means only the latest 5-second timer fires.
        mHandler.removeMessages(MSG_VOLUME_HIDE);
        setVisibility(VISIBLE);
        mHandler.sendEmptyMessageDelayed(MSG_VOLUME_HIDE, DELAY_HIDE);
    }
    
    public void hide() {
        mHandler.removeMessages(MSG_VOLUME_HIDE);
        setVisibility(GONE);
    }
    
    /**
     * This handler is bound to the Looper of the thread that builds the view, so hide() runs on
     * that thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_VOLUME_HIDE:
                hide();
                break;
            }
        }
    };
}
