package com.alvilin.common.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

/**
 * 圆滑移动的焦点.
 * 此类可以作为嵌套处理你想步步为营移动的的焦点.如果想获得更好的使用体验,焦点的size的大小最好一致.
 */
public class SmoothFocusHelper implements ViewTreeObserver.OnGlobalFocusChangeListener {
    /**
     * Defaults used by the three-argument constructor and by SmoothFocusLayout when its attributes
     * are absent.
     */
    public static final int DEFAULT_MAX_LOOP_COUNT = 3;
    public static final int DEFAULT_LOOP_DELAY = 20;

    private final ViewGroup mTopView;
    private final Handler mHandler = new Handler();
    private final Rect mOldFocusRect = new Rect();
    private final Rect mNewFocusRect = new Rect();
    /**
     * Per-step change of left, top, width and height; integer division drops the remainder, which
     * the last step absorbs by snapping to the target rect.
     */
    private final int[] mOffset = new int[4];
    /**
     * Current animation step from 1 to mMaxLoopCount; reaching mMaxLoopCount means the drawable
     * sits on the final rect and no further step is posted.
     */
    private int mLoopCount = 0;
    /**
     * Last focus seen by onGlobalFocusChanged, including focus outside topView; it serves as the
     * slide's start view instead of the callback's own oldFocus argument.
     */
    private View mOldFocus;
    private View mFocusedView;
    private SmoothFocusListener mListener;
    private boolean mIsAnimating = false;
    /**
     * Guards against adding or removing the focus listener twice.
     */
    private boolean mRegisterState = false;

    private Drawable mFocusDrawable;
    private Drawable mSelectDrawable;
    private View mSelectedView;
    private int mMaxLoopCount;
    private int mLoopDelay;

    /**
     * 构造函数
     * @param topView SmoothFocusHelper所辅助移动的焦点下的View
     * @param focusDrawable 焦点的Drawable
     * @param selectDrawable 选中的Drawable
     * @param maxLoopCount 移动loop的次数
     * @param loopDelay loop的delay时间，不要少于10，否则动画感受会很别扭
     */
    public SmoothFocusHelper(final ViewGroup topView,
            final Drawable focusDrawable, final Drawable selectDrawable,
            final int maxLoopCount, final int loopDelay) {
        mTopView = topView;
        mFocusDrawable = focusDrawable;
        mSelectDrawable = selectDrawable;
        mMaxLoopCount = maxLoopCount;
        mLoopDelay = loopDelay;
    }

    /**
     * 构造函数
     * @param topView SmoothFocusHelper所辅助移动的焦点下的View
     * @param focusDrawable 焦点的Drawable
     * @param selectDrawable 选中的Drawable
     */
    public SmoothFocusHelper(final ViewGroup topView,
            final Drawable focusDrawable, final Drawable selectDrawable) {
        this(topView, focusDrawable, selectDrawable, DEFAULT_MAX_LOOP_COUNT,
                DEFAULT_LOOP_DELAY);
    }

    /**
     * Reset on both transitions so a stale rect from an earlier attach is never used as a starting
     * point.
     */
    void registerOrUnregister(boolean changedState) {
        if (changedState != mRegisterState) {
            if (changedState) {
                mTopView.getViewTreeObserver().addOnGlobalFocusChangeListener(
                        this);
                reset();
                mRegisterState = true;
            } else {
                mTopView.getViewTreeObserver()
                        .removeOnGlobalFocusChangeListener(this);
                reset();
                mRegisterState = false;
            }
        }
    }

    boolean isAnimating() {
        return mIsAnimating;
    }

    /**
     * 设置焦点移动完毕的监听者
     * 
     * @param listener
     */
    void setSmoothFocusLister(final SmoothFocusListener listener) {
        mListener = listener;
    }

    /**
     * 设置焦点的Drawable
     * 
     * @param drawable
     */
    void setFocusDrawable(final Drawable drawable) {
        mFocusDrawable = drawable;
    }

    void setSelectDrawable(final Drawable drawable) {
        mSelectDrawable = drawable;
    }

