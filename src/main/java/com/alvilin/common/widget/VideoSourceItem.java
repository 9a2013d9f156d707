/*
 * Tile for one video source, filled in after inflation. onFinishInflate looks up the child views
 * and reads the focus-shadow drawable's padding. setData sets a definition badge, the site logo
 * through an ImageFetcher, the site name and a cache hint, and showInfo and hideInfo drive a
 * status text with a LoadText tail. Pressing toggles an overlay view, selecting plays a zoom
 * animation, and when the tile is selected inside a focused parent, draw paints the shadow behind
 * the normal content.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.api.impl.types.Sources;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.AnimationHelper;
import com.alvilin.common.util.LogUtil;
import com.alvilin.livevideo.support.LiveVideoUtils;

public class VideoSourceItem extends ScaleLayoutParamsRelativeLayout {
    
    /**
     * Padding of the shadow drawable, filled in onFinishInflate. drawShadow uses it to push the
     * shadow out past the content box.
     */
    private Rect mShadowPadding = new Rect();
    private Drawable mShadowDrawable;
    private ImageView mTag;
    private ImageView mLogo;
    private TextView mTitle;
    private TextView mCacheTitle;
    private TextView mLogoText;
    private LoadText  mLogoTail;
    private View mPressedView;
    /**
     * Scratch rectangle reused on every draw so that drawing allocates nothing.
     */
    private Rect mTempRect = new Rect();
    
    public VideoSourceItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VideoSourceItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoSourceItem(Context context) {
        this(context, null, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLogoText = (TextView) findViewById(R.id.logo_text);
        mLogoTail = (LoadText) findViewById(R.id.logo_tail);
        mTag = (ImageView) findViewById(R.id.tag);
        mLogo = (ImageView) findViewById(R.id.logo);
        mTitle = (TextView) findViewById(R.id.title);
        mCacheTitle = (TextView) findViewById(R.id.cache_text);
        mPressedView = findViewById(R.id.pressed_view);
        
        mShadowDrawable = getResources().getDrawable(R.drawable.launcher_item_focused);
        // drawShadow depends on this padding, so it is read once here, before any draw.
        mShadowDrawable.getPadding(mShadowPadding);
    }
    
    public void setData(Sources source, ImageFetcher fetcher) {
        if (source == null)
            return;
        try {
            // The checks run from the highest definition down, so the first match picks the badge,
            // and a value that matches none clears it. Any exception from these checks is
            // swallowed and leaves the badge unchanged.
            if (VideoInfo.isBlueRayDefinition(source.alvilin_definition)) {
                mTag.setBackgroundResource(R.drawable.blue_ray_tag_big);
            } else if (VideoInfo.isSuperDefinition(source.alvilin_definition)) {
                mTag.setBackgroundResource(R.drawable.super_definition_tag_big);
            } else if (VideoInfo.isHighDefinition(source.alvilin_definition)) {
                mTag.setBackgroundResource(R.drawable.high_definition_tag_big);
            } else {
                mTag.setBackgroundDrawable(null);
            }
        } catch (Exception e) {
        }
        // With a null fetcher the logo view is not touched.
        if (fetcher != null) {
            fetcher.displayImage(LiveVideoUtils.getSiteIcon(getContext(), source), mLogo);
        }
        LogUtil.info("icon", "the logo of provider :"+ LiveVideoUtils.getSiteIcon(getContext(), source));
        mTitle.setText(LiveVideoUtils.getSiteName(getContext(), source));
        // The cache hint is removed from layout (GONE) rather than hidden when not prompted.
        mCacheTitle.setVisibility(source.isPromptCache ? View.VISIBLE : View.GONE);
    }
    
    public void showInfo(String info, boolean isLoading) {
        // Passing false does not hide a tail that is already showing; only hideInfo hides it.
        if (isLoading) {
            mLogoTail.show();
        }
        mLogoText.setText(info);
    }
    
    public void hideInfo() {
        mLogoTail.hide();
        mLogoText.setText("");
    }
    
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressed) {
            mPressedView.setVisibility(VISIBLE); 
        } else {
            mPressedView.setVisibility(INVISIBLE);
        }
        // The parent is invalidated as well as this view.
        if (getParent() != null) {
            ((View)getParent()).invalidate();
        }
    }
    
    @Override
    public void dispatchSetSelected(boolean selected) {
        super.dispatchSetSelected(selected);
        if (selected) {
            // Deselecting clears the animation instead of playing a reverse one, so the tile
            // returns to its normal size at once.
            AnimationHelper.playZoomIn(getContext(), this); 
        } else {
            clearAnimation();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The shadow is drawn only when this tile is selected and its parent has focus. It is
        // drawn before super.draw so the content paints on top of it.
        if (isSelected() && getParent() != null && ((View)getParent()).isFocused()) {
            drawShadow(canvas);
        }
        super.draw(canvas);
    }

    private void drawShadow(Canvas canvas) {
        // Draw the shadow
        final Rect childRect = mTempRect;
        getDrawingRect(childRect);
        final Drawable shadowDrawable = mShadowDrawable;
        final Rect shadowPadding = mShadowPadding;
        // Example: drawing rect 0,0,200,100, view padding 10 on each side, shadow padding 20 left
        // and right and 15 top and bottom. That gives left = 0-20+10 = -10, top = -5, width =
        // 200+40-20 = 220 and height = 100+30-20 = 110. The shadow's edge sits exactly its own
        // padding outside the padded content box.
        int left = childRect.left - shadowPadding.left + getPaddingLeft();
        int top = childRect.top - shadowPadding.top + getPaddingTop();
        int width = childRect.width() + shadowPadding.left + shadowPadding.right - getPaddingLeft() - getPaddingRight();
        int height = childRect.height() + shadowPadding.top + shadowPadding.bottom - getPaddingTop() - getPaddingBottom();

        // save and restore run in a finally block, so the translation never carries over into
        // super.draw, even if drawing throws.
        canvas.save();
        try {
            canvas.translate(left, top);
            // The alpha (200 of 255) is set on the shared drawable each time before it draws.
            shadowDrawable.setAlpha(200);
            shadowDrawable.setBounds(0, 0, width, height);
            shadowDrawable.draw(canvas);
        } finally {
            canvas.restore();
        }
    }
}
