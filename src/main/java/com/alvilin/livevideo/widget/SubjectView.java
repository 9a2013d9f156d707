/*
 * A view that paints one drawable, shifted sideways by mMoveLocation. Each draw moves
 * mMoveLocation one step of mMoveSpeed toward mTargetLocation, so steady redraws animate the
 * slide. setBackgroundDrawable and recycle free the previous bitmap, so the drawable must be a
 * BitmapDrawable.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.alvilin.common.Launcher;
import com.alvilin.common.widget.ViewScaler;

public class SubjectView extends View {

    private Paint mPaint;
    Drawable mBackground;

    /**
     * Pixels moved per draw toward the target.
     */
    int mMoveSpeed;
    /**
     * Current horizontal offset used by onDraw.
     */
    int mMoveLocation;
    int mTargetLocation;

    public SubjectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SubjectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubjectView(Context context) {
        super(context);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        // The old drawable's bitmap is recycled before it is replaced.
        if (mBackground != null) {
            ((BitmapDrawable) mBackground).getBitmap().recycle();
        }

        if (background != null) {
            // Bounds are the intrinsic size scaled by ViewScaler, multiplied by Launcher.density
            // and rounded.
            background.setBounds(0, 0, Math.round(ViewScaler.scaleWidthPixels(background.getIntrinsicWidth())
                    * Launcher.density), Math.round(ViewScaler.scaleHeightPixels(background.getIntrinsicHeight())
                    * Launcher.density));
        }
        mBackground = background;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBackground != null) {
            // Moves by one speed step per draw; with no drawable, the offset does not advance.
            if (mMoveLocation != mTargetLocation) {
                if (mTargetLocation > mMoveLocation) {
                    mMoveLocation += mMoveSpeed;
                } else {
                    mMoveLocation -= mMoveSpeed;
                }
            }
            // A positive offset shifts the drawing right and a negative one shifts it left.
            canvas.translate(mMoveLocation, 0);
            mBackground.draw(canvas);
        }
    }

    public void setTargetLocation(int target) {
        mTargetLocation = target;
    }

    public void setMoveSpeed(int speed) {
        mMoveSpeed = speed;
    }

    public void recycle() {
        if (mBackground != null) {
            ((BitmapDrawable) mBackground).getBitmap().recycle();
            mBackground = null;
            System.gc();
        }
    }
}
