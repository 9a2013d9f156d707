/*
 * Text view that reports the D-pad up and down keys as handled, so they are not used to move focus
 * away from it.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.alvilin.common.widget.ScaleTextView;

public class DeleteChoiceTextView extends ScaleTextView {
    public DeleteChoiceTextView(Context context) {
        this(context, null);
    }

    public DeleteChoiceTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeleteChoiceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,defStyle);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        // && binds tighter than ||, so this matches DPAD_UP on any action and DPAD_DOWN only on
        // key down; the superclass still sees the key, but returning true stops the default focus
        // navigation.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            super.dispatchKeyEvent(event);
            res = true;
        } else {
            res = super.dispatchKeyEvent(event);
        }
        return res;
    }
}
