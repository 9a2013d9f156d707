package com.alvilin.common.animation.effect;

/** Search tile focused: the green background fades in. */
public class GreenBgShowEffect extends BaseEffect {

    public GreenBgShowEffect() {
        toAlpha = 1f;
    }
}
