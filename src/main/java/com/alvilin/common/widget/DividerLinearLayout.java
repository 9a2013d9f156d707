/*
 * A LinearLayout that draws a divider drawable over its visible children after normal drawing. In
 * vertical orientation it draws a full-width horizontal bar at each visible child's top margin
 * edge. In horizontal orientation it draws a full-height vertical bar at each child's left margin
 * edge. Optional dividers before the first child and after the last visible child are controlled
 * by two flags. All settings come from XML attributes read once in the constructor, and nothing is
 * drawn when no drawable is given.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.doule.video.R;

/**
 * LinearLayout有分割线的LinearLayout
 */

public class DividerLinearLayout extends ScaleLayoutParamsLinearLayout {
    /**
     * 分割线
     */
    private Drawable mDivider;
    /**
     *  分割线的高度，只有纵向时起作用
     */
    private int mDividerHeight;
    /**
     *  分割线的宽度，只有横向时起作用
     */
    private int mDividerWidth;
    /**
     * 最上方/最左方的child是否绘制分割线
     * 只有在设置了分割线时起作用
     */
    protected boolean mDrawDividerStart;
    /**
     * 最下方/最右方的child是否绘制分割线
     * 只有在设置了分割线时起作用
     */
    protected boolean mDrawDividerEnd;
    /**
     * Default thickness, in pixels, for both dividerHeight and dividerWidth when the attribute is
     * absent.
     */
    private static final int DIVIDER_DEFAULT_SIZE = 1;

    /**
     * Only the XML constructor exists, so this layout must be inflated with attributes.
     */
    public DividerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDivider != null) {
            if (getOrientation() == LinearLayout.VERTICAL) {
                drawDividersVertical(canvas);
            } else {
                drawDividersHorizontal(canvas);
            }
        }
    }

    /**
     * Sizes are read with getInt and used directly as pixels.
     */
    private void initView(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DividerLinearLayout);
        mDivider = a.getDrawable(R.styleable.DividerLinearLayout_dividerDrawable);
        mDividerHeight = a.getInt(R.styleable.DividerLinearLayout_dividerHeight, DIVIDER_DEFAULT_SIZE);
        mDividerWidth = a.getInt(R.styleable.DividerLinearLayout_dividerWidth, DIVIDER_DEFAULT_SIZE);
        mDrawDividerStart = a.getBoolean(R.styleable.DividerLinearLayout_drawDividerStart,true);
        mDrawDividerEnd = a.getBoolean(R.styleable.DividerLinearLayout_drawDividerEnd, true);
        // A ViewGroup skips onDraw by default; without this call no divider would ever be drawn.
        setWillNotDraw(false);
        a.recycle();
    }

    /**
     * 绘制纵向的分割线
     *
     * @param canvas
     */
    private void drawDividersVertical(Canvas canvas) {
        // The start check tests index 0, not the first visible child. If child 0 is gone, the
        // first visible child at index 1 still gets a divider above it.
        final int count = getChildCount();
        LinearLayout.LayoutParams lp = null;
        View lastVisible = null;
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            if (child != null && child.getVisibility() == View.VISIBLE) {
                // Assumes every child carries LinearLayout.LayoutParams. Other params types would
                // fail this cast.
                lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                lastVisible = child;
                int top = child.getTop() - lp.topMargin;
                if (i != 0 || mDrawDividerStart) {
                    drawHorizontalDivider(canvas, top);
                }
            }
            //处理末尾分割线
            if (count - 1 == i && mDrawDividerEnd && lastVisible != null && lp != null) {
                int top = lastVisible.getBottom() + lp.bottomMargin - mDividerHeight;
                drawHorizontalDivider(canvas, top);
            }
        }
    }

    /**
     * 绘制横向的分割线
     *
     * @param canvas
     */
    private void drawDividersHorizontal(Canvas canvas) {
        final int count = getChildCount();
        LinearLayout.LayoutParams lp = null;
        View lastVisible = null;
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            if (child != null && child.getVisibility() == View.VISIBLE) {
                lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                lastVisible = child;
                int left = child.getLeft() - lp.leftMargin;
                if (i != 0 || mDrawDividerStart) {
                    drawVerticalDivider(canvas, left);
                }
            }
            //处理末尾分割线
            if(count-1 ==i && mDrawDividerEnd && lastVisible != null && lp != null){
                // Mirrors the vertical case. For example, right 300, rightMargin 4 and width 2
                // give left 302, so the bar spans 302 to 304.
                int left = lastVisible.getRight() + lp.rightMargin - mDividerWidth;
                drawVerticalDivider(canvas, left);
            }

        }
    }

    /**
     * 在指定位置绘制水平分割线
     *
     * @param canvas
     * @param top    分割线的位置
     */
    private void drawHorizontalDivider(Canvas canvas, int top) {
        // The bar spans the content width between the left and right padding, and is
        // mDividerHeight thick from the given top.
        mDivider.setBounds(getPaddingLeft(), top, getWidth() - getPaddingRight(),
                top + mDividerHeight);
        mDivider.draw(canvas);
    }

    /**
     * 在指定位置绘制垂直分割线
     *
     * @param canvas
     * @param left   分割线的位置
     */
    private void drawVerticalDivider(Canvas canvas, int left) {
        // The bar spans the content height between the top and bottom padding, and is
        // mDividerWidth wide from the given left.
        mDivider.setBounds(left, getPaddingTop(),
                left + mDividerWidth, getHeight() - getPaddingBottom());
        mDivider.draw(canvas);
    }
}
