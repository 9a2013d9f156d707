/*
 * Bottom playback bar holding a seek bar and position and duration labels; these are found in
 * onFinishInflate, so the view must be inflated from a layout before the other methods are used.
 * setSeekbarPosition turns a position and duration in milliseconds into seek bar progress scaled
 * to the bar's max and into formatted time text. Key events go straight to the seek bar, and
 * visibility changes play slide-in and slide-out animations loaded from resources.
 */
package com.alvilin.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.util.DateUtils;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.videoplayer.widget.ProgressSeekBar;

public class MusicBottomView extends ScaleLayoutParamsRelativeLayout {

    private TextView mPositionView;
    private TextView mDurationView;
    private ProgressSeekBar mSeekBar;

    private Animation mAnimIn;
    private Animation mAnimOut;

    public MusicBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MusicBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MusicBottomView(Context context) {
        super(context);
    }

    /**
     * Called on every accepted position update, so the seek bar always receives the current
     * track's duration.
     */
    private void setDefaultIncrement(long duration) {
        mSeekBar.setDefaultIncrement(duration);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Animations are loaded before the child views are looked up, so they are ready by the
        // time setVisibility needs them.
        initAnimation();
        mSeekBar = (ProgressSeekBar) findViewById(R.id.music_seekbar);
        mPositionView = (TextView) findViewById(R.id.music_position);
        mDurationView = (TextView) findViewById(R.id.music_duration);
    }

    public int getSeekbarMax() {
        return mSeekBar.getMax();
    }

    /**
     * Only a position in the range (0, duration] updates the bar. Otherwise both labels show
     * formatSeconds(0) and the bar keeps its previous progress; a duration of 0 always takes that
     * branch, so there is no division by zero. The multiplication is done in long: a max of 10000
     * and a position of 300000 ms give 3,000,000,000, which would overflow an int.
     */
    public void setSeekbarPosition(int currentPosition, int duration) {
        if (currentPosition > 0 && currentPosition <= duration) {
            int progress = (int) ((long) mSeekBar.getMax() * currentPosition / duration);
            mSeekBar.setProgress(progress);
            setDefaultIncrement(duration);
            mPositionView.setText(DateUtils.formatSeconds(currentPosition / 1000));
            mDurationView.setText(DateUtils.formatSeconds(duration / 1000));
        } else {
            String time = DateUtils.formatSeconds(0);
            mPositionView.setText(time);
            mDurationView.setText(time);
        }
    }

    public int getProgress() {
        return mSeekBar.getProgress();
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mSeekBar.setOnSeekBarChangeListener(listener);
    }

    /**
     * Key handling is delegated entirely to the seek bar, and its return value decides whether the
     * event is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mSeekBar.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mSeekBar.onKeyUp(keyCode, event);
    }

    @Override
    public void setVisibility(int visibility) {
        // The out animation starts before the view is hidden and only if it is currently shown, so
        // hiding an already hidden bar does not animate. The in animation runs after each call
        // with VISIBLE, even if the bar was already visible.
        if (isShown() && (visibility == View.GONE || visibility == View.INVISIBLE)) {
            startOutAnimation();
        }
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            startInAnimation();
        }
    }

    private void initAnimation() {
        mAnimIn = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_inwindow);
        mAnimOut = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_outwindow);
    }

    private void startInAnimation() {
        startAnimation(mAnimIn);
    }

    private void startOutAnimation() {
        startAnimation(mAnimOut);
    }
}
