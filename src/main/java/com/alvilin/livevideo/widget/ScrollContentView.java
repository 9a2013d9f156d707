/*
 * Grid of subject cells with spacing and column width scaled by ViewScaler. It draws the selected
 * child last so it stays on top. Enter and DPAD_CENTER down and up are mirrored as the pressed
 * state of the selected view. isNeedLoadData tells callers whether the adapter holds fewer items
 * than the stated total.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.alvilin.common.widget.BaseGridView;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.R;

/**
 * 滚动列表视图
 */
public class ScrollContentView extends BaseGridView {
	
	public ScrollContentView(Context context) {
		super(context);
		initialization();
	}

	public ScrollContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialization();
	}

	
	public ScrollContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialization();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView(getContext());
		// Custom drawing order must be enabled, or getChildDrawingOrder below is never consulted.
		setChildrenDrawingOrderEnabled(true);
	}

	private void initialization() {
		setVerticalSpacing(ViewScaler.scaleHeightPixels(getContext()
				.getResources().getDimensionPixelSize(
						R.dimen.subject_list_spacing)));
		setHorizontalSpacing(ViewScaler.scaleWidthPixels(getContext()
				.getResources().getDimensionPixelSize(
						R.dimen.subject_list_spacing)));
		setColumnWidth(ViewScaler.scaleWidthPixels(getContext().getResources()
				.getDimensionPixelSize(R.dimen.subject_list_column_width)));
	}

	private void initView(Context context) {
		setChildrenDrawingOrderEnabled(true);
	}
	
	/**
	 * 选中项最后绘制,使其显示在其他项之上
	 */
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// The selected index is swapped with the last slot. For example, with five children and
		// selection at 1, slot 4 returns 1 and slot 1 returns 4, giving the order 0, 4, 2, 3, 1.
		int selectIdx = indexOfChild(getSelectedView());
		if (selectIdx >= 0 && selectIdx < childCount) {
			if (i == childCount - 1) {
				return selectIdx;
			} else if (i == selectIdx) {
				return childCount - 1;
			}
		}
		return i;
	}
	
	public boolean isNeedLoadData(int totalCount){
		ListAdapter adapter = getAdapter();
		// A null adapter yields false, so no load is requested before an adapter is set.
		if(adapter != null && adapter.getCount() < totalCount){
			return true;
		}
		return false;
	}
	

	/**
	 * dispatchKeyEvent 响应键盘一些特殊事件
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// Both down and up still reach super, so normal item clicks keep working; the pressed
		// state is visual only.
		if (keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			View view = getSelectedView();
			if(null == view){
				return super.dispatchKeyEvent(event);
			}
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				view.setPressed(true);
			}else if(event.getAction() == KeyEvent.ACTION_UP){
				view.setPressed(false);
			}
		}
		return super.dispatchKeyEvent(event);
	}

	
}
