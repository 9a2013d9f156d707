/*
 * Shows one trailer poster card with a title, a rating or show info, and a ticket button, and
 * zooms the card in or out when its selection changes. onFinishInflate looks up the child views
 * once inflation is done. setImageFetcher must be called before setItemData, which loads the
 * poster through the fetcher and records whether tickets can be bought. Selection works at two
 * levels: setSelected on the card drives the zoom and, outside touch mode, the ticket button's
 * visibility, while selectPoster and selectBuyTicketButton switch the inner highlight between
 * poster and button. The zoom animations are built on first use and reused.
 */
package com.alvilin.prevue.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.animation.AnimationHelper;
import com.alvilin.common.animation.effect.ZoomInAnimation;
import com.alvilin.common.animation.effect.ZoomOutAnimation;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.widget.ScaleLayoutParentRelativeLayout;
import com.alvilin.prevue.model.PrevueItem;

/**
 * 预告片列表item
 */
public class PrevueItemView extends ScaleLayoutParentRelativeLayout {
private static final String TAG = "PrevueItemView";

    /**
     * Zoom factor of the selected card; only its excess over 1 (0.106) is used here, to derive the
     * vertical shift given to both zoom animations.
     */
    private static final float SCALE_RATIO = 1.106f;
    
    /**
     * Off by default, so no zoom plays until setIsShowAnimation(true) is called; the animation
     * objects are still created on the first selection change.
     */
    protected boolean mIsShowAnim = false;

    private RelativeLayout mImagePanel;    // 除底部显示信息之外的图片panel

    private View mMaskBlack;   // 图片遮罩

    private View mWhiteBorder; // 图片白色边框

    private View mPlayIcon;    // 播放按钮

    private TextView mTitle;   // 标题

    private TextView mRating;  // 显示评分文本

    private TextView mBuyButton; // 购票按钮

    private ImageView mPoster;  // 海报背景

    private String mImageUrl;   // 海报url
    
    /**
     * Copied from the last item's isAvailable(); setSelected reads it to decide whether the ticket
     * button appears when not in touch mode.
     */
    private boolean mIsTitcketBuyable = false;

    private ZoomOutAnimation mZoomOutAnim;

    private ZoomInAnimation mZoomInAnim;

    protected ImageFetcher mImageFetcher;

    public PrevueItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Renders the card into a hardware layer, which the scale and translation of the zoom
        // animations are applied to.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public PrevueItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrevueItemView(Context context) {
        this(context, null, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The panel, poster, mask, border, play icon and buy button are later used without null
        // checks, so the inflated layout must contain these ids.
        mImagePanel = (RelativeLayout) findViewById(R.id.item_panel);
        mPoster = (ImageView) findViewById(R.id.poster);
        mMaskBlack = findViewById(R.id.mask_black);
        mWhiteBorder = findViewById(R.id.white_border);
        mPlayIcon = findViewById(R.id.play);
        mRating = (TextView) findViewById(R.id.rating);
        mTitle = (TextView) findViewById(R.id.title);
        mBuyButton = (TextView) findViewById(R.id.buy_ticket);
    }

