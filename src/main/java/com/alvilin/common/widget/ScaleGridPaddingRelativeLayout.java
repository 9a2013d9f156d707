/*
 * Relative layout that, after inflation, runs a ViewScaler pass chosen by the scaleStyle attribute
 * over itself and its children, then sets a fixed size on the descendant main_view. That size is
 * 285 by 398 minus twice the left and top padding of the program_item_focused drawable.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.doule.video.R;

public class ScaleGridPaddingRelativeLayout extends RelativeLayout {

    private static final int SCALE_STYLE_NORMAL = 0;
    private static final int SCALE_STYLE_BY_WIDTH = 1;
    private static final int SCALE_STYLE_BY_HEIGHT = 2;

    private int mScaleStyle = SCALE_STYLE_NORMAL;

    private Rect mShadowPadding = new Rect();

    private RelativeLayout mainView = null;

    private final int WIDTH = 285;

    private final int HEIGHT = 398;

    public ScaleGridPaddingRelativeLayout(Context context) {
        // Built from code, this layout reads no attributes, so scaleStyle stays NORMAL.
        super(context);
    }

    public ScaleGridPaddingRelativeLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        readScaleConfig(context, attrs);
    }

    public ScaleGridPaddingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readScaleConfig(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mainView = (RelativeLayout) findViewById(R.id.main_view);
        // Scaling runs first, so the main_view size set below overwrites any scaled value and is
        // applied exactly as computed.
        scaleLayoutParamsForChildView();

        Resources res = getResources();

        Drawable dra = res.getDrawable(R.drawable.program_item_focused);
        dra.getPadding(mShadowPadding);

        // Only the left and top padding are used, each doubled: padding of 20 and 25 gives 245 by
        // 348.
        int itemWidth = WIDTH - mShadowPadding.left * 2;
        int itemHeight = HEIGHT - mShadowPadding.top * 2;

        if (mainView != null) {
            // main_view must be a RelativeLayout whose layout params are
            // RelativeLayout.LayoutParams, or the casts throw. If the view or its params are
            // missing, nothing is resized.
            LayoutParams mainViewParams = (LayoutParams) (mainView
                    .getLayoutParams());
            if (mainViewParams != null) {
                mainViewParams.width = itemWidth;
                mainViewParams.height = itemHeight;
                mainView.setLayoutParams(mainViewParams);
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
        // The attribute value 0, 1 or 2 selects the pass, and any other value falls to the default
        // branch.
        mScaleStyle = a.getInt(
                R.styleable.ScaleLayoutParams_scaleStyle,
                SCALE_STYLE_NORMAL);
        a.recycle();
    }

}
