/*
 * Hosts one PageView of tiles in a horizontal scroller and steers D-pad focus and scrolling across
 * it. When focus enters from outside, scrollAndFindFocus jumps to one end of the content, chosen
 * by the page's focus policy, and searches inward from there. While focus is inside, arrowScroll
 * first runs its own nearest-tile search and only falls back to the platform search when that
 * finds nothing. The chosen tile is scrolled into view by either a centering rule or an
 * edge-margin rule. setData or checkData creates the PageView on first use and passes data,
 * showing state and the status bar container to it. Touch handling records whether a drag began at
 * a scroll edge, so a drag that keeps pushing past the edge is reported as unhandled.
 */
package com.alvilin.launcher.metro.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;

import com.alvilin.launcher.model.ItemData;
import com.alvilin.launcher.model.Page;
import com.alvilin.launcher.widget.MirrorItemView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

public class PageScrollView extends HorizontalScrollView {

    private final static String TAG = "PageScrollView";
    /**
     * Distance in pixels that the search probe is placed beyond the focused rect, and also the
     * vertical lift applied to the probe.
     */
    final static private int THRESHOLD = 50;

    private PageView mPage;

    /**
     * Page position set by the owner. At 0, a left press with nothing focusable to the left is
     * swallowed.
     */
    private int mIndex = -1;
    /**
     * Kept so that a PageView created later still gets the current showing state.
     */
    private boolean mIsShowing;

    private ViewGroup mStatus;
    
    private EdgeJudge mEdgeJudge = new EdgeJudge();

    private DurationOverScroller scroller = null;