    /**
     * 设置ImageFetcher
     * 
     * @param imageFetcher
     */
    public void setImageFetcher(ImageFetcher imageFetcher) {
        mImageFetcher = imageFetcher;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public ImageView getImageView() {
        return mPoster;
    }

    /**
     * Null data leaves the view as it was; mImageFetcher must already be set because it is used
     * without a null check.
     */
    public void setItemData(PrevueItem data) {
        if (null == data) {
            return;
        }

        // 显示海报
        mImageFetcher.displayImageWithPlaceholder(data.getPoster(), mPoster, getLoadingBgId());

        // 影片名
        setTitle(data.getTitle());
        // Status 0 shows the rating text and any other status shows the show info; if the chosen
        // field is empty, the rating view's text and visibility are left as they were.
        if (data.getShowStatus() == 0) {
            if (!TextUtils.isEmpty(data.getRating())) {
                setText(mRating, data.getRating());
                if (mRating != null) {
                    mRating.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (!TextUtils.isEmpty(data.getShowInfo())) {
                setText(mRating, data.getShowInfo());
                if (mRating != null) {
                    mRating.setVisibility(View.VISIBLE);
                }
            }
        }
        
        // The button is hidden first and shown again here only in touch mode for available items;
        // in key mode setSelected shows it when the card becomes selected.
        mBuyButton.setVisibility(View.GONE);
        
        setText(mBuyButton, data.getShowStatusText());
        if (mPoster.isInTouchMode()) {
            if (data.isAvailable()) {
                mBuyButton.setVisibility(View.VISIBLE);
            }
        }

        mIsTitcketBuyable = data.isAvailable();
    }

    private void setText(TextView textview, String text) {
        if (null != textview) {
            textview.setText(text);
        }
    }

    /**
     * 选择海报
     */
    public void selectPoster() {
        // Poster and ticket button are kept mutually exclusive: selecting one deselects the other.
        setPosterSelected(true);
        setBuyButtonSelected(false);
    }

    /**
     * 选择购票按钮
     */
    public void selectBuyTicketButton() {
        setPosterSelected(false);
        setBuyButtonSelected(true);
    }

    /**
     * 海报是否选中
     */
    public boolean isPosterSelected() {
        return mPoster != null && mPoster.isSelected();
    }

    /**
     * 购票按钮是否选中
     */
    public boolean isBuyTickedButtonSelected() {
        return mBuyButton != null && mBuyButton.isSelected();
    }

    /**
     * 设置海报选中状态
     */
    public void setPosterSelected(boolean selected) {
        // The poster, black mask, play icon and white border share one selected state, so their
        // state-dependent drawables change together.
        mPoster.setSelected(selected);
        mMaskBlack.setSelected(selected);
        mPlayIcon.setSelected(selected);
        mWhiteBorder.setSelected(selected);
    }

    /**
     * 设置购票按钮选中状态
     * @param selected
     */
    public void setBuyButtonSelected(boolean selected) {
        mBuyButton.setSelected(selected);
    }

    /**
     * 购票按钮是否可见
     */
    public boolean isBuyTicketVisible() {
        return mBuyButton != null && mBuyButton.getVisibility() == VISIBLE;
    }
    
    /**
     *  是否播放放大缩小动画
     * @param isShowAnim
     */
    public void setIsShowAnimation(boolean isShowAnim) {
        mIsShowAnim = isShowAnim;
    }
    
    @Override
    public void setSelected(boolean selected) {
        // The zoom runs only on an actual change, so repeated calls with the same value do not
        // replay it.
        if (selected != isSelected()) {
            // 设置放缩动画
            setSelected(this, selected);
        }
        
        // Outside touch mode a buyable item's ticket button follows card selection: VISIBLE when
        // selected, INVISIBLE (keeping its space) when not.
        if (!mPoster.isInTouchMode()
                && mIsTitcketBuyable) {
            if (selected) {
                mBuyButton.setVisibility(View.VISIBLE);
            } else {
                mBuyButton.setVisibility(View.INVISIBLE);
            }
        }
        super.setSelected(selected);
        // Runs after every card selection call, so the ticket button is always left deselected
        // whatever the new state.
        setBuyButtonSelected(false);
    }

    /**
     * Placeholder drawable shown while the poster loads; protected so subclasses can supply
     * another.
     */
    protected int getLoadingBgId() {
        return R.drawable.artist_program_loading_bg;
    }

    protected void setTitle(String title) {
        setText(mTitle, title);
    }

    /**
     * 设置item放大动画
     * 
     * @param v
     * @param selected
     */
    protected void setSelected(PrevueItemView v, boolean selected) {
        // Built lazily and cached; the vertical shift uses the sizes at this first call and is not
        // updated later. Example: card height 400 and image panel height 300 give (400 - 300) *
        // 0.106 / 2 = 5.3 pixels.
        if(mZoomOutAnim == null || mZoomInAnim == null) {
            mZoomOutAnim = new ZoomOutAnimation();
            mZoomInAnim = new ZoomInAnimation();
            mZoomOutAnim.prepareScale();
            mZoomOutAnim.preparePivot();
            mZoomInAnim.prepareScale();
            mZoomInAnim.preparePivot();
            float translationy = (getHeight() - mImagePanel.getHeight()) * (SCALE_RATIO - 1) / 2.0f;
            mZoomInAnim.setTranslationY(translationy);
            mZoomOutAnim.setTranslationY(translationy);
        }
        if (selected) {
            if (mIsShowAnim) {
                // Zoom in over 100 ms with deceleration; zoom out below takes 80 ms with
                // accelerate-decelerate easing.
                AnimationHelper.Builder zoomInBuilder = AnimationHelper.with(mZoomInAnim).duration(100L);
                zoomInBuilder.interpolator(new DecelerateInterpolator());
                zoomInBuilder.playOn(this);
            }
        } else {
            if (mIsShowAnim) {
                AnimationHelper.Builder zoomOutBuilder = AnimationHelper.with(mZoomOutAnim).duration(80L);
                zoomOutBuilder.interpolator(new AccelerateDecelerateInterpolator());
                zoomOutBuilder.playOn(this);
            }
        }
    }
}
