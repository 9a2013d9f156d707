package com.alvilin.livevideo.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.alvilin.common.widget.HorizontalScrollView;

/**
 * The horizontal list of one row of a VerticalListView. It tells where its selected item stands,
 * so that the row above or below can select the item at the same place.
 */
public class HListView extends HorizontalScrollView {

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The x of the selected item's centre, counted from the row's left edge; -1 with none. */
    public int getSelectPointX() {
        Rect rect = getSelectViewRect();
        if (rect == null) {
            return -1;
        }
        return getLeftMargin() + rect.centerX() - getScrollX();
    }

    /** The selected item's area in this list's coordinates, or null. */
    protected Rect getSelectViewRect() {
        View view = getSelectedView();
        return view == null ? null
                : new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** The row's selected state shows on its selected item only, the one OK opens. */
    @Override
    public void dispatchSetSelected(boolean selected) {
        setHasSelected(selected);
    }

    /** How far the list stands from the row's left edge. */
    protected int getLeftMargin() {
        return 0;
    }
}
