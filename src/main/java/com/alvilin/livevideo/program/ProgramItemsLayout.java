/*
 * Moves a selected highlight among the child views with the D-pad Left and Right keys instead of
 * moving focus. mCurrIndex records which child is selected, and each step clears the old child and
 * selects the new one. Keys that would go past either end are passed to the normal dispatch, so
 * focus can leave the row. Selecting the layout itself starts the highlight at the first child.
 */
package com.alvilin.livevideo.program;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

public class ProgramItemsLayout extends LinearLayout {
    
    /**
     * Index of the selected child, or -1 when none is. getChildAt returns null for -1 or any index
     * past the end, which is why each lookup below checks for null.
     */
    private int mCurrIndex = -1;
    
    
    public ProgramItemsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProgramItemsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgramItemsLayout(Context context) {
        super(context);
    }

    /**
     * hook child items left, right key.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isHandler = false;
        int count = getChildCount();
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // At the first child, or with none selected, Left clears the highlight, resets the
                // index to -1 and lets the event go on, so focus can move out to the left. For
                // example, at index 0 child 0 is deselected and the key is passed to super.
                if (mCurrIndex <= 0) {
                    View item = getChildAt(mCurrIndex);
                    if (item != null) {
                        item.setSelected(false);
                    }
                    mCurrIndex = -1;
                    return super.dispatchKeyEvent(event);
                }
                View item = getChildAt(mCurrIndex);
                if (item != null) {
                    item.setSelected(false);
                }
                // Otherwise the highlight steps one child left, so 2 becomes 1, and the key is
                // consumed.
                --mCurrIndex;
                item = getChildAt(mCurrIndex);
                if (item != null) {
                    item.setSelected(true);
                }
                isHandler = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // At the last child Right is passed on and the index is clamped to it. With no
                // children count - 1 is -1, so the index stays -1 and nothing is selected.
                if (mCurrIndex >= count - 1) {
                    mCurrIndex = count - 1;
                   return super.dispatchKeyEvent(event);
                }
                View item = getChildAt(mCurrIndex);
                if (item != null) {
                    item.setSelected(false);
                }
                // From -1 the first step selects child 0; from index 1 of 3 children it selects
                // child 2.
                ++mCurrIndex;
                item = getChildAt(mCurrIndex);
                if (item != null) {
                    item.setSelected(true);
                }
                isHandler = true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // On key up, if Right arrived here with nothing selected, for example because its
                // key down went elsewhere, the first child is selected now.
                if (count > 0 && mCurrIndex == -1) {
                    mCurrIndex++;
                    View item = getChildAt(mCurrIndex);
                    if (item != null) {
                        item.setSelected(true);
                    }
                    isHandler = true;
                }
            } 
        }
        // Only handled Left or Right presses are consumed. Every other event, including key up
        // apart from the case above, goes through normal dispatch.
        return isHandler ? isHandler : super.dispatchKeyEvent(event);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction,Rect previouslyFocusedRect) {
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        return super.dispatchUnhandledMove(focused, direction);
    }
    
    

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }

    @Override
    public void dispatchSetSelected(boolean selected) {
    	// Selecting this layout sets the index to 0 and selects only the first child, without
    	// passing the state to the other children. Deselecting falls back to the default, which
    	// passes false to the children while mCurrIndex keeps its value.
    	if (selected) {
    		mCurrIndex = 0;
    	    View item = getChildAt(mCurrIndex);
            if (item != null) {
                item.setSelected(true);
            }
    	} else {
    		super.dispatchSetSelected(selected);
    	}
    }

}
