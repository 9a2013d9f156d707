/*
 * A HotListView that draws a full-height vertical line behind its items whenever the adapter holds
 * data, at a horizontal position scaled for the screen, and whose getOffset negates its argument.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.R;

public class SmallSubjectListView extends HotListView {

    int mLineX;
    int mPaddingTop;
    Paint mPaint;

    public SmallSubjectListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // The paint and the scaled sizes are created after inflation, because onDraw needs mPaint
        // and mLineX.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        int color = getResources().getColor(R.color.small_subject_line_color);
        mPaint.setColor(color);
        int x = getResources().getDimensionPixelSize(R.dimen.small_subject_item_listview_margin_left);
        // ViewScaler converts the resource dimension into screen-scaled pixels.
        mLineX = ViewScaler.scaleWidthPixels(x);
        mPaddingTop = getResources().getDimensionPixelSize(R.dimen.small_subject_item_padding_top);
        mPaddingTop = ViewScaler.scaleHeightPixels(mPaddingTop);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The line is drawn before super.onDraw, so the items appear over it.
        drawLine(canvas);
        super.onDraw(canvas);
    }

    /**
     * 有数据时绘制竖线
     */
    private void drawLine(Canvas canvas) {
        ListAdapter adapter = getAdapter();
        // With no adapter or an empty one, no line is drawn.
        if (adapter != null && adapter.getCount() > 0) {
            canvas.drawLine(mLineX, 0, mLineX, getHeight(), mPaint);
        }
    }

    @Override
    protected int getOffset(int i) {
        // Example: an argument of 5 returns -5.
        return -i;
    }

}