    /**
     * 设置选中的焦点
     * 
     * @param view 新的焦点View
     */
    void setSelectedView(View view) {
        // The select drawable is animated only while topView lacks focus; with focus inside, the
        // selection is just recorded and the focus drawable keeps following real focus.
        final View oldTempFocus = mSelectedView;
        mSelectedView = view;
        if (!mTopView.hasFocus() && oldTempFocus != view
                && mSelectDrawable != null && view != null) {
            moveFocus(mTopView, oldTempFocus, view);
        }
    }

    /**
     * This function must be called by dispatchDraw of another View. See
     * {@link com.alvilin.common.widget.SmoothFocusLayout}
     * 
     * @param canvas
     */
    void draw(final Canvas canvas) {
        final ViewGroup topView = mTopView;
        // 如果焦点不存在，总是把canvas保持原状态
        if ((!topView.hasFocus() && mSelectDrawable == null) || topView.isInTouchMode()) {
            mIsAnimating = false;
            return;
        }
        final Drawable drawable = !topView.hasFocus() ? mSelectDrawable
                : mFocusDrawable;
        // 如果没有绘制焦点Drawable，或者焦点不存在，总是把canvas保持原状态
        if (drawable == null) {
            mIsAnimating = false;
            return;
        }

        // 准备绘制
        final Rect oldFocusRect = mOldFocusRect;
        final Rect newFocusRect = mNewFocusRect;
        final int[] offset = mOffset;
        int loopCount = mLoopCount;
        canvas.save();

        try {
            int left;
            int top;
            int width;
            int height;

            // Both rects are empty after reset or before any move; the drawable is then placed
            // directly on the current focus, or on the selection, without sliding.
            if (newFocusRect.isEmpty() && oldFocusRect.isEmpty()) {
                // 如果焦点不存在，使用焦点查找
                View focusedView = topView.findFocus();
                mFocusedView = focusedView;
                mOldFocus = focusedView;

                if (focusedView == null) {
                    // 如果还是没有
                    if (mSelectedView != null && mSelectDrawable != null) {
                        focusedView = mSelectedView;
                    } else {
                        mIsAnimating = false;
                        // 总是把canvas保持原状态
                        return;
                    }
                }

                mSelectedView = focusedView;
                // 否则，结束时的焦点就是开始时的焦点
                offsetCoords(topView, focusedView, oldFocusRect);
                newFocusRect.set(oldFocusRect);
                offset[0] = 0;
                offset[1] = 0;
                offset[2] = 0;
                offset[3] = 0;
                left = oldFocusRect.left;
                top = oldFocusRect.top;
                width = oldFocusRect.width();
                height = oldFocusRect.height();
                // Setting the step to the maximum lets scheduleNextMoveFocus end the animation at
                // once.
                mLoopCount = mMaxLoopCount;
            } else {

                // Example with three steps: moving left from 0 to 100 gives an offset of 33, so
                // steps 1 and 2 draw at 33 and 66, and step 3 snaps to 100.
                if (loopCount != mMaxLoopCount) {
                    // 中间的loop位置需经过计算
                    left = oldFocusRect.left + offset[0] * loopCount;
                    top = oldFocusRect.top + offset[1] * loopCount;
                    width = oldFocusRect.width() + offset[2] * loopCount;
                    height = oldFocusRect.height() + offset[3] * loopCount;
                } else {
                    // 最后一个Loop(loopCount == mMaxLoopCount)，直接定位到最终loop位置
                    left = newFocusRect.left;
                    top = newFocusRect.top;
                    width = newFocusRect.width();
                    height = newFocusRect.height();
                }
            }

            // 转到焦点所在位置
            canvas.translate(left, top);

            // 绘制焦点
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        } finally {
            // Runs after every draw that reaches the try block, so each frame either queues the
            // next step or ends the animation and reports the end.
            scheduleNextMoveFocus();
            // 结束时总是把canvas保持原状态
            canvas.restore();
        }
    }

