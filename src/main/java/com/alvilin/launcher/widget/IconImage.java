/*
 * Draws an icon drawable, with a soft drop shadow behind it while the nearest enclosing ItemView
 * has focus, and reloads the icon when its cached bitmap has been recycled. onDraw checks the
 * drawable first. It then asks needDrawShadow about focus; if needed, drawShadow paints a blurred
 * alpha silhouette offset by 2 pixels, and drawOrigion paints the drawable over it. The shadow
 * Paint and the image fetcher are static, shared by all instances and created lazily on first
 * need.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.widget.CachedBitmapDrawable;

public class IconImage extends ImageView {
    
    private static final String TAG = "IconImage";
    /**
     * Created once by the first instance's initView; it is used both to build the blurred alpha
     * mask and to paint it.
     */
    private static Paint SHADOW_PAINT = null;
    /**
     * Obtained lazily in onDraw the first time a recycled bitmap is met, then reused by every
     * instance.
     */
    private static ImageFetcher sImageFetcher = null;
    
    public IconImage(Context context) {
        this(context, null, 0);
    }

    public IconImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Overridden without calling super, so a state change here only schedules a redraw; the
     * drawable's state set is not updated by this method.
     */
    @Override
    public void refreshDrawableState() {
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            Drawable drawable = getDrawable();
            // A drawable without an intrinsic size (a ColorDrawable reports -1) is not drawn at
            // all.
            if (drawable == null ||
                    drawable.getIntrinsicWidth() <= 0 ||
                    drawable.getIntrinsicHeight() <= 0) {
                return;
            } else if (drawable instanceof CachedBitmapDrawable &&
                    ((CachedBitmapDrawable) drawable).getBitmap().isRecycled()) {
                // the cached bitmap was recycled, load the icon again
                String key = (String) getTag(Integer.MIN_VALUE);
                // The image key and fallback come from view tags stored under Integer.MIN_VALUE
                // and a second key; the recycled drawable is skipped and the fetcher is asked to
                // load the image into this view again.
                String defUrl = (String) getTag(-1879048192);
                if (sImageFetcher == null) {
                    sImageFetcher = ImageFetcher.getMetro(getContext());
                }
                Log.v(TAG, "bitmap: " + ((CachedBitmapDrawable) drawable).getBitmap() + " is recycled");
                sImageFetcher.displayImageWithFallback(key, defUrl, this, false);
                return;
            }
            final int w = getWidth();
            final int h = getHeight();
            // The shadow is painted first so the icon is drawn on top of it.
            if (needDrawShadow(this)) {
                drawShadow(canvas, drawable, w, h);
            }
            drawOrigion(canvas, drawable, w, h);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    private void initView(Context context) {
        if (SHADOW_PAINT == null) {
            SHADOW_PAINT = new Paint();
            SHADOW_PAINT.setAntiAlias(true);
            SHADOW_PAINT.setDither(true);
            // Black at alpha 0x33 (51 of 255, about 20%), blurred by a radius of 1 so the shadow
            // edge is soft.
            SHADOW_PAINT.setColor(0x33000000);
            SHADOW_PAINT.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL));
        }
    }
    
    /**
     * Climbs parents until one is not a View (the root of the hierarchy) or an ItemView is found;
     * returns that ItemView's focus state, or false when there is none.
     */
    private static final boolean needDrawShadow(View view) {
        boolean shadow = false;
        ViewParent v = view.getParent();
        while(v != null && (v instanceof View)) {
            if (v instanceof ItemView) {
                shadow = ((View) v).isFocused();
                break;
            }
            v = v.getParent();
        }
        return shadow;
    }
    
    private static final void drawOrigion(Canvas canvas, 
            Drawable drawable, int w, int h) {
        // Restoring to the recorded count undoes every save made after it, even when draw throws.
        final int save = canvas.getSaveCount();
        canvas.save();
        
        try {
            canvas.translate(0, 0);
            // Bounds cover the whole view, so the drawable is stretched to w by h, ignoring
            // padding and the ImageView scale type.
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
        } finally {
            canvas.restoreToCount(save);
        }
    }
    
    private static final void drawShadow(Canvas canvas, 
            Drawable drawable, int w, int h) {
        final int save = canvas.getSaveCount();
        canvas.save();
        
        Bitmap bitmap = null;
        try {
            bitmap = drawableToShadow(drawable, w, h);
            if (bitmap == null) {
                return;
            }
            // The alpha mask is painted 2 pixels right and down with the translucent blurred
            // paint; the finally block recycles it after use.
            canvas.drawBitmap(bitmap, 2, 2, SHADOW_PAINT);
        } finally {
            canvas.restoreToCount(save);
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }
    
    /**
     * Renders the drawable into a temporary ARGB_8888 bitmap of view size, and extractAlpha turns
     * it into a new alpha-only bitmap through the paint's blur mask. The temporary bitmap is
     * recycled in finally, while the returned bitmap belongs to drawShadow.
     */
    private static Bitmap drawableToShadow(Drawable drawable, int w, int h) {
        Bitmap bitmap = null;
        
        try {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            if (bitmap == null) {
                return null;
            }
            
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
            
            return bitmap.extractAlpha(SHADOW_PAINT, null);
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }
}
