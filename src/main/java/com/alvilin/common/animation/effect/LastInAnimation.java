package com.alvilin.common.animation.effect;

/** Slideshow, last way in: the photo grows from small while it fades in. */
public class LastInAnimation extends BaseEffect {

    public LastInAnimation() {
        fromScale = 0.5f;
        toScale = 1f;
        fromAlpha = 0f;
        toAlpha = 1f;
        toWidthsX = 0f;
    }
}
