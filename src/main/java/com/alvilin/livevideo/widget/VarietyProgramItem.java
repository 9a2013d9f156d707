/*
 * Shows one variety program as a tile with a poster, a title and an episode line, zooming in when
 * selected and out when deselected. setImageFetcher must be called before setItemData, which turns
 * a SourceGroup into updateView's poster URL, name and intro; the fetcher loads the poster behind
 * the placeholder from getLoadingBgId. setSelected starts a zoom only when the selected state
 * actually changes and only after setIsShowAnimation(true); both animations are created on first
 * use and reused after that.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvilin.common.animation.AnimationHelper;
import com.alvilin.common.animation.effect.ZoomInAnimation;
import com.alvilin.common.animation.effect.ZoomOutAnimation;
import com.alvilin.common.api.impl.types.SourceGroup;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.widget.ScaleLayoutParentRelativeLayout;
import com.alvilin.livevideo.R;

public class VarietyProgramItem extends ScaleLayoutParentRelativeLayout {
    
    private static final String TAG = "VarietyProgramItem";
    
    private static final float ANIM_SCALE_RATIO = 1.106f;
    
    private ImageView mImage;
    private TextView mTitle;
    private TextView mIntro;
    
    /**
     * When false, selection changes still create the animations but play none.
     */
    protected boolean mIsShowAnim = false;
    
    private ZoomOutAnimation mZoomOutAnim;
    private ZoomInAnimation mZoomInAnim;
    
    /**
     * Must be set through setImageFetcher before setItemData, because updateView calls it
     * directly.
     */
    protected ImageFetcher mImageFetcher;
    
    /**
     * URL of the last poster requested, stored after the request is made.
     */
    private String mImageUrl;
    
    public VarietyProgramItem(Context context) {
        this(context, null);
    }
    
    public VarietyProgramItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public VarietyProgramItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Draws the tile into a hardware layer, which the zoom animations then scale.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        mImage = (ImageView) findViewById(R.id.program_poster);
        mTitle = (TextView) findViewById(R.id.variety_episode_title);
        mIntro = (TextView) findViewById(R.id.variety_episode_intro);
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

    public void setItemData(SourceGroup varietyProgramInfo) {
        // Maps the group's poster, name and intro onto the tile; updateView shows the intro on the
        // episode line.
        updateView(varietyProgramInfo.getPosterBySite(null),
                varietyProgramInfo.name,
                varietyProgramInfo.getIntroBySite(null), 
                varietyProgramInfo.getIntroBySite(null));
    }

    public void setIsShowAnimation(boolean zoomable) {
        mIsShowAnim = zoomable;
    }
    
    @Override
    public void setSelected(boolean selected) {
        // The zoom runs only on a real change, so setting the same state again does not replay it;
        // super runs afterwards in every case.
        if (selected != isSelected()) {
            setSelected(this, selected);
        }
        super.setSelected(selected);
    }
    
    /**
     * Subclasses can override this to show a different drawable while the poster loads.
     */
    protected int getLoadingBgId() {
        return R.drawable.download_icon;
    }
    
    protected void updateView(String imageUrl, String progname, String lastprog, String desc) {
        // load the poster, showing the loading drawable meanwhile
        mImageFetcher.displayImageWithPlaceholder(imageUrl, mImage, getLoadingBgId());
        mImageUrl = imageUrl;
        setTitle(progname); 
        setEpisode(lastprog);
    }
    
    protected void setTitle(String title) {
        mTitle.setText(title);
    }
    
    private void setEpisode(String episode) {
        mIntro.setText(episode);
    }

    /**
     * when this view gets selected, then will zoom in, else zoom out
     * 
     * @param varietyProgramItem
     * @param gainsFocus
     */
    protected void setSelected(VarietyProgramItem varietyProgramItem, boolean gainsFocus) {
        // Both animations are built and prepared once, on first use, and reused for every later
        // change.
        if (mZoomInAnim == null || mZoomOutAnim == null) {
            mZoomOutAnim = new ZoomOutAnimation();
            mZoomInAnim = new ZoomInAnimation();

            mZoomOutAnim.prepareScale();
            mZoomOutAnim.preparePivot();
            mZoomInAnim.prepareScale();
            mZoomInAnim.preparePivot();
        }
        if (gainsFocus) {
            if (mIsShowAnim) {
                // Zoom-in lasts 100 ms and decelerates; zoom-out lasts 80 ms with
                // accelerate-decelerate easing, so losing selection finishes slightly sooner.
                AnimationHelper.Builder animator = AnimationHelper.with(mZoomInAnim).duration(100L);
                animator.interpolator(new DecelerateInterpolator());
                animator.playOn(this);
            }
        } else {
            if (mIsShowAnim) {
                AnimationHelper.Builder animator = AnimationHelper.with(mZoomOutAnim).duration(80L);
                animator.interpolator(new AccelerateDecelerateInterpolator());
                animator.playOn(this);
            }
        }
    }
}
