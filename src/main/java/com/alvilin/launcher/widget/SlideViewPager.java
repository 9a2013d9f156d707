/*
 * Pages through PageFrame views built from Page data, one per page, using FramePagerAdapter, whose
 * frames list is the single record of pages. setPageData inflates the frames and installs a new
 * adapter. replace, remove, insert and clear then edit that list in place and call
 * notifyDataSetChanged, and getItemPosition lets the pager drop or move frames by identity.
 * setAdapter accepts only FramePagerAdapter and clears the previous adapter's frames before
 * switching. Key and touch dispatch are overridden so unhandled left and right key-downs are
 * consumed and touch moves the children refuse go to the pager's own onTouchEvent.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.doule.video.R;
import com.alvilin.launcher.model.Page;

import java.util.ArrayList;
import java.util.List;

public class SlideViewPager extends ViewPager {
    private static final String TAG = "SlideViewPager";
    private LayoutInflater mInflater;
    private FramePagerAdapter<PageFrame> mAdapter;
    /**
     * Set after a move event that nothing consumed; while true, events skip the children and go to
     * onTouchEvent until a non-move event arrives.
     */
    private boolean mBlockMoveAction = false;

    public SlideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public SlideViewPager(Context context) {
        this(context, null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = super.dispatchKeyEvent(event);

        // Only key-downs that the children and super left unhandled are consumed, so left and
        // right presses never escape the pager; key-ups and other keys return the super result.
        if (!handled && event.getAction() == KeyEvent.ACTION_DOWN) {
            // consume unhandled left and right key downs
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return true;
            }
        }

        return handled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean dispatched = false;

        try {
            if (!mBlockMoveAction) {
                dispatched = super.dispatchTouchEvent(ev);
                if (!dispatched && ev.getAction() == MotionEvent.ACTION_MOVE) {
                    mBlockMoveAction = true;
                }
            } else {
                // The children are bypassed here; the first non-move event, such as up or cancel,
                // ends the blocking.
                dispatched = onTouchEvent(ev);
                if (ev.getAction() != MotionEvent.ACTION_MOVE) {
                    mBlockMoveAction = false;
                }
            }
        } catch (Exception e) {
            // ignore exceptions thrown while dispatching
        }
        // If dispatch threw, false is returned.
        return dispatched;
    }

    public void setPageData(List<Page> pages) {
        List<PageFrame> frames = new ArrayList<PageFrame>();
        for (Page data : pages) {
            frames.add(createPage(mInflater, data));
        }
        // setAdapter clears the current adapter's frames before the new list takes over.
        setAdapter(new FramePagerAdapter<PageFrame>(frames));
    }

    public void replace(int index, Page page) {
        PageFrame view = getView(index);
        if (view != null) {
            // update frame data
            view.setData(page);
        }
    }

    public void remove(int index, Page page) {
        List<PageFrame> frames = getViewList();
        if (frames != null && index >= 0 && index < frames.size() ) {
            // The removed frame is cleared before the adapter is told; getItemPosition then
            // returns POSITION_NONE for it, so the pager destroys its view.
            frames.remove(index).clear();
            
            mAdapter.notifyDataSetChanged();
        }
    }

    public void insert(int index, Page page) {
        List<PageFrame> frames = getViewList();
        if (frames != null && index >= 0 && index <= frames.size() ) {
            // The index may equal the size, which appends the new frame.
            frames.add(index, createPage(mInflater, page));
            
            mAdapter.notifyDataSetChanged();
        }
    }

    public void clear() {
        List<PageFrame> frames = getViewList();
        if (frames != null) {
            // Each frame is cleared, from last to first, before the list is emptied.
            for (int i = frames.size() - 1; i >= 0; i--) {
                frames.get(i).clear();
            }
            frames.clear();
            mAdapter.notifyDataSetChanged();
        }
    }

    public PageFrame getCurrentView() {
        return getView(getCurrentItem());
    }

    public PageFrame getView(int index) {
        List<PageFrame> frames = getViewList();
        if (frames != null && index >= 0 && index < frames.size()) {
            return frames.get(index);
        }
        return null;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        if (!(adapter instanceof FramePagerAdapter<?>)) {
            throw new IllegalArgumentException("SlideViewPager only support MyPagerAdapter.");
        }
        // Runs before mAdapter is replaced, so it empties the old adapter's frames; when no
        // adapter exists yet it does nothing.
        clear();
        mAdapter = (FramePagerAdapter<PageFrame>) adapter;
        super.setAdapter(adapter);
    }

    private List<PageFrame> getViewList() {
        return mAdapter != null ? mAdapter.frames : null;
    }

    private PageFrame createPage(LayoutInflater inflater, Page page) {
        // Inflated with no parent; instantiateItem attaches it to the pager.
        final PageFrame frame = (PageFrame) inflater.inflate(R.layout.launcher_layout_page, null, false);
        frame.setData(page);
        return frame;
    }

    final class FramePagerAdapter<T extends PageFrame> extends PagerAdapter {
        public List<T> frames;

        public FramePagerAdapter(List<T> items) {
            frames = items;
        }

        @Override
        public final void destroyItem(View container, int position, Object object) {
            // Positions past the list end are logged rather than thrown; the given view is removed.
            if (position > frames.size() - 1) {
                Log.w(TAG, "destroyItem failed: " + position);
            }
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public final int getItemPosition(Object object) {
            int index = frames.indexOf(object);
            // Frames still in the list report their current index and removed frames report
            // POSITION_NONE, so notifyDataSetChanged moves or destroys views to match.
            return index >= 0 ? index : POSITION_NONE;
        }

        @Override
        public final void finishUpdate(View container) {
        }

        @Override
        public final int getCount() {
            return frames.size();
        }

        @Override
        public final Object instantiateItem(View container, int position) {
            View view = null;

            // An out-of-range position returns null with a warning; otherwise the frame itself is
            // added and used as the page key, which matches the identity test in isViewFromObject.
            if (position > frames.size() - 1) {
                Log.w(TAG, "instantiateItem failed: " + position);
            } else {
                view = frames.get(position);
                ((ViewPager) container).addView(view, 0);
            }

            return view;
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public final void restoreState(Parcelable p, ClassLoader c) {
        }

        @Override
        public final Parcelable saveState() {
            // Nothing is saved, so the pager restores no adapter state.
            return null;
        }

        @Override
        public final void startUpdate(View container) {
        }
    }
}
