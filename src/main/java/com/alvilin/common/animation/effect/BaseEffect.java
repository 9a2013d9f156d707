package com.alvilin.common.animation.effect;

import android.view.View;

/**
 * An effect moves a view's alpha, scale and translation from their start values to their end
 * values. A start value left unset (NaN) is the value the view has when the effect starts; an end
 * value left unset is not animated. Translations in X are in widths of the view.
 */
public abstract class BaseEffect {

    protected float fromAlpha = Float.NaN, toAlpha = Float.NaN;
    protected float fromScale = Float.NaN, toScale = Float.NaN;
    protected float fromWidthsX = Float.NaN, toWidthsX = Float.NaN;
    protected float fromY = Float.NaN, toY = Float.NaN;

    private float mAlpha, mScale, mX, mY;

    /** Takes the start values of target. */
    public void start(View target) {
        mAlpha = Float.isNaN(fromAlpha) ? target.getAlpha() : fromAlpha;
        mScale = Float.isNaN(fromScale) ? target.getScaleX() : fromScale;
        mX = Float.isNaN(fromWidthsX) ? target.getTranslationX() : fromWidthsX * target.getWidth();
        mY = Float.isNaN(fromY) ? target.getTranslationY() : fromY;
        update(target, 0f);
    }

    /** Sets target's values at fraction (0 start, 1 end) of the effect. */
    public void update(View target, float fraction) {
        if (!Float.isNaN(toAlpha)) {
            target.setAlpha(mAlpha + (toAlpha - mAlpha) * fraction);
        }
        if (!Float.isNaN(toScale)) {
            float scale = mScale + (toScale - mScale) * fraction;
            target.setScaleX(scale);
            target.setScaleY(scale);
        }
        if (!Float.isNaN(toWidthsX)) {
            target.setTranslationX(mX + (toWidthsX * target.getWidth() - mX) * fraction);
        }
        if (!Float.isNaN(toY)) {
            target.setTranslationY(mY + (toY - mY) * fraction);
        }
    }
}
