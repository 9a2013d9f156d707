/*
 * Shows one Page inside a PageScrollView in the metro ViewPager, driven by MetroAdapter as well as
 * by the fragment lifecycle. The adapter calls onInstantiateView and onDestroyItemView as the page
 * enters and leaves the pager, which flip mShowingSelf, and pushes new data through replacePage
 * and checkPage, coordinated by the mIsReplace flag. The root view is inflated once and reused on
 * every onCreateView, while each view creation starts a work thread whose RecycleHandler recycles
 * item bitmaps only while the page is off screen.
 */
package com.alvilin.launcher.metro;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.doule.video.R;
import com.alvilin.common.Launcher;
import com.alvilin.launcher.metro.view.PageScrollView;
import com.alvilin.launcher.model.ItemData;
import com.alvilin.launcher.model.Page;

import java.util.List;

public class MetroFragment extends Fragment {
    
    private final String TAG = "MetroFragment";

    private final int MSG_RECYCLE_BITMAPS = 1;
    
    private final String UN_DESTORY_LABEL = "影视";
    
    private PageScrollView mPageScrollView;
    
    private RecycleHandler mWorkHandler;
    
    private HandlerThread mWorkThread;
    
    private Page mPageData;
    
    private int mIndex = -1;
    
    /**
     * Set by requestFocus before the view exists; consumed by onCreateView or replacePage, which
     * post the focus request 100 ms later.
     */
    private boolean mAutoFocus = false;
    
    private Handler handler;
    
    /**
     * Set by replacePage; when true, the next checkPage applies its page even if equal and clears
     * the flag.
     */
    private boolean mIsReplace = false;
    
    private View mRootView;
    
    /**
     * Volatile because RecycleHandler reads it on the work thread while the adapter writes it on
     * the main thread.
     */
    private volatile boolean mShowingSelf = false;
     
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated once per fragment; later calls reuse the same tree.
        if(mRootView == null) {
            mRootView = inflater.inflate(R.layout.metro_layout, container, false);
        }
        
        ViewGroup parent = (ViewGroup)mRootView.getParent();
        // A reused root still inside its old parent is detached by clearing that parent, since a
        // view can have only one parent.
        if(parent != null) {
            parent.removeAllViews();
        }
        mPageScrollView = (PageScrollView)mRootView.findViewById(R.id.page_scrollview);
        mPageData = getArguments().getParcelable("page");
        mIndex = getArguments().getInt("index");
        Log.d(TAG,"onCreateView~~~~~~~~"+mPageData.label);
        mPageScrollView.setData(mPageData);
        mPageScrollView.setCurrentIndex(mIndex);
        // Each view creation starts its own thread; onDestroyView quits it.
        mWorkThread = new HandlerThread("WorkThread");
        mWorkThread.start();
        mWorkHandler = new RecycleHandler(mWorkThread.getLooper());
        handler = new Handler();
        if(mAutoFocus) {
            mAutoFocus = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPageScrollView != null) {
                        mPageScrollView.requestFocus();
                    }
                }
            }, 100);
        }
        return mRootView;
    }
    
    /**
     * Marks the page as on screen so RecycleHandler skips recycling, then calls getView on every
     * item with the hosting activity.
     */
    public void onInstantiateView() {
        Log.d(TAG,"onInstantiateView~~~~~~~~"+(mPageData == null ? "" : mPageData.label));
        mShowingSelf = true;
        if (mPageData != null) {
            List<ItemData> views = mPageData.getItems();
            for (ItemData item : views) {
                item.getView(this.getActivity());
            }
        }
    }

    public void onDestroyItemView() {
        Log.d(TAG,"onDestroyItemView~~~~~~~~"+ mPageData.label);
        mShowingSelf = false;
        List<ItemData> views = mPageData.getItems();
        for (ItemData item : views) {
            item.resetBackgroundBitmap();
        }
    }
    
    public void resetLastIndex() {
        if (mPageScrollView != null) {
            mPageScrollView.resetLastIndex(false);
        }
    }
    
    /**
     * The scroll view's last index is always reset first. With a pending replace the page goes to
     * setData even if equal, e.g. after replacePage(true, p) a later checkPage(p) sets p again;
     * otherwise the view changes only when there is no data yet or the page differs.
     */
    public void checkPage(Page page) {
        if(mPageScrollView != null) {
            mPageScrollView.resetLastIndex(true);
        }
        if (mIsReplace) {
            mIsReplace = false;
            if (page != null) {
                mPageData = page;
            }
            if (mPageScrollView != null) {
                mPageScrollView.setData(page);
            }
        } else {
            if (mPageData == null || (page != null && !mPageData.equals(page))) {
                mPageData = page;
                if (mPageScrollView != null) {
                    mPageScrollView.setData(page);
                }
            }
        }
    }

    /**
     * isReplace is false for the page currently on screen; checkPage applies the change.
     */
    public void replacePage(boolean isReplace, Page page) {
        mIsReplace = isReplace;
        // Off-screen pages take the new data at once; for the page on screen only a pending auto
        // focus is handled, and the data waits for checkPage.
        try {
             if (!mPageData.equals(page)) {
                Log.d(TAG, "replacePage~~~~~~~~" + mPageData.label);
                if (isReplace) {
                    mPageData = page;
                    mPageScrollView.setData(page);
                } else if (mAutoFocus) {
                    mAutoFocus = false;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPageScrollView.requestFocus();
                        }
                    }, 100);
                    
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume~~~~~~~~"+mPageData.label);
        // Lets the scroll view compare its contents with mPageData each time the fragment resumes.
        if (mPageScrollView != null && mPageData != null) {
            mPageScrollView.checkData(mPageData);
            mPageScrollView.onResume();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy~~~~~~~~"+mPageData.label);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG,"onDestroyView~~~~~~~~"+mPageData.label);
        if (mPageScrollView != null) {
            mPageScrollView.removeAllChildView();
        }
        if (mWorkThread != null) {
            mWorkThread.quit();
        }
    }
    
    
    public void scrollToLeft() {
        mPageScrollView.smoothScrollTo(0, 0);
    }
    
    public void requestFocus() {
        mAutoFocus = true;
    }
    
    private final class RecycleHandler extends Handler {

        public RecycleHandler(Looper looper) {
            super(looper);
        }
        /**
         * mShowingSelf is read before each item, so if the page comes back on screen mid-loop the
         * remaining items keep their bitmaps.
         */
        @Override
        public final void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_RECYCLE_BITMAPS:
                    if (mPageData != null) {
                        List<ItemData> views = mPageData.getItems();
                        for (ItemData item : views) {
                            if (!mShowingSelf) {
                                item.recycleBitmap(Launcher.appContext);
                            }
                        }   
                    }
                    break;
                    
            }
        }
    }
}
