/*
 * Lays out a horizontal row of HotItemView children as a sliding window over the item list,
 * placing each child at a left margin one item width past its neighbour so position follows the
 * item's index. At most 2 * page + 1 views exist; once that many are present, adding at one end
 * moves the view from the opposite end and gives it new data instead of inflating. Left/right keys
 * move the selection and extend the window, while scorllChanged fills it ahead of scrolling. Held
 * keys switch to fast mode, which skips image preloading and refresh until key-up.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvilin.common.Launcher;
import com.alvilin.common.api.impl.types.SectionItem;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.R;

import java.util.ArrayList;
import java.util.List;

public class HotPlayHorizontalRelativeLayoute extends ScaleLayoutParamsRelativeLayout {
    private static final String TAG = "HotPlayHorizontalRelativeLayoute";
    
    /**
     * Set while a left/right key repeats; suppresses preload callbacks and image refresh until the
     * next key-up.
     */
    private static final int NORMAL_MODE = 0;
    private static final int FAST_MODE = 1;
    
    private int mCurrMode = NORMAL_MODE;
    
    private int mLeftPadding;
    
    /**
     * Horizontal step between neighbouring items' left margins, in scaled pixels.
     */
    private int mItemWidth;
    
    private int mPageItemNumber;    
    
    /**
     * Cap on child views; getItemNumber clamps counts to it.
     */
    private int mMaxItemNumber;
    private ImageFetcher mImageFetcher;
    private List<SectionItem> mDatas = new ArrayList<SectionItem>();
    
    /**
     * Cached ends of the window; null means getHeadView or getTailView must scan children for the
     * lowest or highest item index.
     */
    private HotItemView mHeadView;
    private HotItemView mTailView;
    private int mRightMargin;    
    private HotItemView mSelectView;
    private String mLabel;
    
    public HotPlayHorizontalRelativeLayoute(Context context) {        
        super(context);        
    }

    public HotPlayHorizontalRelativeLayoute(Context context, AttributeSet attrs) {        
        super(context, attrs);        
    }

    public HotPlayHorizontalRelativeLayoute(Context context, AttributeSet attrs,
            int defStyle) {        
        super(context, attrs, defStyle);        
    }

    @Override
    public void onFinishInflate() {        
        super.onFinishInflate();
        
        mRightMargin = ViewScaler.scaleWidthPixels(getResources().getDimensionPixelSize(R.dimen.hot_item_h_margin));
        mItemWidth = ViewScaler.scaleWidthPixels(getResources().getDimensionPixelSize(R.dimen.hot_item_width));
        mLeftPadding = ViewScaler.scaleWidthPixels(getResources().getDimensionPixelSize(R.dimen.hot_list_layout_padding_left));
        mImageFetcher = ImageFetcher.getImage(getContext());
        // Whole items that fit across the long screen side, by integer division; e.g. 1920 / 300
        // gives 6, so up to 13 views.
        mPageItemNumber = (int)(Launcher.longSide / mItemWidth);
        mMaxItemNumber = 2 * mPageItemNumber + 1;
    }
    
    public interface OnItemSelectListener {
        void onItemSelectChanges(HotItemView view, int position);
        void onPreloadImage(Boolean isRight);
    }
    
    private OnItemSelectListener mListener;
    public void setOnItemSelectChangesLinstener(OnItemSelectListener l) {
        mListener = l;
    }
    /**
     * Numbers the items 0..n-1 before building views, since placement and lookup both rely on
     * those indices; selection starts at the lowest-index view.
     */
    public void setData(List<SectionItem> datas, String label) {
        mLabel = label;
        mDatas.clear();
        mDatas.addAll(initAllItemData(datas));
        initView();
        mSelectView = mHeadView = getHeadView();
    }

    /**
     * Builds views for the first min(size, mMaxItemNumber) items; with every cache cleared, each
     * add finds the tail by scanning.
     */
    private void initView() {
        removeAllViews();
        mHeadView = null;
        mTailView = null;
        mSelectView = null;
        int count = getItemNumber(mDatas.size());
        for(int i = 0; i < count; i++) {
            SectionItem item = mDatas.get(i);
            if(item != null) {
                addItemViewFormTail(item);
            }
        }
    }

    /**
     * Appends one item after the current tail, either as a new view or by moving the head view
     * once the cap is reached.
     */
    private void addItemViewFormTail(SectionItem item) {
        LogUtil.info(TAG,"addItemViewFormTail -- " + item.title);
        HotItemView tailView = getTailView();        
        RelativeLayout.LayoutParams newParams =
            new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        //added left margin
        if(tailView != null) {
             // The first view added gets margin 0, so built from index 0 each view sits at index *
             // mItemWidth.
             newParams.leftMargin = ((RelativeLayout.LayoutParams) tailView.getLayoutParams()).leftMargin + mItemWidth;
        }
        if(isReusableView()) {
            HotItemView headView = getHeadView();
            if(headView == null) {
                LogUtil.info(TAG, "addItemViewFormTail headView is null");
                return;
            }
            LogUtil.info(TAG,"newParams.leftMargin = " + newParams.leftMargin);
            headView.setData(item, mLabel);
            updateViewLayout(headView, newParams);
            
            // The moved view becomes the tail; clearing mHeadView forces the next getHeadView to
            // rescan for the new lowest index.
            mTailView = headView;
            mHeadView = null;
        } else {
            mTailView = createView(item);
            addView(mTailView, newParams);
        }        
    }
    
    /**
     * Mirror of addItemViewFormTail: puts one item before the head, reusing the tail view once the
     * cap is reached.
     */
    private void addItemViewFormHead(SectionItem item) {
        LogUtil.info(TAG,"addItemViewFormHead");        
        HotItemView headView = getHeadView();
        RelativeLayout.LayoutParams newParams =
            new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        //added left margin
        if (headView != null) {
            // One item width left of the current head, which can go negative while the window is
            // shifted right.
            newParams.leftMargin = ((RelativeLayout.LayoutParams) headView.getLayoutParams()).leftMargin - mItemWidth;
        }
        if(isReusableView()) {
            HotItemView tailView = getTailView();
            if(tailView == null) {
                return;
            }
            
            updateViewLayout(tailView, newParams);
            tailView.setData(item,mLabel);            
            
            mHeadView =  tailView;
            mTailView = null;
        } else {
            mHeadView = createView(item);
            addView(mHeadView, newParams);
        }
    }

    /**
     * True once child count reaches the clamped total, i.e. when the window is full and ends must
     * be recycled.
     */
    private boolean isReusableView() {
        int count = getChildCount();
        return (count >= getItemNumber(mDatas.size()));
    }    
    
    /**
     * Returns the cached head or, failing that, the child with the lowest item index; children
     * without data are skipped after the first.
     */
    public HotItemView getHeadView() {
        if(mHeadView != null) {
            return mHeadView;
        }
        int count = getChildCount();
        View tmp = null;
        if(count == 0) {
            return null;
        } else {
            tmp = getChildAt(0);
            View headView = tmp;
            int minIndex = ((HotItemView)tmp).getData().index;
            for(int i = 1; i < count; i++) {
                tmp = getChildAt(i);
                HotItemView item = (HotItemView)tmp;
                SectionItem data = item.getData();
                if(data != null) {
                    if(minIndex > data.index) {
                        headView = tmp;
                        minIndex = data.index;
                    }
                }
            }
            return (HotItemView)headView;
        }
    }
    
    /**
     * Same scan as getHeadView, choosing the highest item index.
     */
    public HotItemView getTailView() {
        if(mTailView != null) {
            return mTailView;
        }
        int count = getChildCount();
        if(count == 0) {
            return null;
        } else {
            View tailView = getChildAt(0);
            int maxIndex = ((HotItemView)tailView).getData().index;
            for(int i = 1; i < count; i++) {
                View childView = getChildAt(i);
                HotItemView item = (HotItemView)childView;
                SectionItem data = item.getData();
                if(data != null) {
                    if(maxIndex < data.index) {
                        tailView = childView;
                        maxIndex = data.index;
                    }
                }
            }
            return (HotItemView)tailView;
        }
    }
        
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {        
        switch (keyCode) {         
            case KeyEvent.KEYCODE_DPAD_LEFT:
                setSelection(false);
                // Fast mode is set after the move, so the first press of a hold still preloads.
                if(event.getRepeatCount() > 0) {
                    mCurrMode = FAST_MODE;
                }
                
                preloadImage(false);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                setSelection(true);
                if(event.getRepeatCount() > 0) {
                    mCurrMode = FAST_MODE;
                }
                
                preloadImage(true);
                return true;
            // Without a selected view these keys fall through to the default branch.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if(mSelectView != null) {
                    return mSelectView.onKeyDown(keyCode, event);
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
    
    private void preloadImage(boolean isRight) {
        if (!isFastMode()) {
            if (mListener != null) {
                mListener.onPreloadImage(isRight);
            }
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if(mSelectView != null) {
                    return mSelectView.onKeyUp(keyCode, event);
                }
            // Any key-up reaching here ends fast mode and redraws images that were skipped while
            // keys repeated.
            default:
                if(isFastMode()) {
                    mCurrMode = NORMAL_MODE;
                    refreshItemImages();
                }
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Moves the selection one item and keeps a page of views on the new side: e.g. page 5, max 11,
     * views 0..10, selecting 6 gives 6 + 5 = 11, so item 11 is appended, reusing view 0.
     */
    private void setSelection(boolean isNext) {
        int total = mDatas.size();
        int nextIndex = getCurrentSelectIndex();
        int n = 0;
        int count = 0;
        if (isNext) {
            // Stops at the last item; there is no wrap-around.
            if(nextIndex <= total - 2) {    
                nextIndex ++;
            } else {
                return;
            }
            // The lower bound skips adding while the initial views still cover the page ahead; the
            // upper bound stops past the last item.
            if(nextIndex + mPageItemNumber >= mMaxItemNumber && nextIndex + mPageItemNumber < total) {
                SectionItem item = mDatas.get(nextIndex + mPageItemNumber);
                addItemViewFormTail(item);
            }
        } else {
            if(nextIndex > 0) {
                nextIndex --;                
            } else {
                return;
            }
            count = total - 1;
            n = nextIndex - mPageItemNumber;
            // Prepends item n only while a page exists on both sides; e.g. views 1..11, moving to
            // 5 with 12 or more items prepends item 0, reusing view 11.
            if( n >= 0 && nextIndex + mPageItemNumber < count) {
                SectionItem item = mDatas.get(n);
                addItemViewFormHead(item);
            }
        }
        
        if(mSelectView != null) {
            mSelectView.setSelected(false);
        }
        mSelectView = getItemViewAt(nextIndex);
        if(mSelectView != null) {
            mSelectView.setSelected(true);
        } else {
            LogUtil.info(TAG,"mSelectView = null");
        }
        if(mListener != null) {
            mListener.onItemSelectChanges(mSelectView, nextIndex);
        }
    }

    /**
     * Finds the child showing item index, or null when the index is out of range or not in the
     * current window.
     */
    public HotItemView getItemViewAt(int index) {
        int count = getChildCount();
        HotItemView childView = null;
        if(count == 0 || index < 0 || index >= mDatas.size()) {
            return null;
        }
        for(int i = 0; i < count; i++) {
            childView = (HotItemView)getChildAt(i);
            SectionItem item = childView.getData();
            if(item != null) {
                if(index == item.index) {
                    return childView;
                }
            }
        }
        return null;
    }

    private int getItemNumber(int value) {
        return value > mMaxItemNumber ? mMaxItemNumber : value;
    }

    /**
     * Writes positions into the caller's SectionItem objects in place and returns the same list.
     */
    private List<SectionItem> initAllItemData(List<SectionItem> datas) {
        for(int i = 0, count = datas.size(); i < count; i++) {
            datas.get(i).index = i;
        }
        
        return datas;
    }

    /**
     * Inflates a fresh item, giving it the shared image fetcher and the current label.
     */
    private HotItemView createView(SectionItem data) {        
        HotItemView view = (HotItemView)View.inflate(getContext(),
                R.layout.hotlist_item, null);
        RelativeLayout.LayoutParams params = 
            new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.rightMargin = mRightMargin;
        view.setLayoutParams(params);
        view.setImageFetcher(mImageFetcher);
        view.setData(data, mLabel);
        return view;
    }
    
    /**
     * Lazily picks the cached head, or the view for item 0, when nothing is selected yet.
     */
    public HotItemView getCurrentSelectView() {
        if(mSelectView == null) {
            if(mHeadView == null) {
                mSelectView = getItemViewAt(0);
            } else {
                mSelectView = mHeadView;
            }
        }
        
        return mSelectView;
    }    
        
    public int getCurrentSelectIndex() {
        HotItemView itemView = getCurrentSelectView();
        return itemView == null ? 0 : itemView.getData().index;
    }
    
    /**
     * Selects an item already in the window, then fills up to mPageItemNumber missing items on
     * each side; returns null, leaving nothing selected, if the item has no view.
     */
    public HotItemView setSelectIndex(int nextIndex) {
        if(mSelectView != null) {
            mSelectView.setSelected(false);
        }
        mSelectView = getItemViewAt(nextIndex);
        if(mSelectView == null) {
            return null;
        }
        mSelectView.setSelected(true);
        int count = mPageItemNumber + 1;
        int preIndex = 0;
        // Visits nextIndex - 1, nextIndex - 2, ..., so each missing item lands one width left of
        // the current head.
        for(int i = 1; i < count; i++) {
            preIndex = nextIndex - i;
            if(preIndex >= 0) {
                if(getItemViewAt(preIndex) == null) {
                    addItemViewFormHead(mDatas.get(preIndex));
                }
            }
        }
        int afterIndex = 0;
        for(int i = 1; i < count; i++) {
            afterIndex = nextIndex + i;
            if(afterIndex < mDatas.size()) {
                if(getItemViewAt(afterIndex) == null) {
                    addItemViewFormTail(mDatas.get(afterIndex));
                }
            }
        }             
        return mSelectView;
    }
    
    
    /**
     * l is the new scroll x. tailLeft and left are an item's left edge on screen, at
     * mItemWidth * index + mLeftPadding - l. The tail view must exist, so at least one child is
     * needed.
     */
    public void scorllChanged(int l, int oldl) {        
        if (l > oldl) {
            int tailIndex = getTailView().getData().index;            
            //com.alvilin.common.Launcher.longSide的位置，<0表示已移出屏幕
            int tailLeft = mItemWidth * tailIndex + mLeftPadding - l;
            //当item的左边的位置移出屏幕（mPageItemNumber）一半左右
            int item_out_screen_offset = mPageItemNumber + mPageItemNumber / 2;
            // E.g. page 5, width 300: threshold 7 * 300 = 2100; tail 10, padding 60, l 1200 gives
            // 1860, so item 11 is added and the loop stops at 2160.
            while(tailLeft < (mItemWidth * (item_out_screen_offset))) {
                if (tailIndex + 1 >= mDatas.size()) {
                    return;
                }
                SectionItem item = mDatas.get(tailIndex + 1);
                addItemViewFormTail(item);
                tailIndex = getTailView().getData().index;            
                tailLeft = mItemWidth * tailIndex + mLeftPadding - l;
            }
            
        } else if (l < oldl) {
            int headIndex = getHeadView().getData().index;
            int left = mItemWidth * headIndex + mLeftPadding - l;
            // E.g. page 5 gives a limit of -600; head 1, padding 60, l 300 gives 60, so item 0 is
            // prepended, then index -1 ends the loop.
            int item_out_screen_offset = mPageItemNumber / 2;
            //滚动条向左移动，当前头item的左边相对标准的屏幕移出了item_out_screen_offset 个
            while(left > (-1 * mItemWidth * item_out_screen_offset)) {                
                int index = headIndex - 1;
                if(index < 0 || index >= mDatas.size()) {
                    return;
                }
                SectionItem item = mDatas.get(index);
                addItemViewFormHead(item);                
                headIndex = getHeadView().getData().index;
                left = mItemWidth * headIndex + mLeftPadding - l;
            }
        }
    }

    public boolean isFastMode() {
        return mCurrMode == FAST_MODE;
    }
    
    /**
     * Does nothing in fast mode; otherwise each child gets the screen width, padding and item
     * width for its refreshImg call.
     */
    public void refreshItemImages() {
        if (!isFastMode()) {
            int count = getChildCount();
            HotItemView item = null;
            for (int i=0; i<count; i++) {
                item = (HotItemView) getChildAt(i);
                item.refreshImg((int) Launcher.longSide, mLeftPadding, mItemWidth);
            }
        }
    }

    /**
     * Pauses the fetcher's memory cache, tears down each child and cached view, then drops the
     * data and listener.
     */
    public void onDestory() {
        if(mImageFetcher != null) {
            mImageFetcher.pauseMemCache();
        }
        int count = getChildCount();
        for(int i = 0; i < count; i++) {
            HotItemView view = (HotItemView)getChildAt(i);
            view.onDestory();
        }
        if(mHeadView != null) {
            mHeadView.onDestory();
            mHeadView = null;
        }
        
        if(mTailView != null) {
            mTailView.onDestory();
            mTailView = null;
        }
        
        if(mSelectView != null) {
            mSelectView.onDestory();
            mSelectView = null;
        }
        
        mDatas.clear();
        mListener = null;        
    }
}
