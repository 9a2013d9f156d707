/*
 * Grid cell showing a subject poster and title. On selection, it plays a bottom zoom animation on
 * the image layout and enlarges the title. onFinishInflate precomputes the scaled cell size and
 * both text sizes. setData then uses them to supply AbsListView layout params when the view has
 * none. It loads the poster through the shared subject ImageFetcher.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.TextView;

import com.alvilin.common.api.impl.types.SubjectInfo;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.widget.RecycleSafeSubjectImageView;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.R;

public class ScrollContentItemView extends ScaleLayoutParamsRelativeLayout{
	//ZOOM_NUMBER 标题放大倍数
	private final static double ZOOM_NUMBER = 1.1;
	//头图与标题
	private RecycleSafeSubjectImageView mImgView;
	private View mImgLayout;
	private TextView mTitleView;
	//动画
	private Animation mBottomInAnim,mBottomOutAnim;
	private SubjectInfo mData;
	private int mWidth,mHeight;
	private float mTitleSize;
	private float mZoomTitleSize;

	public ScrollContentItemView(Context context) {
		super(context);
	}

	public ScrollContentItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollContentItemView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		mImgLayout = findViewById(R.id.img_layout);
		mImgView = (RecycleSafeSubjectImageView) findViewById(R.id.img_view);
		mTitleView = (TextView) findViewById(R.id.title_view);
		mBottomInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_zoom_in);
		mBottomOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_zoom_out);
		int width = getResources().getDimensionPixelSize(R.dimen.subject_list_column_width);
		mWidth = ViewScaler.scaleWidthPixels(width);
		int height = getResources().getDimensionPixelSize(R.dimen.subject_list_column_height);
		// Height is scaled by the same ratio as the width to keep the aspect. The product is
		// divided as ints before rounding, so the fraction is dropped: a base of 200 × 281 scaled
		// to a width of 300 gives 281 × 300 / 200 = 421, not 421.5.
		mHeight = Math.round(height * mWidth / width);
		mTitleSize = getResources().getDimension(R.dimen.subject_list_text_size); 
		// For example, a 24 px base size becomes 26.4 px when selected.
		mZoomTitleSize = (float) (mTitleSize * ZOOM_NUMBER);
	}

	@Override
	public void dispatchSetSelected(boolean isSelected) {
		super.dispatchSetSelected(isSelected);
		if(isSelected){
			mImgLayout.startAnimation(mBottomInAnim);
			// Sizes are in pixels because getDimension already returns pixels; the default sp unit
			// would scale them again.
			mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mZoomTitleSize);
		}else {
			mImgLayout.startAnimation(mBottomOutAnim);
			mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleSize);			
		}
	}
	
	public void setData(SubjectInfo data){
		mData = data;
		mTitleView.setText(data.title);
		// Assumes the parent is an AbsListView. Params are set only when missing, so a recycled
		// view keeps the ones it has.
		AbsListView.LayoutParams params = (AbsListView.LayoutParams)this.getLayoutParams();
		if(params == null){
			params = new AbsListView.LayoutParams(mWidth,mHeight);
			setLayoutParams(params);
		}
		updateImage();
	}
	
	private void updateImage(){
		if(null != mData){			
			ImageFetcher imageFetcher = ImageFetcher.getSubject(getContext());
			// 加载前显示的图片
			final int resId = R.drawable.download_icon;
			imageFetcher.displayImageWithPlaceholder(mData.posterUrl,mImgView, resId);
		}
	}
	
	public SubjectInfo getData(){
		return mData;
	}
	
	public Drawable getImgDrawable(){
		return mImgView.getDrawable();
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
        // The parent is invalidated too, so the grid repaints along with the pressed child.
        if (getParent() != null) {
            ((View) getParent()).invalidate();
        }
	}
	
	
}
