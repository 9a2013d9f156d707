/*
 * Vertical list whose up and down keys move a selection index one row at a time and smooth-scroll
 * so the chosen row meets the bottom edge (down) or top edge (up). It also keeps, in static state
 * shared by all instances, whether such a key jump happened and the last x point reported by the
 * selected row's inner HListView.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.alvilin.livevideo.R;
import com.alvilin.livevideo.adapter.ClearableAdapter;

public class HotListView extends VerticalListView {
    /**
     * Scroll time for one press; a held key switches to 0 so repeated rows move at once.
     */
    private final int DURATION = 400;
    private int mDuration = DURATION;
    private int mSelected = 0;
    
    public static boolean isJumpItem = false;
    
    /**
     * Static, so the value outlives one instance; each constructor resets it to 0.
     */
    private static int mSelecedX = 0;
    
    public HotListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        isJumpItem = false;
        mSelecedX = 0;
        requestSelect(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int height = 0;
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            try {
                if (event.getRepeatCount() > 0) {
                    mDuration = 0;
                } else {
                    mDuration = DURATION;
                }
                isJumpItem = true;
                View view = getSelectedView();
                if(view != null) {
                    HListView list = (HListView)view.findViewById(R.id.listview_h);                    
                    int temp = list.getSelectPointX();
                    // -1 means the row reports no point, so the previous value is kept.
                    if(temp != -1) {
                        mSelecedX = temp;
                    }
                    height = view.getHeight();
                } else {
                    if (getChildAt(0) != null) {
                        height = getChildAt(0).getHeight();
                    }
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    int offeset = getOffset(height);
                    if (mSelected < getAdapter().getCount() - 1) {
                        mSelected ++;
                    }
                    // Expands to height * (mSelected + 1) - getHeight() + 1, putting the viewport
                    // bottom one pixel past the selected row's bottom; e.g. height 200, list 1080,
                    // mSelected 5: 800 - 679 = 121.
                    smoothScrollTo(height * (mSelected - 1) - offeset, mDuration);
                } else {
                    if (mSelected > 0) {
                        mSelected --;
                    }
                    // Puts the selected row's top one pixel below the viewport top; at row 0 the
                    // target is -1.
                    smoothScrollTo(height * (mSelected) -1, mDuration);
                }
                requestSelect(mSelected);
                return true;

            } catch (Exception e) {
                // Any failure, such as no adapter set, falls through to the default key handling
                // below.
                e.printStackTrace();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    protected int getOffset(int height) {
        int upperHeight = height * 2;
        int heightView = getHeight();
        return -(upperHeight - heightView + 1);
    }
    
    public static int getLastSelectPointX() {
        return mSelecedX;
    }

    public void destory() {
        ListAdapter adapter = getAdapter();
        if(adapter != null && adapter instanceof ClearableAdapter) {
            ((ClearableAdapter)adapter).clearItems();
        }
        removeAllViewsInLayout();
    }

}
