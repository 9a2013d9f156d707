package com.alvilin.livevideo.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A vertical list of rows (each holding an HListView) that its subclass moves through: it
 * selects a row with requestSelect and scrolls with smoothScrollTo. Left, right and OK go to the
 * selected row's HListView. The scroll state (scrolling, idle) is told to a listener, which can
 * hold back images while the rows move.
 */
public class VerticalListView extends AdapterView<ListAdapter> {

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_SCROLLING = 1;

    public interface OnScrollStateChangedListener {
        void onScrollStateChanged(VerticalListView view, int scrollState);
    }

    private ListAdapter mAdapter;
    private int mSelected;
    private boolean mDataChanged;
    private boolean mScrolling;
    private OnScrollStateChangedListener mScrollListener;
    private final Scroller mScroller;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public VerticalListView(Context context, AttributeSet attrs) {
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
        mDataChanged = true;
        requestLayout();
    }

    public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) {
        mScrollListener = listener;
    }

    @Override
    public View getSelectedView() {
        return getChildAt(mSelected);
    }

    @Override
    public int getSelectedItemPosition() {
        return mSelected;
    }

    @Override
    public void setSelection(int position) {
        requestSelect(position);
    }

    /** Selects the row at position and reports it to the OnItemSelectedListener. */
    public void requestSelect(int position) {
        mSelected = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        View view = getSelectedView();
        OnItemSelectedListener listener = getOnItemSelectedListener();
        if (view != null && listener != null) {
            listener.onItemSelected(this, view, position, mAdapter.getItemId(position));
        }
    }

    /** Scrolls so that y is the top of the view, in duration ms (0: at once). */
    public void smoothScrollTo(int y, int duration) {
        int max = 0;
        if (getChildCount() > 0) {
            max = Math.max(0, getChildAt(getChildCount() - 1).getBottom() + getPaddingBottom()
                    - getHeight());
        }
        int target = Math.max(0, Math.min(y, max));
        mScroller.forceFinished(true);
        if (duration <= 0) {
            scrollTo(0, target);
            setScrolling(false);
            return;
        }
        setScrolling(true);
        mScroller.startScroll(0, getScrollY(), 0, target - getScrollY(), duration);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(0, mScroller.getCurrY());
            postInvalidate();
        } else if (mScrolling) {
            setScrolling(false);
        }
    }

    private void setScrolling(boolean scrolling) {
        if (mScrolling != scrolling) {
            mScrolling = scrolling;
            if (mScrollListener != null) {
                mScrollListener.onScrollStateChanged(this,
                        scrolling ? SCROLL_STATE_SCROLLING : SCROLL_STATE_IDLE);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mDataChanged) {
            mDataChanged = false;
            removeAllViewsInLayout();
            if (mAdapter != null) {
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    View child = mAdapter.getView(i, null, this);
                    LayoutParams lp = child.getLayoutParams();
                    if (lp == null) {
                        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    }
                    addViewInLayout(child, -1, lp, true);
                }
            }
        }
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            int h = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), y, getPaddingLeft() + child.getMeasuredWidth(),
                    y + child.getMeasuredHeight());
            child.setSelected(i == mSelected);
            y += child.getMeasuredHeight();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        HListView row = selectedRow();
        if (row != null && row.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        HListView row = selectedRow();
        if (row != null && row.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /** The HListView of the selected row (the row itself or inside it), or null. */
    private HListView selectedRow() {
        return findRow(getSelectedView());
    }

    private static HListView findRow(View view) {
        if (view instanceof HListView) {
            return (HListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                HListView row = findRow(group.getChildAt(i));
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }
}
