/*
 * One horizontal row of the hot list: a title, a count label, a horizontally scrolling strip of
 * item views, and a shadow at each edge. setData fills the strip from a Section. Key events go
 * straight to the strip, which reports selection changes back through onItemSelectChanges; the row
 * then updates the count label and scrolls the chosen item into view. When the row gains focus,
 * the static sPrevSelectView lets it select the item nearest the screen x of the item selected
 * last, in any row. Scroll callbacks refresh images, pass touch scrolls to the strip and update
 * the edge shadows, while image preloading goes out through PreloadImageCallback.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.Html;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alvilin.common.Launcher;
import com.alvilin.common.api.impl.types.Section;
import com.alvilin.common.api.impl.types.SectionItem;
import com.alvilin.common.scroll.ScrollListener;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 热搜热映 单独行布局
 */
public class HotPlayItemView extends ScaleLayoutParamsRelativeLayout implements ScrollListener,HotPlayHorizontalRelativeLayoute.OnItemSelectListener {
    private static final String TAG = "HotPlayItemView";
    private TextView mTitleView;
    private TextView mCountInfoView;
    private HotPlayHorizontalScrollView mScrollView;
    private HotPlayHorizontalRelativeLayoute mContentView;
    private View mLeftShadow;
    private View mRightShadow;
    private int mItemWidth;
    private int mRightMargin;
    private int mPaddingLeft;
    
    /**
     * Static, so every row shares it: it holds the item view selected last in whichever row had
     * it. notifySelectStateChange reads it to line up a newly focused row with that horizontal
     * position, and onDestory clears it.
     */
    private static View sPrevSelectView;
    
    private PreloadImageCallback mPreloadCallback;
    private List<SectionItem> mDataItems;
    /**
     * Set only when setData gets a non-null item list. It bounds the index checks in changeTitle,
     * notifySelectStateChange and preloadImage.
     */
    private int mItemCount; //记录实际显示的个数
    /**
     * How many items on one side of the current selection have their image URLs passed to the
     * preload callback.
     */
    private static final int PRELOAD_NUM = 5; //每次调整选中 预载入的个数 左右的
    
    public interface PreloadImageCallback{
        public void preloadImage(List<String> urls);
    }
    
    public HotPlayItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
   
    public HotPlayItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HotPlayItemView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        mTitleView = (TextView)findViewById(R.id.category_textview);
        mCountInfoView = (TextView)findViewById(R.id.category_top_count);
        mScrollView = (HotPlayHorizontalScrollView)findViewById(R.id.scroll_view);
        mContentView = (HotPlayHorizontalRelativeLayoute)findViewById(R.id.content_linear);
        mLeftShadow = findViewById(R.id.shadow_left);
        mRightShadow = findViewById(R.id.shadow_right);
        
        // The strip reports selection and preload requests to this row, and the scroll view
        // reports scroll changes to it.
        mContentView.setOnItemSelectChangesLinstener(this);
        mScrollView.setOnScrollChangeCallback(this);
        
