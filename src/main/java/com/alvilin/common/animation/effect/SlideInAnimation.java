package com.alvilin.common.animation.effect;

/** Slideshow, sliding in: the photo comes in from the right. */
public class SlideInAnimation extends BaseEffect {

    public SlideInAnimation() {
        fromWidthsX = 1f;
        toWidthsX = 0f;
        toAlpha = 1f;
        toScale = 1f;
    }
}
