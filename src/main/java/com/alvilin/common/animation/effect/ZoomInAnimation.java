package com.alvilin.common.animation.effect;

import android.view.View;

/**
 * A program item taking the selection grows by SCALE_RATIO about its centre and moves down by
 * the translation given, which keeps its image panel centred where it was.
 */
public class ZoomInAnimation extends BaseEffect {

    private static final float SCALE_RATIO = 1.106f;

    private boolean mCentrePivot;

    /** Grow to SCALE_RATIO from the present size. */
    public void prepareScale() {
        toScale = SCALE_RATIO;
    }

    /** Grow about the centre of the item. */
    public void preparePivot() {
        mCentrePivot = true;
    }

    public void setTranslationY(float translationY) {
        toY = translationY;
    }

    @Override
    public void start(View target) {
        if (mCentrePivot) {
            target.setPivotX(target.getWidth() / 2f);
            target.setPivotY(target.getHeight() / 2f);
        }
        super.start(target);
    }
}
