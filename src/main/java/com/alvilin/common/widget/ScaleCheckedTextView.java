/*
 * CheckedTextView that routes every setTextSize(float) value through ViewScaler.toScaledPixels and
 * applies the result in pixels. The constructor re-applies the inflated text size this way and
 * passes the compound drawables to ViewScaler.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CheckedTextView;

public class ScaleCheckedTextView extends CheckedTextView {
    
    public ScaleCheckedTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        scaleTextSize();
        scaleDrawable();
    }
    
    public ScaleCheckedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleCheckedTextView(Context context) {
        this(context, null, 0);
    }

    
    private void scaleTextSize() {
        // getTextSize returns pixels, so the inflated size is scaled once here. Calling
        // setTextSize with a value that is already scaled scales it again.
        setTextSize(getTextSize());
    }
    
    // 默认使用传入的px值,其他地方如果要传入dp值需要使用TypedValue.applyDimension转换
    @Override
    public void setTextSize(float size) {
        // 需要将文字大小默认设置为像素单位.
        setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ViewScaler.toScaledPixels(size));
    }
    
    private void scaleDrawable() {
        ViewScaler.scaleCompoundDrawables(this);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }
}
