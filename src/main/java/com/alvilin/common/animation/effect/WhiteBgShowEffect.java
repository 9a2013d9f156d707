package com.alvilin.common.animation.effect;

/** Search tile focused: the white background gives way to the green one. */
public class WhiteBgShowEffect extends BaseEffect {

    public WhiteBgShowEffect() {
        toAlpha = 0f;
    }
}
