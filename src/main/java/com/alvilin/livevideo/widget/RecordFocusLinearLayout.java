/*
 * Linear layout that remembers the index of the child last given focus. When focus arrives from
 * outside, it sends focus back to that child instead of whichever one was requested.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.alvilin.common.widget.ScaleLayoutParamsLinearLayout;

/**
 * 记录上次焦点得项
 */
public class RecordFocusLinearLayout extends ScaleLayoutParamsLinearLayout {
    private int mFocusIndex = 0;

    public RecordFocusLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RecordFocusLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordFocusLinearLayout(Context context) {
        super(context);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        try {
            // indexOfChild matches only direct children, so a current focus nested deeper, or
            // outside this layout, counts as coming from outside.
            boolean focusFromOutside = indexOfChild(getRootView().findFocus()) < 0;
            if (focusFromOutside) {
                View focusChild = this.getChildAt(mFocusIndex);
                if (focusChild != null) {
                    super.requestChildFocus(child, focused);
                    focusChild.requestFocus();
                    return;
                }
            }

            super.requestChildFocus(child, focused);
            mFocusIndex = indexOfChild(getRootView().findFocus());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
