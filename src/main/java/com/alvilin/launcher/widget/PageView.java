/*
 * Lays out one launcher page of ItemView children in two rows from a Page model and draws a
 * delayed shadow behind whichever child has focus. setData keeps the newest page in mTempPageData.
 * While the page is shown, the work waits until changePageState reports it hidden. Otherwise the
 * page is compared with mOldPageData, and children are either rebuilt through addChildAndLayout or
 * shifted through changeLayout, before relayout applies padding. getChildParams places children
 * with two shared row cursors, so items must be laid out in list order. Item views that implement
 * the listener interfaces are collected and told when the page's state changes. The focused child
 * is drawn last, and its shadow becomes visible once a handler message arrives REDRAW_INTERVAL ms
 * after focus moves.
 */
package com.alvilin.launcher.widget;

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

import java.util.ArrayList;
import java.util.List;

public class PageView extends RelativeLayout implements View.OnFocusChangeListener {

    /**
     * state listener for view
     */
	public interface PageStateListener {
		/**
		 * Receives true or false from changePageState, false from clear, and the current shown
		 * flag again after items are rebuilt, so newly collected listeners learn the state.
		 */
		void onPageStateChanged(boolean focused);
	}
	
	public interface ScrollStateListener {
	}
	
	static final float START_ALPHA = 0.75f;
	private final int PADDING_WIDTH = ViewScaler.scaleWidthRaw(2);
    
	public final static int FIND_FOCUS_DEFAULT = 0;
	public final static int FIND_FOCUS_FROM_LEFT = 1;
	public final static int FIND_FOCUS_FROM_RIGHT = 2;

    private final static String TAG = "PageView";
    /**
     * Row cursors closer than this many pixels are snapped together by align, so items in both
     * rows start at the same x.
     */
    private final static int THRESHOLD_OFFSET = 5;
    
    /**
     * Placement cursors for the top and bottom rows: x is the next free left offset and y is the
     * row's top margin; resetPoints resets them before each rebuild.
     */
    private final Point mLine1Point = new Point(0, 0);
	private final Point mLine2Point = new Point(0, 0);
	
	private ArrayList<PageStateListener> mPageStateListeners;
	private ArrayList<ScrollStateListener> mScrollStateListeners;
	
	/**
	 * mOldPageData is the page last applied to the children and is what setData compares against;
	 * mTempPageData holds the latest requested page so a deferred update can be replayed from
	 * changePageState.
	 */
	private Page mOldPageData = new Page();
    private Page mTempPageData = new Page();
    
    /**
     * Index of the child that holds focus, or -1 before any child took focus; getChildDrawingOrder
     * reads it.
     */
    private int mCurrFocusIndex = -1;
    private boolean mIsShowing = false;
    /**
     * Set when setData arrives while the page is shown; the next refresh clears it.
     */
    private boolean mNeedRefreshWhenHide = false;
    private boolean mIsStatusDisplay = true;
    private Drawable mShadowDrawable;
    private Rect mShadowPadding = new Rect();
    private Rect mShadowLocation = new Rect();
    private Rect mTempRect = new Rect();
    /**
     * False until MSG_ANIM_START arrives after focus settles; until then drawShadow draws the
     * shadow fully transparent.
     */
    private boolean mShadowAnimStarted = false;
    
    private final static int MSG_ANIM_START = 1;
    private final static int MSG_ANIM_CYCLE = 2;
    private final static int REDRAW_INTERVAL = 100;
    
    /**
     * Runs on the looper of the thread that builds the view. MSG_ANIM_START falls through to the
     * repaint, so the start message both sets the flag and redraws the shadow area; later repaints
     * come from the MSG_ANIM_CYCLE messages that drawShadow queues.
     */
    private Handler mShadowAnimHandler = new Handler() {

    	@Override
    	public final void handleMessage(Message msg) {
    		switch (msg.what) {
			case MSG_ANIM_START:
				mShadowAnimStarted = true;
			case MSG_ANIM_CYCLE:
				invalidate(mShadowLocation);
			default:
				break;
    		}
    	}
    	
    };
    
    protected ViewGroup mStatusBarContainer;
    protected View mStatusBar;
    
    public PageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public PageView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public PageView(Context context) { this(context, null, 0); }
    
