/*
 * Hosts the clock view with id date_time and passes the host's onResume and onPause through to it,
 * so its time-tick listening starts and stops with the screen. onPause must come only after a
 * matching onResume.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.doule.video.R;

public class StatusBar extends RelativeLayout {

    private TimeDateView mTimeDate;

    public StatusBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatusBar(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        mTimeDate = (TimeDateView) findViewById(R.id.date_time);
    }

    public void onResume() {
        mTimeDate.onResume();
    }

    public void onPause() {
        mTimeDate.onPause();
    }

}
