/*
 * Horizontal scroll view that reports every scroll position change to one optional ScrollListener
 * after the platform has handled it.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.alvilin.common.scroll.ScrollListener;

public class HotPlayHorizontalScrollView extends HorizontalScrollView {

    public HotPlayHorizontalScrollView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public HotPlayHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HotPlayHorizontalScrollView(Context context) {
        super(context);
    }
    
    /**
     * Only one listener is kept; setting another replaces it, and null stops the reports.
     */
    private ScrollListener mCallback;
    public void setOnScrollChangeCallback(ScrollListener l) {
        mCallback = l;
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {        
        // Called first so the view's scroll state is settled before the listener sees the new
        // position.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mCallback != null) {
            mCallback.onScrollChanged(l, t, oldl, oldt);
        }
    }

}
