/*
 * Shows either a plain info text or a row of heat stars with a title, switching which of the two
 * is visible. setStarInfo resizes the star row by adding or removing image views until it holds
 * starCount stars, then loads the heat image into every star, with a star drawable as placeholder.
 * Star size and margin are computed once and kept in static fields shared by all instances.
 */
package com.alvilin.recommend.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.widget.RecycleSafeImageView;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.common.widget.ViewScaler;

public class MarkView extends ScaleLayoutParamsRelativeLayout {
    /**
     * Stays -1 until the first star is made; the scaled dimension is then cached for every
     * MarkView.
     */
    private static int s_star_width = -1;
    private static int s_star_margin = -1;
    private TextView mInfoTextView;
    private LinearLayout mStarLinearView;
    private TextView mMarkTitleView;
    private ImageFetcher mFetcher;
    
    public MarkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarkView(Context context) {
        super(context);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mInfoTextView = (TextView) findViewById(R.id.info_text);
        mStarLinearView = (LinearLayout) findViewById(R.id.heat_star_list);
        mMarkTitleView = (TextView) mStarLinearView.findViewById(R.id.heat_title);
        mFetcher = ImageFetcher.getImage(getContext());
    }
    
    public void setInfoText(String text) {
        mInfoTextView.setVisibility(View.VISIBLE);
        mInfoTextView.setText(text);
        // INVISIBLE keeps the hidden row's space in the layout, so the two modes take the same
        // room.
        mStarLinearView.setVisibility(View.INVISIBLE);
    }
    
    public void setStarInfo(String title, int starCount, String heatUrl) {
        mInfoTextView.setVisibility(View.INVISIBLE);
        mStarLinearView.setVisibility(View.VISIBLE);
        
        // A blank title keeps the previous text.
        if (!StringUtil.isBlank(title)) {
            mMarkTitleView.setText(title);   
        }
        int childCount = mStarLinearView.getChildCount();
        // The arithmetic counts one child of the row as a non-star. Example: with the title alone
        // (1 child) and starCount 3, starSize is 3 and three stars are added; with 4 children and
        // starCount 2, starSize is -1.
        int starSize = starCount - childCount + 1;
        if (starSize > 0) {
            for (int i = 0; i < starSize; i++) {
                RecycleSafeImageView starView = createStarImageView();
                mStarLinearView.addView(starView);
            }
        } else if (starSize < 0) {
            // Walks backwards from childCount - 2 down to starCount, removing image views, so
            // earlier indices do not shift during removal. With 4 children and starCount 2, only
            // index 2 is visited, which leaves two stars.
            int size = childCount - 2;
            for (int i = size; i >= starCount; i--) {
                View childView = mStarLinearView.getChildAt(i);
                if (childView instanceof ImageView) {
                    mStarLinearView.removeView(childView);
                }
            }
        }
        
        // Every ImageView child gets the same heat image URL.
        for (int i = 0; i < mStarLinearView.getChildCount(); i++) {
            View child = mStarLinearView.getChildAt(i);
            if (child instanceof ImageView) {
                mFetcher.displayImageWithPlaceholder(heatUrl, child, R.drawable.star);
            }
        }
    }

    private RecycleSafeImageView createStarImageView() {
        RecycleSafeImageView imageView = new RecycleSafeImageView(getContext());
        
        // Computed on first use because the resources are needed; later stars reuse the cached
        // value.
        if (s_star_width <= 0) {
            s_star_width = ViewScaler.scaleHeightPixels(getResources().getDimensionPixelSize(R.dimen.star_view_size));
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(s_star_width, s_star_width);
        if (s_star_margin <= 0) {
            s_star_margin = ViewScaler.scaleHeightPixels(getResources().getDimensionPixelSize(R.dimen.star_view_margin));
        }
        layoutParams.setMargins(s_star_margin, 0, s_star_margin, 0);
        imageView.setLayoutParams(layoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }
}
