/*
 * Builds a row of tabs from a list of pages, keeps one tab marked selected, and reports the
 * selected index to a TabChangeListener. setTabs inflates one tab per page into the inner
 * LinearLayout. replace, remove and insert then edit the page list and the matching child in
 * place, keeping mTabCount equal to the number of tabs. Selection follows focus: a tab that gains
 * focus runs onFocusChange, which calls notifyTabChanged to update mSelectedView, mCurrentTabIndex
 * and the listener. D-pad keys along the row's orientation go through findFocus, which keeps focus
 * among this layout's children, and requestChildFocus records whether focus came from outside the
 * row.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.doule.video.R;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.widget.SmoothFocusHelper;
import com.alvilin.common.widget.SmoothFocusLayout;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.launcher.model.Page;

import java.util.List;

/**
 * Hosts a row of tabs and provides methods to control and manage them.
 */
public class SlideTabLayout extends SmoothFocusLayout implements View.OnClickListener, View.OnFocusChangeListener,
        View.OnKeyListener {
    private static final String TAG = "SlideTabLayout";
    private LayoutInflater mInflater;
    private LinearLayout mLinear;
    private View mSelectedView;
    private TabChangeListener mListener;
    /**
     * True when the view focused just before a tab took focus was not a direct child of the tab
     * row; onFocusChange reads it.
     */
    private boolean mFocusFromOutside = false;
    private List<Page> mTabsPage;
    /**
     * Number of tabs, or -1 before setTabs; with -1, setCurrentTab rejects every index, because no
     * index is both at least 0 and below -1.
     */
    private int mTabCount = -1;
    /**
     * Index last reported by notifyTabChanged, or -1 when none has been; setTabs resets it without
     * telling the listener.
     */
    private int mCurrentTabIndex = -1;

    public SlideTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public SlideTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideTabLayout(Context context) {
        this(context, null, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLinear = (LinearLayout) findViewById(R.id.tab_linear);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // This runs before super.requestChildFocus updates the focus chain, so findFocus still
        // returns the view that is losing focus. indexOfChild gives -1 for any view that is not a
        // direct tab, including a view nested inside a tab.
        mFocusFromOutside = mLinear.indexOfChild(getRootView().findFocus()) < 0;
        // Passes the stored selected tab to setSelectedView again before the focus moves.
        setSelectedView(mSelectedView);
        super.requestChildFocus(child, focused);
    }

    public void setOnTabChangedListener(TabChangeListener listener) {
        mListener = listener;
    }

    public void setTabs(List<Page> pages) {
        LinearLayout linear = mLinear;
        int updateLength = pages != null ? pages.size() : 0;
        mTabsPage = pages;

        // removeAllViewsInLayout drops the old tabs without an immediate layout request; the
        // addView calls below request one.
        linear.removeAllViewsInLayout();

        mSelectedView = null;
        setSelectedView(null);
        mCurrentTabIndex = -1;

        if (pages != null && updateLength != 0) {
            mTabCount = updateLength;
            // A single page gets a tab that is not focusable and has no listeners, so it only
            // displays; with two or more pages every tab is focusable.
            boolean scrollableTab = updateLength > 1;

            int i = 0;
            View tab;
            for (; i < updateLength; i++) {
                tab = createTab(pages.get(i), scrollableTab);
                linear.addView(tab);
                // Only the first tab is marked selected. mCurrentTabIndex stays -1 and the
                // listener is not called, so getCurrentTab returns -1 until focus or setCurrentTab
                // picks a tab. For three pages, mTabCount becomes 3 and tab 0 is shown as
                // selected.
                if (i == 0) {
                    mSelectedView = tab;
                    mSelectedView.setSelected(true);
                    setSelectedView(mSelectedView);
                }
            }
        } else {
            mTabCount = 0;
        }
    }

    public void replace(int index, Page page) {
        List<Page> list = mTabsPage;
        if (list != null && index >= 0 && index < list.size()) {
            list.set(index, page);
            // update tab item
            LinearLayout tab = (LinearLayout) getTab(index);
            SlideTabView tabItem = (SlideTabView) tab.findViewById(R.id.tab_item);
            if (tabItem != null) {
                tabItem.updatePageData(page);
            }
        }
    }

    public void remove(int index, Page page) {
        List<Page> list = mTabsPage;
        if (index >= 0 && index < list.size()) {
            list.remove(index);
            // Keeps mTabCount in step so setCurrentTab bounds stay correct.
            mTabCount--;
            mLinear.removeViewAt(index);
        }
    }

    public void insert(int index, Page page) {
        List<Page> list = mTabsPage;
        if (index >= 0 && index <= list.size()) {
            list.add(index, page);
            mTabCount++;
            // Inserted tabs are always built focusable, with listeners, whatever the count; a
            // display-only first tab (a single page) becomes one of them too.
            mLinear.addView(createTab(page, true), index);
            View first = mLinear.getChildAt(0);
            first.setFocusable(true);
            first.setOnKeyListener(this);
            first.setOnFocusChangeListener(this);
        }
    }

    /**
     * Changing current tab if tab at specified index is not current tab.
     *
     * @param index
     */
    public void setCurrentTab(int index) {
        // Bounds come from mTabCount, not from the child count. Example: with three tabs, index 3
        // is logged and ignored.
        if (index < 0 || index >= mTabCount) {
            Log.w(TAG, "invalid tab index: " + index + ", max index: " + mTabCount);
            return;
        }

        LinearLayout linear = mLinear;
        // Three cases follow, chosen by where focus is now: nowhere, on a tab, or elsewhere in the
        // window.
        View focused = getRootView().findFocus();
        if (focused == null) {
            // change focus view, onFocusChange will trigger tab change.
            linear.getChildAt(index).requestFocus();
        } else {
            int focusIndex = linear.indexOfChild(focused);
            if (focusIndex >= 0) {
                // focus the specified tab if it isn't focused yet.
                if (focusIndex != index) {
                    linear.getChildAt(index).requestFocus();
                } else {
                    // The requested tab already holds focus, so no tab change is sent; only an
                    // unset current index is filled in.
                    if (mCurrentTabIndex == -1) {
                        mCurrentTabIndex = 0;
                    }
                }
            } else {
                // Focus is outside the row, so it stays where it is and the selection is moved
                // directly; nothing happens when the index is already current.
                if (mCurrentTabIndex != index) {
                    if (mSelectedView != null) {
                        mSelectedView.setSelected(false);
                    }
                    notifyTabChanged(linear.getChildAt(index));
                }
            }
        }
    }

    public int getCurrentTab() {
        return mCurrentTabIndex;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Losing focus changes nothing; the tab stays selected until another tab is chosen.
        if (hasFocus) {
            View last = mSelectedView;
            if (mFocusFromOutside && last != null) {
                // focus entered from outside, keep the selected tab.
                return;
            }
            // Focusing the tab that is already selected sends no change.
            if (last != view) {
                if (last != null) {
                    last.setSelected(false);
                }
                notifyTabChanged(view);
            }
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // key up is not handled here.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            return false;
        }
        // Only the two keys along the row's orientation are taken over; keys across it return
        // false and fall through to default focus handling, which can leave the row.
        if (mLinear.getOrientation() == LinearLayout.HORIZONTAL) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                return findFocus(view, FOCUS_LEFT);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return findFocus(view, FOCUS_RIGHT);
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                return findFocus(view, FOCUS_UP);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                return findFocus(view, FOCUS_DOWN);
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // focusing the clicked tab triggers the tab change.
        v.requestFocus();
    }

    /**
     * The selected state and setSelectedView are updated on every call, but the listener fires
     * only when the tab's position from indexOfChild differs from the stored index.
     */
    private void notifyTabChanged(View view) {
        mSelectedView = view;
        mSelectedView.setSelected(true);
        setSelectedView(mSelectedView);
        int index = mLinear.indexOfChild(mSelectedView);
        if (index != mCurrentTabIndex) {
            mCurrentTabIndex = index;
            if (mListener != null) {
                mListener.onTabChange(this, mSelectedView, index);
            }
        }
    }

    private boolean findFocus(View view, int direction) {
        // While the base layout is animating, keys are swallowed and focus does not move.
        if (!isAnimating()) {
            View next = focusSearch(view, direction);
            // A candidate outside this layout is refused, so focus never leaves through these
            // keys; the sound plays only when the focus request succeeds.
            if (next != null && SmoothFocusHelper.isChildOf(this, next)) {
                if (next.requestFocus(direction)) {
                    playSoundEffect(SoundEffectConstants.getContantForFocusDirection(direction));
                }
            }
        }
        // Always reports the key as handled, even when focus did not move.
        return true;
    }

    private View createTab(Page page, boolean isScrollableTab) {
        // Inflated against mLinear so the tab gets matching layout params, but not attached; the
        // caller adds it.
        LinearLayout tab = (LinearLayout) mInflater.inflate(R.layout.launcher_tab_item, mLinear, false);
        SlideTabView tabItem = (SlideTabView) tab.findViewById(R.id.tab_item);
        ImageView tabIcon = (ImageView) tab.findViewById(R.id.tab_icon);

        if (!isScrollableTab) {
            tab.setFocusable(false);
            tab.setFocusableInTouchMode(false);
        } else {
            tab.setOnKeyListener(this);
            tab.setOnFocusChangeListener(this);
        }

        tabItem.updatePageData(page);

        // The icon is hidden only when both image fields are blank; otherwise both fields go to
        // the image provider and the icon is shown.
        if (StringUtil.isBlank(page.subjectBackground) && StringUtil.isBlank(page.background)) {
            tabIcon.setVisibility(View.GONE);
        } else {
            ImageFetcher.getProvider(getContext()).displayImageWithFallback(page.background, page.subjectBackground, tabIcon, true);
            tabIcon.setVisibility(View.VISIBLE);
            tabIcon.postInvalidate();
        }

        ViewScaler.scaleLayoutIndependently(tabItem);
        return tab;
    }

    private View getTab(int index) {
        // Returns null for an out-of-range index instead of throwing.
        if (index >= 0 && index < mLinear.getChildCount()) {
            return mLinear.getChildAt(index);
        }
        return null;
    }

    public interface TabChangeListener {
        void onTabChange(SlideTabLayout tabHost, View tab, int index);
    }
}
