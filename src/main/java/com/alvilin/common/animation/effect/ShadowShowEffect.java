package com.alvilin.common.animation.effect;

/** Search tile focused: its shadow fades in. */
public class ShadowShowEffect extends BaseEffect {

    public ShadowShowEffect() {
        toAlpha = 1f;
    }
}
