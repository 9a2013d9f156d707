/*
 * Image view that requests a new layout after every setImageBitmap or setImageDrawable, so its
 * measured size is recomputed for the new image, while keeping the recycled-bitmap handling of
 * RecycleSafeImageView.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * 
 * 设置图片后调用 <b>requestLayout() <b/> 对其更新布局.
 */

public class RecycleSafeSubjectImageView extends RecycleSafeImageView {

     public RecycleSafeSubjectImageView(Context context) {
          super(context);
     }

     public RecycleSafeSubjectImageView(Context context, AttributeSet attrs,
               int defStyle) {
          super(context, attrs, defStyle);
     }

     public RecycleSafeSubjectImageView(Context context, AttributeSet attrs) {
          super(context, attrs);
     }

     @Override
     public void setImageBitmap(Bitmap bm) {
          super.setImageBitmap(bm);
          // Called after super, so the next measure sees the new drawable.
          requestLayout();
     }

     @Override
     public void setImageDrawable(Drawable drawable) {
          super.setImageDrawable(drawable);
          requestLayout();
     }
}
