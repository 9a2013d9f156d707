/*
 * Lays out a page of ItemView tiles in two rows, placing each item at the end of whichever row
 * reaches less far to the right, and draws a shadow drawable around the focused tile. setData
 * compares the incoming Page with the last applied copy. Changed items rebuild the children,
 * reusing existing views. A changed layout only shifts row-two tiles. While the page is showing,
 * the request is stored and applied when changePageState hides it. requestChildFocus records the
 * focused index, which decides drawing order and shadow position; onFocusChange then runs the
 * tile's grow animation, and the shadow appears when that animation ends if focus is still held.
 * Child content views that implement the listener interfaces are registered for page and scroll
 * notifications, and clear drops them.
 */
package com.alvilin.launcher.metro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.doule.video.R;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.launcher.model.ItemData;
import com.alvilin.launcher.model.Page;
import com.alvilin.launcher.widget.MirrorItemView;

import java.util.ArrayList;
import java.util.List;

public class PageView extends RelativeLayout implements View.OnFocusChangeListener {
    private static final String TAG = "PageView";
    /**
     * Row ends closer together than this many pixels are snapped to the same x by align.
     */
    private static final int THRESHOLD_OFFSET = 5;

    private static final int MSG_DRAW_SHADOW = 1;

    public static final int FIND_FOCUS_DEFAULT = 0;
    public static final int FIND_FOCUS_FROM_LEFT = 1;
    public static final int FIND_FOCUS_FROM_RIGHT = 2;

    /* 页面显示时的取焦策略，默认为 FIND_FOCUS_DEFAULT */
    protected int getFocusPolicyWhenShown() {
        return FIND_FOCUS_DEFAULT;
    }

    protected boolean needFocusInCenter() {
        return false;
    }

    /*页面中预留空间，放置状态栏*/
    protected View mStatusBar;
    protected ViewGroup mStatusBarContainer;

    /**
     * Installs the view only when relayout has turned the status display off (the page's
     * itemHeight is nonzero) and a container was set; any earlier content of the container is
     * replaced.
     */
    protected void addCustomStatusBar(View view) {
        ViewGroup container = mStatusBarContainer;
        if (!hasCustomStatusBar() || container == null) {
            return;
        }
        container.removeAllViews();
        container.addView(view);
        mStatusBar = view;
    }

    protected boolean hasCustomStatusBar() {
        return !mIsStatusDisplay;
    }

    /**
     * Data is applied at once only while the page is hidden; setData defers it otherwise.
     */
    protected boolean canChangeData() {
        return !mIsShowing;
    }

    protected void onArrowScroll(int direction) {
    }

    public interface ScrollStateListener {

    }

    public interface PageStateListener {

    }

    private ArrayList<ScrollStateListener> mScrollStateListeners;
    private ArrayList<PageStateListener> mPageStateListeners;

    /**
     * Horizontal and vertical gap between tiles: 6 passed through ViewScaler.scaleWidthRaw.
     */
    private final int PAGE_DEVIDE = ViewScaler.scaleWidthRaw(6);

    /**
     * mDrawShadow gates the shadow in dispatchDraw, mHasFocus lets onAnimationEnd see whether
     * focus is still held, and mNeedToRefocus is set when items are rebuilt and consumed by
     * onResume or resetLastIndex.
     */
    private volatile boolean mDrawShadow = false;
    private volatile boolean mHasFocus = false;
    private volatile boolean mNeedToRefocus = false;

    // 第一行下一个元素的放置位置
    private final Point mLine1Point = new Point(0, 0);

    // 第二行下一个元素的放置位置
    private final Point mLine2Point = new Point(0, 0);
    /**
     * mOldPageData is the last page actually applied; mTempPageData holds the latest requested
     * page so a deferred request can be replayed on hide.
     */
    private Page mOldPageData = new Page();
    private Page mTempPageData = new Page();

    /**
     * Child index that currently holds focus, -1 for none; getChildDrawingOrder and the shadow
     * follow it.
     */
    private int mCurrFocusIndex = -1;

    /**
     * Child index to give focus back to when focus re-enters the page from outside.
     */
    private int mLastFocusIndex = -1;

    private boolean mIsShowing = false;
    private boolean mNeedRefreshWhenHide = false;
    private boolean mIsStatusDisplay = true;

    private Drawable mShadowDrawable;
    private Rect mShadowPadding = new Rect();
    private Rect mTempRect = new Rect();

