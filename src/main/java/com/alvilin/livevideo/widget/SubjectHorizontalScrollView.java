/*
 * Horizontal scroll view that tells one registered listener each time its scroll position changes,
 * without passing the offsets.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class SubjectHorizontalScrollView extends HorizontalScrollView {
    
    private ScrollChangedListener mListener;
    
    public interface ScrollChangedListener{
        void onScrollChanged();
    }
    
    public SubjectHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public SubjectHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
    
    public SubjectHorizontalScrollView(Context context) {
        super(context);

    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The listener is called after the superclass has handled the change; with none set,
        // nothing more happens.
        if(mListener != null){
            mListener.onScrollChanged();
        }
    }
    
    public void setOnScrollChangedListener(ScrollChangedListener listener){
        mListener = listener;
    }

}
