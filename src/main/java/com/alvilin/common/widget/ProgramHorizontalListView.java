/*
 * Horizontal list that draws a shadow drawable over the view with id mShadowViewId inside the
 * selected item, enlarged by ANIM_SCALE_RATIO. Each selection change hides the shadow, and a
 * handler message shows it again after ANIM_DURATION ms, so it appears only once the selection has
 * stayed put. Losing focus hides it and cancels the pending message. dispatchDraw recomputes the
 * bounds on every frame after the children draw, and setRecordSelection stores an index that the
 * next focus gain copies into the base class's current selection.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.doule.video.R;

public class ProgramHorizontalListView extends HorizontalScrollView implements
        View.OnFocusChangeListener, AdapterView.OnItemSelectedListener {
    
    private static final String TAG = "ProgramHorizontalListView";
    
    private final int MSG_DRAW_SHADOW = 1;
    
    private final float ANIM_SCALE_RATIO = 1.106f;
    
    private int ANIM_DURATION = 100;
    
    private Drawable mShadowDrawable;
    
    /**
     * Master switch set by setDrawShadow; a failure in updateShadow clears it.
     */
    private boolean mDrawShadow = false;
    
    /**
     * mDrawShadow switches the feature on; mShowShadow hides it for a while without turning it
     * off. It starts hidden: the list has no focus yet.
     */
    private boolean mShowShadow = false;
    
    private int mShadowViewId;

    /** padding of shadow */
    private Rect mShadowPadding = new Rect();
    
    private int mRecordSelection = -1;
    
    /**
     * The no-arg Handler uses the Looper of the thread that builds the view, so the show message
     * runs on that thread.
     */
    private Handler mDrawShadowHandler = new Handler (){
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_DRAW_SHADOW:
                    mShowShadow = true;
                    invalidate();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public ProgramHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnItemSelectedListener(this);
        mShadowDrawable = getContext().getResources().getDrawable(R.drawable.program_info_recommend_item_bg);
        mShadowDrawable.getPadding(mShadowPadding);
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if(mDrawShadow) {
            // Recomputing the bounds on each frame makes the shadow follow the selected view while
            // scrolling, and drawing after super puts it above the children.
            updateShadow(getSelectedView());
        }
        if(mDrawShadow && mShowShadow) {
            mShadowDrawable.draw(canvas);
        }
    }

    @Override
    public void onFocusChange(View v, boolean focus) {
        Log.d(TAG, "onFocusChange    + focus = " + focus + "mCurrentlySelectedAdapterIndex = " + mCurrentlySelectedAdapterIndex);
        if(!focus) {
            // Cancels a pending show, so the shadow cannot reappear while the list is unfocused.
            mDrawShadowHandler.removeMessages(MSG_DRAW_SHADOW);
            if(mDrawShadow && mShowShadow) {
                mShowShadow = false;
                invalidate();
            }
        } else {
            // One-shot restore: setRecordSelection sets the last index to -1, so the first focus
            // gain after it applies the recorded index and then resets the record to -1.
            if(mRecordSelection != -1 && mLastSelectedAdapterIndex == -1) {
                mCurrentlySelectedAdapterIndex = mRecordSelection;
                Log.d(TAG, "onFocusChange    + mLastSelectedAdapterIndex = " + mLastSelectedAdapterIndex);
                mRecordSelection = -1;
            }
        }
        super.onFocusChange(v, focus);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        if(mDrawShadow) {
            mShowShadow = false;
            invalidate();
            Message msg = new Message();
            msg.what = MSG_DRAW_SHADOW;
            // Removing earlier messages makes each quick move restart the 100 ms wait, so the
            // shadow shows 100 ms after the last move.
            mDrawShadowHandler.removeMessages(MSG_DRAW_SHADOW);
            mDrawShadowHandler.sendMessageDelayed(msg, ANIM_DURATION);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
    
    public void scrollToPositionOffset(int positionOffset){
        try{
            if(getChildCount() >= 2) {
                View firstV = getChildAt(0);
                // The step is the distance between the left edges of the first two children, so
                // children at 0 and 300 with offset 3 scroll to 900. With fewer than two children
                // nothing happens, and even spacing is assumed.
                scrollToNoDuration((getChildAt(1).getLeft() - firstV.getLeft()) * positionOffset);
            }

        }catch(Exception e) {
            e.printStackTrace();
        }

    }
    
    public void scrollByPositionOffset(int positionOffset){
        try {
            if(getChildCount() >= 2) {
                View firstV = getChildAt(0);
                scrollByNoDuration((getChildAt(1).getLeft() - firstV.getLeft()) * positionOffset);
            }

        } catch(Exception e) {
            e.printStackTrace();
        }

    }
    
    public void setRecordSelection(int i) {
        mRecordSelection = i;
        mLastSelectedAdapterIndex = -1;
    }
    
    public int getRecordSelection() {
        return mRecordSelection;
    }
    
    public void setDrawShadow(boolean drawShadow) {
        mDrawShadow = drawShadow;
    }
    
    public void setShadowView(int shadowViewId) {
        mShadowViewId = shadowViewId;
    }
    
    private void updateShadow(View child) {
        try {
        if(child != null) {
            View currentChild = child.findViewById(mShadowViewId);
            if(currentChild != null) {
                // Example: a 200x100 rect at (50, 20) with no view padding and 12 px drawable
                // padding gives wAdd 10.6, hAdd 5.3 and bounds (27, 2, 272, 137) after truncation.
                // The view's own padding pulls the edges in, and the drawable's padding pushes
                // them out.
                Rect selectedRect = new Rect();
                currentChild.getDrawingRect(selectedRect);
                offsetDescendantRectToMyCoords(currentChild, selectedRect);
                
                Rect paddingRect = mShadowPadding;
                Rect r = selectedRect;
                float wAdd = (r.width() * (ANIM_SCALE_RATIO - 1f)) / 2f;
                float hAdd = (r.height() * (ANIM_SCALE_RATIO - 1f)) / 2f;
                int l,t,ri,b;
                l = (int) (r.left - wAdd + currentChild.getPaddingLeft() - paddingRect.left);
                t = (int) (r.top - hAdd + currentChild.getPaddingTop()  - paddingRect.top);
                ri = (int) (r.right + wAdd - currentChild.getPaddingRight() + paddingRect.right);
                b = (int) (r.bottom + hAdd - currentChild.getPaddingBottom() + paddingRect.bottom);
                mShadowDrawable.setBounds(l, t, ri, b);
            }
        } else {
            // With no selected view, empty bounds draw nothing. A child that lacks the shadow view
            // keeps the previous bounds.
            mShadowDrawable.setBounds(0, 0, 0, 0);
        }
        } catch(Throwable e) {
            e.printStackTrace();
            // Any failure turns the shadow off until setDrawShadow(true) is called again.
            mDrawShadow = false;
        }
    }
}
