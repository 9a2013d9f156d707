/*
 * A GridView that, on KitKat and later, keeps its own flag for whether an item is selected or the
 * view has focus. While the view is visible and that flag is false, it reports touch mode as true.
 * It also watches touch events through dispatchTouchEvent to detect horizontal flings and reports
 * them to an optional listener, then still passes every event on to the normal grid handling.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.GridView;

public class BaseGridView extends GridView {
	/**
	 * Only changed on KitKat and later. Focus sets it to true, losing focus clears it, and
	 * setSelection with any position other than -1 sets it.
	 */
	private boolean hasSelection = false;
	private boolean isVelocity = false;
	private float firstX;
	private OnTouchFlingListener mOnTouchFlingListener;
	public BaseGridView(Context context) {
		super(context);
	}
	
	public BaseGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BaseGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (isVersionKitkat()) {
			if (!focused) {
				hasSelection = false;
			} else {
				hasSelection = true;
			}
		}	
	}
	@Override
	public void setSelection(int position) {
		if (isVersionKitkat() && position != -1) {
			hasSelection = true;
		}
		super.setSelection(position);
	}
	public boolean hasSelected() {
		return hasSelection;
	}
	
	@Override
	public boolean isInTouchMode() {
		if (!isVersionKitkat() || getVisibility() != View.VISIBLE) {
			return super.isInTouchMode();
		} else {
			// While visible with no selection, touch mode is forced to true. Once a selection
			// exists, the real touch-mode state is reported.
			return hasSelection ? super.isInTouchMode() : true;
		}
	}
	
	private boolean isVersionKitkat() {
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
	
	public void setOnTouchFlingListener(OnTouchFlingListener listener) {
		mOnTouchFlingListener = listener;
	}
	
	public static interface OnTouchFlingListener {
		void onFlingLeft(View v);
		void onFlingRight(View v);
	}
	private VelocityTracker mTracker;
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A fling needs a fast move and more than 100 px of horizontal travel between down and up.
		// For example, firstX 50 and lastX 200 give +150, so onFlingLeft is called. A travel of
		// -150 calls onFlingRight.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			firstX = ev.getX();
			isVelocity = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			if (mTracker == null) {
				// The tracker is created lazily on the first move event and released on up or
				// detach. A down followed directly by an up never allocates one.
				mTracker = VelocityTracker.obtain();
			}
			mTracker.addMovement(ev);
			mTracker.computeCurrentVelocity(1000);
			// computeCurrentVelocity(1000) gives pixels per second, so any move event faster than
			// 1000 px/s in x marks the gesture as a fling until the next down.
			if (Math.abs(mTracker.getXVelocity()) >1000) {
				isVelocity = true;
			}
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			float lastX = ev.getX();
			if (mTracker != null) {
				mTracker.recycle();
				mTracker = null;
			}
			if (isVelocity) {
				if (lastX - firstX > 100) {
					if (mOnTouchFlingListener != null) {
						mOnTouchFlingListener.onFlingLeft(this);
					}
				} else if (lastX - firstX < -100) {
					if (mOnTouchFlingListener != null) {
						mOnTouchFlingListener.onFlingRight(this);
					}
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mTracker != null) {
			// Releases the tracker if the view is detached in the middle of a gesture, before any
			// up event arrives.
			mTracker.recycle();
			mTracker = null;
		}
		super.onDetachedFromWindow();
	}
}
