/*
 * Poster tile showing an image, a title and optional info text, which can zoom when its selection
 * state changes. onFinishInflate looks up the panel, poster and title views. setImageFetcher must
 * come before setItemData, because updateView calls the fetcher directly. Subclasses can change
 * the title handling and placeholder through setTitle and getLoadingBgId. Zoom animations play
 * only after setIsShowAnimation(true).
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvilin.common.animation.AnimationHelper;
import com.alvilin.common.animation.effect.ZoomInAnimation;
import com.alvilin.common.animation.effect.ZoomOutAnimation;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.widget.ScaleLayoutParentRelativeLayout;
import com.alvilin.livevideo.R;

/**
 * This is used for recommended video item view
 */
public class RecommendProgramItem extends ScaleLayoutParentRelativeLayout {
	private static final String TAG = "RecommendProgramItem";

	/**
	 * Used only to derive the vertical offset given to both zoom animations; the scaling itself
	 * comes from those animation classes.
	 */
	private static final float SCALE_RATIO = 1.106f ; 


	private RelativeLayout mImagePanel;
	private ImageView mImage;
	protected ImageFetcher mImageFetcher;
	private String mImageUrl;
	private TextView mTitle;
	private TextView mEpisode;
	private TextView mMark;

	protected boolean mIsShowAnim = false;

	private ZoomInAnimation mZoomInAnim;
	private ZoomOutAnimation mZoomOutAnim;

	public RecommendProgramItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// A hardware layer lets Android animate this view's scale without redrawing its content
		// each frame.
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	public RecommendProgramItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecommendProgramItem(Context context) {
		this(context, null, 0);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mImagePanel = (RelativeLayout) findViewById(R.id.variety_program_item_panel);
		mImage = (ImageView) findViewById(R.id.program_poster);
		mTitle = (TextView) findViewById(R.id.recommend_item_title);
	}

	public void setImageFetcher(ImageFetcher fetcher) {
		mImageFetcher = fetcher;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public ImageView getImageView() {
		return mImage;
	}

	public void setItemData(VideoInfo info) {
		updateView(info.getPosterUrl(), info.title, info.infoText, info.mark);
	}

	public void setIsShowAnimation(boolean isShowAnim){
		mIsShowAnim = isShowAnim;
	}

	/**
	 * The check runs before super.setSelected, so isSelected() still holds the old state and the
	 * animation fires only on a real change.
	 */
	@Override
	public void setSelected(boolean selected) {
		if (selected != isSelected()) {
			setSelected(this, selected);
		}
		super.setSelected(selected);
	}

	protected int getLoadingBgId() {
		return R.drawable.program_item_tran;
	}
	
	protected void updateView(String imageUrl, String title, String mediaTag, String mark) {

		// The placeholder drawable comes from getLoadingBgId, so subclasses can change it.
		mImageFetcher.displayImageWithPlaceholder(imageUrl, mImage, getLoadingBgId());

		mImageUrl = imageUrl;
		setTitle(title);
		showInfo(mediaTag,mark);
	}

	protected void setTitle(String title) {
		mTitle.setText(title);
	}

	private void showInfo(String text, String mark) {
		if (mMark != null) {
			mMark.setVisibility(View.INVISIBLE);
			mMark.setText(mark);
		}
		if (mEpisode != null) {
			// Blank text is shown as an empty string, and the view is made visible either way.
			mEpisode.setText(StringUtil.isBlank(text)?"":text);
			mEpisode.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Animations are built lazily on the first selection change and the offset is computed then,
	 * once. For example, a view height of 300 and panel height of 200 give 100 × 0.106 / 2 = 5.3
	 * px. Size changes after that are not picked up.
	 */
	protected void setSelected(RecommendProgramItem v, boolean zoomIn) {
		if(mZoomOutAnim==null||mZoomInAnim==null){
			mZoomOutAnim = new ZoomOutAnimation();
			mZoomInAnim = new ZoomInAnimation();
			mZoomOutAnim.prepareScale();
			mZoomOutAnim.preparePivot();
			mZoomInAnim.prepareScale();
			mZoomInAnim.preparePivot();
			float distance = (this.getHeight() - mImagePanel.getHeight()) * (SCALE_RATIO - 1)/2 ;
			mZoomInAnim.setTranslationY(distance);
			mZoomOutAnim.setTranslationY(distance);
		}

		if (zoomIn) {
			// With mIsShowAnim false, the default, nothing plays, though the animation objects are
			// still created above.
			if(mIsShowAnim){
				AnimationHelper.Builder builder = AnimationHelper.with(mZoomInAnim).duration(100);
				builder.interpolator(new DecelerateInterpolator());
				builder.playOn(this);
			}
		} else if(mIsShowAnim){
			AnimationHelper.Builder builder = AnimationHelper.with(mZoomOutAnim).duration(80);
			builder.interpolator(new AccelerateDecelerateInterpolator());
			builder.playOn(this);
		}
	}
}
