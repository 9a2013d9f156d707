package com.alvilin.common.animation.effect;

/** Search tile left: its shadow fades out. */
public class ShadowHideEffect extends BaseEffect {

    public ShadowHideEffect() {
        toAlpha = 0f;
    }
}
