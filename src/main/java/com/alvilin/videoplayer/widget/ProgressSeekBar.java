/*
 * Seek bar tuned for remote-control keys: left, right, rewind and fast forward move the progress
 * by a key increment that grows while the key is held and resets on release. setDefaultIncrement
 * sets the base step from a duration. All instances share one scaled thumb bitmap, and drawing
 * narrows the progress track to a tenth of the thumb height.
 */
package com.alvilin.videoplayer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.doule.video.R;
import com.alvilin.common.Launcher;
import com.alvilin.common.widget.ViewScaler;

public class ProgressSeekBar extends SeekBar {
    public static final long DEFAULT_SEEK_TIME = 10000;
    private static final int MAX_INCREMENT_MULTIPLE = 7;
    private static final int MIDDLE_INCREMENT_MULTIPLE = 3;
    private static final int MIN_INCREMENT_MULTIPLE = 2;
    private static Bitmap sThumbBitmap;
    private static final int DIVIDE_PARTS = 25;
    private static final int DEFAULT_STEP_SIZE = 2;
    private int mDefaultIncrement = 0;
    /**
     * Key presses left before the next step-up of the increment. It counts down from
     * ADD_SEEK_SPEED_INDEX.
     */
    private int mStep = ADD_SEEK_SPEED_INDEX;
    /**
     * Multiplier applied to mDefaultIncrement at the next step-up.
     */
    private int mCount = MIN_INCREMENT_MULTIPLE;
    private static final int ADD_SEEK_SPEED_INDEX = 3;

    private Drawable mThumb;
    public ProgressSeekBar(Context context) {
        this(context, null);
    }

    public ProgressSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    /**
     * Every third key-down raises the increment. With base D, the third press sets 2D, and each
     * further three presses set 4D, 5D, 6D and then 7D; after that mCount passes 7 and the step
     * stays at 7D. Because super.onKeyDown runs first, each new increment applies from the
     * following press. A base of 0 leaves acceleration off.
     */
    private void addSeekSpeed(){
        mStep--;
        if(mStep<=0){
            if(mCount<=MAX_INCREMENT_MULTIPLE&&mDefaultIncrement!=0){
                setKeyProgressIncrement(mCount*mDefaultIncrement);
                if(mCount<=MIDDLE_INCREMENT_MULTIPLE){
                    mCount*=DEFAULT_STEP_SIZE;
                }else{
                    mCount++;
                }
            }
            mStep = ADD_SEEK_SPEED_INDEX;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                // Media keys are remapped to D-pad codes so SeekBar's own key handling moves the
                // progress. The key is reported as handled either way.
                super.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, event);
                addSeekSpeed();
                handle = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                super.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, event);
                addSeekSpeed();
                handle = true;
                break;
            default:
                handle = super.onKeyDown(keyCode,event);
                break;
        }
        return handle;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
           boolean handle = false;
           switch (keyCode) {
               case KeyEvent.KEYCODE_DPAD_LEFT:
               case KeyEvent.KEYCODE_DPAD_RIGHT:
               case KeyEvent.KEYCODE_MEDIA_REWIND:
               case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                   // Releasing any seek key drops back to the base increment and restarts the
                   // acceleration count.
                   mStep = ADD_SEEK_SPEED_INDEX;
                   mCount = MIN_INCREMENT_MULTIPLE;
                   setKeyProgressIncrement(mDefaultIncrement);
                   handle = true;
                    break;
               default:
                   handle = super.onKeyUp(keyCode, event);
                   break;
           }
            return handle;
        }
    
    public void setDefaultIncrement(long duration) {
        // Worked case: a duration of 3,600,000 gives 3,600,000 / 250,000 = 14. Any duration under
        // 250,000 falls back to 2.
        int multiple = (int) (duration / (DIVIDE_PARTS * 10000));
        if (multiple > 0) {
            mDefaultIncrement = multiple;
        } else {
            mDefaultIncrement = DEFAULT_STEP_SIZE;
        }
        setKeyProgressIncrement(mDefaultIncrement);
        mStep = ADD_SEEK_SPEED_INDEX;
        mCount = MIN_INCREMENT_MULTIPLE;
    }

    private void init() {
        // The thumb is decoded and scaled once and then shared by every instance. Its height is
        // scaled by ViewScaler times the rounded density, and the width keeps the original aspect
        // ratio.
        if (sThumbBitmap == null) {
            Bitmap thumb = BitmapFactory.decodeResource(getResources(),
                    R.drawable.playing_point);
            int height = thumb.getHeight();
            int width = thumb.getWidth();
            height = ViewScaler.scaleHeightPixels(height)
                    * Math.round(Launcher.density);
            width = height * width / thumb.getHeight();

            sThumbBitmap = Bitmap.createScaledBitmap(thumb, width, height,
                    false);
        }
        mThumb = new BitmapDrawable(sThumbBitmap);
        setThumb(mThumb);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The target track height is a tenth of the thumb height, and a taller track is inset
        // equally at top and bottom. Worked case: a 60 px thumb and a 20 px track give padding 7
        // and a 6 px track. Once the track is narrowed, later draws leave the bounds unchanged.
        int drawableHeight = mThumb.getIntrinsicHeight() / 10;
        Rect progressDrawableBounds = getProgressDrawable().getBounds();
        int progressHeight = progressDrawableBounds.bottom - progressDrawableBounds.top;
        if (drawableHeight < progressHeight) {
            int paddingTopOrBottom = (progressHeight - drawableHeight) / 2;
            getProgressDrawable().setBounds(progressDrawableBounds.left, progressDrawableBounds.top + paddingTopOrBottom,
                    progressDrawableBounds.right, progressDrawableBounds.bottom - paddingTopOrBottom);
        }

        super.onDraw(canvas);
    }
}