    /**
     * Set by resetLastIndex(false) so that onFocusChange lets through one focus-loss event it
     * would otherwise drop.
     */
    private boolean mFocusOutside = false;

    /**
     * Swaps the focused child with the last drawing slot so it is painted over its neighbours,
     * e.g. childCount 5 and focus 1: i=4 returns 1, i=1 returns 4, others unchanged; an
     * out-of-range index keeps the plain order. Needs setChildrenDrawingOrderEnabled from
     * initView.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        int childIndex = mCurrFocusIndex;
        if (childIndex >= 0 && childIndex < childCount) {
            if (i == childCount - 1) {
                return childIndex;
            } else if (i == childIndex) {
                return childCount - 1;
            }
        }
        return i;
    }


    @Override
    public void requestChildFocus(View child, View focused) {
        // True when focus comes from outside this page (the focused view is not a direct child)
        // and an earlier index is remembered; focus is then sent to that remembered child instead
        // of the requested one.
        boolean restoreLastFocusItem = indexOfChild(getRootView().findFocus()) < 0 && mLastFocusIndex != -1;
        if (restoreLastFocusItem) {
            View focusView = getChildAt(mLastFocusIndex);
            if (focusView != null) {
                mCurrFocusIndex = indexOfChild(focusView);
                // The super call runs before requestFocus on the remembered child, and this branch
                // returns without moving the shadow.
                super.requestChildFocus(child, focused);
                mLastFocusIndex = mCurrFocusIndex;
                focusView.requestFocus();
                return;
            }
        }
        // Normal path: record the new index, move the shadow bounds to the child and redraw with
        // the new drawing order.
        mCurrFocusIndex = indexOfChild(child);
        super.requestChildFocus(child, focused);
        mLastFocusIndex = mCurrFocusIndex;
        updateShadow(child);
        invalidate();
    }

    /**
     * MSG_DRAW_SHADOW turns the shadow on and redraws; the handler runs on the looper of the
     * thread that created the view.
     */
    private Handler mShadowAnimHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DRAW_SHADOW:
                    mDrawShadow = true;
                    invalidate();
                    break;
            }
        }
    };

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The shadow is drawn after all children, so it lies over them; its bounds come from
        // updateShadow.
        super.dispatchDraw(canvas);
        if (mDrawShadow) {
            mShadowDrawable.draw(canvas);
        }
    }

    @Override
    public void addView(View child, int index,
            android.view.ViewGroup.LayoutParams params) {
        // Both add paths register the focus listener, so tiles added through addViewInLayout are
        // covered too.
        if (child instanceof ItemView) {
            child.setOnFocusChangeListener(this);
        }
        super.addView(child, index, params);
    }

    @Override
    protected boolean addViewInLayout(View child, int index,
            android.view.ViewGroup.LayoutParams params,
            boolean preventRequestLayout) {
        if (child instanceof ItemView) {
            child.setOnFocusChangeListener(this);
        }
        return super.addViewInLayout(child, index, params,
                preventRequestLayout);
    }

    public PageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public PageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageView(Context context) {
        this(context, null, 0);
    }

    void addPageStateChangeListener(PageStateListener l) {
        // The list is created on first use, and contains() keeps a listener from being added
        // twice.
        if (mPageStateListeners == null) {
            mPageStateListeners = new ArrayList<PageStateListener>();
        }
        ArrayList<PageStateListener> listeners = mPageStateListeners;
        if (listeners != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    void addScrollStateChangListener(ScrollStateListener l) {
        if (mScrollStateListeners == null) {
            mScrollStateListeners = new ArrayList<ScrollStateListener>();
        }
        ArrayList<ScrollStateListener> listeners = mScrollStateListeners;
        if (listeners != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    void changePageState(boolean gained) {
        // Listeners hear the new state before mIsShowing changes; on hide (gained false) a page
        // deferred by setData is applied.
        notifyPageStateChanged(gained);
        mIsShowing = gained;
        if (canChangeData() && mNeedRefreshWhenHide) {
            setData(mTempPageData);
        }
    }

    void changeScrollState(int state, int offset, int extend) {
        notifyScrollStateChanged(state, offset, extend);
    }

    void setData(Page data) {
        // Copied first so a deferred request keeps only the most recent data.
        mTempPageData.copyFrom(data);
        if (!canChangeData()) {
            mNeedRefreshWhenHide = true;
            return;
        }
        Page oldData = mOldPageData;
        // Different items rebuild the children and copy both layout and items; the same items with
        // a different layout only shift tiles. relayout runs in every case, even when nothing
        // differs.
        if (!oldData.hasSameItems(data)) {
            refreshItems(oldData, data);
            oldData.copyLayout(data);
            oldData.copyItems(data);
            mNeedToRefocus = true;
        } else if (!oldData.isSameLayout(data)) {
            refreshLayout(oldData, data);
            oldData.copyLayout(data);
        }
        relayout(data);
    }

    void clear(boolean clearData) {
        // Listeners get a final false or Integer.MIN_VALUE notification before being dropped; with
        // clearData both pages are emptied and the children are removed without requesting layout.
        if (mPageStateListeners != null) {
            notifyPageStateChanged(false);
            mPageStateListeners.clear();
        }
        if (mScrollStateListeners != null) {
            notifyScrollStateChanged(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
            mScrollStateListeners.clear();
        }
        if (clearData) {
            mTempPageData.clearItems();
            mOldPageData.clearItems();
            removeAllViewsInLayout();
            if (mStatusBarContainer != null) {
                mStatusBarContainer.removeAllViews();
            }
        }
    }

    void setCustomStatusBarContainer(ViewGroup container) {
        mStatusBarContainer = container;
    }

    void relayout(Page page) {
        // Left and right padding both use marginLeft, and the bottom padding is always 0. Status
        // display is on when itemHeight is 0; the status bar takes its height from marginRight,
        // its horizontal padding from marginBottom and its vertical padding from itemWidth.
        setPadding(page.marginLeft, page.marginTop, page.marginLeft, 0);
        mIsStatusDisplay = page.itemHeight == 0;
        View statusBar = mStatusBar;
        if (statusBar != null) {
            ViewGroup.LayoutParams lp = statusBar.getLayoutParams();
            lp.height = page.marginRight;
            statusBar.setLayoutParams(lp);
            statusBar.setPadding(page.marginBottom, page.itemWidth, page.marginBottom,
                    page.itemWidth);
        }
    }

    private void initView(Context context) {
        setChildrenDrawingOrderEnabled(true);
        setClipToPadding(false);
        mShadowDrawable = context.getResources().getDrawable(R.drawable.program_info_recommend_item_bg);
        // The drawable's padding is read once; updateShadow widens the bounds by it so the
        // drawable's inner area lines up with the enlarged tile.
        mShadowDrawable.getPadding(mShadowPadding);
        // The page's own focus events reach onFocusChange, but only ItemView children trigger the
        // gain or clear work.
        setOnFocusChangeListener(this);
    }

    private void updateShadow(View v) {
        if (v != null && v instanceof ItemView) {
            ItemView iv = (ItemView)v;
            Rect rect = mTempRect;
           iv.getDrawingRect(rect);
            offsetDescendantRectToMyCoords(iv, rect);
           // Grows the tile by 5% per side (factor 0.1 / 2). The reflection part (rect height
           // minus data height) is left out, e.g. width 200, data height 100, drawn height 130:
           // incr 10, incb 5, adjust 1.5, so top is rect.top - 6.5 and bottom is rect.bottom -
           // 26.5, which ends the shadow above the reflection.
           float incr = rect.width() * 0.100000024f / 2.0f;
           float incb = iv.mData.height * 0.100000024f / 2.0f;
           float adjust = (rect.height() - iv.mData.height) * 0.100000024f / 2.0f;
            float left = rect.left - incr;
            float top = rect.top - incb - adjust;
            float right = rect.right + incr;
            float bottom = rect.bottom + incb + iv.mData.height - rect.height() - adjust;
           Rect newRect =
                new Rect((int) (left - mShadowPadding.left), (int) (top - mShadowPadding.top),
                (int) (right + mShadowPadding.right), (int) (bottom + mShadowPadding.bottom));
            // Full opacity is reset on every move.
            mShadowDrawable.setAlpha(255);
            mShadowDrawable.setBounds(newRect);
        }
    }

    private void notifyPageStateChanged(boolean gained) {
        ArrayList<PageStateListener> sls = mPageStateListeners;
        if (sls != null) {
            for (PageStateListener sl : sls) {
            }
        }
    }

    private void notifyScrollStateChanged(int state, int offset, int extend) {
        ArrayList<ScrollStateListener> sls = mScrollStateListeners;
        if (sls != null) {
            for (ScrollStateListener sl : sls) {
            }
        }
    }

    private final void refreshItems(Page old, Page newer) {
        // clear(false) drops all listeners; addChildAndLayout re-registers them from the items,
        // and they then get the current showing state again.
        mNeedRefreshWhenHide = false;
        clear(false);
        addChildAndLayout(newer);
        invalidate();
        requestLayout();
        notifyPageStateChanged(mIsShowing);
        forceRefreshScroll();
    }

    private final void refreshLayout(Page old, Page newer) {
        mNeedRefreshWhenHide = false;
        changeLayout(old, newer);
        invalidate();
        requestLayout();
        forceRefreshScroll();
    }

    private final void forceRefreshScroll() {
        // Posted so it runs after the current message, once layout is requested; it reads the
        // parent's width and scroll then and passes them on through changeScrollState.
        postDelayed(new Runnable() {
            public void run() {
                View parent = (View)getParent();
                if (parent != null) {
                    int width = parent.getWidth();
                    int offset = parent.getScrollX();
                    changeScrollState(width, offset, parent.getScrollX());
                }
            }
        }, 0);
    }

    private final void addChildAndLayout(Page page) {
        // Placement points restart at the page origin, and children are reused by index. E.g. 3
        // views and 5 items: views 0-2 are reused and 2 are created; 4 views and 2 items: views
        // 0-1 are reused and 3 then 2 are removed from the end, so the indices stay valid.
        resetPoints(page, mLine1Point, mLine2Point);
        List<ItemData> items = page.getItems();
        int size = items.size();
        int viewCount = getChildCount();
        if (size >= viewCount) {
            // reuse the existing views, then create the missing ones
            for (int i = 0; i < viewCount; i++) {
                reuseOrCreate((ItemView) getChildAt(i), items.get(i));
            }
            while (viewCount < size) {
                reuseOrCreate(null, items.get(viewCount));
                viewCount++;
            }
        } else {
            // reuse the needed views and remove the surplus ones
            for (int i = 0; i < size; i++) {
                reuseOrCreate((ItemView) getChildAt(i), items.get(i));
            }
            for (int i = viewCount - 1; i >= size; i--) {
                View view = getChildAt(i);
                // Focus moves to the last remaining tile before its holder is removed; with no
                // items left there is no target.
                if (view.hasFocus() && size > 0) {
                    // if the focused view is to be removed, move focus to the last remaining view
                    getChildAt(size - 1).requestFocus();
                }
                ((ItemView) view).clear();
                removeViewAt(i);
            }
        }
    }

    /**
     * Each call advances mLine1Point and mLine2Point, so items must be passed in page order for
     * the positions to chain correctly.
     */
    private void reuseOrCreate(ItemView view, ItemData itemData) {
        if (view != null) {
            view.setItemData(itemData);
            view.setLayoutParams(getChildParams(view.hasFocus(), itemData, mLine1Point, mLine2Point));
        } else {
           view = new ItemView(getContext());
            view.setItemData(itemData);
            view.setLayoutParams(getChildParams(false, itemData, mLine1Point, mLine2Point));
            addView(view);
        }
        // The item's content view is checked for the listener interfaces so it can get page and
        // scroll notifications.
        View child = itemData.getView(getContext());
        if (child instanceof PageStateListener) {
            addPageStateChangeListener((PageStateListener)child);
        }
        if (child instanceof ScrollStateListener) {
            addScrollStateChangListener((ScrollStateListener)child);
        }
    }

    private final void changeLayout(Page old, Page newer) {
        // Line-1 children sit at top margin 0 and stay; line-2 children move by the change in
        // the line height.
        final int dt2 = newer.columns - old.columns;
        int count = getChildCount();
        // E.g. columns going from 150 to 170 moves every tile whose topMargin is not 0 down by 20.
        for (int index = 0; index < count; index++) {
            View v = getChildAt(index);
            LayoutParams lp = (LayoutParams)v.getLayoutParams();
            if (!inLine(lp, 0)) {
                lp.topMargin += dt2;
            }
            v.setLayoutParams(lp);
        }
    }

    private final void resetPoints(Page page, Point p1, Point p2) {
        // Row one starts at the origin and row two at y = page.columns.
        p1.set(0, 0);
        p2.set(0, page.columns);
    }

    private final LayoutParams getChildParams(boolean adjustByFocus, ItemData itemData,
            Point line1, Point line2) {
        int marginTop;
        int marginLeft;
        int height = itemData.height;
        // align runs first, so row ends within THRESHOLD_OFFSET are treated as equal. A tile
        // taller than the space above row two also advances row two. Row-two tiles sit PAGE_DEVIDE
        // lower, and both kinds add MirrorItemView.REFHEIGHT and set drawReflection. E.g. columns
        // 200, gap 6: A (300x400) goes at (0,0) and pushes both rows to 306; B (300x180) goes at
        // (306,0), row one reaches 612; C goes to row two at (306,206).
        align(line1, line2);
        if (line1.x <= line2.x) {
            marginLeft = line1.x;
            marginTop = line1.y;
            line1.x += itemData.width + PAGE_DEVIDE;
            if (itemData.height + line1.y > line2.y) {
                line2.x += itemData.width + PAGE_DEVIDE;
                height += MirrorItemView.REFHEIGHT;
                itemData.drawReflection = true;
            }
        } else {
            marginLeft = line2.x;
            marginTop = line2.y + PAGE_DEVIDE;
            line2.x += itemData.width + PAGE_DEVIDE;
            height += MirrorItemView.REFHEIGHT;
            itemData.drawReflection = true;
        }
        LayoutParams params = new LayoutParams(itemData.width, height);
        params.leftMargin = marginLeft;
        params.topMargin = marginTop;
        return params;
    }

    private final boolean inLine(LayoutParams lp, int target) {
        // Only target 0 is used, which marks row-one tiles.
        return target == lp.topMargin;
    }

    private final void align(Point p1, Point p2) {
        // E.g. 300 and 303 both become 303; 300 and 310 stay apart.
        if (Math.abs(p1.x - p2.x) < THRESHOLD_OFFSET) {
            p2.x = p1.x = Math.max(p1.x, p2.x);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // A loss event for a child other than the remembered one is dropped unless mFocusOutside
        // is set, which lets one through and is then reset. A gain event for a child other than
        // the one requestChildFocus recorded is dropped as well.
        if (!hasFocus && mLastFocusIndex != indexOfChild(v)) {
            if (!mFocusOutside) {
                return;
            }
            mFocusOutside = false;
        }
        if (hasFocus && mCurrFocusIndex != indexOfChild(v)) {
            return;
        }
        if (v instanceof ItemView) {
            mHasFocus = hasFocus;
            if (hasFocus) {
                onFocusGain(this, (ItemView)v);
            } else {
                onFocusClear(this, (ItemView)v);
            }
        }
    }

    protected void onFocusGain(PageView pageView, ItemView v) {
        // The shadow flag is cleared in onAnimationStart() and set again in onAnimationEnd() only if
        // the page still holds focus.
        v.focusGain(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                mDrawShadow = false;
            }

            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                if (mHasFocus) {
                    mDrawShadow = true;
                    invalidate();
                }
            }
        });
    }

    protected void onFocusClear(PageView pageView, ItemView v) {
        // The shadow is hidden before the tile's clear animation starts.
        mDrawShadow = false;
        invalidate();
        v.focusClear();
    }

      public void resetLastIndex(boolean focusIn) {
        // Focus coming in forgets the remembered index only if no direct child holds focus; focus
        // going out always forgets it and arms mFocusOutside. Either way a pending refocus is
        // cancelled.
        if (focusIn) {
            boolean lostFocus = indexOfChild(getRootView().findFocus()) < 0;
            if (lostFocus) {
                mLastFocusIndex = -1;
            }
        } else {
            mFocusOutside = true;
            mLastFocusIndex = -1;
        }
        mNeedToRefocus = false;
    }

    public void onResume() {
        // Only when this page holds focus. The posted task re-focuses the focused child after
        // items were rebuilt, replays the grow animation and moves the shadow; any Throwable is
        // printed and swallowed.
        if (hasFocus()) {
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mNeedToRefocus) {
                            ItemView focusedView = (ItemView) getFocusedChild();
                            if (focusedView != null) {
                                focusedView.requestFocus();
                                onFocusGain(PageView.this, focusedView);
                                updateShadow(focusedView);
                                invalidate();
                                mNeedToRefocus = false;
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
