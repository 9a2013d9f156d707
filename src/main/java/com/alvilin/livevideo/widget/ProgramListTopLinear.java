/*
 * A filter header bar made of a tip label, a row of text views (one per filter, showing the chosen
 * value) and an extra info label. initFieldList adds one tagged text view per CategoryItem in a
 * CategoryList. showChoicedText and the setChoiceText methods then find those views by tag to fill
 * them in and show them, and the tip is shown only while some field view is on screen.
 * onFinishInflate forces the bar's height and top margin to fixed scaled values.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.R;

import java.util.HashMap;

public class ProgramListTopLinear extends ScaleLayoutParamsRelativeLayout {

	public static final String CHOICE_FIELD_ORDERBY = "orderBy";

	private TextView mOtherInfo;
	private int mFieldRightPadding;
	private LayoutInflater mInflater;
	private TextView mChoiceTip;
	private LinearLayout mFieldList;

	public ProgramListTopLinear(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Needs only the context, so it runs in the constructor; child views are found in
		// onFinishInflate.
		init();
	}

	public ProgramListTopLinear(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProgramListTopLinear(Context context) {
		this(context, null);
	}
	
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
		// The params can be null when the bar is inflated without a parent; when present, these
		// fixed values override those from the layout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		if (params != null) {
			params.width = LayoutParams.MATCH_PARENT;
			params.height = ViewScaler.scaleHeightRaw(45);
			params.topMargin = ViewScaler.scaleHeightRaw(20);
			setLayoutParams(params);
		}
	}
	
	private void init(){
		mInflater = LayoutInflater.from(getContext());
		mFieldRightPadding = ViewScaler.scaleWidthPixels(getContext().getResources().getDimensionPixelSize(R.dimen.lpl_list_choice_margintright));
	}
	
	private void initView() {
		mChoiceTip = (TextView) findViewById(R.id.choice_tip);
		mFieldList = (LinearLayout) findViewById(R.id.field_list);
		mOtherInfo = (TextView)findViewById(R.id.other_info);
	}
	
	/**
	 * Only CategoryItem children get a view, and each call adds more views to the row. A view
	 * whose item has no mCategoryParams gets no tag, so tag lookups never find it.
	 */
	public void initFieldList(CategoryList filterList) {
		int count = filterList.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = filterList.getChildAt(i);
			if(child instanceof CategoryItem) {
				// Inflated with no parent, so the row's default layout params apply when it is
				// added.
				TextView fileView = (TextView) mInflater.inflate(R.layout.programlist_topline_itemview, null);
				if (((CategoryItem)child).mCategoryParams != null) {
					fileView.setTag(((CategoryItem)child).mCategoryParams.field);
				}
				fileView.setPadding(0, 0, mFieldRightPadding, 0);
				mFieldList.addView(fileView);
			}
		}
	}
	
	public void setOtherInfo(int num){
		mOtherInfo.setVisibility(VISIBLE);
		// A negative num still shows the label but keeps its previous text.
		if (num >= 0) {
			mOtherInfo.setText(getResources().getString(R.string.bottom_back, num));
		}
	}
	
	public void hideOtherInfo() {
		if (mOtherInfo.getVisibility() != GONE){
			mOtherInfo.setVisibility(GONE);
		}
	}
	
	/**
	 * Uses findViewWithTag, which matches tags with equals and returns the first match.
	 */
	public void setChoiceTextGone(Object tag) {
		View view = mFieldList.findViewWithTag(tag);
		if (view != null) {
			view.setVisibility(GONE);
		}
	}
	
	public void setChoiceTextInfo(String tag,String text) {
		View view = mFieldList.findViewWithTag(tag);
		if (view != null && view instanceof TextView) {
			((TextView) view).setText(text);
			// isShown is also false when an ancestor is hidden; setting VISIBLE then makes no
			// visible change.
			if (!view.isShown()) {
				view.setVisibility(VISIBLE);
			}
		}
	}

	public void setChoiceTipVisible() {
		// isShown depends on ancestors too, so if the whole bar is hidden the tip is set to GONE
		// even when field views are VISIBLE.
		if (hasFieldViewShow()) {
			mChoiceTip.setVisibility(VISIBLE);
		} else {
			mChoiceTip.setVisibility(GONE);
		}
	}
	
	private boolean hasFieldViewShow() {
		boolean hasShow = false;
		int count = mFieldList.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = mFieldList.getChildAt(i);
			if (child != null && child.isShown()) {
				hasShow =  true;
				break;
			}
		}
		return hasShow;
	}
	
	public void hideChoicedText() {
		int count = mFieldList.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = mFieldList.getChildAt(i);
			if (child != null && child.getVisibility() != GONE) {
				child.setVisibility(GONE);
			}
		}
		if (mChoiceTip.getVisibility() != GONE) {
			mChoiceTip.setVisibility(GONE);
		}
	}
	
	/**
	 * Names with no matching field are ignored, and fields missing from infos keep their previous
	 * state, so hideChoicedText must be called first to reset the bar. The tip is worked out again
	 * even for a null or empty map.
	 */
	public void showChoicedText(HashMap<String,String> infos) {
		if (infos != null && !infos.isEmpty()) {
			for (String name : infos.keySet()) {
				setChoiceTextInfo(name, infos.get(name));
			}
		}
		setChoiceTipVisible();
	}
}
