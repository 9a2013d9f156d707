/*
 * A poster tile showing a title and an episode line; setImageFetcher must be called before
 * setItemData, because updateView uses the fetcher with no null check. When animation is enabled,
 * a change in selection plays a zoom-in or zoom-out on the whole item through AnimationHelper. The
 * two zoom animations are built on the first selection change, after layout, because their
 * vertical offset depends on measured heights.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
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

public class ArtistProgramItem extends ScaleLayoutParentRelativeLayout {
    private static final String TAG = "ArtistProgramItem";
    
    /**
     * Used only to derive the vertical translation that goes with the zoom.
     */
    private static final float SCALE_RATIO = 1.106f;
    private ImageView mImage;
    protected boolean mIsShowAnim = false;
    private RelativeLayout mImagePanel;
    protected ImageFetcher mImageFetcher;
    private String mImageUrl;
    private TextView mEpisode;
    private TextView mTitle;

    private ZoomInAnimation mZoomInAnim;
    private ZoomOutAnimation mZoomOutAnim;
    

    public ArtistProgramItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArtistProgramItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Renders the item into a hardware layer, which the zoom animations then transform.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public ArtistProgramItem(Context context) {
        this(context, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImagePanel = (RelativeLayout) findViewById(R.id.variety_program_item_panel);
        mImage = (ImageView) findViewById(R.id.program_poster);
        mEpisode = (TextView) findViewById(R.id.artist_item_eps);
        mTitle = (TextView) findViewById(R.id.recommend_item_title);
    }

    public void setImageFetcher(ImageFetcher imageFetcher) {
        mImageFetcher = imageFetcher;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public ImageView getImageView() {
        return mImage;
    }

    /**
     * 设置item信息，包括图片、标题和简介
     */
    public void setItemData(VideoInfo videoInfo) {
        updateView(videoInfo.getPosterUrl(), videoInfo.title, videoInfo.infoText,
                videoInfo.mark);
    }

    public void setIsShowAnimation(boolean isShowAnim) {
        this.mIsShowAnim = isShowAnim;
    }

    @Override
    public void setSelected(boolean selected) {
        // The animation runs only when the state actually changes, so setting the same value again
        // does not replay it.
        if (selected != isSelected())
            setSelected(this, selected);
        super.setSelected(selected);
    }

    protected int getLoadingBgId() {
        return R.drawable.arrow_right_pressed;
    }

    protected void updateView(String imgUrl, String title, String sub,
            String mark) {
        mImageFetcher.displayImageWithPlaceholder(imgUrl, mImage,
                getLoadingBgId());
        mImageUrl = imgUrl;
        setTitle(title);
        showInfo(sub, mark);
    }

    protected void setTitle(String title) {
        mTitle.setText(title);
    }

    private void showInfo(String sub, String mark) {
        if (mEpisode != null) {
            sub = StringUtil.isBlank(sub) ? "" : sub;
            mEpisode.setText(sub);
            // The episode line is always made visible, even when its text is empty.
            mEpisode.setVisibility(View.VISIBLE);
        }
    }

    protected void setSelected(ArtistProgramItem item, boolean selected) {
        // Built lazily, because getHeight and the panel height are only known after layout; the
        // offset is computed once and reused. For example, an item 400 px high with a 300 px panel
        // gives (100 × 0.106) / 2 = 5.3 px.
        if (mZoomOutAnim == null || mZoomInAnim == null) {
            mZoomOutAnim = new ZoomOutAnimation();
            mZoomInAnim = new ZoomInAnimation();
            mZoomOutAnim.prepareScale();
            mZoomOutAnim.preparePivot();
            mZoomInAnim.prepareScale();
            mZoomInAnim.preparePivot();
            float offset = (getHeight() - mImagePanel.getHeight())
                    * (SCALE_RATIO - 1.0f) / 2.0f;
            mZoomInAnim.setTranslationY(offset);
            mZoomOutAnim.setTranslationY(offset);
        }
        if (selected) {
            // Zoom-in takes 100 ms with deceleration; zoom-out takes 80 ms with
            // accelerate-decelerate. Both play on the whole item.
            if (mIsShowAnim) {
                AnimationHelper.Builder builder = AnimationHelper.with(mZoomInAnim)
                        .duration(100);
                Interpolator interpolator = new DecelerateInterpolator();
                builder.interpolator(interpolator);
                builder.playOn(this);
            }
        } else {
            if (mIsShowAnim) {
                AnimationHelper.Builder builder = AnimationHelper.with(mZoomOutAnim).duration(
                        80);
                Interpolator interpolator = new AccelerateDecelerateInterpolator();
                builder.interpolator(interpolator);
                builder.playOn(this);
            }
        }
    }
}
