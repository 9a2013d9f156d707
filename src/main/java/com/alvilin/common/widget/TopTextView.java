/*
 * A ScaleTextView that, whenever its text changes after layout, sets its top margin to the font's
 * line height minus the view height. When the view is taller than a line of text, this gives a
 * negative margin. For example, a line height of ceil(descent - ascent) = 30 in a 40-pixel view
 * gives a top margin of -10.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class TopTextView extends ScaleTextView {

    public TopTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TopTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopTextView(Context context) {
        super(context);
    }
    
    @Override
    protected void onTextChanged(CharSequence text, int start,
            int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The height is 0 before the first layout, so text set during inflation leaves the margin
        // untouched.
        final int height = getHeight();
        if (height > 0) {
            Paint paint = getPaint();
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float top = (float) Math.ceil(metrics.descent - metrics.ascent) -
                    height;
            // The cast needs a parent that supplies MarginLayoutParams; the margin is written into
            // the params in place and takes effect on a later layout pass.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
            lp.topMargin = (int) top;
        }
    }
}