        // Every size goes through ViewScaler. scrollView, refreshShadow and
        // notifySelectStateChange place an item at index * mItemWidth + mPaddingLeft using these
        // values.
        mCountInfoView.setMinWidth(ViewScaler.scaleWidthPixels((int)getResources().getDimension(R.dimen.hot_item_count_min_width)));
        mRightMargin = ViewScaler.scaleWidthPixels(getResources().getDimensionPixelSize(R.dimen.hot_item_h_margin));
        mPaddingLeft = ViewScaler.scaleWidthPixels(getResources().getDimensionPixelSize(R.dimen.hot_list_layout_padding_left));
        mItemWidth = ViewScaler.scaleWidthPixels(getResources().getDimensionPixelSize(R.dimen.hot_item_width));
    }
    
    public void setPreloadImageCallback(PreloadImageCallback callback){
        mPreloadCallback = callback;
    }
    
    /**
     * A null section leaves the row unchanged. A null item list sets only the title. An empty list
     * sets the count to zero but does not fill the strip. refreshShadow runs in every non-null
     * case.
     */
    public void setData(Section category) {
        if(category == null){
            return;
        }
        mTitleView.setText(category.name);
        mDataItems = category.items;
        if(mDataItems != null){
            mItemCount = mDataItems.size();
            mCountInfoView.setText(getResources().getString(R.string.hotlist_title,mItemCount));
            if(!mDataItems.isEmpty()){
                mContentView.setData(mDataItems,category.name);
            }
        }
        refreshShadow();
    }


    
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // This runs before changeTitle, so the label reads the index after notifySelectStateChange
        // may have moved the selection. On focus loss, -1 restores the plain total.
        notifySelectStateChange(gainFocus);
        if(gainFocus){
            changeTitle(mContentView.getCurrentSelectIndex());
        }else{
            changeTitle(-1);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The strip's return value decides whether the key event is consumed.
        return mContentView.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mContentView.onKeyUp(keyCode, event);
    }
    
    /**
     * Finds the item's on-screen left edge as index * mItemWidth + mPaddingLeft - scrollX. If that
     * edge is left of the padding, the view scrolls left by the overshoot. If the item's right
     * edge passes Launcher.longSide, it scrolls right by one item width. Otherwise it does not
     * scroll. Example: width 200, padding 40, scrollX 600, index 2 gives -160, so the view scrolls
     * by -200 and the edge lands at 40. The scrollX argument is added to the amount.
     */
    private void scrollView(HotItemView itemView,int scrollX){
        if (itemView == null) {
            return;
        }
        int b = itemView.getData().index * mItemWidth + mPaddingLeft - mScrollView.getScrollX();
        if(b < mPaddingLeft){
            b = b - mPaddingLeft;
        }else if(b + mItemWidth > Launcher.longSide){
            b = mItemWidth;
        }else{
            b = 0;
        }
        mScrollView.scrollBy(b + scrollX, 0);
    }
    
    /**
     * 标题显示效果
     */
    private void changeTitle(int  index) {
        // For an index in [0, mItemCount), the label shows the 1-based position in colour over the
        // total; index 2 of 10 shows "3/10". Any other index, including -1, restores the
        // hotlist_title string.
        String color = "#f1614b";
        if(index >=0 &&  index < mItemCount){
            mCountInfoView.setText(Html.fromHtml("<font color='"
                  + color + "'>" + (index+1) + "</font>" + "/" + mItemCount));
        }else{
            String text = getResources().getString(R.string.hotlist_title,mItemCount);
            mCountInfoView.setText(text);
        }
    }
    
    /**
     * 显示 隐藏焦点
     */
    public void notifySelectStateChange(boolean show){
        LogUtil.info(TAG, "notifySelectStateChange show = " + show);
        HotItemView selectView = mContentView.getCurrentSelectView();
        if(selectView == null){
            LogUtil.info(TAG, "notifySelectStateChange selectView is null");
            return;
        }
        // The screen distance from the previous selection, offsect, is turned into whole item
        // steps, rounded to the nearest step. delta becomes the leftover pixels to scroll so the
        // new item lands at the old x. Example: width 200 and offsect 350 give one step and a
        // remainder of 150, which is over 100. That rounds up to index+2 and scrolls by +50. An
        // offsect of 450 gives index+2 and a scroll of -50.
        if (show) {
            int itemWidth = mItemWidth;
            if(sPrevSelectView != null){
                int[] location = new int[2];
                sPrevSelectView.getLocationOnScreen(location);
                int preX = location[0];
                selectView.getLocationOnScreen(location);
                int currX = location[0];
                int offsect = preX - currX;
                LogUtil.info(TAG, "itemWidth = " + itemWidth + "; offsect = " + offsect);
                int targetIndex,delta;
                int itemIndex = selectView.getData().index ;
                if(offsect >=0){
                    delta = offsect / itemWidth;
                    int i = offsect % itemWidth;
                    if(i > (itemWidth/2)){
                        targetIndex = itemIndex + delta + 1;
                        delta = itemWidth - i;
                    }else{
                        targetIndex = itemIndex + delta;
                        delta = -i;
                        
                    }
                }else{
                    delta = -offsect / itemWidth;
                    int i = -offsect % itemWidth;
                    if(i > (itemWidth/2)){
                        targetIndex = itemIndex - delta - 1;
                        delta = i - itemWidth;
                    }else{
                        targetIndex = itemIndex - delta;
                        delta = +i;
                        
                    }
                }
                LogUtil.info(TAG, "temp index :" + targetIndex + " scrollby:" + delta);
                // A rounded index is applied only when it is below the item count. Otherwise the
                // current item is selected again and the scroll stays as it is.
                if(targetIndex < mItemCount){
                    selectView = mContentView.setSelectIndex(targetIndex);
                    if(selectView != null){
                        sPrevSelectView = selectView;
                        sPrevSelectView.getLocationOnScreen(location);
                        mScrollView.scrollBy(delta, 0);
                    }
                }else{
                    selectView.setSelected(true);
                }
            }else{
                // If no item has been selected in any row yet, this item is selected and recorded
                // as the reference.
                selectView.setSelected(true);
                sPrevSelectView = selectView;
            }
        }else{
            // Hiding clears only the selected state; sPrevSelectView keeps its value.
            selectView.setSelected(false);
        }
    }
    
    
    public void refreshItemImages(){
        mContentView.refreshItemImages();
    }
    
    /**
     * A right scroll asks for the items after the current one (current+1 up to current+5). A left
     * scroll asks for up to five items before it, starting no lower than 0. Nothing is sent when
     * the current index is 0 or less, or when the range has fewer than two indices. For example,
     * current 1 scrolling left gives 0..0. Indices at or past mItemCount are skipped.
     */
    private void preloadImage(boolean isRightScroll){
        if(mPreloadCallback == null){
            return;
        }
        List<String> temp = new ArrayList<String>();
        final int currentIndex = mContentView.getCurrentSelectIndex();
        int beginIndex = 0,endIndex = 0;
        if(currentIndex >0){
            if(isRightScroll){
                beginIndex = currentIndex +1;
                endIndex = currentIndex +PRELOAD_NUM;
            }else{
                beginIndex = currentIndex > PRELOAD_NUM ?currentIndex -PRELOAD_NUM :0;
                endIndex = currentIndex-1;
            }
            
        }
        
        LogUtil.info(TAG, "preloadImage beginIndex = " + beginIndex + "; endIndex = " + endIndex);
        if(endIndex > beginIndex){        
            for(int i =beginIndex ; i<=endIndex ; i++){
                if(mDataItems != null && i < mItemCount){
                    SectionItem item = mDataItems.get(i);
                    if(item != null){
                        temp.add(item.imageUrl);
                    }
                }
            }
        }
        
        if(!temp.isEmpty()){
            mPreloadCallback.preloadImage(temp);
        }
    }
   

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        LogUtil.info(TAG, "l :" + l + " oldl:" + oldl);
        // Images are refreshed only when one callback moves further than mRightMargin pixels.
        if(Math.abs(l - oldl) > mRightMargin){
            refreshItemImages();
        }
        // Only touch-mode scrolls are passed to the strip. In key mode, onItemSelectChanges
        // scrolls the strip through scrollView.
        if(isInTouchMode()){
            mContentView.scorllChanged(l, oldl);
        }
        refreshShadow();
    }
    
    /**
     * The left shadow shows while the head item's left edge is scrolled past 0. The right shadow
     * shows while the tail item's right edge extends past Launcher.longSide. Visibility is set
     * only when isShown differs from the wanted state.
     */
    private void refreshShadow(){
        int scrollX = mScrollView.getScrollX();
        HotItemView view = mContentView.getHeadView();
        if(view != null){
            int itemLeft = view.getData().index * mItemWidth + mPaddingLeft - scrollX;
            if(itemLeft < 0){
                if(!mLeftShadow.isShown()){
                    mLeftShadow.setVisibility(View.VISIBLE);
                }
            }else{
                if(mLeftShadow.isShown()){
                    mLeftShadow.setVisibility(View.GONE);
                }
            }
        }
        view = mContentView.getTailView();
        if(view != null){
            int itemRight = view.getData().index * mItemWidth + mPaddingLeft - scrollX + mItemWidth;
            if(itemRight > Launcher.longSide){
                if(!mRightShadow.isShown()){
                    mRightShadow.setVisibility(View.VISIBLE);
                }
            }else{
                if(mRightShadow.isShown()){
                    mRightShadow.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onScrollEnd() {
        
    }

    @Override
    public void onItemSelectChanges(HotItemView selectView, int index) {
        
        LogUtil.info(TAG, "onItemSelectChanges----");
        if(selectView == null){
            LogUtil.info(TAG, "selectView == null");
            return;
        }
        // Records this item as the reference for the next row to gain focus, then updates the
        // label and scrolls the item into view.
        sPrevSelectView = selectView;
        changeTitle(index);
        scrollView(selectView,0);
    }

    @Override
    public void onPreloadImage(Boolean isRightScroll) {
        preloadImage(isRightScroll);
    }
    
    public void onDestory(){
        mContentView.onDestory();
        // Clearing the static field keeps it from holding a view of a torn-down row.
        sPrevSelectView = null;
    }
}
