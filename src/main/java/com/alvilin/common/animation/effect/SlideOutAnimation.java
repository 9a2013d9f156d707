package com.alvilin.common.animation.effect;

/** Slideshow, sliding out: the photo leaves to the left. */
public class SlideOutAnimation extends BaseEffect {

    public SlideOutAnimation() {
        toWidthsX = -1f;
    }
}
