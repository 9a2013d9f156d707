package com.alvilin.common.animation.effect;

import android.view.View;

/**
 * A program item losing the selection goes back to its size about its centre and back from the
 * translation that ZoomInAnimation gave it.
 */
public class ZoomOutAnimation extends BaseEffect {

    private boolean mCentrePivot;

    /** Go back to the item's own size. */
    public void prepareScale() {
        toScale = 1f;
    }

    /** Shrink about the centre of the item. */
    public void preparePivot() {
        mCentrePivot = true;
    }

    /** The translation that the zoom-in gave; the item moves back from it to 0. */
    public void setTranslationY(float translationY) {
        fromY = translationY;
        toY = 0f;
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
