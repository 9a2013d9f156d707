package com.alvilin.common.animation.effect;

/** Search tile left: the icon goes back to its size. */
public class IconHideEffect extends BaseEffect {

    public IconHideEffect() {
        toScale = 1f;
    }
}
