package com.alvilin.common.animation.effect;

/** Slideshow, first way out: the photo fades out. */
public class FirstOutAnimation extends BaseEffect {

    public FirstOutAnimation() {
        toAlpha = 0f;
    }
}
