package com.alvilin.common.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A horizontal list for the remote: the adapter's items stand in one row, divided by the divider
 * width; left and right move the selection, and the row scrolls to keep the selected item in
 * view; OK clicks it, a long OK long-clicks it. The selected item is shown selected while the
 * list has focus (or setHasSelected(true)).
 */
public class HorizontalScrollView extends AdapterView<ListAdapter> implements
        View.OnFocusChangeListener {

    private static final int SCROLL_DURATION = 250;

    /** The selection; it is reported to the OnItemSelectedListener when it differs from the last. */
    protected int mCurrentlySelectedAdapterIndex = 0;
    /** The last selection reported; -1 before any. */
    protected int mLastSelectedAdapterIndex = -1;

    private ListAdapter mAdapter;
    private int mDividerWidth;
    private boolean mDataChanged;
    private boolean mHasSelected;
    private final Scroller mScroller;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // an AdapterView takes focus only with items: asked again once they come
            setFocusable(true);
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        setFocusable(true);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setWillNotDraw(false);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        setFocusable(true);
        mCurrentlySelectedAdapterIndex = 0;
        mLastSelectedAdapterIndex = -1;
        mScroller.forceFinished(true);
        scrollTo(0, 0);
        mDataChanged = true;
        requestLayout();
    }

    public void setDividerWidth(int width) {
        mDividerWidth = width;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return getChildAt(mCurrentlySelectedAdapterIndex);
    }

    @Override
    public int getSelectedItemPosition() {
        return mCurrentlySelectedAdapterIndex;
    }

    public int getSelectedChildIndex() {
        return mCurrentlySelectedAdapterIndex;
    }

    /** The view of the item at position, or null. */
    public View getChild(int position) {
        return getChildAt(position);
    }

    public int getCurrentX() {
        return getScrollX();
    }

    @Override
    public void setSelection(int position) {
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
            return;
        }
        mCurrentlySelectedAdapterIndex = position;
        if (getChildCount() > position) {
            showSelection(true);
        }
    }

    /** Shows the selected item selected, or not, whether or not the list has focus. */
    public void setHasSelected(boolean selected) {
        mHasSelected = selected;
        updateSelectedState();
    }

    /** Scrolls to x in SCROLL_DURATION ms. */
    public void scrollTo(int x) {
        int target = clampX(x);
        mScroller.forceFinished(true);
        mScroller.startScroll(getScrollX(), 0, target - getScrollX(), 0, SCROLL_DURATION);
        invalidate();
    }

    public void scrollToNoDuration(int x) {
        mScroller.forceFinished(true);
        scrollTo(clampX(x), 0);
    }

    public void scrollByNoDuration(int dx) {
        scrollToNoDuration(getScrollX() + dx);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mDataChanged) {
            fillChildren();
        }
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            int w = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int h = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(Math.max(height, 0), MeasureSpec.AT_MOST);
            child.measure(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + mDividerWidth;
        }
        if (getChildCount() > 0 && mCurrentlySelectedAdapterIndex >= getChildCount()) {
            mCurrentlySelectedAdapterIndex = getChildCount() - 1;
        }
        if (hasFocus()) {
            // items that came after the focus: show and report the selection now
            showSelection(false);
        } else {
            updateSelectedState();
        }
    }

    private void fillChildren() {
        mDataChanged = false;
        removeAllViewsInLayout();
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View child = mAdapter.getView(i, null, this);
            LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            addViewInLayout(child, -1, lp, true);
            onChildAdded(child, i);
        }
    }

    /** Called for each item view as the row is built. */
    protected void onChildAdded(View child, int position) {
    }

    private int clampX(int x) {
        int max = 0;
        if (getChildCount() > 0) {
            View last = getChildAt(getChildCount() - 1);
            max = Math.max(0, last.getRight() + getPaddingRight() - getWidth());
        }
        return Math.max(0, Math.min(x, max));
    }

    /** Marks the selected item, scrolls it into view and reports it when it changed. */
    private void showSelection(boolean scroll) {
        View selected = getSelectedView();
        updateSelectedState();
        if (selected != null && scroll) {
            int left = selected.getLeft() - getPaddingLeft();
            int right = selected.getRight() + getPaddingRight() - getWidth();
            if (left < getScrollX()) {
                scrollTo(left);
            } else if (right > getScrollX()) {
                scrollTo(right);
            }
        }
        if (mCurrentlySelectedAdapterIndex != mLastSelectedAdapterIndex && selected != null) {
            mLastSelectedAdapterIndex = mCurrentlySelectedAdapterIndex;
            OnItemSelectedListener listener = getOnItemSelectedListener();
            if (listener != null) {
                listener.onItemSelected(this, selected, mCurrentlySelectedAdapterIndex,
                        mAdapter.getItemId(mCurrentlySelectedAdapterIndex));
            }
        }
    }

    /** Clears the selected state of every child, before the selection moves by an offset. */
    public void resetChildSelected() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(false);
        }
    }

    /** Changes only the items whose state changes, as the framework's lists do (a relayout keeps an item's own inner selection). */
    private void updateSelectedState() {
        boolean show = hasFocus() || mHasSelected;
        for (int i = 0; i < getChildCount(); i++) {
            boolean selected = show && i == mCurrentlySelectedAdapterIndex;
            if (getChildAt(i).isSelected() != selected) {
                getChildAt(i).setSelected(selected);
            }
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        onFocusChange(this, gainFocus);
    }

    /** Focus in shows (and reports) the selection; focus out only stops showing it. */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && getChildCount() > 0) {
            if (mCurrentlySelectedAdapterIndex < 0
                    || mCurrentlySelectedAdapterIndex >= getChildCount()) {
                mCurrentlySelectedAdapterIndex = 0;
            }
            showSelection(true);
        } else {
            updateSelectedState();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (mCurrentlySelectedAdapterIndex > 0) {
                    setSelection(mCurrentlySelectedAdapterIndex - 1);
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mCurrentlySelectedAdapterIndex < getChildCount() - 1) {
                    setSelection(mCurrentlySelectedAdapterIndex + 1);
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                event.startTracking();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        View selected = getSelectedView();
        OnItemLongClickListener listener = getOnItemLongClickListener();
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && selected != null && listener != null) {
            return listener.onItemLongClick(this, selected, mCurrentlySelectedAdapterIndex,
                    mAdapter.getItemId(mCurrentlySelectedAdapterIndex));
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            View selected = getSelectedView();
            if (selected != null && !event.isCanceled()) {
                performItemClick(selected, mCurrentlySelectedAdapterIndex,
                        mAdapter.getItemId(mCurrentlySelectedAdapterIndex));
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
