/*
 * ScrollView that passes each scroll change to a ScrollListener. It reports onScrollEnd once no
 * further scroll change has arrived for 300 ms.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.alvilin.common.scroll.ScrollListener;

public class HotPlayScrollView extends ScrollView{
    private ScrollListener mScrollback;
    /**
     * Created without a looper, so it runs on the thread that constructs the view.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(mScrollback != null){
                mScrollback.onScrollEnd();
            }
        }
    };

    public HotPlayScrollView(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public HotPlayScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public HotPlayScrollView(Context context) {
        super(context);
    }
    
    public void setScrollChangeCallback(ScrollListener callback){
        mScrollback = callback;
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(mScrollback != null){
            mScrollback.onScrollChanged(l, t, oldl, oldt);
        }
        // Each change removes the pending message and posts a new one, so only the last change in
        // a burst leads to onScrollEnd.
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, 300);
    }
    
    
}
