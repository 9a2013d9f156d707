package com.alvilin.common.animation.effect;

/** A metro tile taking focus grows a little. */
public class FocusGainAnimation extends BaseEffect {

    public FocusGainAnimation() {
        toScale = 1.1f;
    }
}
