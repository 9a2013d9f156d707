/*
 * A relative layout that inherits scaling from its base class and adds no behaviour of its own.
 * The one-argument and two-argument constructors pass down to the three-argument one with null
 * attributes and style 0.
 */
package com.alvilin.music.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;

public class MusicVideoViewContainer extends ScaleLayoutParamsRelativeLayout {

    public MusicVideoViewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MusicVideoViewContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicVideoViewContainer(Context context) {
        this(context, null);
    }
}
