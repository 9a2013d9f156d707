package com.shared.res;

import com.doule.video.R;

/**
 * The styleable arrays that the widgets read with obtainStyledAttributes; each is declared in
 * res/values/attrs.xml, in the index order that its widget reads.
 */
public final class AttrResources {

    public static final class StyleableIds {
        /** 0: scale style (0 normal, 1 by width, 2 by height). */
        public static final int[] ScaleLayoutParams = R.styleable.ScaleLayoutParams;
        /** 0 focus layer, 1 loop delay, 2 max loop count, 3 focus drawable, 4 select drawable. */
        public static final int[] SMOOTH_FOCUS_LAYOUT = R.styleable.SmoothFocusLayout;
        /** 0 divider, 1 divider height, 2 divider width, 3 draw at start, 4 draw at end. */
        public static final int[] DividerLinearLayout = R.styleable.DividerLinearLayout;
        /** 0 x radius, 1 y radius. */
        public static final int[] RoundedImageView = R.styleable.RoundedImageView;
        /** 0 duration, 1 default alpha, 2 focus alpha, 3 select alpha, 4 default color, 5 focus color. */
        public static final int[] AlphaTextView = R.styleable.AlphaTextView;
    }
}
