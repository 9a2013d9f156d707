/*
 * Couples a grid of programs with a recommendation strip shown above it and moves key navigation
 * between the two. After inflation both children are looked up, given listeners and sized through
 * ViewScaler. When the grid reports reaching its boundary, the strip is made visible and focused
 * at a position mapped from the grid index. When Down is pressed in the strip, the grid selection
 * is set to a mapped index. A key scroll while the strip is visible hides it and replays the Down
 * key to the grid afterwards.
 */
package com.alvilin.livevideo.program;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.R;
import com.alvilin.livevideo.widget.ProgramTopRecommendView;
import com.alvilin.livevideo.widget.SlideGridView;

public class ProgramScorllView extends RelativeLayout {
    private final String TAG = "ProgramScorllView";
    private SlideGridView mGridView = null;
    private ProgramTopRecommendView mTopRecommendView = null;
    
    /**
     * Set through setLableState; when true, reaching the grid boundary never brings up the strip.
     */
    private boolean mIsNotMainLable = false;
    
    /**
     * Defers the replayed Down key until the current key dispatch has returned.
     */
    private Handler mHandler = new Handler();
    public ProgramScorllView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProgramScorllView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgramScorllView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Log.d(TAG, "onFinishInflate~~~~~~~~~~");
        // Both lookups expect the inflated layout to contain these ids with these types; otherwise
        // the casts fail.
        mGridView = (SlideGridView) findViewById(R.id.program_list);
        mGridView.setScrollStateListener(mGridViewScrollStateListener);
        mTopRecommendView = (ProgramTopRecommendView) findViewById(R.id.fetcher);
        mTopRecommendView.setRecommendStateListener(mFetcherStateListener);
        
        // The strip gets a fixed scaled height of 315. When it has no layout params yet, new ones
        // with parent width are created.
        RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) mTopRecommendView.getLayoutParams();
        if (rParams == null) {
            rParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewScaler.scaleHeightRaw(315));
        } else {
            rParams.height = ViewScaler.scaleHeightRaw(315);
        }
        mTopRecommendView.setLayoutParams(rParams);
        
        
        // The grid is sized to 1019 by 631 scaled units only if it already has layout params.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mGridView.getLayoutParams();
        if(params != null){
        	params.width = ViewScaler.scaleWidthRaw(1019);
        	params.height = ViewScaler.scaleHeightRaw(631);
        	mGridView.setLayoutParams(params);
        }
        
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction,
            Rect previouslyFocusedRect) {
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }
    
    public void setLableState(boolean isNotMainLable){
        mIsNotMainLable = isNotMainLable;
    }
    
    private ProgramTopRecommendView.OnRecommendStateListener mFetcherStateListener = new ProgramTopRecommendView.OnRecommendStateListener() {

        @Override
        public boolean onDownKeyPressed(int index) {
            // Maps strip positions to grid positions: 1 goes to 2, 2 goes to 4, and any other
            // index, such as 0, is used as is. Nothing happens while the grid has no children, and
            // false is always returned.
            int count = mGridView.getChildCount();
            if (count > 0) {
                if (index == 1) {
                    index = 2;
                } else if (index == 2){
                    index = 4;
                }
                mGridView.setSelection(index);
            }
            return false;
        }
        
    };
    
    private SlideGridView.OnScrollStateListener mGridViewScrollStateListener = new SlideGridView.OnScrollStateListener() {
        
        @Override
        public boolean onKeyScroll(final KeyEvent event) {
            boolean result = true;
            // With the strip showing, the key is consumed: the strip is hidden and
            // hideSelected(true) is called. A posted task then calls hideSelected(false) and sends
            // Down to the grid in a later pass of the message loop. With the strip gone, false
            // lets the grid handle the key itself.
            if (mTopRecommendView.getVisibility() == View.VISIBLE) {
                mTopRecommendView.setScrollVisible(false);
                mGridView.hideSelected(true);
                mHandler.post(new Runnable() {
                    public void run() {
                        mGridView.hideSelected(false);
                        mGridView.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, event);
                    }
                });
            } else {
                result = false;
            }
            return result;
        }
        @Override
        public boolean onBoundaryReached(int index) {
        	// 判断是否为touch模式.
        	boolean result= true;
            // In touch mode false is returned so the grid handles the boundary itself. Otherwise
            // true is returned whether or not the strip is shown.
            if (isInTouchMode()) {
            	result = false;
            	
            } else if (!mIsNotMainLable && (mTopRecommendView == null || mTopRecommendView.hasData())) {
            	
            	// 转换
                int pos = 0;
                // Converts the grid index to a strip position: 0 and 1 give 0, 2 gives 1, and 3 or
                // more gives 2.
                if (index >= 2) {
                    pos = (index > 2) ? 2 : 1;
                }
                // Only a GONE strip is made visible again before focusing; one that is already
                // visible is just focused.
                if (mTopRecommendView.getVisibility() == View.GONE) {
                          mTopRecommendView.setScrollVisible(true);
                          mTopRecommendView.focus2Index(pos);
                } else {
                    mTopRecommendView.focus2Index(pos);
                }
            }
            return result;
        }
    };
}
