/*
 * Fills the header of a program detail view: the title, the rating, the intro text and up to two
 * highlight rows taken from the subtitle list. onFinishInflate binds the child views and caps the
 * title width. setProgramInfo must therefore run only after inflation, or the text views are still
 * null.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.R;

public class ProgramInfoTops extends ScaleLayoutParamsRelativeLayout {

    TextView mTitle;
    TextView mRating;
    TextView mIntroduce;
    HighlightInfoLayout mDirectLayout;
    HighlightInfoLayout mStarringLayout;
    
    public ProgramInfoTops(Context context) {
        super(context);
    }

    public ProgramInfoTops(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgramInfoTops(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitle = (TextView) findViewById(R.id.program_info_title);
        mRating = (TextView) findViewById(R.id.rating_view);
        mDirectLayout = (HighlightInfoLayout) findViewById(R.id.program_info_direct);
        mStarringLayout = (HighlightInfoLayout) findViewById(R.id.program_info_starring);
        mIntroduce = (TextView) findViewById(R.id.program_info_intro);

        // The dimension is read in raw pixels and passed through the screen width scaler before it
        // becomes the title's maximum width.
        int maxWidth = ViewScaler.scaleWidthPixels((int)getResources().getDimension(R.dimen.info_title_max_width));
        mTitle.setMaxWidth(maxWidth);
    }

    public void setProgramInfo(VideoInfo info) {
    	setTitle(info.title);
        setRating(info.rating);
        
        mIntroduce.setText(info.intro);

        // The first subtitle entry goes to the director row and the second to the starring row.
        // Further entries are ignored, and rows without an entry keep their earlier data.
        if (info.subtitleV2 != null) {
	        int infoSize = info.subtitleV2.size(); 
	        if (infoSize > 0) {
	            // Passing true selects highlighted rendering in HighlightInfoLayout, while
	            // ProgramInfoView passes false for the same rows.
	            mDirectLayout.setData(info.subtitleV2.get(0), true);
	        }
	        
	        if (infoSize > 1) {
	            mStarringLayout.setData(info.subtitleV2.get(1), true);
	        }
        }
    }

    public void setTitle(String text) {
        mTitle.setText(text);
    }

    /**
     * Sets the video rating: below 0.01 the rating view is hidden,
     * otherwise it shows the value with one decimal.
     * @param rating the video rating
     */
     public void setRating(float rating) {
         if (rating < 0.01f) {
             mRating.setVisibility(View.INVISIBLE);
         } else {
             // With %1.1f, 7.25 is shown as "7.3", and the decimal separator follows the default
             // locale.
             mRating.setText(String.format("%1.1f", rating));
             mRating.setVisibility(View.VISIBLE);
         }
    }
}
