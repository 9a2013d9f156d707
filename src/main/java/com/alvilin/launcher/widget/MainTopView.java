/*
 * Top-level launcher screen that keeps a tab strip, a paged content area and a status bar in step
 * with a Pages model. The insert, remove and replace callbacks update mPages first and then apply
 * the same change to the pager and tab layout. Tab and page selection listeners move each other
 * until both show the same index, and notifyPageSelected then moves the active state from the old
 * PageFrame to the new one. onResume and onPause pass the host state to the current page and the
 * status bar; onDestroy detaches everything and removes this view from its parent.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewManager;
import android.widget.RelativeLayout;

import com.doule.video.R;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.widget.ToastPopup;
import com.alvilin.launcher.model.Page;
import com.alvilin.launcher.model.Pages;
import com.alvilin.launcher.util.ItemLinkUtil;
import com.alvilin.mediacenter.player.AbsMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class MainTopView extends RelativeLayout implements 
                                     ViewPager.OnPageChangeListener, SlideTabLayout.TabChangeListener {

    private static final String TAG = "MainTopView";
    private SlideTabLayout mTabLayout;
    private SlideViewPager mPager;
    private StatusBar mStatus;
    /**
     * Local copy of the model; the page-count bounds checks and handleBack read it.
     */
    private final Pages mPages = new Pages();
    /**
     * The page last made active, kept so it can be deactivated when another page is selected.
     */
    private PageFrame mCurrPage;
    /**
     * Passed as the first argument to changePageState on the current page.
     */
    private boolean mIsResume = false;
    
    public MainTopView(Context context) {
        this(context, null);
    }
    
    public MainTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTabLayout = (SlideTabLayout) findViewById(R.id.tab);
        mPager = (SlideViewPager) findViewById(R.id.content);
        mStatus = (StatusBar) findViewById(R.id.status);
        
        mTabLayout.setOnTabChangedListener(this);
        mPager.setOnPageChangeListener(this);
        // Loads the default background before any page data arrives.
        refreshBackground();
    }
    
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Focus entering this view goes to the pager, not the tab strip.
        return mPager.requestFocus(direction, previouslyFocusedRect);
    }

    public void onResume() {
        mIsResume = true;
        
        if (mCurrPage != null) {
            mCurrPage.changePageState(mIsResume, false);
        }
        mStatus.onResume();
        // While paused the background bitmap may have been recycled; in that case the default
        // image is loaded, not the stored background string.
        if (this.getBackground() != null && this.getBackground() instanceof BitmapDrawable) {
            BitmapDrawable drawable = (BitmapDrawable)this.getBackground();
            Bitmap bitmap = drawable.getBitmap();
            if(bitmap == null || bitmap.isRecycled()) {
                Log.d(TAG, "this.getBackground()  =======null                  refreshBackground");
                refreshBackground();
            }
        }
    }
    
    public void onPause() {
        mIsResume = false;
        if (mCurrPage != null) {
            mCurrPage.changePageState(mIsResume, false);
        }
        mStatus.onPause();
    }
    
    public void onDestroy() {
        // Listeners are removed first so that emptying the pager below cannot call back into this
        // view while it is being torn down. The parent must be a ViewManager. Afterwards the child
        // fields are null, and methods that use them must not be called.
        mTabLayout.setOnTabChangedListener(null);
        mPager.setOnPageChangeListener(null);
        mTabLayout.registerOrUnregister(false);
        final ArrayList<Page> empty = new ArrayList<Page>(0);
        mPager.setPageData(empty);
        mPages.clearPages();
        removeAllViewsInLayout();
        ((ViewManager) getParent()).removeView(this);
        mTabLayout = null;
        mPager = null;
        mStatus = null;
        mCurrPage = null;
    }
    
    public void onNetworkStateChanged(boolean isAvailable) {
        LogUtil.info(TAG, "&&&&&& onNetworkStateChanged: " + isAvailable);
    }
    
    public void onError() {
        LogUtil.verbose(TAG, "&&&&&& onError");
        ToastPopup.show(this, R.string.loading_failed);
    }
    
    public void onRefreshAllPages(Pages pages) {
        LogUtil.launchVerbose(TAG, "&&&&&& onRefreshAllPages: " + pages);
        setVisibility(View.GONE);
        refreshAllPages(pages);
        setVisibility(View.VISIBLE);
    }
    
    public void onRefreshBackground(String background) {
        LogUtil.launchVerbose(TAG, "&&&&&& onRefreshBackground: " + background);
        refreshBackground(background);
    }
    
    public void onRefreshLayout(Pages pages) {
        LogUtil.verbose(TAG, "&&&&&& onRefreshLayout: " + pages);
        refreshLayout(pages);
    }
    
    public void onReplacePage(int which, Page page) {
        LogUtil.verbose(TAG, "&&&&&& onReplacePage: " + which + "  " + page);
        // Replace and remove accept indexes 0 to count-1, while insert also accepts count so a
        // page can be appended; with 3 pages, insert at 3 appends, but remove at 3 is ignored.
        if (which < 0 || which >= mPages.getPageCount()) {
            return;
        }
        mPages.replacePage(which, page);
        mPager.replace(which, page);
        mTabLayout.replace(which, page);
    }
    
    public void onRemovePage(int which, Page page) {
        LogUtil.verbose(TAG, "&&&&&& onRemovePage: " + which + "  " + page);
        if (which < 0 || which >= mPages.getPageCount()) {
            return;
        }
        // Focus moves before the removal because autoMoveFocus compares which with the pager's
        // still-current index.
        autoMoveFocus(which);
        mPages.removePage(which);
        mPager.remove(which, page);
        mTabLayout.remove(which, page);
    }
    
    public void onInsertPage(int which, Page page) {
        LogUtil.verbose(TAG, "&&&&&& onInsertPage: " + which + "  " + page);
        if (which < 0 || which > mPages.getPageCount()) {
            return;
        }
        mPages.insertPage(which, page);
        mPager.insert(which, page);
        mTabLayout.insert(which, page);
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
        
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        
    }

    @Override
    public void onPageSelected(int position) {
        SlideTabLayout tab = mTabLayout;
        // Either the tab is moved to match the pager, or, when it already matches, the selection
        // is complete and the pages are notified. If setCurrentTab reports back through
        // onTabChange, that call finds the pager already on this index and notifies then.
        if (tab.getCurrentTab() != position) {
            tab.setCurrentTab(position);        	
        } else {
            notifyPageSelected(position);
        }
    }

    @Override
    public void onTabChange(SlideTabLayout host, View tab, int which) {
        // Uses the tab layout's current index rather than the which argument, and mirrors
        // onPageSelected in the other direction.
        int whichCurr = mTabLayout.getCurrentTab();
        if (mPager.getCurrentItem() != whichCurr) {
            mPager.setCurrentItem(whichCurr);
        } else {
            notifyPageSelected(whichCurr);
        }
    }
    
    /**
     * With no pages, back is not handled. Otherwise the first back moves focus to the tabs and the
     * next returns to tab 0. Once the tabs have focus on tab 0 it returns false, leaving back to
     * the caller.
     */
    public boolean handleBack() {
        boolean handle = false;
        if (mPages.getPages().size() == 0) {
            return handle;
        }
        SlideTabLayout tab = mTabLayout;
        if (!tab.hasFocus()) {
            tab.requestFocus();
            handle = true;
        } else if (tab.getCurrentTab() != 0) {
            handle = true;
            tab.setCurrentTab(0);
        }
        return handle;
    }
    
    protected void refreshBackground() {
        ItemLinkUtil.loadDefaultImage(getContext(), this);
    }
    
    private void notifyPageSelected(int which) {
        if (mCurrPage != null) {
            // The old page is deactivated with (false, true) before the new one gets the host
            // state. The status bar is hidden when the new page has its own.
            mCurrPage.changePageState(false, true);
        }
        PageFrame page = mPager.getCurrentView();
        mCurrPage = page;
        if (page != null) {
            page.changePageState(mIsResume, true);
            mStatus.setVisibility(page.hasCustomStatusBar() ? GONE : VISIBLE);
        }
    }
    
    private void refreshAllPages(Pages newPages) {
        // The model is copied and the background and layout applied before the pager and tabs get
        // the data. Focus then goes to page 0, and the resulting current page is notified last.
        mPages.copyFrom(newPages);
        refreshBackground(newPages.background);
        refreshLayout(newPages);
        final List<Page> data = newPages.getPages();
        mPager.setPageData(data);
        mTabLayout.setTabs(data);
        autoMoveFocusToTab0(data.size() == 1);
        notifyPageSelected(mPager.getCurrentItem());
    }
    
    private void refreshBackground(String background) {
        if (!StringUtil.isBlank(background)) {
            mPages.setBackground(background);
            ItemLinkUtil.loadImage(getContext(), this, background);
        }
    }
    
    /**
     * copyLayout stores the layout fields in mPages. The tab strip and status bar then take their
     * heights and paddings from those fields exactly as assigned below.
     */
    private void refreshLayout(Pages pages) {
        mPages.copyLayout(pages);
        SlideTabLayout tab = mTabLayout;
        LayoutParams p = (LayoutParams) tab.getLayoutParams();
        p.width = LayoutParams.MATCH_PARENT;
        p.height = pages.columns;
        tab.setLayoutParams(p);
        tab.setPadding(pages.rows, pages.spacing, pages.rows, pages.spacing);
        
        StatusBar status = mStatus;
        p = (LayoutParams) status.getLayoutParams();
        p.width = LayoutParams.MATCH_PARENT;
        p.height = pages.marginLeft;
        status.setLayoutParams(p);
        status.setPadding(pages.marginTop, pages.marginRight, pages.marginTop, pages.marginRight);
    }
    
    private void autoMoveFocus(int which) {
        // Acts only when the page being removed is the current one and not the first. Example:
        // removing current page 2 selects page 1, through the pager if it has focus, otherwise
        // through the tab strip; removing page 0 changes nothing.
        if (which <= 0 || mPager.getCurrentItem() != which) {
            return;
        }
        if (mPager.hasFocus()) {
            mPager.setCurrentItem(which - 1);
        } else {
            mTabLayout.setCurrentTab(which -1);
        }        
    }
    
    private void autoMoveFocusToTab0(boolean single) {
        if (mPager == null || mTabLayout == null) {
            return;
        }
        mPager.setCurrentItem(0);
        // With a single page the tab strip is made unfocusable and the page takes the initial
        // focus. Otherwise focus goes to the tabs. When isWeboxDevice() is true and in touch mode,
        // requestFocusFromTouch runs first, since a plain requestFocus in touch mode fails for
        // views not focusable in touch mode.
        if (single) {
            mTabLayout.setFocusable(false);
            mPager.getCurrentView().requestInitFocus();
        } else {
            if (AbsMediaPlayer.isWeboxDevice() && mTabLayout.isInTouchMode()) {
                mTabLayout.requestFocusFromTouch();
            }
            mTabLayout.requestFocus();
        }
    }
}
