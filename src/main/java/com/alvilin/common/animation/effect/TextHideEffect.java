package com.alvilin.common.animation.effect;

/** Search tile left: the label goes back to its size. */
public class TextHideEffect extends BaseEffect {

    public TextHideEffect() {
        toScale = 1f;
    }
}
