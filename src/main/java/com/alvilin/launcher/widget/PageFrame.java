/*
 * Layout wrapper around a PageScrollView: after inflation it hands the status container to the
 * scroll view, then forwards focus, scroll, state and data calls to it. The package-level methods
 * let other classes in this package drive the page without reaching the inner view.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.doule.video.R;
import com.alvilin.launcher.model.Page;

/**
 * 放置PageScrollView
 */
public class PageFrame extends RelativeLayout {
    private PageScrollView mPageScroll;
    private FrameLayout mPageStatus;
    
    public PageFrame(Context context) {
        super(context);
        // The frame draws nothing itself, so its own onDraw is skipped.
        setWillNotDraw(true);
    }
    
    public PageFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(true);
    }
    
    public PageFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPageScroll = (PageScrollView) findViewById(R.id.page_scroll);
        mPageStatus = (FrameLayout) findViewById(R.id.page_status_container);
        // mPageScroll is null until this runs, so every forwarding method depends on inflation
        // having finished.
        mPageScroll.setCustomStatusBarContainer(mPageStatus);
    }
    
    @Override
    protected boolean onRequestFocusInDescendants(
            int direction, Rect previouslyFocusedRect) {
        // Focus entering the frame is handed straight to the scroll view instead of the frame's
        // own child search.
        return mPageScroll.requestFocus(direction, previouslyFocusedRect);
    }
    
    // >>>>>>>>>>>>>>>>>>>>>>外部调用<<<<<<<<<<<<<<<<<<<<
    
    /**
     * 按键转发接口，外部监听接收按键，然后门给内部传送
     */
    boolean scroll(int x) {
        return mPageScroll.scroll(x);
    }
    
    void changePageState(boolean active, boolean animation) {
        mPageScroll.changePageState(active, animation);
    }
    
    void setData(Page data) {
        mPageScroll.setData(data);
    }
    
    void clear() {
        mPageScroll.clear();
    }
    
    boolean hasCustomStatusBar() {
        return mPageScroll.hasCustomStatusBar();
    }
    
    public boolean requestInitFocus() {
        return mPageScroll.requestInitFocus();
    }
}
