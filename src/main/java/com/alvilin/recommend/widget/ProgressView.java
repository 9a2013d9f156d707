/*
 * Draws a horizontal progress bar: a nine-patch bitmap stretched from the left edge over the share
 * of the width given by mProgress out of MAX_PROGRESS, on top of a background drawable. Decoded
 * bitmaps are cached in a static array shared by every instance, one entry per colour drawable.
 * Paint and rect are created in onFinishInflate.
 */
package com.alvilin.recommend.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.doule.video.R;

public class ProgressView extends View {
    /**
     * Shared scale; RecommendProgram.progress is computed against it.
     */
    public static final int MAX_PROGRESS = 1000;
    private static final int[] PROGRESS_ID = {
        R.drawable.progress_color1,
        R.drawable.progress_color2,
        R.drawable.progress_color3,
        R.drawable.progress_color4,
    };

    /**
     * Filled lazily by setProgressDrawable; an entry is decoded again if it is missing or
     * recycled.
     */
    private static final Bitmap[] PROGRESS_BITMAP = new Bitmap[PROGRESS_ID.length];

    private Paint mPaint;

    private NinePatch mProgressPatch;

    private Rect mRect;

    private int mProgress;

    private Bitmap mProgressBitmap;

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressView(Context context) {
        super(context);
    }

    private void initialize() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mRect = new Rect();
        mRect.left = 0;
        mRect.top = 0;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initialize();
        setBackgroundResource(R.drawable.progress_background);
    }

    public void setProgress(int progress) {
        // Values are clamped to 0..MAX_PROGRESS, so 1200 becomes 1000.
        if (progress < 0) {
            mProgress = 0;
        } else if (progress > MAX_PROGRESS) {
            mProgress = MAX_PROGRESS;
        } else {
            mProgress = progress;
        }

        invalidate();
    }

    public void setProgressDrawable(int type) {
        // The type wraps over the four drawables: type 5 uses index 1, progress_color2.
        type = type % PROGRESS_ID.length;

        Bitmap bitmap = PROGRESS_BITMAP[type];
        if (bitmap == null || bitmap.isRecycled()) {
            PROGRESS_BITMAP[type] = bitmap = BitmapFactory.decodeResource(getResources(),
                    PROGRESS_ID[type]);
        }

        refreshProgressBitmap(bitmap);
    }

    private void refreshProgressBitmap(Bitmap bitmap) {
        // The NinePatch is rebuilt only when a different usable bitmap arrives, so repeat calls
        // cause no extra work or redraw.
        if (bitmap != null && !bitmap.isRecycled() && !bitmap.equals(mProgressBitmap)) {
            mProgressPatch = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
            mProgressBitmap = bitmap;

            invalidate();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawProgress(canvas);
    }

    private void drawProgress(Canvas canvas) {
        // Nothing is drawn over the background until setProgressDrawable has supplied a patch.
        if (mProgressPatch != null) {
            // Multiplying before dividing keeps integer precision: progress 250 on a 300-pixel
            // view gives 250 * 300 / 1000 = 75.
            mRect.right = mProgress * getWidth() / MAX_PROGRESS;
            mRect.bottom = getHeight();

            mProgressPatch.draw(canvas, mRect, mPaint);
        }
    }

}