    public PageScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayerType(View.LAYER_TYPE_NONE, null);
        initView();
    }

    public PageScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageScrollView(Context context) {
        this(context, null);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        boolean result = false;

        switch (direction) {
        case View.FOCUS_BACKWARD:
        case View.FOCUS_FORWARD:
        case View.FOCUS_LEFT:
        case View.FOCUS_RIGHT:
            result = scrollAndFindFocus(direction, previouslyFocusedRect);
            break;

        default:
            result = super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
            break;
        }

        return result;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        PageView page = mPage;
        if (page != null) {
            page.changeScrollState(getWidth(), oldl, l);
        }
    }
    
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			mEdgeJudge.saveEdgeState();
		return super.dispatchTouchEvent(ev);
	}
    
    @Override
	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(ev);
		// True for touch-down and for moves that have not exceeded the edge. A move pushing on
		// past an edge is reported unhandled, so an enclosing view can take the drag.
		return ev.getAction() == MotionEvent.ACTION_DOWN
				|| (ev.getAction() == MotionEvent.ACTION_MOVE
				&& !mEdgeJudge.isEdgeExceeded());
	}
    
    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect r) {
    	Log.d("page", this +"arrowScroll~~~~~~~~~~~~~~~");
        if (getChildCount() == 0) {
            return 0;
        }
        final int width = getWidth();
        final int scrollX = getScrollX();
        int screenLeft = scrollX+200;
        int screenRight = scrollX + width-200;
        int fadingEdgeLength = getHorizontalFadingEdgeLength();

        // leave room for left fading edge as long as rect isn't at very left
        if (r.left > 0) {
            screenLeft += fadingEdgeLength;
        }

        // leave room for right fading edge as long as rect isn't at very right
        if (r.right < getChildAt(0).getWidth()) {
            screenRight -= fadingEdgeLength;
        }
        
        int scrollDelta;
        final PageView page = mPage;
        if ((null != page) && page.needFocusInCenter()) {
            scrollDelta = computeScrollDeltaCenter(width, screenLeft, screenRight, r);
        } else {
            scrollDelta = computeScrollDeltaNormal(width, screenLeft, screenRight, r);
        }

        return scrollDelta;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = super.dispatchKeyEvent(event);

        if(event.getAction() == KeyEvent.ACTION_DOWN){
            if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP){
                View focused = findFocus();
                if(focused != null){
                    View nextFocus = FocusFinder.getInstance().findNextFocus(this, focused, View.FOCUS_UP);
                    if(nextFocus == null && mPage != null){
                        mPage.resetLastIndex(false);
                    }
                }
            }    
        }

        return result;

    }
    
    @Override
    public boolean arrowScroll(int direction) {
        /* when move left at first view item, won't move */
    	if(direction == View.FOCUS_LEFT && mIndex == 0){
    		View focused = findFocus();
            if(focused != null){
                View nextFocus = FocusFinder.getInstance().findNextFocus(this, focused, direction);
                if(nextFocus == null){
                    return true;
                }
            }
    	}
        
        boolean result = false;
        if (!findFocusInDescendants(direction)) {
            result = super.arrowScroll(direction);
        } else {
            result = true;
        }
        PageView page = mPage;
        if ((null != page)) {
            page.onArrowScroll(direction);
        }
        
        return result;
    }
    
    /**
     * Starts a smooth scroll and returns false when already at x.
     */
    boolean scroll(int x) {
        if (x != getScrollX()) {
            smoothScrollTo(x, 0);
            return true;
        }
        return false;
    }
    
    /**
     * The flag is stored even when there is no page, so a page created later gets it. When the
     * view is hidden with resetOnGone, scrolling jumps back to the start without animation.
     */
    public void changePageState(boolean isShowing, boolean resetOnGone) {
        mIsShowing = isShowing;
        PageView pageView = mPage;
        if (null != pageView) {
            pageView.changePageState(isShowing);
        }

        if (!isShowing && resetOnGone) {
            scrollTo(0, 0);
        }
    }

    public void setCurrentIndex(int index) {
        mIndex = index;
    }

    public void resetLastIndex(boolean clear) {
        PageView pageView = mPage;
        if (null != pageView) {
            pageView.resetLastIndex(clear);
        }
    }

    /**
     * Creates the PageView on first use and applies the stored showing state and status container
     * before attaching it. If the page has since moved under another parent, that parent is
     * emptied entirely and the page is reattached here before the new data is bound.
     */
    public void setData(Page data) {
        PageView pageView = mPage;
        if (null == pageView) {
            pageView = mPage = new PageView(getContext());

            pageView.changePageState(mIsShowing); // mPage is created after state set.
            pageView.setCustomStatusBarContainer(mStatus);
            
            removeAllViews();
            addView(pageView);
        } else {
        	ViewGroup parent = (ViewGroup) pageView.getParent();
        	if (parent != this) {
				parent.removeAllViews();
				removeAllViews();
				addView(pageView);
			}
        }
        pageView.setData(data);
    }

    
    /**
     * Returns true when data was bound, and false when nothing needed rebinding or rebinding
     * failed. When the page already sits here, it rebinds only if the first tile has no content,
     * pairing tile i with item i through setItemData instead of rebuilding the page. An item list
     * shorter than the tiles throws inside the try, so the method returns false after the earlier
     * tiles have been rebound. A page that was absent or had moved is attached and gets the full
     * data through setData.
     */
    public boolean checkData(Page data) {
    	boolean changed = false;
        PageView pageView = mPage;
        
        if (null == pageView) {
            pageView = mPage = new PageView(getContext());

            pageView.changePageState(mIsShowing); // mPage is created after state set.
            pageView.setCustomStatusBarContainer(mStatus);
            
            removeAllViews();
            addView(pageView);
        } else {
        	ViewGroup parent = (ViewGroup) pageView.getParent();
        	if (parent != this) {
        		parent.removeAllViews();
        		removeAllViews();
        		addView(pageView);
        	}else {															
        		changed = true;
			}
        }
        if (changed) {																
        	try {
        		ItemView itemView = (ItemView)pageView.getChildAt(0);
        		if (itemView.getChildCount() == 0) {
        			Log.d("MetroFragment", "checkData   change~~~~~~~~~~~~~~~~");
        			for (int i = 0; i < pageView.getChildCount(); i++) {
        				ItemView item = (ItemView)pageView.getChildAt(i);
						ItemData itemData = data.getItems().get(i);
						if (item != null && itemData != null) {
							item.setItemData(itemData);
						}
					}
        			return true;
        		}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
        pageView.setData(data);
		return true;
    }

    void clear() {
        if (null != mPage) {
            mPage.clear(true);
        }
    }

    boolean hasCustomStatusBar() {
        return null != mPage ? mPage.hasCustomStatusBar() : false;
    }

    /**
     * Stored so that a page created later also receives the container.
     */
    void setCustomStatusBarContainer(ViewGroup container) {
        mStatus = container;
        if (null != mPage) {
            mPage.setCustomStatusBarContainer(container);
        }
    }

    /**
     * Installs the 350 ms scroller at construction. setWillNotDraw skips this view's own onDraw.
     */
    private void initView() {
        setWillNotDraw(true);
        setSmoothScrollingEnabled(true);
        setScrollerTime(350);
    }

    /**
     * On the first call, reflection replaces HorizontalScrollView's private mScroller with a
     * DurationOverScroller; later calls only change its duration. If reflection fails, the error
     * is printed and the stock scroller remains.
     */
    public void setScrollerTime(int duration) {
        Field scrollerField = null;
        try {
            if (scroller != null) {
                scroller.setDuration(duration);
            } else {
                scrollerField = HorizontalScrollView.class.getDeclaredField("mScroller");
                scrollerField.setAccessible(true);
                scroller = new DurationOverScroller(getContext(), new DecelerateInterpolator());
                scroller.setDuration(duration);
                scrollerField.set(this, scroller);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * customize scroller, control the scrolling duration
     */
    public final class DurationOverScroller extends OverScroller {

        /**
         * Duration in milliseconds applied to every startScroll, overriding the duration passed
         * in; 500 until set.
         */
        private int duration = 500;

        public DurationOverScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public final void setDuration(int duration) {
            this.duration = duration;
        }

        @Override
        public final void startScroll(int startX, int startY, int dx,
                                      int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, duration);
        }
    }

    /**
     * Jumps without animation to one end of the content, then searches from a probe point at that
     * end. The probe sits THRESHOLD below the top of a band of height REFHEIGHT centred
     * vertically; for height 720 and REFHEIGHT 100, top is 310 + 50 = 360. When no previous rect
     * is given, a zero-size rect at (end, top) stands in for it. Without a page the method returns
     * false.
     */
    private boolean scrollAndFindFocus(int direction, Rect previouslyFocusedRect) {
        boolean result = false;

        PageView page = mPage;
        if (null != page) {
            final int focusPolicy = page.getFocusPolicyWhenShown();
            final int top = (getHeight() - MirrorItemView.REFHEIGHT)/2 + THRESHOLD;
            
            // Moving right under FIND_FOCUS_FROM_RIGHT starts at the far end and searches
            // leftward. Otherwise it starts at 0 and searches rightward. scrollTo clamps x to the
            // scroll range.
            if (direction == View.FOCUS_RIGHT || direction == View.FOCUS_FORWARD) {
                int right = 0;
                if (focusPolicy == PageView.FIND_FOCUS_FROM_RIGHT) {
                    right = getChildAt(0).getRight();
                }
                scrollTo(right, 0);
                
                Rect focused = previouslyFocusedRect;
                if (null == focused) {
                    focused = mTempRect;
                    focused.set(right, top, right, top);
                }
                if (focusPolicy == PageView.FIND_FOCUS_FROM_RIGHT) {
                    result = findFocusInDescendants(View.FOCUS_LEFT, null, focused);
                } else {
                    result = findFocusInDescendants(View.FOCUS_RIGHT, null, focused);
                }
               
            } else {
                // Moving left under FIND_FOCUS_FROM_LEFT starts at 0 searching rightward; any other
                // policy starts at the far end searching leftward.
                int left = 0;
                if (focusPolicy == PageView.FIND_FOCUS_FROM_LEFT) {
                    left = 0;
                } else {
                    left = getChildAt(0).getRight();
                }
                scrollTo(left, 0);
                
                Rect focused = previouslyFocusedRect;
                if (null == focused) {
                    focused = mTempRect;
                    focused.set(left, top, left, top);
                }
                if (focusPolicy == PageView.FIND_FOCUS_FROM_LEFT) {
                    result = findFocusInDescendants(View.FOCUS_RIGHT, null, focused);
                } else {
                    result = findFocusInDescendants(View.FOCUS_LEFT, null, focused);
                }
            }
        }

        return result;
    }

    /**
     * Converts the focused view's drawing rect into this view's coordinates, runs the tile search
     * from it and plays the directional focus sound on success. Returns false when nothing inside
     * has focus or this view itself holds it, which lets arrowScroll fall back to the stock
     * search.
     */
    private boolean findFocusInDescendants(int direction) {
        boolean result = false;

        final View oldFocus = findFocus();
        if (oldFocus != this && null != oldFocus) {
            Rect drawingRect = mTempRect;
            oldFocus.getDrawingRect(drawingRect);
            offsetDescendantRectToMyCoords(oldFocus, drawingRect);
            
            if (findFocusInDescendants(direction, oldFocus, drawingRect)) {
                playSoundEffect(SoundEffectConstants.getContantForFocusDirection(direction));
                result = true;
            }
        }

        return result;
    }

    /**
     * Only left and right are handled. The probe's x is THRESHOLD beyond the old rect's leading
     * edge. Its y is THRESHOLD above the rect's centre for rects in the upper half; otherwise it
     * is THRESHOLD above the midpoint of top and bottom minus REFHEIGHT. Example: rect
     * (100,400)-(300,600) moving right in a 720-high view with REFHEIGHT 100 gives x 350 and y 450
     * - 50 = 400. The caller's drawingRect is reused as scratch and overwritten.
     */
    private boolean findFocusInDescendants(int direction, View oldFocus, Rect drawingRect) {
        boolean result = false;

        if (direction != View.FOCUS_LEFT && direction != View.FOCUS_RIGHT) {
            return result;
        }

        final int x;
        if (direction == View.FOCUS_LEFT) {
            x = drawingRect.left - THRESHOLD;
        } else {
            x = drawingRect.right + THRESHOLD;
        }

        final int y;
        if (drawingRect.centerY() < getHeight()/2) {
            y = drawingRect.centerY() - THRESHOLD;
        } else {
            y = ((drawingRect.top + drawingRect.bottom - MirrorItemView.REFHEIGHT) >> 1) - THRESHOLD;
        }

        final Rect rect = drawingRect;
        final Rect nearestRect = mTempRect2;
        nearestRect.set(0, 0, 0, 0);
        final Iterator<View> iter = getFocusables(direction).iterator();
        View nearestView = null;
        View v = null;
        int distance = Integer.MAX_VALUE;
        // A focusable whose rect contains the probe wins at once. Otherwise the one with the
        // smallest getDistance is kept as the candidate.
        while(iter.hasNext()){
            v = iter.next();
            if (v == oldFocus || v == this) {
                continue;
            }
            v.getDrawingRect(rect);
            offsetDescendantRectToMyCoords(v, rect);
            if (rect.contains(x, y)) {
                // The delta is computed and scrolling starts before requestFocus, and the result
                // is whatever requestFocus returns.
                doScrollX(computeScrollDeltaToGetChildRectOnScreen(rect));
                return v.requestFocus(direction);
            } else {
                int d = getDistance(direction == View.FOCUS_LEFT, x, y, rect);
                if (d < distance) {
                    nearestRect.set(rect);
                    distance = d;
                    nearestView = v;
                }
            }
        }
        // The nearest candidate is accepted only if it extends past the probe in the direction of
        // travel. Tiles lying wholly behind the probe are never chosen, and the method then
        // returns false.
        if (null != nearestView && nearestView != oldFocus) {
            if ((direction == View.FOCUS_LEFT && nearestRect.left < x)
                    || (direction == View.FOCUS_RIGHT && nearestRect.right > x)) {
                doScrollX(computeScrollDeltaToGetChildRectOnScreen(nearestRect));
                result = nearestView.requestFocus(direction);
            }
        }
        return result;
    }

    /**
     * Euclidean distance from the probe to r's near side at r's vertical centre: its right edge
     * when moving left, its left edge when moving right. Example: probe (350,400), r.left 380,
     * centreY 440 gives sqrt(900 + 1600) = 50.
     */
    private int getDistance(boolean left, int x, int y, Rect r) {
        return (int)Math.sqrt(Math.pow(((left) ? r.right : r.left) - x, 2)
                + Math.pow(r.centerY() - y, 2));
    }
    
    /**
     * A zero delta does nothing. initView enables smooth scrolling, so the scroll normally
     * animates with the configured duration.
     */
    private void doScrollX(int delta) {
        if (delta != 0) {
            if (isSmoothScrollingEnabled()) {
                smoothScrollBy(delta, 0);
            } else {
                scrollBy(delta, 0);
            }
        }
    }
    
    /**
     * Scrolls only when the rect sticks out on exactly one side of the band; a rect inside it or
     * overlapping both sides gives 0. Example: band 200 to 1720 and rect 1600 to 1900 give +180,
     * unless the content's right end is reached sooner.
     */
    private int computeScrollDeltaNormal(int width, int screenLeft, int screenRight, Rect r) {
        int scrollDelta = 0;

        if (r.right > screenRight && r.left > screenLeft) {
            if (r.width() > width) {
                // just enough to see left part of high thumbnail
                scrollDelta += (r.left - screenLeft);
            } else {
                // scroll right
                scrollDelta += (r.right - screenRight);
            }

            // make sure we aren't scrolling more than it takes to pull the
            // right hand edge of the clicked child all of the way in
            scrollDelta =  Math.min(scrollDelta, getChildAt(0).getRight() - screenRight);

        } else if (r.left < screenLeft && r.right < screenRight) {
            if (r.width() > width) {
                // just enough to see right part of high thumbnail
                scrollDelta -= (screenRight - r.right);
            } else {
                // scroll left
                scrollDelta -= (screenLeft - r.left);
            }

            // make sure we aren't scrolling any further than the left our
            // clicked child
            scrollDelta = Math.max(scrollDelta, -getScrollX());
        }

        return scrollDelta;
    }
    
    /**
     * Moves the rect's centre to the band's centre. Example: band 200 to 1720 has centre 960, so a
     * rect centred at 1300 gives +340. Positive deltas are capped by the room left before the
     * content's right end, and negative ones by the child's left minus the band's left.
     */
    private int computeScrollDeltaCenter(int width, int left, int right, Rect r) {
        int scrollDelta = 0;
        
        int center = (left+right)/2;
        scrollDelta = r.centerX() - center;
        if (scrollDelta > 0) {
            // make sure we aren't scrolling more than it takes to pull the
            // right hand edge of the clicked child all of the way in
            scrollDelta =  Math.min(scrollDelta, getChildAt(0).getRight() - right);
        } else {
            scrollDelta =  Math.max(scrollDelta, getChildAt(0).getLeft() - left);
        }
        
        return scrollDelta;
    }
    
    private Class<? extends PageView> getPageViewClass(Page data) {
        return PageView.class;
    }

    private PageView createPageView(Class<? extends PageView> clazz) {
        PageView result = null;

        try {
            Constructor<? extends PageView> constructor = clazz.getConstructor(Context.class);
            result = constructor.newInstance(getContext());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        if (null == result) {
            result = new PageView(getContext());
        }

        return result;
    }

    /**
     * Precondition: setData or checkData must already have created the page.
     */
    public boolean requestInitFocus() {
        boolean result = false;

        if (mPage.getChildCount() > 0) {
            result = mPage.getChildAt(0).requestFocus();
        }

        return result;
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
    	return super.requestFocus(direction, previouslyFocusedRect);
    }
    
    /**
     * Scratch rects reused by the focus search. mTempRect holds the old-focus rect or the entry
     * probe rect, and mTempRect2 holds the nearest candidate.
     */
    private Rect mTempRect = new Rect();
    private Rect mTempRect2 = new Rect();


    /**
     * Empties each ItemView tile before detaching all tiles, leaving the PageView itself attached.
     */
    public void removeAllChildView() {
        if (mPage != null) {
            for (int i = 0; i < mPage.getChildCount() ; i++) {
                View child = mPage.getChildAt(i);
                if (child != null && child instanceof ItemView) {
                    ((ItemView) child).removeAllViews();
                }
            }
            mPage.removeAllViews();
        }
    }
    
    public void onResume(){
    	if(mPage != null){
    		mPage.onResume();
    	}
    }

    /**
     * Remembers whether the page was at a scroll edge when a touch began and
     * counts the move events seen while it stays there.
     */
    private final class EdgeJudge {
        boolean atEdge;
        int count;

        /**
         * True when scrollX is 0, or when the viewport's right side reaches the content width.
         * Before layout, when either width is 0 or less, it reports false. Example: viewport 1920
         * and content 3000 count as the right edge from scrollX 1080 on.
         */
        private boolean isPageAtEdge() {
            boolean result = false;

            final int contentWidth = mPage != null ? mPage.getWidth() : 0;
            final int scrollViewWidth = getWidth();
            do {
                if (contentWidth <= 0 || scrollViewWidth <= 0) {
                    break;
                }

                final int scrollX = getScrollX();
                if (scrollX == 0 || scrollViewWidth + scrollX >= contentWidth) {
                    result = true;
                }
            } while (false);

            return result;
        }

        /**
         * Called on move events. It returns true only from the second move on, and only while a
         * gesture that started at an edge is still at one; the first move always yields false.
         * Once the page leaves the edge, atEdge stays false for the rest of the gesture.
         */
        public final boolean isEdgeExceeded() {
            boolean result = true;

            if (atEdge) {
                atEdge = isPageAtEdge();
                count++;
                if (atEdge && count > 1) {
                    return result;
                }
            }

            result = false;

            return result;
        }

        public final void saveEdgeState() {
            atEdge = isPageAtEdge();
            count = 0;
        }
    }
}
