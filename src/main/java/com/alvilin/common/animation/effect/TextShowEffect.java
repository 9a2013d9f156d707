package com.alvilin.common.animation.effect;

/** Search tile focused: the label grows a little. */
public class TextShowEffect extends BaseEffect {

    public TextShowEffect() {
        toScale = 1.1f;
    }
}
