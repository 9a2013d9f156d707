package com.alvilin.common.animation.effect;

/** Slideshow, second way in: the photo settles from larger while it fades in. */
public class SecondInAnimation extends BaseEffect {

    public SecondInAnimation() {
        fromScale = 1.2f;
        toScale = 1f;
        fromAlpha = 0f;
        toAlpha = 1f;
        toWidthsX = 0f;
    }
}
