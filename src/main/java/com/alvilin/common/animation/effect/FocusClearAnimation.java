package com.alvilin.common.animation.effect;

/** A metro tile losing focus goes back to its size. */
public class FocusClearAnimation extends BaseEffect {

    public FocusClearAnimation() {
        toScale = 1f;
    }
}
