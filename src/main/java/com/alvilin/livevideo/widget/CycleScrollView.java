/*
 * Shows a horizontally scrolling strip backed by a fixed pool of child views (mMaxItemCount,
 * default 10) and a CycleAdapter, moving the children with View.layout instead of scrolling the
 * container. Touch moves from dispatchTouchEvent and scroller steps from computeScroll both go
 * through scrollView. It shifts every child, updates the pre/current/next slot ring, and recycles
 * any child pushed fully past one edge to the other end, rebinding it to the item mMaxItemCount
 * positions away. Each child's tag holds the adapter index it shows, and mCurrentViewAtLeft tells
 * whether the current slot is the leftmost or the rightmost child. createIndex needs the children
 * added and mCanScroll set first.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Scroller;
import android.widget.TextView;

import com.alvilin.common.util.LogUtil;
import com.alvilin.common.widget.DividerLinearLayout;
import com.alvilin.livevideo.adapter.CycleAdapter;

/**
 * 循环滚动的horizscrollview
 */
public class CycleScrollView<T> extends DividerLinearLayout implements
        GestureDetector.OnGestureListener {
    private static final String TAG = "CycleScrollView";

    /**
     * Maximum drift in pixels, per axis and exclusive, for a press to still count as a click; see
     * isClickRange.
     */
    public static final int CLICK_RANGE = 10;
    /**
     * Duration in ms for every Scroller.startScroll call; computeScroll moves the strip in steps
     * of a tenth of the remaining distance.
     */
    public static final int FLING_DURATION = 2000;
    /**
     * Minimum absolute fling velocity, as GestureDetector reports it, for onFling to start a
     * scroll.
     */
    public static final int MAX_VELOCITY_X = 1000;

    private GestureDetector mDetector;

    /**
     * Set once the pointer leaves the click range after ACTION_DOWN; ACTION_UP uses it to choose
     * between snapping back and reporting an item click.
     */
    private boolean mIsMoveAction = false;

    /**
     * X is refreshed on every single-pointer move, so each move scrolls by the delta since the
     * previous one; Y is only set on ACTION_DOWN.
     */
    private float mLastMotionX;
    private float mLastMotionY;

    /**
     * Gates touch scrolling, the scroller animation and createIndex; when false, a fast rightward
     * fling reports onLeftMove instead.
     */
    private boolean mCanScroll = false;

    /**
     * Child slot indexes forming a ring of size mMaxItemCount: pre and next are current minus and
     * plus one, wrapping, so with 10 slots and current 0 the ring is pre 9, next 1.
     */
    private int mNextIndex;
    private int mCurrentIndex;
    private int mPreIndex;
    /**
     * True when mCurrentView is the leftmost child, the one recycled when scrolling left; false
     * when it is the rightmost, recycled when scrolling right.
     */
    private boolean mCurrentViewAtLeft = true;

    /**
     * Set on every ACTION_DOWN and otherwise only through setTouchMode; nothing here reads it
     * besides isTouchMode.
     */
    private boolean mIsTouchMode = false;

    /**
     * While false, onLayout skips the superclass layout, so children keep the positions set by
     * moveChildView and the recycling methods.
     */
    private boolean mReLayout = true;

    /**
     * When false, recycling stops at the ends of the adapter data and isMove blocks scrolling past
     * them.
     */
    private boolean mIsCycle = false;

    private CycleScrollListener mListener;

    /**
     * Total horizontal distance of the running scroller animation; computeScroll subtracts the
     * scroller's current X from it to get the distance still to cover.
     */
    private int mFlingX = 0;

    private CycleAdapter<T> mAdapter;

    private Scroller mScroller;

    private View mPreView;
    private View mNextView;
    private View mCurrentView;

    /**
     * Stored here instead of on this view, and copied onto each child as addView adds it.
     */
    private OnClickListener mOnClickListener;
    private OnFocusChangeListener mOnFocusChangeListener;
    private OnKeyListener mOnKeyListener;

    /**
     * Size of the child pool and of the slot ring; all index wrapping and recycling arithmetic
     * uses it as the child count.
     */
    private int mMaxItemCount = 10;

    private int mDefaultItemY = 0;
    private int mInitItemX = 0;

    /**
     * Read once at construction from mInitItemX, which is 0 at that point; later setInitItemX
     * calls do not change it.
     */
    private int mItemX = getInitItemX();
    /**
     * Top edge for a recycled child laid out again, with mItemWidth and mItemHeight giving its
     * size; all three are set only through their setters.
     */
    private int mItemY = mDefaultItemY;
    private int mItemWidth;
    private int mItemHeight;

    /**
     * Adapter index of the selected item, or -1 for none, so that selection follows the item
     * rather than the recycled view.
     */
    private int mSelectedIndex = -1;

    /**
     * Each callback receives this view's parent: onScrollComplete when no scroll is running in
     * computeScroll, onLeftMove for a fast rightward fling while scrolling is off, and onItemClick
     * for a tap on a child.
     */
    public interface CycleScrollListener {
        public void onScrollComplete(ViewParent parent);

        public void onLeftMove(ViewParent parent);

        public void onItemClick(ViewParent parent, View v);
    }

    public CycleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate(context);
    }

    private void onCreate(Context context) {
        // The detector feeds onFling; the Scroller drives the fling and snap-back animations read
        // in computeScroll.
        mDetector = new GestureDetector(this);
        mScroller = new Scroller(context);
    }

    /**
     * 重置索引
     */
    public void createIndex(boolean reCreate) {
        // Resets the ring so slot 0 is the leftmost current view and the last slot is its left
        // neighbour; without reCreate this only happens while mCurrentView is unset. Without
        // children, the view fields are left null.
        if (mCanScroll && (reCreate || mCurrentView == null)) {
            mPreIndex = mMaxItemCount - 1;
            mCurrentIndex = 0;
            mNextIndex = 1;
            mPreView = getChildAt(mPreIndex);
            mCurrentView = getChildAt(mCurrentIndex);
            mNextView = getChildAt(mNextIndex);
            mCurrentViewAtLeft = true;
        }
        // Applied even when the reset is skipped, so the divider setting follows mCanScroll on
        // every call.
        super.mDrawDividerEnd = mCanScroll;
    }

    /**
     * 重置adapetr
     */
    public void setAdapter(CycleAdapter<T> adapter) {
        mAdapter = adapter;
    }

    /**
     * 重置监听
     */
    public void setOnScrollViewListener(CycleScrollListener l) {
        this.mListener = l;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While the view is not shown, false is returned and neither the detector nor the children
        // see the event.
        boolean res = false;
        if (isShown()) {
            float x = event.getX();
            float y = event.getY();

            // Raw coordinates are kept only for the hit test in getClickItem; moves use the
            // view-relative x and y.
            int touchX = (int) event.getRawX();
            int touchY = (int) event.getRawY();
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIsMoveAction = false;
                mLastMotionX = x;
                mLastMotionY = y;
                mIsTouchMode = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Drifting CLICK_RANGE px or more from the last recorded X, or from the down Y,
                // makes the gesture a move for the rest of the stroke.
                if (!isClickRange(x, y, mLastMotionX, mLastMotionY)) {
                    mIsMoveAction = true;
                }

                // Only single-finger moves scroll, and clearing mReLayout first keeps the next
                // layout pass from undoing the shifts. Example: last x 200 and now 185 give offset
                // -15, shifting every child 15 px left.
                if (event.getPointerCount() == 1) {
                    mReLayout = false;
                    int offset = (int) (x - mLastMotionX);
                    mLastMotionX = x;

                    if (mCanScroll) {
                        scrollView(offset);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // After a drag, a non-cycling strip left beyond its first or last page is animated
                // back by starting the scroller over the overshoot; computeScroll does the actual
                // moves.
                if (mIsMoveAction) {
                    if (mCanScroll && mCurrentView != null) {
                        int index = (int) mCurrentView.getTag();
                        int left = mCurrentView.getLeft();
                        int right = mCurrentView.getRight();
                        // Leftmost current view showing item 0 or the first item of the last page:
                        // with left 40 the scroller runs over 40 px; with right -30 it runs over
                        // 30 px.
                        if (mCurrentViewAtLeft) {
                            if (index == 0
                                    || index == mAdapter.getSize()
                                            - mMaxItemCount) {
                                if (left > 0) {
                                    mFlingX = left;
                                    mScroller.startScroll(0, 0, mFlingX, 0,
                                            FLING_DURATION);
                                    invalidate();
                                } else if (right < 0) {
                                    mFlingX = -right;
                                    mScroller.startScroll(0, 0, mFlingX, 0,
                                            FLING_DURATION);
                                    invalidate();
                                }
                            }
                        } else {
                            // For a rightmost current view showing item mMaxItemCount - 1 or the
                            // last item, the reference edge is mItemWidth * (mMaxItemCount - 1),
                            // which is 900 for width 100 and 10 slots. Both checks can fire, and
                            // the later startScroll replaces the earlier one.
                            if (index == (mMaxItemCount - 1)
                                    || index == mAdapter.getSize() - 1) {
                                if (left > mItemWidth * (mMaxItemCount - 1)) {
                                    mFlingX = left - mItemWidth
                                            * (mMaxItemCount - 1);
                                    mScroller.startScroll(0, 0, mFlingX, 0,
                                            FLING_DURATION);
                                    invalidate();
                                }
                                if (right < mItemWidth * (mMaxItemCount - 1)) {
                                    mFlingX = right - mItemWidth
                                            * (mMaxItemCount - 1);
                                    mScroller.startScroll(0, 0, mFlingX, 0,
                                            FLING_DURATION);
                                    invalidate();
                                }
                            }
                        }
                    }
                } else {
                    // A stroke that never left the click range is a tap; the first child whose
                    // visible rectangle holds the raw point is reported, and relayout stays off.
                    View view = getClickItem(touchX, touchY);
                    if (view != null && mListener != null) {
                        mReLayout = false;
                        mListener.onItemClick(getParent(), view);
                    }
                }
            }
            // Every shown event also reaches the detector, for onFling, and the normal child
            // dispatch, whose result is returned.
            mDetector.onTouchEvent(event);
            res = super.dispatchTouchEvent(event);
        }
        return res;
    }

    /**
     * 获取当前点击范围
     */
    private boolean isClickRange(float x, float y, float lastX, float lastY) {
        // Both axes must stay strictly within CLICK_RANGE: from (100, 50), a point at (109, 50) is
        // still a click, (110, 50) is not.
        boolean res = false;
        // 允许偏移10个像素
        if (x > (lastX - CLICK_RANGE) && x < (lastX + CLICK_RANGE)
                && y > (lastY - CLICK_RANGE) && y < (lastY + CLICK_RANGE)) {
            res = true;
        }

        return res;
    }

    /**
     * 点击了哪一项
     */
    private View getClickItem(int x, int y) {
        View res = null;
        View view;
        // Children are tested in index order; null means no child covered the point.
        for (int i = 0; i < getChildCount(); i++) {
            view = getChildAt(i);
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            if (rect.contains(x, y)) {
                res = view;
                break;
            }
        }
        return res;
    }

    /**
     * 滑动处理
     */
    private void scrollView(int offset) {
        // The boundary check runs before the move, yet the children shift by the full offset
        // either way. At a boundary only the slot switching and recycling are skipped, leaving the
        // overshoot for the ACTION_UP snap-back.
        if (offset != 0) {
            boolean isLeft = (offset < 0) ? true : false;
            boolean canMove = isMove(isLeft);
            moveChildView(offset);

            // A negative offset moves content left: the current slot becomes the leftmost child,
            // and children past the left edge go to the right end; a positive offset does the
            // mirror image.
            if (canMove) {
                if (isLeft) {
                    switchCurrentViewToLeft();
                    moveToNext();
                } else {
                    switchCurrentViewToRight();
                    moveToPre();
                }
            }
            invalidate();
        }
    }

    /**
     * 判断是否可以继续滑动
     */
    private boolean isMove(boolean isLeft) {
        // Always true in cycle mode, and false when no current view is set. With size 25 and 10
        // slots, leftward moves stop when the leftmost shows 15 or the rightmost shows 24, and
        // rightward moves stop when the leftmost shows 0 or the rightmost shows 9.
        boolean canMove = true;
        if (!mIsCycle) {
            int index;

            if (mCurrentView == null) {
                return false;
            }

            index = (int) mCurrentView.getTag();
            if (isLeft
                    && (!mCurrentViewAtLeft && index == mAdapter.getSize() - 1 || mCurrentViewAtLeft
                            && index == mAdapter.getSize() - mMaxItemCount)
                    || !isLeft && (mCurrentViewAtLeft && index == 0 || !mCurrentViewAtLeft
                            && index == mMaxItemCount - 1)) {

                canMove = false;
            }
        }

        return canMove;
    }

    /**
     * Shifts each child by offset without changing its size or vertical position.
     */
    private void moveChildView(int offset) {
        View child;
        for (int i = 0; i < getChildCount(); i++) {
            child = getChildAt(i);
            child.layout(child.getLeft() + offset, child.getTop(),
                    child.getRight() + offset, child.getBottom());
        }
    }

    /**
     * Makes the current slot the leftmost child; coming from the rightmost it just steps the ring
     * forward, since the slot after the rightmost wraps to the leftmost.
     */
    private void switchCurrentViewToLeft() {
        LogUtil.info(TAG, "switchCurrentViewToLeft mCurrentViewAtLeft = "
                + mCurrentViewAtLeft);
        // 左滑动
        if (!mCurrentViewAtLeft) {
            mPreIndex = mCurrentIndex;
            mCurrentIndex = mNextIndex;
            mNextIndex++;
            if (mNextIndex > (mMaxItemCount - 1)) {
                mNextIndex = 0;
            }
            mCurrentView = this.getChildAt(mCurrentIndex);
            mPreView = this.getChildAt(mPreIndex);
            mNextView = this.getChildAt(mNextIndex);

            mCurrentViewAtLeft = !mCurrentViewAtLeft;
        } else {
            // Already at left: scans all children, taking each one whose left is below the best so
            // far, so the ring ends on the child with the smallest left.
            int count = getChildCount();
            int left = mCurrentView.getLeft();
            int tmpLeft;
            View view;
            for (int i = 0; i < count; i++) {
                view = getChildAt(i);
                tmpLeft = view.getLeft();

                if (left > tmpLeft) {
                    mCurrentIndex = i;
                    mNextIndex = mCurrentIndex + 1;
                    mPreIndex = mCurrentIndex - 1;

                    if (mPreIndex < 0) {
                        mPreIndex = (mMaxItemCount - 1);
                    }
                    if (mNextIndex > (mMaxItemCount - 1)) {
                        mNextIndex = 0;
                    }

                    mCurrentView = this.getChildAt(mCurrentIndex);
                    mPreView = this.getChildAt(mPreIndex);
                    mNextView = this.getChildAt(mNextIndex);

                    // The new current view is rebound to an item derived from a neighbour's tag:
                    // pre's tag + 1 - mMaxItemCount (pre 12, 10 slots gives 3), or next's tag - 1
                    // when pre is the last slot. Only results above zero are applied, wrapped by
                    // the adapter size.
                    int listIndex = -1;
                    if (mPreIndex != (mMaxItemCount - 1)) {
                        listIndex = ((int) mPreView.getTag()) + 1
                                - mMaxItemCount;
                    } else {
                        if (mNextIndex != 0) {
                            listIndex = ((int) mNextView.getTag()) - 1;
                        }
                    }

                    if (listIndex > 0) {
                        listIndex %= mAdapter.getSize();
                        mAdapter.bindView(mCurrentView,
                                mAdapter.getItemAt(listIndex));
                        mCurrentView.setTag(listIndex);
                    }

                    left = tmpLeft;
                }
            }
        }
    }

    /**
     * Mirror of switchCurrentViewToLeft: makes the current slot the rightmost child, stepping back
     * from the leftmost or otherwise scanning for the largest right edge.
     */
    private void switchCurrentViewToRight() {
        LogUtil.info(TAG, "switchCurrentViewToRight mCurrentViewAtLeft = "
                + mCurrentViewAtLeft);
        // 向右
        if (mCurrentViewAtLeft) {
            mNextIndex = mCurrentIndex;
            mCurrentIndex = mPreIndex;
            mPreIndex -= 1;
            if (mPreIndex < 0) {
                mPreIndex = (mMaxItemCount - 1);
            }

            mCurrentView = this.getChildAt(mCurrentIndex);
            mPreView = this.getChildAt(mPreIndex);
            mNextView = this.getChildAt(mNextIndex);
            mCurrentViewAtLeft = !mCurrentViewAtLeft;
        } else {
            int count = getChildCount();
            int right = mCurrentView.getRight();
            int tempRight;
            View view;
            for (int i = 0; i < count; i++) {
                view = getChildAt(i);
                tempRight = view.getRight();
                if (right < tempRight) {

                    mCurrentIndex = i;
                    mPreIndex = i - 1;
                    mNextIndex = mCurrentIndex + 1;
                    if (mPreIndex < 0) {
                        mPreIndex = (mMaxItemCount - 1);
                    }
                    if (mNextIndex > (mMaxItemCount - 1)) {
                        mNextIndex = 0;
                    }

                    mCurrentView = this.getChildAt(mCurrentIndex);
                    mPreView = this.getChildAt(mPreIndex);
                    mNextView = this.getChildAt(mNextIndex);

                    // Here the item is pre's tag + 1, or next's tag - 1 + mMaxItemCount when pre
                    // is the last slot; any value other than -1 is applied after wrapping by the
                    // adapter size.
                    int listIndex = -1;
                    if (mPreIndex != (mMaxItemCount - 1)) {
                        listIndex = ((int) mPreView.getTag()) + 1;
                    } else {
                        if (mNextIndex != 0) {
                            listIndex = ((int) mNextView.getTag()) - 1
                                    + mMaxItemCount;
                        }
                    }

                    if (listIndex != -1) {
                        listIndex %= mAdapter.getSize();
                        mAdapter.bindView(mCurrentView,
                                mAdapter.getItemAt(listIndex));
                        mCurrentView.setTag(listIndex);
                    }

                    right = tempRight;
                }
            }
        }
    }

    /**
     * 向左移动
     */
    private void moveToNext() {
        int index;
        int listIndex;
        // Recycles leftmost children while they lie fully past the left edge: each is laid out
        // just right of mPreView, the rightmost, and rebound to the item mMaxItemCount ahead.
        // Example: size 25, tag 3 becomes item 13, while tag 15 would need item 25 and stops the
        // loop. The log calls cast children to TextView.
        while (mCurrentView.getRight() < 0 && mPreView != null) {
            LogUtil.info(TAG, "mCurrentView : "
                    + ((TextView) mCurrentView).getText() + "; mCurrentIndex = "
                    + mCurrentIndex);
            if (mCurrentView.getTag() != null) {
                listIndex = (int) mCurrentView.getTag();
                index = (listIndex + mMaxItemCount) % mAdapter.getSize();

                if (listIndex + mMaxItemCount < mAdapter.getSize()
                        || mIsCycle) {
                    mCurrentView.layout(mPreView.getLeft() + mItemWidth, mItemY,
                            mPreView.getLeft() + mItemWidth + mItemWidth, mItemY
                                    + mItemHeight);

                    // The leaving item's index is remembered if its view was selected, and the
                    // view is selected again only if its new item is that one.
                    if (mCurrentView.isSelected()) {
                        mSelectedIndex = listIndex;
                    }

                    LogUtil.info(TAG, "moveToNext index = " + index
                            + "; listIndex = " + listIndex
                            + "; mCurrentView text : "
                            + ((TextView) mCurrentView).getText()
                            + "; mPreView text : "
                            + ((TextView) mPreView).getText()
                            + "; mAdapter.getCount() = " + mAdapter.getSize());

                    mAdapter.bindView(mCurrentView, mAdapter.getItemAt(index));
                    mCurrentView.setTag(index);

                    if (mSelectedIndex == index) {
                        mCurrentView.setSelected(true);
                    } else {
                        mCurrentView.setSelected(false);
                    }
                } else {
                    // At the data end the loop exits without advancing the ring, leaving the
                    // off-screen view as current.
                    return;
                }
            }
            // A view without a tag is neither moved nor rebound, yet the ring still advances past
            // it.
            mPreIndex = mCurrentIndex;
            mCurrentIndex = mNextIndex;
            mNextIndex++;
            if (mNextIndex > (mMaxItemCount - 1)) {
                mNextIndex = 0;
            }
            mCurrentView = this.getChildAt(mCurrentIndex);
            mPreView = this.getChildAt(mPreIndex);
            mNextView = this.getChildAt(mNextIndex);
        }
    }

    /**
     * 向右移动
     */
    private void moveToPre() {
        int index;
        int listIndex;
        // Recycles rightmost children while their left edge is past this view's width: each is
        // placed just left of mNextView, the leftmost, and rebound to the item mMaxItemCount
        // behind. Example: size 25, tag 12 becomes item 2, while tag 5 fails the check and stops
        // the loop.
        while (mCurrentView != null && mCurrentView.getLeft() > getWidth()) {
            LogUtil.info(TAG, "mCurrentView : "
                    + ((TextView) mCurrentView).getText() + "; mCurrentIndex = "
                    + mCurrentIndex + "; mPreIndex = " + mPreIndex
                    + "; mNextView = " + mNextView);
            if (mCurrentView.getTag() != null) {
                listIndex = (int) mCurrentView.getTag();
                index = (listIndex - mMaxItemCount + mAdapter.getSize())
                        % mAdapter.getSize();

                if (listIndex - mMaxItemCount >= 0 || mIsCycle) {
                    mCurrentView.layout(mNextView.getLeft() - mItemWidth, mItemY, mNextView.getLeft(), mItemY + mItemHeight);

                    if (mCurrentView.isSelected()) {
                        mSelectedIndex = listIndex;
                    }
                    LogUtil.info(TAG, "moveToPre index = " + index
                            + "; listIndex = " + listIndex);
                    mAdapter.bindView(mCurrentView, mAdapter.getItemAt(index));
                    mCurrentView.setTag(index);
                    if (mSelectedIndex == index) {
                        mCurrentView.setSelected(true);
                    } else {
                        mCurrentView.setSelected(false);
                    }
                } else {
                    return;
                }

            }
            // Steps the ring back, so the slot left of the old current becomes current.
            mNextIndex = mCurrentIndex;
            mCurrentIndex = mPreIndex;
            mPreIndex -= 1;
            if (mPreIndex < 0) {
                mPreIndex = (mMaxItemCount - 1);
            }
            mCurrentView = this.getChildAt(mCurrentIndex);
            mPreView = this.getChildAt(mPreIndex);
            mNextView = this.getChildAt(mNextIndex);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {

        // Both events must be present; false is always returned, so the detector never claims the
        // gesture.
        if (e1 != null && e2 != null) {
            // With scrolling off, a rightward fling faster than two thirds of the item width
            // (integer math, so width 100 gives 66) only notifies onLeftMove. Otherwise a fling of
            // at least MAX_VELOCITY_X scrolls by e1.x - e2.x, which is positive when the finger
            // moved left.
            if (!mCanScroll && velocityX > (mItemWidth / 3) * 2) {
                if (mListener != null) {
                    mListener.onLeftMove(getParent());
                }
            } else {
                if (!(Math.abs(velocityX) < MAX_VELOCITY_X)) {
                    mFlingX = (int) (e1.getX() - e2.getX());
                    mScroller.startScroll(0, 0, mFlingX, 0, FLING_DURATION);
                    invalidate();
                }
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void computeScroll() {
        // Runs during drawing; while the scroller is active, each pass moves the strip by a tenth
        // of the remaining distance and schedules another pass.
        if (mCanScroll && mCurrentView != null) {
            if (mScroller.computeScrollOffset()) {
                // 到达边界时停止继续滑动
                boolean canScroll = true;
                // Remaining distance: with mFlingX 300 and the scroller at 100, flingX is 200 and
                // this pass shifts the children 20 px left.
                int flingX = mFlingX - mScroller.getCurrX();
                int left = mCurrentView.getLeft();
                int right = mCurrentView.getRight();
                int index;

                if (mCurrentView.getTag() != null) {
                    index = (int) mCurrentView.getTag();
                    // At the left end, an overshoot replaces the step so each pass pulls back a
                    // tenth of it, and a step that would push the content further right is
                    // dropped.
                    if (mCurrentViewAtLeft) {
                        if (index == 0
                                || index == mAdapter.getSize() - mMaxItemCount) {
                            if (left > 0) {
                                flingX = left;
                            } else if (right < 0) {
                                flingX = right;
                            } else if (flingX < 0) {
                                canScroll = false;
                            }
                        }
                    } else {
                        // At the right end the reference edge is mItemWidth * (mMaxItemCount - 1):
                        // an overshoot past it is pulled back, and a positive remaining distance
                        // while resting exactly on it is dropped.
                        if (index == (mMaxItemCount - 1)) {
                            if (left > mItemWidth * (mMaxItemCount - 1)) {
                                flingX = left - mItemWidth
                                        * (mMaxItemCount - 1);
                            } else if (left == mItemWidth
                                    * (mMaxItemCount - 1) && flingX > 0) {
                                canScroll = false;
                            }
                        } else if (index == mAdapter.getSize() - 1) {
                            if (right < mItemWidth * (mMaxItemCount - 1)) {
                                flingX = right - mItemWidth
                                        * (mMaxItemCount - 1);
                            } else if (right == mItemWidth
                                    * (mMaxItemCount - 1) && flingX > 0) {
                                canScroll = false;
                            }
                        }
                    }
                }
                if (canScroll) {
                    // Integer division truncates, so a remaining distance under 10 px in size
                    // moves nothing, though postInvalidate keeps passes coming until the scroller
                    // finishes.
                    scrollView(-flingX / 10);
                }
                postInvalidate();
            } else {
                // With no animation running, every pass reports onScrollComplete, not only the
                // first pass after a scroll ends.
                if (mListener != null) {
                    mListener.onScrollComplete(getParent());
                }
            }
        }
    }

    public int getMaxItemCount() {
        return mMaxItemCount;
    }

    public void setMaxItemCount(int maxItemCount) {
        // Adds or removes no children; the new count is used by the ring and recycling arithmetic
        // on later calls.
        this.mMaxItemCount = maxItemCount;
    }

    public void setReLayout(boolean reLayout) {
        // Pass true to let onLayout run the superclass layout again after a drag or click turned
        // it off.
        mReLayout = reLayout;
    }

    /**
     * 是否可以滚动
     */
    public void setCanScroll(boolean scroll) {
        this.mCanScroll = scroll;
    }

    public boolean isCanScroll() {
        return mCanScroll;
    }

    public int getItemX() {
        return mItemX;
    }

    public void setItemX(int itemX) {
        this.mItemX = itemX;
    }

    public int getItemY() {
        return mItemY;
    }

    public void setItemY(int itemY) {
        this.mItemY = itemY;
    }

    public int getItemWidth() {
        return mItemWidth;
    }

    public void setItemWidth(int itemWidth) {
        this.mItemWidth = itemWidth;
    }

    public int getItemHeight() {
        return mItemHeight;
    }

    public void setItemHeight(int itemHeight) {
        this.mItemHeight = itemHeight;
    }

    public int getInitItemX() {
        return mInitItemX;
    }

    public void setInitItemX(int initItemX) {
        this.mInitItemX = initItemX;
    }

    public void setTouchMode(boolean isTouchMode) {
        this.mIsTouchMode = isTouchMode;
    }

    public boolean isTouchMode() {
        return mIsTouchMode;
    }

    @Override
    public void addView(View child) {
        // Only this overload is overridden; it applies whichever listeners are stored at the
        // moment the child is added.
        child.setOnClickListener(mOnClickListener);
        child.setOnFocusChangeListener(mOnFocusChangeListener);
        child.setOnKeyListener(mOnKeyListener);
        super.addView(child);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Stored for children added later instead of being registered on this view; children
        // already added keep the listener they had.
        mOnClickListener = l;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        mOnFocusChangeListener = l;
    }

    @Override
    public void setOnKeyListener(OnKeyListener l) {
        mOnKeyListener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mReLayout) {
            super.onLayout(changed, l, t, r, b);
        }
    }

    public void movePostion(int offset, int reFocusIndex) {
        // Repositioning is left entirely to the adapter's relayout.
        mAdapter.relayout(offset, reFocusIndex);
    }

    public CycleAdapter<T> getAdapter() {
        return mAdapter;
    }

    public View getLeftView() {
        // The next slot is the leftmost child whenever the current one is the rightmost.
        return mCurrentViewAtLeft ? mCurrentView : mNextView;
    }
}
