/*
 * Hosts a single PageView child, created in setData, inside a horizontal scroller, and steers
 * D-pad focus and touch across it. For horizontal focus moves, onRequestFocusInDescendants and
 * arrowScroll route to a custom search. That search probes a point THRESHOLD pixels past the old
 * focus edge and picks the focusable that contains it or lies nearest to it. Then
 * computeScrollDeltaToGetChildRectOnScreen scrolls that item into an inset band. On touch,
 * dispatchTouchEvent records on ACTION_DOWN whether the gesture began at a scroll edge, and
 * onTouchEvent consults EdgeJudge on each move. mIsShowing and mStatus are kept so they can be
 * replayed onto a newly created child.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.alvilin.launcher.model.Page;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class PageScrollView extends HorizontalScrollView {
	private static final String TAG = "PageScrollView";
	
	/**
	 * Used three ways: as the probe offset past the old focus edge, as extra height in the
	 * synthetic focus point, and (plus 150) as the inset of the on-screen band.
	 */
	private static final int THRESHOLD = 50;

	private EdgeJudge mEdgeJudge = new EdgeJudge();

	private PageView mPage;
	
	private ViewGroup mStatus;

	private boolean mIsShowing;

	/**
	 * Shared scratch rects; mTempRect is overwritten during focus search, so callers must not rely
	 * on its contents afterwards.
	 */
	private Rect mTempRect = new Rect();

	private Rect mTempRect2 = new Rect();

	public PageScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public PageScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PageScrollView(Context context) {
		this(context, null);
	}
	
	@Override
	protected boolean onRequestFocusInDescendants(int direction,
			Rect previouslyFocusedRect) {
		boolean result;
		// Only horizontal and forward/backward entries use the scroll-to-end search; vertical
		// entries keep the default behaviour.
		switch (direction) {
		case FOCUS_LEFT:
		case FOCUS_RIGHT:
		case FOCUS_FORWARD:
		case FOCUS_BACKWARD:
			result = scrollAndFindFocus(direction, previouslyFocusedRect);
			break;
		default:
			result = super.onRequestFocusInDescendants(direction,
					previouslyFocusedRect);
			break;
		}
		return result;
	}
	
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mPage != null) {
			mPage.changeScrollState(this.getWidth(), oldl, l);
		}
	}

	/**
	 * Sampling the edge state on ACTION_DOWN fixes, for the whole gesture, whether it started at
	 * an edge.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mEdgeJudge.resetEdge();
		}
		return super.dispatchTouchEvent(ev);
	}

	public boolean onTouchEvent(MotionEvent ev) {
		// The superclass always processes the event, so scrolling still happens; the return value
		// only reports moves as consumed until EdgeJudge confirms an edge.
		super.onTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			return !mEdgeJudge.isEdgeConfirmed();
		}
		return false;
	}

	protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
		int delta = 0;
		if (getChildCount() == 0)
			return delta;
		int width = getWidth();
		int screenLeft = getScrollX();
		int screenRight = screenLeft + width;
		int fadingEdge = getHorizontalFadingEdgeLength();
		// Example: width 1000 and scrollX 0 give a band of 200..800, before any fading-edge inset.
		screenLeft = screenLeft + THRESHOLD + 150;
		screenRight = screenRight - THRESHOLD - 150;
		// The fading-edge inset applies only on sides where the rect is not flush with the child's
		// bounds.
		if (rect.left > 0) {
			screenLeft += fadingEdge;
		}
		if (rect.right < getChildAt(0).getWidth()) {
			screenRight -= fadingEdge;
		}
		if (mPage != null && mPage.needFocusInCenter()) {
			delta = computeScrollDeltaCenter(width, screenLeft, screenRight, rect);
		} else {
			delta = computeScrollDeltaNormal(width, screenLeft, screenRight, rect);
		}
		return delta;
	}

	public boolean arrowScroll(int direction) {
		// The custom search runs first, and the superclass is tried only if it fails; the page is
		// told about the arrow either way.
		boolean handle = findFocusInDescendants(direction) || super.arrowScroll(direction);
		if (mPage != null) {
			mPage.onArrowScroll(direction);
		}
		return handle;
	}

	public void setScrollX(int x) {
		// Resets to 0 first, so x is an absolute target reached through the relative doScrollX,
		// animated when smooth scrolling is on.
		scrollTo(0, 0);
		doScrollX(x);
	}

	void changePageState(boolean show, boolean scroll) {
		// The flag is stored so a PageView created later in setData receives the same state.
		mIsShowing = show;
		if (mPage != null) {
			mPage.changePageState(show);
		}
		if (!show && scroll) {
			scrollTo(0, 0);
		}
	}

	boolean scroll(int x) {
		// Returns whether a smooth scroll was started; a target equal to the current offset does
		// nothing.
		if (x != getScrollX()) {
			smoothScrollTo(x, 0);
			return true;
		}
		return false;
	}

	void setData(Page page) {
		Class<? extends PageView> pageClass = getPageViewClass(page);
		// The existing child is reused when its class matches; otherwise it is cleared, replaced
		// and given the stored show state and status container before data is set.
		if (mPage == null || mPage.getClass() != pageClass) {
			if (mPage != null) {
				mPage.clear(true);
			}
			mPage = createPageView(pageClass);
			mPage.changePageState(mIsShowing);
			mPage.setCustomStatusBarContainer(mStatus);
			removeAllViews();
			addView(mPage);
		}
		mPage.setData(page);
	}

	void clear() {
		if (mPage != null) {
			mPage.clear(true);
		}
	}

	boolean hasCustomStatusBar() {
		return mPage != null ? mPage.hasCustomStatusBar() : false;
	}

	void setCustomStatusBarContainer(ViewGroup statusContainer) {
		mStatus = statusContainer;
		if (mPage != null) {
			mPage.setCustomStatusBarContainer(statusContainer);
		}
	}

	private void initView() {
		// Skips this view's own drawing; only children draw.
		setWillNotDraw(true);
		setSmoothScrollingEnabled(true);
	}

	private boolean scrollAndFindFocus(int direction, Rect previouslyFocusedRect) {
		boolean handle = false;
		if (mPage != null) {
			int focusPolocy = mPage.getFocusPolicyWhenShown();
			// Example: height 400 gives a synthetic focus point at y 250.
			final int focusCenter = THRESHOLD + getHeight() / 2;
			if (direction == FOCUS_RIGHT || direction == FOCUS_FORWARD) {
				// Under FIND_FOCUS_FROM_RIGHT, entering forward starts at the far right end and searches
				// leftward. Otherwise it starts at 0 and searches rightward.
				int scrollX = focusPolocy == PageView.FIND_FOCUS_FROM_RIGHT ? getChildAt(0).getRight() : 0;
				scrollTo(scrollX, 0);
				// When no previous rect is given, a zero-width rect at the scrolled-to x stands in
				// as the search origin.
				if (previouslyFocusedRect == null) {
					previouslyFocusedRect = mTempRect;
					previouslyFocusedRect.set(scrollX, focusCenter, scrollX, focusCenter);
				}
				handle = focusPolocy == PageView.FIND_FOCUS_FROM_RIGHT ? findFocusInDescendants(View.FOCUS_LEFT,
						null, previouslyFocusedRect) : findFocusInDescendants(View.FOCUS_RIGHT, null,
						previouslyFocusedRect);
			} else {
				// Under FIND_FOCUS_FROM_LEFT, entering backward still starts at 0 and searches rightward.
				// Otherwise it starts at the right end.
				int scrollX = focusPolocy == PageView.FIND_FOCUS_FROM_LEFT ? 0 : getChildAt(0).getRight();
				scrollTo(scrollX, 0);
				if (previouslyFocusedRect == null) {
					previouslyFocusedRect = mTempRect;
					previouslyFocusedRect.set(scrollX, focusCenter, scrollX, focusCenter);
				}
				handle = focusPolocy == PageView.FIND_FOCUS_FROM_LEFT ? findFocusInDescendants(View.FOCUS_RIGHT,
						null, previouslyFocusedRect) : findFocusInDescendants(View.FOCUS_LEFT, null,
						previouslyFocusedRect);
			}
		}
		return handle;
	}

	private boolean findFocusInDescendants(int direction) {
		boolean found = false;
		View oldFocus = findFocus();
		// Runs only when a descendant holds focus; its drawing rect is mapped into this view's
		// coordinates before searching.
		if (oldFocus != this && oldFocus != null) {
			final Rect previouslyFocusedRect = mTempRect;
			oldFocus.getDrawingRect(previouslyFocusedRect);
			offsetDescendantRectToMyCoords(oldFocus, previouslyFocusedRect);
			found = findFocusInDescendants(direction, oldFocus, previouslyFocusedRect);
			if (found) {
				playSoundEffect(SoundEffectConstants.getContantForFocusDirection(direction));
			}
		}
		return found;
	}

	private boolean findFocusInDescendants(int direction, View oldFocus, Rect previouslyFocusedRect) {
		boolean found = false;
		// Only LEFT and RIGHT are searched; any other direction returns false without scrolling.
		if (direction != FOCUS_LEFT && direction != FOCUS_RIGHT) {
			return found;
		} else {
			int edge, fadingEdge;
			if (direction == FOCUS_LEFT) {
				edge = previouslyFocusedRect.left;
				fadingEdge = -THRESHOLD;
			} else {
				edge = previouslyFocusedRect.right;
				fadingEdge = THRESHOLD;
			}
			// Example: old focus left at 300 moving LEFT gives a probe x of 250. edge and
			// edgeCenter are read here because the loop below reuses previouslyFocusedRect for
			// each candidate.
			edge += fadingEdge;
			int edgeCenter = previouslyFocusedRect.centerY();
			int minDistance = Integer.MAX_VALUE;
			final Rect deltaRect = mTempRect2;
			deltaRect.set(0, 0, 0, 0);
			View nextFocus = null;
			ArrayList<View> focusables = getFocusables(direction);
			for (View v : focusables) {
				if (v != oldFocus && v != this) {
					v.getDrawingRect(previouslyFocusedRect);
					offsetDescendantRectToMyCoords(v, previouslyFocusedRect);
					// A candidate containing the probe point wins at once, ending the
					// nearest-distance search.
					if (previouslyFocusedRect.contains(edge, edgeCenter)) {
						int delta = computeScrollDeltaToGetChildRectOnScreen(previouslyFocusedRect);
						doScrollX(delta);
						found = v.requestFocus(direction);
						return found;
					}
					boolean isLeft = direction == FOCUS_LEFT;
					int distance = getDistance(isLeft, edge, edgeCenter, previouslyFocusedRect);
					if (distance < minDistance) {
						minDistance = distance;
						nextFocus = v;
						deltaRect.set(previouslyFocusedRect);
					}
				}
			}
			// The nearest candidate is accepted only if it reaches past the probe in the move
			// direction. Example: moving RIGHT with probe 650, a candidate whose right edge is 600
			// is rejected.
			if (nextFocus != null && nextFocus != oldFocus) {
				if (direction == FOCUS_LEFT && deltaRect.left < edge
						|| direction == FOCUS_RIGHT && deltaRect.right > edge) {
					int delta = computeScrollDeltaToGetChildRectOnScreen(deltaRect);
					doScrollX(delta);
					found = nextFocus.requestFocus(direction);
				}
			}
			return found;
		}
	}

	private int getDistance(boolean left, int edgeX, int edgeCenterY, Rect rect) {
		// Euclidean distance from the probe to the near side of the rect (its right side when
		// moving left), measured at the rect's vertical centre and truncated to int.
		return (int) Math.sqrt(Math.pow((left ? rect.right : rect.left) - edgeX, 2) + Math.pow(rect.centerY() - edgeCenterY, 2));
	}

	private void doScrollX(int delta) {
		// A zero delta is skipped, so no scroll animation starts when the target is already in
		// place.
		if (delta != 0) {
			if (isSmoothScrollingEnabled()) {
				smoothScrollBy(delta, 0);
			} else {
				scrollBy(delta, 0);
			}
		}
	}

	private int computeScrollDeltaNormal(int screenWidth, int screenLeft, int screenRight, Rect rect) {
		int delta = 0;
		// Scrolls only when the rect sticks out of one side of the band and not the other.
		// Example: band right 800 and rect 850..900 give delta 100, capped by the child's right
		// minus 800; rects wider than the screen align their leading edge instead.
		if (rect.right > screenRight && rect.left > screenLeft) {
			int maxScrollAmount = getChildAt(0).getRight() - screenRight;
			delta += (rect.width() > screenWidth) ? (rect.left - screenLeft)
					: (rect.right - screenRight);
			delta = Math.min(delta, maxScrollAmount);
		} else if (rect.left < screenLeft && rect.right < screenRight) {
			int maxScrollAmount = -getScrollX();
			delta -= rect.width() > screenWidth ? (screenRight - rect.right) : (screenLeft - rect.left);
			delta = Math.max(delta, maxScrollAmount);
		}
		return delta;
	}

	private int computeScrollDeltaCenter(int screenWidth, int screenLeft, int screenRight, Rect rect) {
		// Example: band 200..800 has centre 500, so a rect centred at 700 gives delta 200, then it
		// is clamped so the child's end is not scrolled past the band.
		int center = (screenLeft + screenRight) / 2;
		int rectCenter = rect.centerX();
		int delta = rectCenter - center;
		if (delta > 0) {
			int maxScrollAmount = getChildAt(0).getRight() - screenRight;
			delta = Math.min(delta, maxScrollAmount);
		} else {
			int maxScrollAmount = getChildAt(0).getLeft() - screenLeft;
			delta = Math.max(delta, maxScrollAmount);
		}
		return delta;
	}

	private Class<? extends PageView> getPageViewClass(Page page) {
		// The page argument is ignored; every page gets a plain PageView.
		return PageView.class;
	}

	@SuppressWarnings("unchecked")
	private PageView createPageView(Class<? extends PageView> clazz) {
		PageView view = null;
		try {
			// Needs a public constructor taking only a Context; any reflection failure is printed
			// and falls back to a plain PageView, so the result is never null.
			Constructor<? extends PageView> constructor = (Constructor<? extends PageView>) clazz
					.getConstructor(Context.class);
			view = constructor.newInstance(getContext());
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

		if (view == null) {
			view = new PageView(getContext());
		}
		return view;
	}

	public boolean requestInitFocus() {
		boolean res = false;
		// Requires setData to have run first, since mPage is dereferenced without a null check.
		if (mPage.getChildCount() > 0) {
			res = mPage.getChildAt(0).requestFocus();
		}
		return res;
	}

	/**
	 * Confirms an edge only when the gesture began at one and this view is still at one from the
	 * second move check on; once it leaves the edge, moves are not confirmed until the next
	 * ACTION_DOWN.
	 */
	final private class EdgeJudge {
		boolean wasAtEdge;
		int edgeCheckCount;

		private EdgeJudge() {

		}

		private boolean isAtEdge() {
			boolean ret = false;
			int pageWidth = mPage != null ? mPage.getWidth() : 0;
			int viewWidth = getWidth();
			// With no page or before layout, a zero width counts as not at an edge.
			if (pageWidth > 0 && viewWidth > 0) {
				int scrollX = getScrollX();
				ret = (scrollX == 0 || (scrollX + viewWidth >= pageWidth));
			}
			return ret;
		}

		public final boolean isEdgeConfirmed() {
			if (wasAtEdge) {
				wasAtEdge = isAtEdge();
			} else {
				return false;
			}
			edgeCheckCount++;
			return wasAtEdge && edgeCheckCount > 1;
		}

		public final void resetEdge() {
			wasAtEdge = isAtEdge();
			edgeCheckCount = 0;
		}
	}
}
