/*
 * Bottom control bar with a seek bar, elapsed and total time labels, and slide animations when it
 * is shown or hidden. Positions and durations arrive in milliseconds, and the seek bar works in
 * whole seconds: its max is duration/1000 and its progress is position/1000.
 * initVideoProgressSeekBar must run after inflation to set the range, labels and step size and to
 * mark the bar initialised. reset clears that flag and the buffered progress. Key events are
 * passed to the seek bar.
 */
package com.alvilin.videoplayer.widget;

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

public class BottomView extends ScaleLayoutParamsRelativeLayout {
	/**
	 * Divisor that turns millisecond values into the seconds used as seek bar units and in the
	 * time labels.
	 */
	private static final int ONE_SECOND = 1000;
	private static final int SEEKBAR_MAX = 1000;

	/**
	 * Set by initVideoProgressSeekBar and cleared by reset, so isInit tells callers whether the
	 * range matches the current video.
	 */
	private boolean mIsInit = false;
	private ProgressSeekBar mProgressSeekBar;
	private TextView mVideoPosition;
	private TextView mVideoDuration;
	
	private Animation mAnimIn;
	private Animation mAnimOut;
	
	/**
	 * Total length in milliseconds from the last init; it drives the position label fallback and
	 * getLoadDuration.
	 */
	private long mDuration;

	public BottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BottomView(Context context) {
		super(context);
	}
	
	private void setDefaultIncrement(long duration) {
        mProgressSeekBar.setDefaultIncrement(duration);
    }

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// initialize the animation;
		initAnimation();
		
		// Children are found only here, so every method that touches them must run after
		// onFinishInflate.
		mProgressSeekBar = (ProgressSeekBar) findViewById(R.id.mediacontroller_progress);
		mVideoPosition = (TextView) findViewById(R.id.video_position);
		mVideoDuration = (TextView) findViewById(R.id.video_duration);
	}
	
	private void setSeekbarMax(int max) {
		mProgressSeekBar.setMax(max);
	}
	
	public int getSeekbarMax() {
		return mProgressSeekBar.getMax();
	}

	public void setBufferingPercentage(int percentage) {
		// Buffer percentage is scaled onto the bar range: with max 600, 25 percent gives secondary
		// progress 150.
		mProgressSeekBar.setSecondaryProgress(getSeekbarMax() * percentage / 100);
	}

	public void setKeyProgressIncrement(int increment) {
		mProgressSeekBar.setKeyProgressIncrement(increment);
	}

	public void setVideoSeekbarCurrent(int position) {
		// Milliseconds become seconds, so 90500 ms sets progress 90.
		mProgressSeekBar.setProgress(position / ONE_SECOND);

		String currentTime = "";
		// A positive position is shown as it is. At zero or below, the label shows a formatted
		// zero only when a duration is known; otherwise it stays blank.
		if (position > 0) {
			currentTime = DateUtils.formatSeconds(position / ONE_SECOND);
		} else if (mDuration > 0) {
			
			currentTime = DateUtils.formatSeconds(0);
		}
		mVideoPosition.setText(currentTime);
	}

	public void initVideoProgressSeekBar(int position, long duration) {
		// A negative start position, or one past the end, falls back to the beginning.
		if (position > duration || position < 0) {
			position = 0;
		}

		initVideoDuration(duration);

		// With no positive duration, the bar gets a zero range and the position label is blanked,
		// because mDuration was just set to that non-positive value.
		if (duration > 0) {
			// The cast applies to duration before the division, so 600000 ms gives a max of 600.
			setSeekbarMax((int) duration / ONE_SECOND);
			setVideoSeekbarCurrent(position);
			setDefaultIncrement(duration);
		} else {
			setSeekbarMax(0);
			setVideoSeekbarCurrent(0);
		}

		mIsInit = true;
	}

	public void reset() {
		mIsInit = false;
		setBufferingPercentage(0);
	}

	public boolean isInit() {
		return mIsInit;
	}

	public int getProgress() {
		return mProgressSeekBar.getProgress();
	}
	
	public int getCurrentProgress() {
		// Progress as a percentage of the range, so 150 of 600 gives 25. The range must be
		// non-zero before this is called.
		return mProgressSeekBar.getProgress() * 100 / getSeekbarMax();
	}

	public void setListener(View.OnClickListener l, SeekBar.OnSeekBarChangeListener listener) {
		mProgressSeekBar.setOnSeekBarChangeListener(listener);
	}
	
	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
	    mProgressSeekBar.setOnSeekBarChangeListener(listener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mProgressSeekBar.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mProgressSeekBar.onKeyUp(keyCode, event);
	}

	private void initVideoDuration(long duration) {
		mDuration = duration;
		String formatDuration = DateUtils.formatSeconds((int) duration / ONE_SECOND);
		mVideoDuration.setText(formatDuration);
	}

	@Override
	public void setVisibility(int visibility) {
		// The out animation starts only when the bar is on screen and is being hidden, and it
		// starts before the visibility change.
		if (isShown() && (visibility == View.GONE || visibility == View.INVISIBLE)) {
			startOutAnimation();
		}
		super.setVisibility(visibility);
		// The in animation plays on every VISIBLE call, even when the bar is already visible.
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
	
	public long getLoadDuration() {
		// Buffered-ahead amount in seek bar units: secondary progress minus current progress.
		long seconedaryProgress = mProgressSeekBar.getSecondaryProgress() - mProgressSeekBar.getProgress();
		if (mProgressSeekBar.getMax() <= 0) {
			return 0;
		}
		// Converted back to milliseconds using a per-unit size found by integer division. Duration
		// 600000 with max 600 gives 1000 per unit, so 30 units ahead yields 30000. A zero max
		// returns 0 earlier to avoid dividing by zero.
		return (mDuration / mProgressSeekBar.getMax()) * seconedaryProgress;
	}
}
