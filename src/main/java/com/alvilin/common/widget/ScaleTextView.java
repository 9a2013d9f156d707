/*
 * A TextView that scales its text size and compound drawables with ViewScaler, along an axis
 * chosen by the scaleStyle attribute. The style can also be changed through setScaleStyle. The
 * three-argument constructor, which the others chain into, reads the style first, then scales the
 * text, then the drawables; both steps branch on mScaleStyle. setScaleStyle rescales only the
 * text, starting from its current already-scaled size.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.doule.video.R;

public class ScaleTextView extends TextView {

    public static final int SCALE_STYLE_NORMAL = 0; 
    public static final int SCALE_STYLE_BY_WIDTH = 1; 
    public static final int SCALE_STYLE_BY_HEIGHT = 2; 
    
    private int mScaleStyle = SCALE_STYLE_NORMAL;

    public ScaleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Must run before the two scaling calls, since both branch on the style it sets.
        readScaleConfig(context, attrs);
        scaleTextSize();
        scaleDrawable();
    }

    public ScaleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleTextView(Context context) {
        this(context, null, 0);
    }
    
    private void scaleTextSize() {
        // Each call scales the current pixel size again, so repeated calls, for example through
        // setScaleStyle, compound the scaling.
        setTextSize(getTextSize());
    }

    private void readScaleConfig(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScaleLayoutParams);
        mScaleStyle = a.getInt(R.styleable.ScaleLayoutParams_scaleStyle, SCALE_STYLE_NORMAL);
        a.recycle();
    }

    public void setScaleStyle(int mScaleStyle) {
        // Compound drawables keep the bounds set during construction; only the text is rescaled
        // here.
        this.mScaleStyle = mScaleStyle;
        scaleTextSize();
    }

    @Override
    public void setTextSize(float size) {
        float textSize;
        // The height and width branches truncate the size to int before scaling, so 22.7 becomes
        // 22; the normal branch keeps the fraction.
        if (mScaleStyle == SCALE_STYLE_BY_HEIGHT) {
            textSize = ViewScaler.scaleHeightPixels((int) size);
        } else if (mScaleStyle == SCALE_STYLE_BY_WIDTH) {
            textSize = ViewScaler.scaleWidthPixels((int) size);
        } else {
            textSize = ViewScaler.toScaledPixels(size);
        }
        // COMPLEX_UNIT_PX makes the scaled value the final pixel size.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private void scaleDrawable() {
        // Height style: each drawable's intrinsic height is scaled and its width derived to keep
        // the aspect ratio. Example: a 40x20 drawable whose height scales to 30 gets width
        // round(30*40/20) = 60.
        if (mScaleStyle == SCALE_STYLE_BY_HEIGHT) {
            if (this != null) {
                Drawable[] drawables = getCompoundDrawables();
                final int linkCount = drawables.length;
                
                int newHeight;
                int newWidth;
                Drawable d;
                for (int i = 0; i < linkCount;i++) {
                    d = drawables [i];
                    if (d != null) {
                        newHeight = ViewScaler.scaleHeightPixels(d.getIntrinsicHeight());
                        newWidth = Math.round(newHeight*d.getIntrinsicWidth() * 1.0f /
                                d.getIntrinsicHeight());
                        d.setBounds(0, 0, newWidth,newHeight);
                    }
                }
                // getCompoundDrawables returns left, top, right and bottom in that order;
                // re-setting them applies the new bounds, which setCompoundDrawables uses as
                // given.
                setCompoundDrawables(drawables [0], drawables [1],
                        drawables [2], drawables [3]);
                final int drawablePadding = getCompoundDrawablePadding();
                // A padding of zero is left unchanged.
                if (drawablePadding > 0) {
                    setCompoundDrawablePadding(ViewScaler.scaleHeightPixels(
                            drawablePadding));
                }
            }
        } else if (mScaleStyle == SCALE_STYLE_BY_WIDTH) {
            if (this != null) {
                Drawable[] drawables = getCompoundDrawables();
                final int linkCount = drawables.length;
                
                int newHeight;
                int newWidth;
                Drawable d;
                for (int i = 0; i < linkCount;i++) {
                    d = drawables [i];
                    if (d != null) {
                        // Width style mirrors the height case: the width is scaled and the height
                        // follows from the aspect ratio.
                        newWidth = ViewScaler.scaleWidthPixels(d.getIntrinsicWidth());
                        newHeight = Math.round(newWidth*d.getIntrinsicHeight() * 1.0f /
                                d.getIntrinsicWidth());
                        d.setBounds(0, 0, newWidth,newHeight);
                    }
                }
                setCompoundDrawables(drawables [0], drawables [1],
                        drawables [2], drawables [3]);
                final int drawablePadding = getCompoundDrawablePadding();
                if (drawablePadding > 0) {
                    setCompoundDrawablePadding(ViewScaler.scaleWidthPixels(
                            drawablePadding));
                }
            }
        } else {
            // The normal style leaves drawable scaling entirely to ViewScaler.
            ViewScaler.scaleCompoundDrawables(this);
        }
    }

}
