/*
 * Shows a program's intro text and up to two highlight rows for director and starring.
 * onFinishInflate binds the views, and setData fills them.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.widget.ScaleLayoutParamsLinearLayout;
import com.alvilin.livevideo.R;

public class ProgramInfoView extends ScaleLayoutParamsLinearLayout {

    private TextView mInfo;
    private HighlightInfoLayout mDirect;
    private HighlightInfoLayout mStarring;

    public ProgramInfoView(Context context) {
        super(context);
    }

    public ProgramInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgramInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mInfo = (TextView) findViewById(R.id.program_info);
        mDirect = (HighlightInfoLayout) findViewById(R.id.program_info_direct);
        mStarring = (HighlightInfoLayout) findViewById(R.id.program_info_starring);
    }

    public void setData(VideoInfo videoInfo) {
        // A null video leaves every view unchanged.
        if (videoInfo != null) {
            mInfo.setText(videoInfo.intro);
            
            // Entry 0 goes to the director row and entry 1 to the starring row, both in plain
            // style. Extra entries are ignored, and missing entries leave their row as it was.
            if (videoInfo.subtitleV2 != null) {
	            final int size = videoInfo.subtitleV2.size();
	            if (size > 0) {
	                mDirect.setData(videoInfo.subtitleV2.get(0), false);
	            }
	            
	            if (size > 1) {
	                mStarring.setData(videoInfo.subtitleV2.get(1), false);
	            }
            }
        }
    }

}