    /**
     * 重置所有用到的变量
     */
    private void reset() {
        // mLoopCount and mOffset are left as they are; the empty rects alone send draw down its
        // fresh-lookup path.
        mOldFocus = null;
        mFocusedView = null;
        mSelectedView = null;
        mOldFocusRect.set(0, 0, 0, 0);
        mNewFocusRect.set(0, 0, 0, 0);
    }

    /**
     * 获得焦点相对于TopView的坐标
     * 
     * @param child 获得Rect的焦点
     * @param outRect 输出的Rect
     */
    private void offsetCoords(ViewGroup topView, View child, Rect outRect) {
        // A null view or one outside topView yields an empty rect, which moveFocus treats as
        // having no start, so the drawable jumps.
        if (child != null && isChildOf(topView, child)) {
            child.getDrawingRect(outRect);
            // The view's drawing rect, which includes its scroll offset, is converted into topView
            // coordinates; the isChildOf check keeps this conversion to descendants.
            topView.offsetDescendantRectToMyCoords(child, outRect);
        } else {
            outRect.setEmpty();
        }
    }

    private int calculateOffset(int newValue, int oldValue) {
        // mMaxLoopCount must be nonzero, since integer division by zero throws; the result
        // truncates toward zero, so (-100 - 0) / 3 gives -33.
        return (newValue - oldValue) / mMaxLoopCount;
    }

