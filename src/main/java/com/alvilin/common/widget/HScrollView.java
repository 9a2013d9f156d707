package com.alvilin.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A HorizontalScrollView whose items' inner views (the ids the listener names) can be clicked
 * one by one, as on a touch screen: each reports its item's position.
 */
public class HScrollView extends HorizontalScrollView {

    public interface OnItemChildClickListener {
        /** The ids of the views inside an item that take clicks. */
        int[] getChildsId();

        void onChildClick(View parent, View v, int position);
    }

    private OnItemChildClickListener mItemChildClickListener;

    public HScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemChildClickListener(OnItemChildClickListener listener) {
        mItemChildClickListener = listener;
        requestLayout();
    }

    @Override
    protected void onChildAdded(View child, final int position) {
        final OnItemChildClickListener listener = mItemChildClickListener;
        if (listener == null) {
            return;
        }
        for (int id : listener.getChildsId()) {
            View v = child.findViewById(id);
            if (v != null) {
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onChildClick(HScrollView.this, view, position);
                    }
                });
            }
        }
    }
}
