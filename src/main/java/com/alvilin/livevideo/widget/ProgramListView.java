/*
 * A ListView with its own D-pad handling. Left and right go to the selected row when it is a
 * ProgramItemsLayout. Down, once the selected row sits low enough, scrolls smoothly so the next
 * row lands one row height below the top. Up sets the selection to the previous position before
 * the normal handling runs.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.alvilin.livevideo.program.ProgramItemsLayout;

public class ProgramListView extends ListView {
	/**
	 * The height of one row plus the divider, measured once from the first selected view; it stays
	 * 0 until a selection exists.
	 */
	int mItemHeight = 0;

	public ProgramListView(Context context) {
		super(context);
	}
	
	public ProgramListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ProgramListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
	
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		View selectView = getSelectedView();
		int position = getSelectedItemPosition();
		if (mItemHeight <= 0 && selectView != null) {
			mItemHeight = selectView.getHeight() + getDividerHeight();
		}
		// Both the down and up actions go to the row, and ListView never sees these keys, so the
		// row alone decides whether they move focus inside it.
		if (selectView != null && selectView instanceof ProgramItemsLayout && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)) {
			handled = selectView.dispatchKeyEvent(event);
		} else if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
			// When the selected row's top is below 100 px, super first moves the selection. The
			// scroll then puts row position + 1 mItemHeight px from the top, so one row stays
			// visible above it. A row 180 high with a 2 px divider gives an offset of 182.
			if (selectView != null && selectView.getTop() > 100) {
				super.dispatchKeyEvent(event);
				smoothScrollToPositionFromTop(position + 1, mItemHeight, 0);
				handled = true;
			} else {
				handled = super.dispatchKeyEvent(event);
			}
		} else if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
			// The selection moves up before super handles the key, and super's result is returned.
			setSelection(position - 1);
			handled = super.dispatchKeyEvent(event);
		} else {
			handled = super.dispatchKeyEvent(event);
		}
	
		return handled;
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}
	
	protected int computeVerticalScrollExtent() {
		return super.computeVerticalScrollExtent();
	}
	protected int computeVerticalScrollOffset() {
		return super.computeVerticalScrollOffset();
	}
	
	protected int computeVerticalScrollRange() {
		return super.computeVerticalScrollRange();
	}
	
	public void computeScroll() {
		super.computeScroll();
	}
}
