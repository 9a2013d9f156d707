/*
 * Five-second countdown badge that slides in from the right, ticks once per second through a
 * Handler, and slides out when it reaches zero or is cancelled. countDown resets the count, shows
 * the view and starts the in animation. The first tick is sent when that animation starts, and the
 * start of the out animation hides the view. Each countDown clears pending ticks and swaps in a
 * new Handler; cancelCountDown clears them and drops the Handler. isCounting is true from the in
 * animation's start until cancellation.
 */
package com.alvilin.videoplayer.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.widget.ScaleLayoutParamsLinearLayout;

public class CountdownView extends ScaleLayoutParamsLinearLayout implements Animation.AnimationListener{
	
	/**
	 * Message id used only for the once-per-second tick.
	 */
	private static final int MSG_COUNTDOWN = 291;
	private static final int ONE_SECOND = 1000;
	
	private boolean mIsCounting; 
	private TextView mCountDown;
	
	/**
	 * Replaced by each countDown and set to null by cancelCountDown.
	 */
	private Handler mHandler = new CountdownHandler();
	/**
	 * Seconds left to display, reset to 5 by each countDown.
	 */
	private int mWaitTime = 5;
	
	private Animation mRightIn;
	private Animation mRightOut;
	
	public CountdownView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CountdownView(Context context) {
		super(context);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mCountDown = (TextView) findViewById(R.id.countdown);
		mRightIn = AnimationUtils.loadAnimation(getContext(), R.anim.right_inwindow);
		mRightOut = AnimationUtils.loadAnimation(getContext(), R.anim.right_outwindow);
		mRightIn.setAnimationListener(this);
		mRightOut.setAnimationListener(this);
	}
	
	public void countDown() {
		if (mHandler != null) {
			// Pending ticks from an earlier run are removed before the Handler is replaced.
			mHandler.removeMessages(MSG_COUNTDOWN);
		}
		mHandler = new CountdownHandler();
		mWaitTime = 5;
		setVisibility(View.VISIBLE);
		startAnimation(mRightIn);
	}
	
	public void cancelCountDown() {
		mIsCounting = false;
		if (mHandler != null) {
			mHandler.removeMessages(MSG_COUNTDOWN);
			// The out animation plays only while a Handler exists, so a second cancel does not
			// replay it.
			startAnimation(mRightOut);
			mHandler = null;
		}
	}
	
	public boolean isCounting() {
		return mIsCounting;
	}
	
	private final class CountdownHandler extends Handler {
		
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_COUNTDOWN:
				// Clears any duplicate pending tick so only one chain of delayed messages stays
				// active.
				removeMessages(MSG_COUNTDOWN);
				if (mCountDown != null) {
					// The value is shown before it is decremented, so a fresh run displays 5, 4,
					// 3, 2, 1, 0 and cancels on the 0 tick, about five seconds after the first.
					mCountDown.setText(String.valueOf(mWaitTime));
				}
				
				if(mWaitTime <= 0) {
					cancelCountDown();
					break;
				}
				mWaitTime--;
				sendEmptyMessageDelayed(MSG_COUNTDOWN, ONE_SECOND);
				break;
			default:
			}
		}
	}

	@Override
	public void onAnimationEnd(Animation anim) {
	}

	@Override
	public void onAnimationRepeat(Animation anim) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// The first tick is sent as the in animation starts, so counting begins with the slide-in
		// rather than after it.
		if (mRightIn != null && mRightIn.equals(animation)) {
			mHandler.sendEmptyMessage(MSG_COUNTDOWN);
			mIsCounting = true;
			setVisibility(View.VISIBLE);
		} else if(mRightOut != null && mRightOut.equals(animation)) {
			// Starting the out animation sets the view to GONE.
			setVisibility(View.GONE);
		}
	}
}
