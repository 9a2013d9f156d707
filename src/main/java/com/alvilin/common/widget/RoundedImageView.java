/*
 * Image view that draws a BitmapDrawable through a BitmapShader into a rounded rectangle covering
 * the whole view, with corner radii from the radiusX and radiusY attributes. Any other non-null
 * drawable is drawn by the parent class.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

/**
 * 
 * 圆角imageview
 * 
 */
public class RoundedImageView extends RecycleSafeImageView {

    private float mRadiusx;
    private float mRadiusy;

    public RoundedImageView(Context context) {
        super(context);
    }

    /**
     * Only this constructor reads the attributes. The others leave both radii at 0, which gives
     * square corners unless the setters are used.
     */
    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                com.doule.video.R.styleable.RoundedImageView);
        this.mRadiusx = a.getDimension(com.doule.video.R.styleable.RoundedImageView_radiusX,
                0);
        this.mRadiusy = a.getDimension(com.doule.video.R.styleable.RoundedImageView_radiusY,
                0);
        a.recycle();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Calls super only for drawables that are not bitmaps; otherwise scaleType and padding are
     * ignored. The bitmap is always stretched to
     * fill the whole view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        /**
         * Using {@see BitmapShader } and {@see Canvas} Force draw a round
         * corners.
         */
        if (getDrawable() != null && !(getDrawable() instanceof BitmapDrawable)) {
            super.onDraw(canvas);
            return;
        }
        // The BitmapDrawable path never calls super, so the recycled-bitmap handling of
        // RecycleSafeImageView does not run for it.
        BitmapDrawable drawable = (BitmapDrawable) getDrawable();
        if (drawable == null) {
            return;
        }
        BitmapShader bs = new BitmapShader(drawable.getBitmap(),
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        RectF src = new RectF(0, 0, getWidth(), getHeight());
        int bitmapWidth = drawable.getBitmap().getWidth();
        int bitmapHeight = drawable.getBitmap().getHeight();

        RectF des = new RectF(0, 0, bitmapWidth, bitmapHeight);

        Matrix matrix = new Matrix();
        // Maps the bitmap rect onto the view rect with FILL, which does not keep the aspect ratio:
        // a 100x50 bitmap in a 200x200 view is scaled by 2 across and 4 down.
        matrix.setRectToRect(des, src, Matrix.ScaleToFit.FILL);
        bs.setLocalMatrix(matrix);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(bs);
        // The shader, matrix and paint are rebuilt on every frame.
        canvas.drawRoundRect(src, this.mRadiusx, this.mRadiusy, paint);
    }

    public float getxRadius() {
        return mRadiusx;
    }

    /**
     * The setters do not invalidate, so a new radius shows on the next draw.
     */
    public void setxRadius(float xRadius) {
        this.mRadiusx = xRadius;
    }

    public float getyRadius() {
        return mRadiusy;
    }

    public void setyRadius(float yRadius) {
        this.mRadiusy = yRadius;
    }

}
