/*
 * Tile that shows an ImageData's background image with an optional marquee label. setData starts
 * the background load and parses the label mode. showLabel, the ItemData.LabelVisibilityListener
 * callback, switches the label's visibility and background. onDraw and retryDrawBackground load
 * the background again when it is missing or its bitmap was recycled.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.doule.video.R;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.widget.CachedBitmapDrawable;
import com.alvilin.common.widget.MarqueeTextView;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.launcher.model.ImageData;
import com.alvilin.launcher.model.ItemData;

public class ImageDataView extends RelativeLayout implements ItemData.LabelVisibilityListener {
    private static final String TAG = "ImageDataView";
    /**
     * Kept so retryDrawBackground can load the same background again later.
     */
    private ItemData mData;
    private MarqueeTextView mLabel;
    // -1: no label, 0: label shown only while focused, 1: label always shown
    private int mLabelState = -1;   //初始化状态 为不显示label

    public ImageDataView(Context context) {
        this(context, null);
    }

    public ImageDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain a MarqueeTextView with id label; initLabel and
        // showLabel use it without a null check.
        mLabel = (MarqueeTextView) findViewById(R.id.label);
        mLabel.setIsRefreshRootView(true);
    }
    
    public void setData(ImageData data) {
        if (data != null) {
            mData = data;
            final ImageFetcher fetcher = ImageFetcher.getMetro(getContext());
            fetcher.displayImageFull(data.background, data.defBackground,
                    this, R.drawable.launcher_bg_blue, false, false);
            initLabel(data.label, data.showLabel);
        }
    }
    
    /**
     * A non-blank show string is parsed into the mode, and an unparsable one gives -1; a blank one
     * keeps the previous mode. Modes 0 and 1 also need a non-blank label, otherwise the mode
     * becomes -1. Example: show "0" with label "News" gives mode 0, text set and label hidden;
     * show "2" gives -1.
     */
    private void initLabel(String label, String show) {
        if (!StringUtil.isBlank(show)) {
            try {
                mLabelState = Integer.parseInt(show);
            } catch (Exception e) {
                e.printStackTrace();
                mLabelState = -1;
            }
        } 

        if ((mLabelState == 1 || mLabelState == 0)  
                && !StringUtil.isBlank(label)) {
            mLabel.setText(label);
        } else {
            mLabelState = -1;
        }
        
        switch (mLabelState) {
        case -1:
        case 0:
            mLabel.setVisibility(INVISIBLE);
            break;
        case 1:
            mLabel.setVisibility(VISIBLE);
            break;
        default:
            break;
        }
    }
    
    @Override
    public void showLabel( boolean show) {
        // Only mode 0 shows and hides the label with the callback; mode 1 stays visible
        // throughout.
        if (mLabelState == 0) {
            mLabel.setSelected(show);
            mLabel.setVisibility(show ? VISIBLE : INVISIBLE);
        }
        if (mLabelState != -1) {
            // The padding is set again after the background change because setting a background
            // resource can replace the view's padding with the new drawable's padding.
            mLabel.setBackgroundResource(show ? R.drawable.metro_label_bg_focus : R.drawable.metro_label_bg);
            mLabel.setPadding(ViewScaler.toScaledPixels(9) ,0 ,0 , ViewScaler.toScaledPixels(6));            
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing a recycled bitmap throws, so a missing background or a recycled bitmap starts a
        // reload instead of calling super.onDraw.
        Drawable d = getBackground();
        if ( d != null ) {
            if (d instanceof CachedBitmapDrawable ||
                    d instanceof BitmapDrawable) {
                Bitmap bmp = ((BitmapDrawable)d).getBitmap();
                if ( bmp == null || bmp.isRecycled() ) {
                    //重新加载图片
                    retryDrawBackground();
                    return;
                }
            }
            super.onDraw(canvas);
        } else {
            retryDrawBackground();
        }
    }
    
    private void retryDrawBackground() {
        // A placeholder is set first so the next draw has a usable drawable; the stored data is
        // then loaded again if setData has run.
        setBackgroundResource(R.drawable.metro_page_background);
        if (mData != null) {
            final ImageFetcher fetcher = ImageFetcher.getMetro(getContext());
            fetcher.displayImageFull(mData.background, mData.defBackground, this, R.drawable.launcher_bg_blue, false, false);
        }
    }
}
