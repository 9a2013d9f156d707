/*
 * A Button whose text size is always run through ViewScaler.toScaledPixels and applied in pixels.
 * Each constructor pushes the inflated size back through that path once.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

public class ScaleTextButton extends Button {

    public ScaleTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleTextSize();
    }

    public ScaleTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleTextSize();
    }

    public ScaleTextButton(Context context) {
        super(context);
        scaleTextSize();
    }
    
    private void scaleTextSize() {
        // getTextSize returns pixels; feeding it to the overridden setter scales the size inflated
        // from XML.
        setTextSize(getTextSize());
    }

    @Override
    public void setTextSize(float size) {
        // Only the one-argument overload is overridden, so this call does not recurse.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewScaler.toScaledPixels(size));
    }
}
