package com.alvilin.common.animation.effect;

/** Search tile left: the green background fades out. */
public class GreenBgHideEffect extends BaseEffect {

    public GreenBgHideEffect() {
        toAlpha = 0f;
    }
}
