/*
 * List row whose background state follows its own checked flag instead of the framework's state
 * set. drawableStateChanged maps checked or pressed to state_checked, selected or focused to
 * state_selected, and anything else to an empty state. setChecked refreshes that state whenever
 * the flag changes. dispatchDraw adds a top divider only when none of those four states hold.
 */
package com.alvilin.livetv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;

import com.doule.video.R;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;

/**
 * 自定义List Item，LIST ITEM中需要用到SELECTOR的状态，而状态需要由使用者控制而非是系统控制
 *
 */
public class CheckableListItem extends ScaleLayoutParamsRelativeLayout implements Checkable {
    private boolean mChecked = false;
    private static final int[] STATE_SELECTED = new int[] {
        android.R.attr.state_selected
    };
    
    private static final int[] STATE_CHECKED = new int[] {
        android.R.attr.state_checked
    };
    
    /**
     * Empty state set, which makes a selector use its default item.
     */
    private static final int[] STATE_NORMAL = new int[] {
        
    };

    public CheckableListItem(Context context) {
        super(context);
    }
    
    public CheckableListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public CheckableListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        // The background receives the custom state set rather than the view's own drawable state.
        Drawable mBackGroundDrawable = getBackground();
        if (mBackGroundDrawable != null && mBackGroundDrawable.isStateful()) {
            mBackGroundDrawable.setState(getBGDrawableState());
        }
    }

    private int[] getBGDrawableState() {
        // The checks run in priority order: a row that is both checked and focused shows as
        // checked.
        if (isChecked() || isPressed() ) {
            return STATE_CHECKED;
        } else if (isSelected() || isFocused()) {
            return STATE_SELECTED;
        } else {
            return STATE_NORMAL;
        }
    }
    


    @Override
    public void setChecked(boolean checked) {
        // Setting the same value does nothing, so no extra redraw is triggered.
        if (checked != mChecked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
        
    }
    
    private Paint mPaint;
    /**
     * Divider stroke width in pixels, not scaled with the view.
     */
    private static final int LINE_HEIGHT = 2;
    @Override
    public void dispatchDraw(Canvas canvas) {
        //未高亮时画出顶部分割线
        boolean hightLight = isChecked() || isPressed() || isSelected() || isFocused();
        if (!hightLight) {
            // The paint is made on the first draw, for views inflated from XML or built in code.
            if (mPaint == null) {
                mPaint = new Paint();
                mPaint.setColor(getResources().getColor(R.color.channel_list_divider));
                mPaint.setStrokeWidth(LINE_HEIGHT);
            }
            // Draws along y=0 across the full width, before the children so they paint over it.
            canvas.drawLine(0, 0, getWidth() - 1, 0, mPaint);  
        }
        
        super.dispatchDraw(canvas); 
    }
}
