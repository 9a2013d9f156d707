package com.alvilin.common.animation.effect;

/** Search tile focused: the icon grows a little. */
public class IconShowEffect extends BaseEffect {

    public IconShowEffect() {
        toScale = 1.1f;
    }
}
