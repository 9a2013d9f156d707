/*
 * Relative layout that, after inflation, passes its children to ViewScaler. The scaleStyle
 * attribute picks the horizontal pass (1), the vertical pass (2) or the general pass (any other
 * value).
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScaleLayoutParamsRelativeLayout extends RelativeLayout {
    
    private static final int SCALE_STYLE_NORMAL = 0;
    private static final int SCALE_STYLE_BY_WIDTH = 1;
    private static final int SCALE_STYLE_BY_HEIGHT = 2;
    
    private int mScaleStyle = SCALE_STYLE_NORMAL;

    public ScaleLayoutParamsRelativeLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        readScaleConfig(context, attrs);
    }

    public ScaleLayoutParamsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readScaleConfig(context, attrs);
    }

    public ScaleLayoutParamsRelativeLayout(Context context) {
        // No attributes are read here, so the general pass runs.
        super(context);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Called after super, so the children inflated from XML are already attached; later
        // addView calls are not covered.
        scaleLayoutParamsForChildView();
    }
    
    private void scaleLayoutParamsForChildView() {
        // Same three-way choice as the frame-layout variant, with unknown values taking the else
        // branch.
        if (mScaleStyle == SCALE_STYLE_BY_WIDTH) {
            ViewScaler.scaleChildrenHorizontally(this);
        } else if(mScaleStyle == SCALE_STYLE_BY_HEIGHT) {
            ViewScaler.scaleChildrenVertically(this);
        } else {
            ViewScaler.scaleChildren(this);
        }
    }
    
    private void readScaleConfig(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, com.doule.video.R.styleable.ScaleLayoutParams);
        // Missing or unknown values act as NORMAL.
        mScaleStyle = a.getInt(com.doule.video.R.styleable.ScaleLayoutParams_scaleStyle, SCALE_STYLE_NORMAL);
        // Released right after the single read, so the style is fixed at construction.
        a.recycle();
    }

}
