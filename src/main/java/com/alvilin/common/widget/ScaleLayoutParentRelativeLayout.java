/*
 * A RelativeLayout that rescales itself and then its children through ViewScaler once inflation is
 * done. The scaleStyle XML attribute picks the child scaling axis. The constructors that take an
 * AttributeSet read that attribute before inflation finishes, and the Context-only constructor
 * leaves the style at normal. Scaling runs only from onFinishInflate.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.doule.video.R;

public class ScaleLayoutParentRelativeLayout extends RelativeLayout {
    /**
     * These values match the integers read from the scaleStyle attribute; any other integer falls
     * through to the plain scaleChildren branch.
     */
    private static final int SCALE_STYLE_NORMAL = 0; 
    private static final int SCALE_STYLE_BY_WIDTH = 1; 
    private static final int SCALE_STYLE_BY_HEIGHT = 2; 

    private int mScaleStyle = SCALE_STYLE_NORMAL;

    public ScaleLayoutParentRelativeLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        readScaleConfig(context, attrs);
    }

    public ScaleLayoutParentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readScaleConfig(context, attrs);
    }

    public ScaleLayoutParentRelativeLayout(Context context) {
        super(context);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only once inflation completes, so this is the point where scaling sees
        // every inflated child.
        scaleLayoutParamsForChildView();
        
    }
    
    private void scaleLayoutParamsForChildView() {
        ViewScaler.scaleLayoutProportionally(this);
        // Width and height styles scale children along one axis only; 0, a missing attribute or
        // any unknown value uses scaleChildren.
        if (mScaleStyle == SCALE_STYLE_BY_WIDTH) {
            ViewScaler.scaleChildrenHorizontally(this);
        } else if (mScaleStyle == SCALE_STYLE_BY_HEIGHT) {
            ViewScaler.scaleChildrenVertically(this);
        } else {
            ViewScaler.scaleChildren(this);
        }
    }
    
    private void readScaleConfig(Context context, AttributeSet attrs) {
        // The default of 0 applies when the attribute is absent, and the TypedArray is recycled
        // right after the single read.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScaleLayoutParams);
        mScaleStyle = a.getInt(R.styleable.ScaleLayoutParams_scaleStyle, SCALE_STYLE_NORMAL);
        a.recycle();
    }
}