    /**
     * 强制移动焦点
     * 
     * @param focuedView
     */
    private void forceMoveFocus(final View focuedView) {
        // 设置为头队列最优先处理，防止焦点被其他监听事件所抢夺
        mHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                focuedView.requestFocus();
            }
        });
    }

    /**
     * 根据焦点位置和大小的改变决定是否开始绘制
     * 
     * @param topView
     * @param oldFocus 旧焦点
     * @param focusedView 新焦点
     */
    private void moveFocus(ViewGroup topView, View oldFocus, View focusedView) {
        // The move is recorded here, but the drawing happens in later draw calls triggered by the
        // invalidate in startMoveFocus.
        mFocusedView = focusedView;
        // 复用Rect对象
        final Rect oldFocusRect = mOldFocusRect;
        final Rect newFocusRect = mNewFocusRect;
        // 找出焦点需要移动的上下左右距离
        if (oldFocus != null) {
            notifyFocusClear(topView, oldFocus, newFocusRect);
        }
        offsetCoords(topView, oldFocus, oldFocusRect);
        offsetCoords(topView, focusedView, newFocusRect);
        int[] offset = mOffset;
        offset[0] = calculateOffset(newFocusRect.left, oldFocusRect.left);
        offset[1] = calculateOffset(newFocusRect.top, oldFocusRect.top);
        offset[2] = calculateOffset(newFocusRect.width(), oldFocusRect.width());
        offset[3] = calculateOffset(newFocusRect.height(),
                oldFocusRect.height());
        // Starting at step 1 means the first frame already shows one step of motion rather than
        // the old rect.
        int startAt = 1;
        // With no start rect, or an unchanged rect, the animation starts at the final step and the
        // drawable jumps in one frame.
        if (oldFocusRect.isEmpty() || oldFocusRect.equals(newFocusRect)) {
            startAt = mMaxLoopCount;
        }
        // 开始滚动
        startMoveFocus(startAt);
        notifyFocusMoveStart(topView, focusedView, newFocusRect);
    }

    /**
     * 调用此方法开始移动焦点
     */
    private void startMoveFocus(int startAt) {
        // The invalidate leads to draw, whose finally block posts the following step; this flag is
        // what SmoothFocusLayout checks to hold back keys.
        mIsAnimating = true;
        mTopView.invalidate();
        mLoopCount = startAt;
    }

    /**
     * 焦点移除，清除焦点的UI显示
     */
    private void clearFocus(ViewGroup topView) {
        mIsAnimating = false;
        mTopView.invalidate();
        // Setting the step to the maximum makes the next draw end the animation rather than post
        // another step.
        mLoopCount = mMaxLoopCount;
        notifyFocusClear(topView, mFocusedView, mNewFocusRect);
    }

    /**
     * 安排下一次移动，直到loop次数达到mMaxLoopCount
     */
    private void scheduleNextMoveFocus() {
        final ViewGroup topView = mTopView;
        // 清空下一帧的所有任务
        mHandler.removeCallbacksAndMessages(null);

        if (mLoopCount < mMaxLoopCount) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The step advances by one per delay and invalidates again, continuing the
                    // draw and schedule cycle until it reaches mMaxLoopCount.
                    startMoveFocus(++mLoopCount);
                }
            }, mLoopDelay);
        } else {
            mIsAnimating = false;
            notifyFocusMoveEnd(topView, mFocusedView, mNewFocusRect);
        }
    }

    private void notifyFocusMoveStart(ViewGroup topViewGroup,
            View focusedView, Rect focusedViewRect) {
        if (mListener != null) {
        }
    }

    private void notifyFocusMoveEnd(ViewGroup topViewGroup, View focusedView,
            Rect focusedViewRect) {
        if (mListener != null) {
        }
    }

    private void notifyFocusClear(ViewGroup topViewGroup, View focusedView,
            Rect focusedViewRect) {
        if (mListener != null) {
        }
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View mainFoucs) {
        // The tracked value is replaced on every global focus change, so the next call compares
        // against this focus.
        final View internalOldFocuedView = mOldFocus;
        mOldFocus = mainFoucs;
        final ViewGroup topView = mTopView;
        View curHohderView = mSelectedView;
        // A null selection also fails this check and is simply cleared.
        if (!isChildOf(topView, curHohderView)) {
            // 如果不是topView的子View， 直接清空
            mSelectedView = null;
            curHohderView = null;
        }
        // 判断旧焦点和新焦点是否是topView里的View
        boolean oldInTopView = isChildOf(topView, internalOldFocuedView);
        boolean newIntTopview = isChildOf(topView, mainFoucs);

        // Focus entering topView from outside never slides from outside: it either jumps to the
        // new focus or is sent back to the current holder.
        if (!oldInTopView) {
            // 如果旧焦点不存在于topView中,则新焦点直接使用新焦点
            if (newIntTopview) {
                if (curHohderView == null) {
                    // 如果当前没有焦点持有者，直接强制持有者为mainFocus
                    mSelectedView = mainFoucs;
                    moveFocus(topView, null, mainFoucs);
                } else if (curHohderView == mainFoucs) {
                    // 如果当前焦点就是新焦点的持有者
                    moveFocus(topView, null, mainFoucs);
                } else {
                    // 如果当前焦点不是新焦点的持有者
                    forceMoveFocus(curHohderView);
                }
            }

            return;
        }
        // 下面是旧焦点在topView中的情况

        if (!newIntTopview) {
            // 如果新焦点为空
            // 清除新焦点的绘制
            clearFocus(topView);
            return;
        }

        if (curHohderView == mainFoucs) {
            // 如果当前焦点的持有者和当前焦点一样，没必要再处理焦点
            moveFocus(topView, null, mainFoucs);
            return;
        }
        // 如果新旧焦点都不为空
        mSelectedView = mainFoucs;
        moveFocus(topView, internalOldFocuedView, mainFoucs);
    }

    /**
     * 判断child是否是父控件(parent)的子View
     * 
     * @param parent 父控件
     * @param child 子View
     * @return
     */
    public static boolean isChildOf(ViewGroup parent, View child) {
        // Walks up the parent chain; the parent itself counts as its own child, and null returns
        // false.
        if (child != null) {
            if (child == parent)
                return true;

            ViewParent p = child.getParent();
            while (p != null) {
                if (p == parent) {
                    return true;
                }
                p = p.getParent();
            }
        }
        return false;
    }

    /**
     * 获得当前选中的View
     * 
     * @return
     */
    public View getSelectView() {
        return mSelectedView;
    }

    /**
     * 平滑移动焦点的监听器
     */
    public interface SmoothFocusListener {
    }
}
