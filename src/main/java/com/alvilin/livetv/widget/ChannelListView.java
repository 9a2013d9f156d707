/*
 * ListView for channels that wraps D-pad selection around both ends and draws a bottom divider
 * when the rows do not fill the view. onFinishInflate builds the divider paint and the scaled
 * reference height that dispatchDraw relies on. The UP key is handled across onKeyDown and
 * onKeyUp: the position saved at key-down is compared at key-up.
 */
package com.alvilin.livetv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.doule.video.R;
import com.alvilin.common.widget.ViewScaler;

/**
 * 频道列表
 *
 */
public class ChannelListView extends ListView{
    private Paint mPaint;
    private int mSeletePosition;
    private int mHeight;
    
    public ChannelListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public ChannelListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ChannelListView(Context context) {
        super(context);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.channel_list_divider));
        mPaint.setStrokeWidth(LINE_HEIGHT);
        // Reference height scaled for the screen; dispatchDraw compares it with the total row
        // height.
        mHeight = ViewScaler.scaleHeightPixels((int)getResources().getDimension(R.dimen.cl_list_height));
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Saved so onKeyUp can tell whether the selection moved during this press.
                mSeletePosition = getSelectedItemPosition();
                // At the first row, UP jumps to the last row, for example from 0 to 9 in a 10-row
                // list.
                if (mSeletePosition == 0) {
                    setSelection(getCount() - 1);
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                // At the last row, DOWN wraps back to row 0.
                if (getSelectedItemPosition() == getCount() - 1) {
                    setSelection(0);
                }
                break;

            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                int currentSeleteItemPosition = getSelectedItemPosition();
                // If the selection is unchanged since key-down, the list steps up one row itself.
                if (mSeletePosition == currentSeleteItemPosition) {
                    setSelection(currentSeleteItemPosition - 1);
                }
                break;

            default:
                break;
        }
        
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Divider stroke width in pixels, not scaled with the view.
     */
    private static final int LINE_HEIGHT = 2;
    @Override
    public void dispatchDraw(Canvas canvas) {
        int mCount = getCount();
        int childCount = getChildCount();
        if (childCount > 0) {
            View child = getChildAt(0);
            // Only the first child is measured, so all rows are assumed to have the same height.
            int itemHeight = child.getHeight();
            // With mHeight 600 and rows of 100, 5 rows (500) draw the line and 6 rows (600) do
            // not.
            if (mHeight > itemHeight * mCount) {
              //画出底线
                canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, mPaint);
            }
            
        }
        // The line is drawn before the children, so rows paint over it.
        super.dispatchDraw(canvas);
    }
}
