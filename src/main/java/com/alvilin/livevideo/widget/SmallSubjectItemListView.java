/*
 * A horizontal list whose highlight rectangle covers only the program image inside the selected
 * item, with its left margin taken from RelativeLayout parameters.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvilin.livevideo.R;

/**
 * 小专题条目的ListView
 */
public class SmallSubjectItemListView extends HListView {

    public SmallSubjectItemListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Rect getSelectViewRect() {
        // Stays null when there is no selected item or the item has no program_image.
        Rect rect = null;
        View view = this.getSelectedView();
        if (view != null) {
            View image = view.findViewById(R.id.program_image);
            if (image != null) {
                // x adds the item's left edge to the image's offset within it. y uses only the
                // image's own top, and the bottom is extended by the item's top padding.
                int left = view.getLeft() + image.getLeft();
                int top = image.getTop();
                int right = left + image.getWidth();
                int bottom = top + image.getHeight() + view.getPaddingTop();
                rect = new Rect(left, top, right, bottom);
            }
        }
        return rect;
    }

    @Override
    protected int getLeftMargin() {
        // The cast requires a RelativeLayout parent; any other parent throws ClassCastException.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) getLayoutParams();
        return p.leftMargin;
    }

}
