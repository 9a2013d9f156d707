package com.alvilin.common.animation.effect;

/** Slideshow, first way in: the photo fades in. */
public class FirstInAnimation extends BaseEffect {

    public FirstInAnimation() {
        fromAlpha = 0f;
        toAlpha = 1f;
        toScale = 1f;
        toWidthsX = 0f;
    }
}
