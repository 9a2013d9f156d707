/*
 * A RelativeLayout that applies the same ViewScaler scaling as its siblings, then forces the child
 * with id main_view to a fixed box. That box is shrunk by the padding of the program_item_focused
 * drawable. onFinishInflate first finds main_view, then scales the tree, and only then overwrites
 * main_view's size. So main_view ends up with these computed raw sizes rather than scaled ones.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.doule.video.R;

public class ScaleRecommendPaddingRelativeLayout extends RelativeLayout {
    private static final int SCALE_STYLE_NORMAL = 0; 
    private static final int SCALE_STYLE_BY_WIDTH = 1; 
    private static final int SCALE_STYLE_BY_HEIGHT = 2;

    private int mScaleStyle = SCALE_STYLE_NORMAL;
    /**
     * Filled from the focused drawable's padding; only left and top are read, each doubled, which
     * treats right and bottom as equal to them.
     */
    private Rect mShadowPadding = new Rect();
    private RelativeLayout mainView = null;
    /**
     * Raw pixel sizes used as-is; they are not passed through ViewScaler.
     */
    private final int WIDTH = 498;
    private final int HEIGHT = 390;

    public ScaleRecommendPaddingRelativeLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        readScaleConfig(context, attrs);
    }

    public ScaleRecommendPaddingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readScaleConfig(context, attrs);
    }

    public ScaleRecommendPaddingRelativeLayout(Context context) {
        super(context);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Null when the inflated layout has no view with this id; the size override below is then
        // skipped.
        mainView = (RelativeLayout) findViewById(R.id.main_view);
        scaleLayoutParamsForChildView();
        android.graphics.drawable.Drawable draw = getResources().getDrawable(
                R.drawable.program_item_focused);
        draw.getPadding(mShadowPadding);
        // Example: a padding left of 10 and top of 15 gives a main_view of 498 - 20 = 478 by 390 -
        // 30 = 360 pixels.
        int viewWidth = WIDTH - mShadowPadding.left * 2;
        int viewHeight = HEIGHT - mShadowPadding.top * 2;
        if (mainView != null) {
            // The cast needs main_view's parent to supply RelativeLayout.LayoutParams, otherwise
            // it throws ClassCastException.
            LayoutParams maiLayoutParams = (LayoutParams) mainView.getLayoutParams();
            if (maiLayoutParams != null) {
                maiLayoutParams.width = viewWidth;
                maiLayoutParams.height = viewHeight;
                // Re-setting the params makes the new width and height take effect on the next
                // layout.
                mainView.setLayoutParams(maiLayoutParams);
            }
        }
    }
    
    private void scaleLayoutParamsForChildView() {
        ViewScaler.scaleLayoutProportionally(this);
        if (mScaleStyle == SCALE_STYLE_BY_WIDTH) {
            ViewScaler.scaleChildrenHorizontally(this);
        } else if (mScaleStyle == SCALE_STYLE_BY_HEIGHT) {
            ViewScaler.scaleChildrenVertically(this);
        } else {
            ViewScaler.scaleChildren(this);
        }
    }
    
    private void readScaleConfig(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScaleLayoutParams);
        mScaleStyle = a.getInt(R.styleable.ScaleLayoutParams_scaleStyle, SCALE_STYLE_NORMAL);
        a.recycle();
    }
}
