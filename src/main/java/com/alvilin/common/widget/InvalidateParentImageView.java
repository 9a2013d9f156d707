/*
 * An image view that calls invalidate after each setImageDrawable when no callback has been set.
 * The callback interface declares no methods, so setting any non-null callback only turns off that
 * extra invalidate.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * 当图片变化且未设置回调时，重绘控件
 */

public class InvalidateParentImageView extends RecycleSafeImageView {
    public InvalidateParentImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public InvalidateParentImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InvalidateParentImageView(Context context) {
        super(context);
    }
    
    public static interface OnImageChangedCallback {
    }

    private OnImageChangedCallback mCallback;
    
    public void setOnImageChangedCallback(OnImageChangedCallback callback) {
        mCallback = callback;
    }
    
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mCallback != null) {
            // 回调接口没有方法，这里不做处理
        } else {
            // Reached only while mCallback is null, forcing a redraw after the superclass has
            // swapped the drawable.
            invalidate();
        }
    }

}
