/*
 * A movie grid item built on ProgramItem: setItemData gives the poster URL and title to the base
 * view, then sends definition and the new flag to updateTag and shows the rating in mRate.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.livevideo.R;

public class MovieProgramItem extends ProgramItem {

    private TextView mRate;

    public MovieProgramItem(Context context) {
        this(context, null, 0);
    }

    public MovieProgramItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MovieProgramItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mRate = (TextView)findViewById(R.id.program_rate);
    }

    @Override
    public void setItemData(VideoInfo videoInfo) {
        super.updateView(videoInfo.getPosterUrl(), videoInfo.title, null);
        updateView(videoInfo.definition, videoInfo.isNew, videoInfo.rating);
    }

    /**
     * A rating above 0 shows the provider_definition string followed by the value to one decimal;
     * for example, 7.84 appends " 7.8". Zero or a negative rating shows the rating_tag string
     * instead.
     */
    protected void updateView(int definition, boolean isNew, float rating) {
        updateTag(isNew,  definition );

        // 评分
        if (rating > 0) {
            mRate.setText(getResources().getString(R.string.provider_definition)
                    + String.format(" %.1f", rating));
        } else {
            mRate.setText(getResources().getString(R.string.rating_tag));
        }
    }
}
