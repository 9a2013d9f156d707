/*
 * Horizontal list for the program info page that draws a frame over the selected item, sized to
 * match that item's zoomed-in size. The view listens to its own selection: each change hides the
 * frame and posts a message that shows it again after the zoom time, so the frame stays hidden
 * while the item animates. dispatchDraw recomputes the frame's bounds from the selected view on
 * each pass and draws it after the children. Losing focus cancels the pending show and hides the
 * frame, and setRecordSelection lets a remembered position be restored when focus returns.
 */
package com.alvilin.prevue.widget;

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
import com.alvilin.common.widget.HScrollView;

/**
 * 节目信息页面的横向滚动的view
 */
public class ProgramHScrollView extends HScrollView implements View.OnFocusChangeListener,
        AdapterView.OnItemSelectedListener {
    
    private static final String TAG = "ProgramHScrollView";
    
    /* 绘制背景外框阴影 */
    private final int MSG_DRAW_SHADOW = 1;
    
    /* 放大比例 */
    private final float ANIM_SCALE_RATIO = 1.106f;
    
    /* 切换动画持续时间 */
    private int ANIM_DURATION = 100;
    
    /* 是否要绘制背景外框阴影 */
    private boolean mDrawShadow = false;
    
    /* 是否显示背景阴影 */
    private boolean mShowShadow = true;
    
    /* 背景外框阴影 */
    private Drawable mShadowDrawable;
    
    /* 背景外框阴影大小位置信息 */
    private Rect mShadowPadding = new Rect();
    
    /* 背景外框ID */
    private int mShadowViewId;

    /**
     * -1 means no remembered position; setRecordSelection stores one and onFocusChange uses it up.
     */
    private int mRecordSelection = -1;
    
    public ProgramHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers itself so each selection change drives the hide-and-reshow of the frame.
        super.setOnItemSelectedListener(this);
        
        // 初始化背景框图片
        mShadowDrawable = getContext().getResources().getDrawable(R.drawable.program_info_recommend_item_bg);
        // Reads the drawable's own padding into mShadowPadding; updateShadow pushes the frame
        // outward by these amounts.
        mShadowDrawable.getPadding(mShadowPadding);
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Bounds follow the selected view on every draw, so scrolling moves the frame with the
        // item.
        if (mDrawShadow) {
            updateShadow(getSelectedView());
        }
        
        if (mDrawShadow && mShowShadow) {
            // Drawn after super.dispatchDraw, so the frame lies over the children.
            mShadowDrawable.draw(canvas);
        }
    }
    
    @Override
    public void onFocusChange(View view, boolean focus) {
        Log.d(TAG, "onFocusChange    + focus = " + focus + "mCurrentlySelectedAdapterIndex = " + mCurrentlySelectedAdapterIndex);
        // Cancels a pending reshow so the frame stays hidden while the view is unfocused.
        if (!focus) {
            mDrawShadowHandler.removeMessages(MSG_DRAW_SHADOW);
            if (mDrawShadow && mShowShadow) {
                mShowShadow = false;
                invalidate();
            }
        } else {
            // Restores the remembered position only if no selection has been made since
            // setRecordSelection reset the last index to -1; the record is then cleared so it
            // applies once.
            if (mRecordSelection != -1
                    && mLastSelectedAdapterIndex == -1) {
                mCurrentlySelectedAdapterIndex = mRecordSelection;
                Log.d(TAG, "onFocusChange    + mLastSelectedAdapterIndex = " + mLastSelectedAdapterIndex);
                mRecordSelection = -1;
            }
        }
        super.onFocusChange(view, focus);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        
        // Removing the old message first means quick repeated moves restart the 100 ms delay, so
        // the frame reappears only once the selection settles.
        if (mDrawShadow) {
            mShowShadow = false;
            invalidate();
            Message m = new Message();
            m.what = MSG_DRAW_SHADOW;
            mDrawShadowHandler.removeMessages(MSG_DRAW_SHADOW);
            mDrawShadowHandler.sendMessageDelayed(m, ANIM_DURATION);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
    
    /**
     * 根据position偏移Offset
     * 
     * @param offset
     */
    public void scrollToPositionOffset(int offset) {
        try {
            if (getChildCount() >= 2) {
                final View launcherItemView = getChildAt(0);
                // Item pitch is the distance between the left edges of the first two children,
                // assuming even spacing; e.g. children at 0 and 220 with offset 3 scroll to 660.
                // With fewer than two children nothing happens.
                scrollToNoDuration((getChildAt(1).getLeft() - launcherItemView.getLeft()) * offset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 根据position偏移Offset
     * 
     * @param offset
     */
    public void scrollByPositionOffset(int offset) {
        try {
            if (getChildCount() >= 2) {
                final View launcherItemView = getChildAt(0);
                // Uses the same pitch as above but moves relative to the current scroll position.
                scrollByNoDuration((getChildAt(1).getLeft() - launcherItemView.getLeft()) * offset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 设置上次选中节目位置
     * @param recordSelection
     */
    public void setRecordSelection(int recordSelection) {
        mRecordSelection = recordSelection;
        // Clearing the last index is what lets onFocusChange apply the record.
        mLastSelectedAdapterIndex = -1;
    }
    
    /**
     * 获取上次选中节目位置
     */
    public int getRecordSelection() {
        return mRecordSelection;
    }

    /**
     * 设置是否绘制背景边框
     */
    public void setDrawShadow(boolean drawShadow) {
        mDrawShadow = drawShadow;
    }

    /**
     * 设置背景框边框id
     * @param viewId
     */
    public void setShadowView(int viewId) {
        mShadowViewId = viewId;
    }
    
    private void updateShadow(View v) {
        try {
            if (v != null) {
                // The frame is aligned to the child with mShadowViewId inside the selected item,
                // mapped into this view's coordinates.
                View itemBackground = v.findViewById(mShadowViewId);
                if (itemBackground != null) {
                    Rect itemSelectedRect = new Rect();
                    itemBackground.getDrawingRect(itemSelectedRect);
                    offsetDescendantRectToMyCoords(itemBackground, itemSelectedRect);

                    int rLeft = itemSelectedRect.left;
                    int rRight = itemSelectedRect.right;
                    int rTop = itemSelectedRect.top;
                    int rBottom = itemSelectedRect.bottom;
                    // Half the growth from the zoom on each side; e.g. width 200 gives 200 * 0.106
                    // / 2 = 10.6 pixels.
                    float xOffset = itemSelectedRect.width() * (ANIM_SCALE_RATIO - 1) / 2.0f;
                    float yOffset = itemSelectedRect.height() * (ANIM_SCALE_RATIO - 1) / 2.0f;

                    Rect shadowPadding = mShadowPadding;
                    // Each edge grows by the zoom offset, pulls in by the item background's
                    // padding and pushes out by the frame drawable's padding; the int cast drops
                    // the fraction.
                    int left = (int) (rLeft - xOffset + itemBackground.getPaddingLeft() - shadowPadding.left);
                    int right = (int) (rRight + xOffset - itemBackground.getPaddingRight() + shadowPadding.right);
                    int top = (int) (rTop - yOffset + itemBackground.getPaddingTop() - shadowPadding.top);
                    int bottom = (int) (rBottom + yOffset - itemBackground.getPaddingBottom() + shadowPadding.bottom);

                    mShadowDrawable.setBounds(left, top, right, bottom);
                }
            } else {
                // Zero bounds when nothing is selected, so drawing shows nothing.
                mShadowDrawable.setBounds(0, 0, 0, 0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure turns the frame off until setDrawShadow(true) is called again.
            mDrawShadow = false;
        }
    }
    
    /**
     * Handles messages on the looper of the thread that builds the view, so the delayed invalidate
     * runs there.
     */
    private Handler mDrawShadowHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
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
}
