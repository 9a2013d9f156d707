/*
 * A vertical scroll list of category label buttons built from a RecommendList, with one button
 * chosen and focused at the start. It reports two things to a ScrollListener: whether the scroll
 * is at the top or bottom, and the measured content-height check. onFinishInflate must run before
 * setContent because it sets up the inflater, the container and the scaled sizes.
 * setOnItemClickListener must also come before setContent, because each button takes the listener
 * at the moment it is created.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.alvilin.common.api.impl.types.RecommendList;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.R;
import com.alvilin.livevideo.program.label.ProgramButton;

import java.util.ArrayList;

public class ProgramListScrollView extends ScrollView {
	/**
	 * Tolerance in pixels for the top, bottom and overflow checks.
	 */
	private static final int SCROLL_OFFSET = 10;
	private int mBottomMargin;
	private int mTopMargin;
	private LinearLayout mTypeListView;
	private int mHeight;
	/**
	 * Kept up to date by isScrollToBottom. While it is true, onMeasure stops sending
	 * onCheckShowComplete.
	 */
	private boolean mIsScrollToBottom = false;
	private CategoryText mFirstFocus = null;
	private LayoutInflater mInflater;
	private ProgramButton mFirstFocusItemData = null;
	private View.OnClickListener mOnClickListener;
	private ScrollListener mScrollListener;
	
	public ProgramListScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ProgramListScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgramListScrollView(Context context) {
		super(context);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		mInflater = LayoutInflater.from(getContext());
		mTypeListView = (LinearLayout) findViewById(R.id.commend_list);
		mTopMargin = (int) getResources().getDimension(R.dimen.commend_item_top_margin);
		mBottomMargin = (int) getResources().getDimension(R.dimen.commend_item_bottom_margin);
		mHeight = (int) getResources().getDimension(R.dimen.category_button_height);
		scaleSize();
	}
	
	/**
	 * Converts the resource sizes to the current screen scale; it runs once, after the raw values
	 * are read.
	 */
	private void scaleSize() {
		mTopMargin = ViewScaler.scaleHeightPixels(mTopMargin);
		mBottomMargin = ViewScaler.scaleHeightPixels(mBottomMargin);
		mHeight = ViewScaler.scaleHeightPixels(mHeight);
	}
	
	public void setOnScrollListener(ScrollListener listener) {
		mScrollListener = listener;
	}
	
	private boolean isScrollToTop(int scrollY) {
		// For example, scrollY 9 counts as the top and 10 does not.
		if (scrollY < SCROLL_OFFSET) {
			return true;
		}else
			return false;
		
	}
	
	private boolean isScrollToBottom(int scrollY) {
		// The bottom is reached when viewport height + scrollY + 10 is greater than the content
		// height. With a viewport of 600 and content of 1000, scrollY 391 gives 1001 (bottom) and
		// 390 gives 1000 (not bottom).
		if (getMeasuredHeight() + scrollY + SCROLL_OFFSET > mTypeListView.getMeasuredHeight()) {
			mIsScrollToBottom = true;
			return true;
		}else {
			mIsScrollToBottom = false;
			return false;
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mScrollListener != null) {
			boolean isTop = isScrollToTop(t);
			boolean isBottom = isScrollToBottom(t);
			mScrollListener.onScrolled(isTop,isBottom);
		}
	}
	
	/**
	 * True when the content is at least 10 px taller than the viewport: with a viewport of 600,
	 * content of 610 gives true and 605 gives false.
	 */
	private boolean isShowComplete(){
		return getMeasuredHeight()  + SCROLL_OFFSET <= mTypeListView.getMeasuredHeight(); 
	}
	
	/**
	 * New labels are added after any that already exist, and the focus choice carries over from
	 * earlier calls.
	 */
	public void setContent(RecommendList contentList) {
		initTypeList(contentList.getPrograms());
		// 手动让初始按钮获取焦点
		setItemViewFocus();
	}
	
	/**   
	  * 设置初始按钮选中并获取焦点
	  */ 
	private void setItemViewFocus(){
		if(mFirstFocus != null){
			mFirstFocus.setChecked(true);
			mFirstFocus.requestFocus();
		}
	}
	
	/**
	 * A null list adds nothing. The selected flag is set only after the loop, so it marks the
	 * final focus choice.
	 */
	private void initTypeList (ArrayList<ProgramButton> list) {
		if (list != null) {
			for (ProgramButton item : list) {
				addLabelListItemView(item);
			}
			//标记初始按钮为选中
			if(mFirstFocusItemData != null)
				mFirstFocusItemData.selected=true;
		}
	}
	
	private void addLabelListItemView(ProgramButton itemData) {
		// Inflated with no parent, so the layout params are set here by hand.
		CategoryText itemView = (CategoryText) mInflater.inflate(R.layout.commend_label_item, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, mHeight);
		params.topMargin = mTopMargin;
		params.bottomMargin = mBottomMargin;
		params.gravity = Gravity.CENTER;
		itemView.setLayoutParams(params);
		itemView.setText(itemData.title);
		itemView.setTag(itemData);
		itemView.setOnClickListener(mOnClickListener);

		mTypeListView.addView(itemView);
		// A "search" item never becomes the first focus. The first other item is the default, and
		// each later item with focus == 1 replaces it. For [search, A, B(focus 1), C(focus 1)], C
		// wins.
		if (!"search".equals(itemData.action)) {
			if (mFirstFocus == null) {
				mFirstFocus = itemView;
				mFirstFocusItemData = itemData;
			} else {
				if(itemData.focus == 1){
					mFirstFocus = itemView;
					mFirstFocusItemData = itemData;
				}
			}
		}
	}
	
	public CategoryText getFirstLabelListView() {
		return mFirstFocus;
	}
	
	public ProgramButton getFirstLabelListItemData(){
		return mFirstFocusItemData;
	}
	
	public void setOnItemClickListener(View.OnClickListener listener) {
		mOnClickListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measuring errors are printed and swallowed, and the listener is still told about the
		// result.
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mScrollListener != null && !mIsScrollToBottom) {
			mScrollListener.onCheckShowComplete(isShowComplete());
		}
	}
	
	public interface ScrollListener {
		public void onScrolled(boolean isTop,boolean isBottom);
		public void onCheckShowComplete(boolean complete);
	}
}
