/*
 * Renders a recommended-program tile. setData starts loading the background image and parses the
 * label settings, and the label then reacts to focus through showLabel. The label text holds up to
 * three colon-separated parts, shown as title, episodes and channel. mLabelState encodes the label
 * mode: 1 means always shown, 0 means shown only while showLabel(true) is in effect, and -1 means
 * no label. onDraw reloads a missing or recycled background bitmap.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.widget.CachedBitmapDrawable;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.launcher.model.ImageData;
import com.alvilin.launcher.model.ItemData;

public class TvRecommendDataView extends ScaleLayoutParamsRelativeLayout implements
        ItemData.LabelVisibilityListener {
    @SuppressWarnings("unused")
    private static final String TAG = "TvRecommendDataView";

    private TextView mLabel;
    private TextView mEpisodes;
    private TextView mChannel;
    private View mLabelBg;

    /**
     * Kept between setData calls, so a blank showLabel leaves the previous value to be checked
     * again.
     */
    private int mLabelState = -1;

    private ItemData mData;

    public TvRecommendDataView(Context context) {
        super(context);
    }

    public TvRecommendDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TvRecommendDataView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        mLabelBg = findViewById(R.id.label_bg);
        mLabel = (TextView) findViewById(R.id.label);
        mEpisodes = (TextView) findViewById(R.id.episodes);
        mChannel = (TextView) findViewById(R.id.channel);
    }

    public void setData(ImageData data) {
        if (data != null) {
            mData = data;
            
            ImageFetcher.getMetro(getContext()).displayImageFull(
                    data.background, 
                    data.defBackground, 
                    this, 
                    R.drawable.launcher_bg_blue,
                    false,
                    false);
            
            initLabel(data.label, data.showLabel);
        }
    }

    private void initLabel(String label, String showLabel) {
        // Example: showLabel "0" with label "Name:12:News" gives state 0, sets the three texts and
        // hides the label until focus. A showLabel of "x" fails to parse and gives -1.
        if (!StringUtil.isBlank(showLabel)) {
            try {
                mLabelState = Integer.parseInt(showLabel);
            } catch (Exception e) {
                e.printStackTrace();
                mLabelState = -1;
            }
        }

        // Any state other than 0 or 1, or a blank label, collapses to -1, so a later showLabel
        // call changes nothing.
        if ((mLabelState == 1 || mLabelState == 0)
                && !StringUtil.isBlank(label)) {
            setLableText(label);
        } else {
            mLabelState = -1;
        }

        switch (mLabelState) {
            case 0:
            case -1:
                mLabel.setVisibility(View.INVISIBLE);
                break;
            case 1:
                mLabel.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void showLabel(boolean show) {
        // In mode 0 the label appears and is selected only while shown. Mode 1 keeps it visible,
        // and only the background below switches.
        if (mLabelState == 0) {
            mLabel.setSelected(show);
            mLabel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        
        if (mLabelState != -1 && mLabelBg != null) {
            mLabelBg.setBackgroundResource(show ? R.drawable.metro_label_bg_focus : R.drawable.metro_label_bg);
        }
    }

    private void setLableText(String label) {
        if (!StringUtil.isBlank(label)) {
            // split drops trailing empty parts, so "Name:" yields one part. Views for absent parts
            // keep their earlier text.
            String str[] = label.split(":");
            if (str != null) {
                if (str.length > 0) {
                    mLabel.setText(str[0]);
                }
                if (str.length > 1) {
                    mEpisodes.setText(str[1]);
                }
                if (str.length > 2) {
                    mChannel.setText(str[2]);
                }
            }
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getBackground();
        if (drawable != null) {
            // A missing or recycled background bitmap, or no background at all, triggers a
            // placeholder and a reload instead of a draw.
            if (drawable instanceof CachedBitmapDrawable || drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap == null || bitmap.isRecycled()) {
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
        setBackgroundResource(R.drawable.metro_page_background);
        if (mData != null) {
            ImageFetcher.getMetro(getContext()).displayImageFull(mData.background, mData.defBackground, this, R.drawable.launcher_bg_blue, false, false);
        }
    }

}
