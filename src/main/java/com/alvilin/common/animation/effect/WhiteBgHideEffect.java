package com.alvilin.common.animation.effect;

/** Search tile left: the white background comes back. */
public class WhiteBgHideEffect extends BaseEffect {

    public WhiteBgHideEffect() {
        toAlpha = 1f;
    }
}
