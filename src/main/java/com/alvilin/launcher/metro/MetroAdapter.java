/*
 * Feeds a ViewPager with one MetroFragment per Page and keeps it in step with a SlideTabLayout in
 * both directions. getItem builds each fragment once and caches it by position; instantiateItem
 * adds it to the FragmentManager without a container and attaches its view to the pager by hand,
 * while destroyItem only tells the fragment it left the screen. setPages, replacePage, insertPage
 * and removePage change data and tabs and call notifyDataSetChanged. currentPosition tracks the
 * selected page and decides which fragment receives changed data through checkPage.
 */
package com.alvilin.launcher.metro;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.alvilin.launcher.model.Page;
import com.alvilin.launcher.widget.SlideTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MetroAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, SlideTabLayout.TabChangeListener{

    private final String tag = "MetroAdapter";
    
    private Context context;
    
    /**
     * Fragments keyed by adapter position, filled by getItem and reused by every later call for
     * that position.
     */
    private HashMap<Integer, Fragment> fragments = new HashMap<Integer, Fragment>();
    
    private FragmentManager fragmentManager;
    
    /**
     * True only while onTabChange moves the pager, letting onPageSelected tell tab-driven
     * selections from swipes.
     */
    private boolean ignoreTabChange;
    
    private ViewPager viewPager;
    
    private SlideTabLayout tabLayout;
    
    private List<Page> pages;
    
    private int currentPosition = 0;
    
    /**
     * 标示metro page信息是否改变
     */
    private boolean pagesChanged = false; 
    /**
     * Bound to the thread that builds the adapter; runs the delayed checkPage posted by
     * onTabChange.
     */
    private Handler handler = new Handler();
    
    /**
     * Registers itself with both the pager and the tab layout, so a selection made in either one
     * is mirrored in the other.
     */
    public MetroAdapter(FragmentActivity context, ViewPager viewPager, SlideTabLayout tabLayout) {
        super(context.getSupportFragmentManager());
        fragmentManager = context.getSupportFragmentManager();
        this.context = context;
        this.viewPager = viewPager;
        this.tabLayout = tabLayout;
        this.viewPager.setOnPageChangeListener(this);
        this.tabLayout.setOnTabChangedListener(this);
    }
    
    /**
     * A list equal to the current one is ignored; otherwise the pager refreshes and the fragment
     * at currentPosition is rechecked against its new page.
     */
    public void setPages(List<Page> pages) {
        if (pages != null && !pages.equals(this.pages)) {
            this.pages = pages;
            notifyDataSetChanged();
            checkCurrentPage();
        }
    }
    
    /**
     * Exceptions, including an index outside the list, are caught and logged. The fragment at
     * currentPosition gets isReplace false and is rechecked against the new page right after.
     * Other pages swap at once.
     */
    public void replacePage(int index, Page page) {
        try {
            if (pages == null || ((pages != null) && !pages.get(index).equals(page))) {
                if(pages == null) {
                    pages = new ArrayList<Page>();
                }
                pages.set(index, page);
                if (fragments != null) {
                    Fragment fragment = fragments.get(index);
                    if (fragment != null && (fragment instanceof MetroFragment)) {
                        ((MetroFragment) fragment).replacePage(index == currentPosition ? false : true, page);
                    }
                }
                if (tabLayout != null) {
                    tabLayout.replace(index, page);
                }
                if (index == currentPosition) {
                    checkCurrentPage();
                }
                // Makes the next onTabChange post a delayed checkPage for whichever fragment is
                // current at that time.
                pagesChanged = true;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public void insertPage(int index, Page page) {
        if(pages == null) {
            pages = new ArrayList<Page>();
        }
        Log.d(tag,"insetPage~~");
        try {
            if (tabLayout != null) {
                tabLayout.insert(index, page);
                tabLayout.requestLayout();
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removePage(int index, Page page) {
        // Only indexes inside the current list are handled; larger ones do nothing.
        if(pages != null && index < pages.size()) {
            Log.d(tag,"removePage~~");
            try {
                // 取出指定位置的fragment，判断是否是metro fragment
                if (fragments != null) {
                    Fragment fragment = fragments.get(index);
                    if (fragment != null && (fragment instanceof MetroFragment)) {
                        // Dropping the cached entry means a later getItem for this position builds
                        // a new fragment from pages.
                        fragments.remove(index);
                    }
                }
                if (tabLayout != null) {
                    tabLayout.remove(index, page);
                    tabLayout.requestLayout();
                }
                // 调用这个接口刷新整个adapter
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns the cached fragment or creates one whose arguments, page and index, are read back in
     * MetroFragment.onCreateView. Position 0 is marked to take focus once its view exists. With no
     * list it returns null; an index outside the list throws.
     */
    @Override
    public Fragment getItem(int position) {
        Log.d("MetroFragment","getItem~~~~~~~~"+position);
        Fragment fragment = fragments.get(new Integer(position));
        Page data = null;
        if(pages != null) {
            data = pages.get(position);
        }
        if (fragment == null && data != null) {
            Bundle args = new Bundle();
            args.putParcelable("page", data);
            args.putInt("index", position);
            fragment = Fragment.instantiate(context, MetroFragment.class.getName(), args);
            fragments.put(new Integer(position), fragment);
            if (position == 0 && fragment != null) {
                ((MetroFragment) fragment).requestFocus();
            }
        }
        return fragment;
    }
    
    /**
     * The superclass is not called: the fragment stays added and cached and its view stays in the
     * container; only its item backgrounds are reset.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.d("MetroFragment", "destroyItem~~~~~~~~" + position);
        Fragment fragment = getItem(position);
        if (fragment != null && fragment instanceof MetroFragment) {
            ((MetroFragment) fragment).onDestroyItemView();
        }
    }
    
    /**
     * The fragment is added without a container id, and executePendingTransactions runs that
     * transaction at once so onCreateView has produced a view before it is attached here.
     * commitAllowingStateLoss lets this run even after the activity saved its state. The parent
     * check keeps a view already in the container from being added twice.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getItem(position);
        Log.d("MetroFragment", "instantiateItem~~~~~~~~" + position + (fragment == null));
        if (fragment == null) {
            return null;
        }
        if (fragment instanceof MetroFragment) {
            ((MetroFragment) fragment).onInstantiateView();
        }
        if (!fragment.isAdded()) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(fragment, fragment.getClass().getSimpleName());
            ft.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
        if (fragment.getView() != null && fragment.getView().getParent() == null) {
            container.addView(fragment.getView());
        }
        return fragment;
    }
    
    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Keeps the tab strip on the selected page, then lets the selected fragment compare its data
     * with pages; a position without a cached fragment throws there and is only logged.
     * currentPosition is updated last so the previous position is still known below.
     */
    @Override
    public void onPageSelected(final int position) {
        if(tabLayout.getCurrentTab() != position) {
            tabLayout.setCurrentTab(position);
        }
        Log.d("MetroFragment","onPageSelected~~~~~~~~"+position);
        try {
            MetroFragment fragment = (MetroFragment)fragments.get(position);
            fragment.checkPage(pages.get(position));
        } catch (Exception e) {
            Log.e(tag, "fragments = " + fragments +  "mPages = " + pages);
            e.printStackTrace();
        }
        // Tab-driven moves to the left scroll both the new and the previous page back to their
        // start, e.g. a jump from tab 3 to tab 1 sends fragments 1 and 3 to x 0.
        if(ignoreTabChange) {
            if(position < this.currentPosition) {
                MetroFragment fragment = (MetroFragment)fragments.get(new Integer(position));
                
                if(fragment != null){
                    fragment.scrollToLeft();
                }
                MetroFragment previousFragment = (MetroFragment)fragments.get(new Integer(currentPosition));
                if(previousFragment != null){
                    previousFragment.scrollToLeft();
                }
            }
        }

        this.currentPosition = position;
    }

    /**
     * The page is captured at the position current before the pager moves, and checkPage runs with
     * it 500 ms later. The flag is then raised around setCurrentItem so selections the pager
     * reports during that call count as tab-driven.
     */
    @Override
    public void onTabChange(SlideTabLayout parent, View view, int index) {
        try {
            if (pagesChanged) {
                pagesChanged = false;
                if (fragments != null) {
                    final Fragment fragment = fragments.get(new Integer(currentPosition));
                    if (fragment != null && (fragment instanceof MetroFragment)) {
                        final Page page = pages.get(currentPosition);
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                ((MetroFragment) fragment).checkPage(page);
                            }
                        }, 500);
                    }
                }
            }
            int currentTab = tabLayout.getCurrentTab();
            ignoreTabChange = true;
            if(viewPager.getCurrentItem() != currentTab){
                viewPager.setCurrentItem(currentTab);
            }
            ignoreTabChange = false;
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * The guard counts cached fragments, not keys: with three cached and currentPosition 2 it
     * proceeds, and a missing entry at that key ends in a caught exception.
     */
    public void resetCurrentFragment() {
        try {
            if (fragments.size() > currentPosition) {
                MetroFragment fragment = (MetroFragment)fragments.get(currentPosition);
                fragment.resetLastIndex();
                
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Needs at least one cached fragment and one page; checkPage then updates the view only when a
     * replace is pending or the data differs.
     */
    public void checkCurrentPage() {
        try {
            if(fragments.size() > 0 && pages != null && pages.size() > 0) {
                MetroFragment fragment = (MetroFragment)fragments.get(currentPosition);
                fragment.checkPage(pages.get(currentPosition));
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