    /**
     * focus changed
     */
    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        // Records the focused child's index for the drawing order and restarts the shadow timer,
        // so the new item's shadow appears only after REDRAW_INTERVAL ms.
        mCurrFocusIndex = indexOfChild(child);
        resetShadowAnimation();
    }
    
    // draws the focused child last so it stays on top
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Swaps the focused child with the last drawing slot and keeps every other child in place.
        // For example, with 4 children and focus at 1 the order is 0, 3, 2, 1. An index of -1, or
        // one past the end after children were removed, gives the identity order.
        int order = mCurrFocusIndex ;
        if (order >= 0 && order < childCount) {
            if (i == childCount - 1) {
                order = mCurrFocusIndex;
            } else if (i == mCurrFocusIndex) {
                order = childCount - 1;
            } else {
                order = i;
            }
        } else {
            order = i;
        }
        return order;
    }
    
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The shadow is painted just before the focused child, so the child covers it; because
        // that child is drawn last, the shadow also covers its neighbours.
        if (child == getFocusedChild()) {
            drawShadow(canvas, child, drawingTime);
            return super.drawChild(canvas, child, drawingTime);
        }
        return super.drawChild(canvas, child, drawingTime);
    }
    
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Registering this view as focus listener lets onFocusChange forward gain and loss to the
        // overridable hooks; addViewInLayout does the same, because it does not pass through
        // addView.
        if (child instanceof ItemView) {
        	child.setOnFocusChangeListener(this);
        }
        super.addView(child, index, params);
    }
    
    @Override
    protected boolean addViewInLayout(View child, int index,
    		ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        if (child instanceof ItemView) {
            child.setOnFocusChangeListener(this);
        }
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }
    
    /**
     * setData applies changes only while this is true and defers them otherwise.
     */
    protected boolean canChangeData() {
        return !mIsShowing;
    }
    
    /**
     * True when the last page given to relayout had a nonzero itemHeight.
     */
    protected boolean hasCustomStatusBar() {
        return !mIsStatusDisplay;
    }
    
    protected boolean needFocusInCenter() {
        return false;
    }
    
    protected int getFocusPolicyWhenShown() {
        return FIND_FOCUS_DEFAULT;
    }
    
    protected void onArrowScroll(int direction) {
        
    }
    
    /**
     * Does nothing when no container was set or the last relayout chose the default status
     * display; otherwise it replaces the container's content and keeps the bar so relayout can
     * size it.
     */
    protected void addCustomStatusBar(View statusBar) {
        final ViewGroup container = mStatusBarContainer;
        if (hasCustomStatusBar() && container != null) {
            container.removeAllViews();
            container.addView(statusBar);
            mStatusBar = statusBar;
        }
    }
    
    protected void onFocusGain(PageView pageView, ItemView v) {
    	v.focusGain();
    }
    
    protected void onFocusClear(PageView pageView, ItemView v) {
    	v.focusClear();
    }
    
    /**
     * Creates the list on first use and skips a listener already present, so binding the same item
     * view again on a rebuild does not add it twice.
     */
    void addPageStateChangeListener(PageStateListener listener) {
    	ArrayList<PageStateListener> listeners = mPageStateListeners;
    	if (null == listeners) {
    		listeners = new ArrayList<PageView.PageStateListener>();
    		mPageStateListeners = listeners;
    	}
    	
    	if (!listeners.contains(listener)) {
    		listeners.add(listener);
    	}
    }

    void addScrollStateChangListener(ScrollStateListener listener) {
    	ArrayList<ScrollStateListener> listeners = mScrollStateListeners;
    	if (null == listeners) {
    		listeners = new ArrayList<PageView.ScrollStateListener>();
    		mScrollStateListeners = listeners;
    	}
    	
    	if (!listeners.contains(listener)) {
    		listeners.add(listener);
    	}
    }
    
    /**
     * Listeners are told first, then the flag changes; when the page becomes hidden and an earlier
     * setData was deferred, the saved page is applied now.
     */
    void changePageState(boolean focused) {
    	notifyPageStateChanged(focused);
    	mIsShowing = focused;
    	if (canChangeData() && mNeedRefreshWhenHide) {
    		setData(mTempPageData);
    	}
    }
    
    void changeScrollState(int width, int left, int top) {
    	notifyScrollStateChanged(width, left, top);
    }
    
    /** set new data */
    void setData(Page page) {
        // Saving before the check keeps only the latest request, so several calls while shown
        // replay just the last page.
        mTempPageData.copyFrom(page);
        if (!canChangeData()) {
            mNeedRefreshWhenHide = true;
            return;
        }
        
        Page oldPageData = mOldPageData;
        // Changed items rebuild the children and copy both layout and items; a change only in
        // layout shifts the existing children; relayout runs in every case, including when nothing
        // differs.
        if (!oldPageData.hasSameItems(page)) {
            refreshItems(oldPageData, page);
            oldPageData.copyLayout(page);
            oldPageData.copyItems(page);
        } else if (!oldPageData.isSameLayout(page)) {
            refreshLayout(oldPageData, page);
            oldPageData.copyLayout(page);
        }
        
        relayout(page);
    }
    
    /**
     * 
     * @param all clear all children or just release listeners
     */
    void clear(boolean all) {
    	// Listeners are told the page lost focus before the list is emptied, so each item sees a
    	// final false.
    	if (mPageStateListeners != null) {
    		notifyPageStateChanged(false);
    		mPageStateListeners.clear();
    	}
    	
    	if (mScrollStateListeners != null) {
    		notifyScrollStateChanged(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
    		mScrollStateListeners.clear();
    	}
    	
    	// With all set, both stored pages lose their items and the children are removed without
    	// requesting a layout pass.
    	if (all) {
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
    
    void relayout(Page data) {
        int paddingLeft, paddingRight, paddingBottom;
        paddingLeft = data.marginLeft;
        paddingRight = data.marginLeft;
        paddingBottom = 0;
        
        setPadding(paddingLeft, data.marginTop, paddingRight, paddingBottom);
        // An itemHeight of zero selects the default status display; any other value makes
        // hasCustomStatusBar true.
        mIsStatusDisplay = data.itemHeight == 0;
        
        View statusBar = mStatusBar;
        // Only a bar already added through addCustomStatusBar is resized here.
        if (statusBar != null) {
            ViewGroup.LayoutParams lp = statusBar.getLayoutParams();
            lp.height = data.marginRight;
            statusBar.setLayoutParams(lp);
            statusBar.setPadding(data.marginBottom, data.itemWidth,
            		data.marginBottom, data.itemWidth);
        }
    }
    
    private final void refreshItems(Page oldPageData, Page newPageData) {
        // This refresh consumes any pending deferred update.
        mNeedRefreshWhenHide = false;
        // clear(false) drops the old items' listeners and addChildAndLayout collects the new ones,
        // which is why the shown state is sent again afterwards.
        clear(false);
        addChildAndLayout(newPageData);
        invalidate();
        requestLayout();
        
        notifyPageStateChanged(mIsShowing);
        forceRefreshScroll();
    }
    
    private final void refreshLayout(Page oldPageData, Page newPageData) {
        mNeedRefreshWhenHide = false;
        changeLayout(oldPageData, newPageData);
        invalidate();
        requestLayout();
        
        forceRefreshScroll();
    }
    
    private final void forceRefreshScroll() {
        // Posting with no delay runs the update on a later pass of the message queue instead of
        // inline, and it is skipped if the view has no parent by then.
        postDelayed(new Runnable() {
        	@Override
        	public void run() {
        		final View parent = (View) getParent();
                if (parent != null) {
                	changeScrollState(parent.getWidth(), parent.getScrollX(), parent.getScrollX());
                }
        	}
        }, 0L);
    }
    
    private final void addChildAndLayout(Page page) {
        // Both cursors restart at the left edge; items are placed in list order, so child i always
        // shows item i.
        resetPoints(page, mLine1Point, mLine2Point);
        final List<ItemData> datas = page.getItems();
        final int newSize = datas.size();
        final int oldSize = getChildCount();
        if (newSize >= oldSize) {
        	// reuse old views
            for (int i = 0; i < oldSize; i++) {
                reuseOrCreate((ItemView)getChildAt(i), datas.get(i));
            }
            // create extra new views, eg oldSize == 2 newSize == 3
            for (int i = oldSize; i < newSize; i++) {
                reuseOrCreate(null, datas.get(i));
            }
        } else {
        	// reuse some smaller views, eg oldSize == 3 newSize == 2
            for (int i = 0; i < newSize; i++) {
                reuseOrCreate((ItemView)getChildAt(i), datas.get(i));
            }
            // Surplus children are removed from the end backwards so the lower indices stay valid.
            // A removed child holding focus first hands it to the last kept child; when the new
            // list is empty, no new target is requested.
            for (int i = oldSize - 1; i >= newSize; i--) {
                View child = getChildAt(i);
                if (child.hasFocus() && newSize > 0) {
                	getChildAt(newSize - 1).requestFocus();
                }
                ((ItemView)child).clear();
                removeViewAt(i);
            }
        }

    }
    
    /**
     * Each call advances the shared row cursors, so items must be passed in list order. After
     * binding, the item's own view is checked for the listener interfaces so it receives page and
     * scroll state.
     */
    private void reuseOrCreate(ItemView itemView, ItemData data) {
    	if (itemView != null) {
        	itemView.setItemData(data);
            itemView.setLayoutParams(
            		getChildParams(itemView.hasFocus(), data, mLine1Point, mLine2Point));
        } else {
        	itemView = new ItemView(getContext());
            itemView.setItemData(data);
            itemView.setLayoutParams(
            		getChildParams(false, data, mLine1Point, mLine2Point));
            addView(itemView);
        }
    	final View child = data.getView(getContext());
    	if (child instanceof PageStateListener) {
    		addPageStateChangeListener((PageStateListener) child);
    	}
    	if (child instanceof ScrollStateListener) {
    		addScrollStateChangListener((ScrollStateListener) child);
    	}
    }
    
    /**
     * Shifts children instead of rebuilding them. Each child moves right by the change in
     * marginLeft. A child whose topMargin equals the old marginTop moves down by the change in
     * marginTop, and any other child by the change in marginTop plus columns. For example, old
     * marginTop 40 with columns 100 and new marginTop 50 with columns 120 moves the first group
     * down 10 and the rest down 30.
     */
    private final void changeLayout(Page oldPageData, Page newPageData) {
        final int oldStart = oldPageData.marginTop;
        final int oldEnd = oldPageData.marginTop + oldPageData.columns;
        final int newStart = newPageData.marginTop;
        final int newEnd = newPageData.marginTop + newPageData.columns;
        
        final int deltaX = newPageData.marginLeft - oldPageData.marginLeft;
        final int deltaY1 = newStart - oldStart;
        final int deltaY2 = newEnd - oldEnd;
        
        final int size = getChildCount();
        for (int i = 0; i < size; i++) {
            final View child = getChildAt(i);
            final RelativeLayout.LayoutParams lp =
            		(RelativeLayout.LayoutParams)child.getLayoutParams();
            
            lp.leftMargin += deltaX;
            if (inLine(lp, oldStart)) {
                lp.topMargin += deltaY1;
            } else {
                lp.topMargin += deltaY2;
            }
            
            child.setLayoutParams(lp);
        }
    }
    
    private final void resetPoints(Page pageData, Point line1, Point line2) {
        line1.set(0, 0);
        // The bottom row's top margin is columns, so that value sets the top row's height here.
        line2.set(0, pageData.columns);
    }
    
    /**
     * Packs items into two rows. After align snaps near-equal cursors, the item goes to whichever
     * cursor is further left, using the top row on a tie. A top-row item reaching past the bottom
     * row also advances the bottom cursor. With columns 100 and spacing p: A, 200x210, goes top at
     * p, and both cursors become 200+p. B, 100x90, goes top at 200+2p, and the top cursor becomes
     * 300+2p. C then goes to the bottom row at 200+2p with top margin 100.
     */
    private final RelativeLayout.LayoutParams getChildParams(boolean hasFocus,
    		ItemData data, Point line1, Point line2) {
        
        align(line1, line2);
        final RelativeLayout.LayoutParams lp =
        		new RelativeLayout.LayoutParams(data.width, data.height);
        if (line1.x <= line2.x) {
            lp.leftMargin = line1.x + PADDING_WIDTH;
            lp.topMargin = line1.y;
            
            line1.x += data.width + PADDING_WIDTH;
            if (data.height + line1.y > line2.y) {
                line2.x += data.width + PADDING_WIDTH;
            }
        } else {
            lp.leftMargin = line2.x + PADDING_WIDTH;
            lp.topMargin = line2.y;
            line2.x += data.width + PADDING_WIDTH;
        }
        
        return lp;
    }
    
    private final boolean inLine(RelativeLayout.LayoutParams lp, int topMargin) {
        return topMargin == lp.topMargin;
    }
    
    private final void align(Point line1, Point line2) {
        // For example, cursors at 197 and 200 both become 200; a gap of 5 or more leaves them
        // apart.
        if (Math.abs(line1.x - line2.x) < THRESHOLD_OFFSET) {
            line1.x = Math.max(line1.x, line2.x);
            line2.x = line1.x;
        }
    }
    
    private void initView(Context context) {
        // Without this, getChildDrawingOrder is not consulted. Turning off clip-to-padding lets
        // the shadow reach into the padding, and willNotDraw skips this view's own onDraw while
        // children still draw.
        setChildrenDrawingOrderEnabled(true);
        setClipToPadding(false);
        setWillNotDraw(true);
        mShadowDrawable = context.getResources().getDrawable(R.drawable.launcher_item_focused);
        // The drawable's padding is read once, and drawShadow uses it to grow the shadow around
        // each item.
        mShadowDrawable.getPadding(mShadowPadding);
    }
    
    private void drawShadow(Canvas canvas, View child, long drawingTime) {
        if (!(child instanceof ItemView)) {
            return;
        }
        // Works in this view's coordinates: the child's rect, minus the child's own padding and
        // plus the drawable's padding, then grown by 4% of that size on each side. For example, a
        // width of 200 gives moreWidth round(200*0.08/2)=8, so the shadow spans 216.
        final Rect rect = mTempRect;
        child.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(child, rect);

        final Drawable d = mShadowDrawable;
        final Rect padding = mShadowPadding;
        final int left = rect.left - padding.left + child.getPaddingLeft();
        final int top  = rect.top - padding.top + child.getPaddingTop();
        final int width = rect.width() + padding.left + padding.right
                - child.getPaddingLeft() - child.getPaddingRight();
        final int height = rect.height() + padding.top + padding.bottom
                - child.getPaddingTop() - child.getPaddingBottom();
        
        final int moreWidth = Math.round((width * 0.08f)/2);
        final int moreHeight = Math.round((height * 0.08f)/2);
        
        canvas.save();
        try {
            // The grown bounds are kept so the animation handler repaints only this region.
            mShadowLocation.set(left - moreWidth, top - moreHeight, left + width + moreWidth, top + height + moreHeight);
            canvas.translate(left, top);           
            // After the start message, each draw replaces any pending cycle message with a new
            // one, so the shadow repaints every REDRAW_INTERVAL ms while the focused child keeps
            // being drawn.
            if (mShadowAnimStarted) {
            	d.setAlpha(255);
            	mShadowAnimHandler.removeMessages(MSG_ANIM_CYCLE);
            	mShadowAnimHandler.sendEmptyMessageDelayed(MSG_ANIM_CYCLE, REDRAW_INTERVAL);
            } else {
            	d.setAlpha(0);
            }
            d.setBounds(-moreWidth, -moreHeight, width + moreWidth, height + moreHeight);
            d.draw(canvas);
        } finally {
            canvas.restore();
        }
    }
    
    private void resetShadowAnimation() {
    	mShadowAnimStarted = false;
    	// Dropping every pending message stops the previous focus's cycle before the new delay
    	// starts.
    	mShadowAnimHandler.removeCallbacksAndMessages(null); // remove any pending messages
    	mShadowAnimHandler.sendEmptyMessageDelayed(MSG_ANIM_START, REDRAW_INTERVAL);
    }
    
    private void notifyPageStateChanged(boolean focused) {
    	if (mPageStateListeners != null) {
    		for (PageStateListener l : mPageStateListeners) {
    			l.onPageStateChanged(focused);
    		}
    	}
    }
    
    private void notifyScrollStateChanged(int width, int left, int top) {
    	if (mScrollStateListeners != null) {
    		for (ScrollStateListener l : mScrollStateListeners) {
    		}
    	}
    }
    
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v instanceof ItemView) {
			if (hasFocus) {
				onFocusGain(this, (ItemView)v);
			} else {
				onFocusClear(this, (ItemView)v);
			}
		}
	}
}
