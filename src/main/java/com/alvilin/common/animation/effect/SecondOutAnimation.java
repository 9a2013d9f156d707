package com.alvilin.common.animation.effect;

/** Slideshow, second way out: the photo shrinks and fades out. */
public class SecondOutAnimation extends BaseEffect {

    public SecondOutAnimation() {
        toScale = 0.8f;
        toAlpha = 0f;
    }
}
