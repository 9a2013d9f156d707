package com.alvilin.common.animation.effect;

/** Slideshow, last way out: the photo grows and fades out. */
public class LastOutAnimation extends BaseEffect {

    public LastOutAnimation() {
        toScale = 1.5f;
        toAlpha = 0f;
    }
}
