package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvilin.common.api.impl.types.SectionItem;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.widget.ScaleLayoutParamsLinearLayout;
import com.alvilin.common.widget.ViewScaler;

/**
 * One program of a hot list's row: its poster over its title. Its poster is fetched while the
 * item is on screen.
 */
public class HotItemView extends ScaleLayoutParamsLinearLayout {

    private final ImageView mPoster;
    private final TextView mTitle;
    private ImageFetcher mImageFetcher;
    private SectionItem mData;

    public HotItemView(Context context) {
        this(context, null);
    }

    public HotItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setFocusable(true);
        mPoster = new ImageView(context);
        mPoster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mPoster, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                ViewScaler.scaleHeightRaw(180)));
        mTitle = new TextView(context);
        mTitle.setSingleLine(true);
        addView(mTitle, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
    }

    public void setImageFetcher(ImageFetcher fetcher) {
        mImageFetcher = fetcher;
    }

    /** Shows item; label is the name of the list the row belongs to. */
    public void setData(SectionItem item, String label) {
        mData = item;
        mTitle.setText(item.title);
        if (mImageFetcher != null) {
            mImageFetcher.displayImage(item.imageUrl, mPoster);
        }
    }

    public SectionItem getData() {
        return mData;
    }

    /**
     * Fetches the poster again when the item lies on the screen (of screenWidth, the row
     * starting at leftPadding, items itemWidth wide).
     */
    public void refreshImg(int screenWidth, int leftPadding, int itemWidth) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        if (mData != null && mImageFetcher != null
                && location[0] + itemWidth >= leftPadding && location[0] <= screenWidth) {
            mImageFetcher.displayImage(mData.imageUrl, mPoster);
        }
    }

    /** Lets go of the poster's bitmap. */
    public void onDestory() {
        mPoster.setImageDrawable(null);
    }
}
