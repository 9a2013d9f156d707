/*
 * Builds a row of text tabs inside the child LinearLayout tab_linear, keeps at most one of them
 * selected and reports changes through OnTabChangeListener. setTabs, insert and remove keep the
 * label list, the child views and the selected index lined up. Selection follows focus: each tab's
 * focus listener calls notifyTabChanged, while setCurrentTab either moves focus to a tab or, when
 * focus is elsewhere, selects the tab directly. Arrow keys along the row go through onKey and
 * findFocus, which step by the selected index and keep focus inside this layout. requestChildFocus
 * records whether focus came from outside the row, and onFocusChange uses that to decide whether
 * to keep the old selection.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvilin.common.widget.SmoothFocusHelper;
import com.alvilin.common.widget.SmoothFocusLayout;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.R;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends SmoothFocusLayout implements View.OnClickListener, 
        View.OnFocusChangeListener, View.OnKeyListener {
    private static final String TAG = "SlideTabLayout";
    private OnTabChangeListener mListener;
    private LinearLayout mLinear;
    private LayoutInflater mInflater;
    /**
     * Layout that createTab inflates for each tab; setTabs(list, id) replaces it for that call's
     * tabs and for every later insert.
     */
    private int mTabLayout = R.layout.my_fav_tab;
    /**
     * Maximum width given to newly created tabs; 0 or less leaves them unlimited. Tabs that
     * already exist keep their width.
     */
    private int mMaxTabWidth = 0;
    // true when focus entered the tab row from a view outside of it
    private boolean mFocusFromOutside = false;
    /**
     * Labels in the same order as the children of mLinear; remove and insert change both together
     * so positions match.
     */
    private List<String> mTabsPage = new ArrayList<String>();
    /**
     * Kept equal to the number of tabs; setCurrentTab range-checks against it.
     */
    private int mTabCount = 0;
    /**
     * Index of the selected tab among mLinear's children, or -1 when no tab is selected.
     */
    private int mCurrentTabIndex = -1;
    /**
     * Tab currently marked selected; null whenever mCurrentTabIndex is -1.
     */
    private View mSelectedView;

    public TabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public TabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public TabLayout(Context context) {
        this(context, null, 0);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Tabs are added to this child, not to the layout itself, so the inflated content must
        // contain a LinearLayout with this id before setTabs is called.
        mLinear = (LinearLayout) findViewById(R.id.tab_linear);
    }
    
    @Override
    public void requestChildFocus(View child, View focused) {
        // Runs before super passes the request up, while findFocus still reports the view that
        // held focus before this request; indexOfChild gives -1 both for a view outside the row
        // and for null.
        mFocusFromOutside = mLinear.indexOfChild(getRootView().findFocus()) < 0;
        super.requestChildFocus(child, focused);
    }
    
    /**
     * Set the listener.
     * @param listener
     */
    public void setOnTabChangedListener(OnTabChangeListener listener) {
        mListener = listener;
    }
    
    public void setTabs(List<String> list, int tablayoutId) {
        mTabLayout = tablayoutId;
        setTabs(list);
    }
    
    public void setMaxTabWidth(int width) {
        mMaxTabWidth = width;
    }

	/**
     * 
     * @param list tab labels
     */
    public void setTabs(List<String> list) {
        LinearLayout linear = mLinear;
        // A null or empty list leaves zero tabs. The selection is cleared and the index is reset
        // to -1 without calling the listener. The caller's list itself is kept, and remove and
        // insert later change it; a null list is kept as an empty list of its own.
        int length = list != null ? list.size() : 0;
        mTabsPage = list != null ? list : new ArrayList<String>();
        linear.removeAllViewsInLayout();
        mSelectedView = null;
        setSelectedView(null);
        mCurrentTabIndex = -1;
        if (list != null && length != 0) {
            mTabCount = length;
            for (int i = 0; i < length; ++i) {
                linear.addView(createTab(list.get(i)));
            }
        } else {
            mTabCount = 0;
        }
    }

    public void remove(int index, String s) {
    	// The index must name an existing tab; an out-of-range call does nothing.
    	if(index<0 || index>=mTabsPage.size()){
    		return;	
    	}else{
    		mTabsPage.remove(index);
    		mTabCount --;
    		mLinear.removeViewAt(index);
    		// Tabs after the removed one shift left, so the stored index follows them: with tab 3
    		// selected, removing tab 1 leaves the same tab selected at index 2. Removing the
    		// selected tab itself clears the selection without calling the listener.
    		if (index < mCurrentTabIndex) {
    			mCurrentTabIndex --;
    		} else if (index == mCurrentTabIndex) {
    			mSelectedView = null;
    			setSelectedView(null);
    			mCurrentTabIndex = -1;
    		}
    	}
    }

	public void insert(int index, String s) {
		// The index may equal the size, which appends after the last tab.
		if(index<0 || index>mTabsPage.size()){
    		return;	
    	}else{
    		mTabsPage.add(index, s);
    		mTabCount ++;
    		mLinear.addView(createTab(s), index);
    		// A tab inserted at or before the selected one pushes it right: with 2 selected,
    		// inserting at 2 gives 3, so the same tab stays selected.
    		if (index <= mCurrentTabIndex) {
    			mCurrentTabIndex ++;
    		}
    	}
	}
    
    /**
     * 
     * @param index tab index
     */
    public void setCurrentTab(int index) {
        if (index < 0 || index >= mTabCount) {
            Log.w(TAG, "invalid tab index: " + index +", max index: " + mTabCount);
            return;
        }
        LinearLayout linear = mLinear;
        // Three cases follow: nothing focused, focus inside the row, or focus elsewhere. In the
        // first two the tab only gets focus and onFocusChange updates the selection. In the last
        // the tab is selected directly and focus stays on the other view.
        View focused = getRootView().findFocus();
        if (focused == null) {
            linear.getChildAt(index).requestFocus();
            return;
        }
        int i = linear.indexOfChild(focused);
        if (i >= 0) {
            if (i != index) {
                linear.getChildAt(index).requestFocus();
            }
        } else if (mCurrentTabIndex != index) {
            if (mSelectedView != null) {
                mSelectedView.setSelected(false);
            }
            notifyTabChanged(linear.getChildAt(index));
        }
    }
    
    public int getCurrentTab() {
    	return mCurrentTabIndex;
    }

    @Override
    public void onFocusChange(View view, boolean has) {
        // Losing focus changes nothing, so the selected tab stays marked while focus is elsewhere.
        if (has) {
            View selected = mSelectedView;
            // When focus re-enters the row, an existing selection is kept even if focus lands on a
            // different tab; only a row with no selection adopts the focused tab.
            if (mFocusFromOutside) {
                if (selected != null) {
                    return;
                }
            } else {
                // Inside the row, the selection moves along with focus.
                if (selected == view) {
                    return;
                }
                if (selected != null) {
                    selected.setSelected(false);
                }
            }
            notifyTabChanged(view);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        // Key-down and repeated key-down events both move focus, so holding an arrow steps through
        // the tabs; ACTION_UP is ignored.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            // Only the arrows along the row's orientation are handled; any other key returns false
            // and goes through normal dispatch.
            if (mLinear.getOrientation() == LinearLayout.HORIZONTAL) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    handled = findFocus(v, View.FOCUS_LEFT);
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    handled = findFocus(v, View.FOCUS_RIGHT);
                }
            } else {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    handled = findFocus(v, View.FOCUS_UP);
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    handled = findFocus(v, View.FOCUS_DOWN);
                }
            }
        }
        return handled;
    }
    
    /**
     * Clicking a tab moves the focus onto it.
     */
    @Override
    public void onClick(View v) {
        v.requestFocus();
    }

    /**
     *notify tab changed 
     * 
     * @param selected
     */
    private void notifyTabChanged(View selected) {
        // The view is marked and recorded before its index is read. The listener runs only when
        // the index differs, so choosing the already selected tab again is silent.
        mSelectedView = selected;
        selected.setSelected(true);
        setSelectedView(selected);
        int index = mLinear.indexOfChild(mSelectedView);
        if (index != mCurrentTabIndex) {
            mCurrentTabIndex = index;
            if (mListener != null) {
                mListener.onTabChange(this, selected, index);
            }
        }
    }

    private boolean findFocus(View v, int direction) {
        // While the layout is animating, the key is still consumed but focus stays where it is.
        if (!isAnimating()) {
            View focused = null;
            boolean isLeft = (direction == FOCUS_LEFT);
            // Horizontal moves step from the selected index rather than by screen position: with
            // no selection, right goes to tab 0 and left finds nothing. At either end, and for
            // vertical rows, the normal focus search is used instead.
            if ((isLeft || (direction == FOCUS_RIGHT)) && mLinear != null) {
                if (isLeft) {
                    if (mCurrentTabIndex > 0) {
                        focused = mLinear.getChildAt(mCurrentTabIndex - 1);
                    }
                } else {
                    if (mCurrentTabIndex < mTabsPage.size() - 1) {
                        focused = mLinear.getChildAt(mCurrentTabIndex + 1);
                    }
                }
            }
            if (focused == null) {
                focused = focusSearch(v, direction);
            }
            // A target outside this layout is rejected, so arrow keys never move focus out of the
            // tab row; the sound plays only when requestFocus succeeds.
            if (focused != null && SmoothFocusHelper.isChildOf(this, focused) && focused.requestFocus()) {
                playSoundEffect(SoundEffectConstants.getContantForFocusDirection(direction));
            }
        }
        // Always true, so onKey consumes the arrow key even when focus did not move.
        return true;
    }
    private TextView createTab(String string) {
        // Inflating against mLinear without attaching gives the tab layout params that fit the
        // row; addView attaches it later. The label is also stored as the tag.
        TextView view = (TextView) mInflater.inflate(mTabLayout, mLinear, false);
        view.setOnKeyListener(this);
        view.setOnFocusChangeListener(this);
        view.setText(string);
        view.setTag(string);
        ViewScaler.scaleLayoutIndependently(view);
        if (mMaxTabWidth > 0) {
        	view.setMaxWidth(mMaxTabWidth);
        }
        return view;
    }
    
    public interface OnTabChangeListener {
        void onTabChange(TabLayout layout, 
                View tab,
                int tabIndex);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applies the remembered selection again when the view is attached to a window.
        if (mSelectedView != null) {
            setSelectedView(mSelectedView);
        }
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
