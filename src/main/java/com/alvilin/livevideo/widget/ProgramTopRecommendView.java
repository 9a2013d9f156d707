/*
 * Shows three recommended-program tiles in a row and binds them to a list of ProgramInfo. It also
 * drives focus among them with the D-pad. onFinishInflate tags each tile's image panel with 0, 1
 * or 2, so onClick can turn a click back into a list position for the item listener. setData,
 * setVisible and setScrollVisible push list entries to the children by position; setVisible(true)
 * makes the view visible only while the scroll flag is set, whereas setScrollVisible shows or
 * hides it on its own. dispatchKeyEvent moves mCurrFocus left and right and reports DOWN to the
 * state listener. On a key-up with no tracked focus, it restores mReFocus or falls back to the
 * first tile.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alvilin.common.image.ImageFetcher;
import com.alvilin.livevideo.R;
import com.alvilin.livevideo.program.label.ProgramInfo;
import com.alvilin.livevideo.program.view.ProgramRecommendItem;

import java.util.List;

/**
  * 详情页面  顶部 三个推荐的节目位置
  */
public class ProgramTopRecommendView extends LinearLayout implements OnClickListener{

    /**
     * List last bound by setData; it is compared by identity, so passing the same list object
     * again skips rebinding.
     */
    private List<ProgramInfo> mDatas;
    /**
     * Index of the tile holding image focus, or -1 once focus has left the strip through LEFT or
     * DOWN.
     */
    private int mCurrFocus = -1;
    /**
     * Index to restore on the next key-up while mCurrFocus is -1; -1 means none, and values
     * outside the child range are ignored there.
     */
    private int mReFocus = -1;
    /**
     * Last value given to setScrollVisible; setVisible(true) only calls setVisibility(VISIBLE)
     * while this is true.
     */
    private boolean mIsScrollVisible = true;

    private ProgramRecommendItem item1,item2,item3;
    private OnRecommendItemClickListener mRecommendItemClickListener = null;
    private OnRecommendStateListener mRecommendStateListener = null;

    private RelativeLayout mImagePanel1;
    private RelativeLayout mImagePanel2;
    private RelativeLayout mImagePanel3;

    public void setRecommendItemClickListener(OnRecommendItemClickListener recommendItemClickListener){
        mRecommendItemClickListener = recommendItemClickListener;
    }

    public void setRecommendStateListener(OnRecommendStateListener recommendStateListener){
        mRecommendStateListener = recommendStateListener;
    }



    public ProgramTopRecommendView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProgramTopRecommendView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgramTopRecommendView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();

        item1 = (ProgramRecommendItem) findViewById(R.id.fetcherItem1);
        item2 = (ProgramRecommendItem) findViewById(R.id.fetcherItem2);
        item3 = (ProgramRecommendItem) findViewById(R.id.fetcherItem3);
        mImagePanel1 = (RelativeLayout)item1.findViewById(R.id.program_image_panel);
        // These tags are read back in onClick as the list position, so tile n maps to
        // mDatas.get(n).
        mImagePanel1.setTag(0);
        mImagePanel2 = (RelativeLayout)item2.findViewById(R.id.program_image_panel);
        mImagePanel2.setTag(1);
        mImagePanel3 = (RelativeLayout)item3.findViewById(R.id.program_image_panel);
        mImagePanel3.setTag(2);

        mImagePanel1.setOnClickListener(this);
        mImagePanel2.setOnClickListener(this);
        mImagePanel3.setOnClickListener(this);
        
    }

    /**
     * Walks the children, not the list, so every child must be a ProgramRecommendItem and the list
     * needs at least getChildCount entries. A shorter list throws in datas.get, which is caught:
     * earlier tiles stay bound, false is returned, yet mDatas already refers to the list, so a
     * repeat call with it returns false without work.
     */
    public boolean setData(ImageFetcher fetcher,List<ProgramInfo> datas){

        boolean ret = false;
        if (datas!=null&&datas!=mDatas){
            try {
                mDatas = datas;
                int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    ProgramInfo data = datas.get(i);

                    if (data!=null){

                        ProgramRecommendItem item = (ProgramRecommendItem) getChildAt(i);

                        // The fetcher is attached only once per tile; fetchers passed in later
                        // calls are ignored for tiles that already have one.
                        if (!item.hasImageFetcher()){
                            item.setImageFetcher(fetcher);
                        }

                        item.setItemData(data);
                    }
                }
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return ret;
    }

    /**
     * false hides at once; true needs non-empty data and rebinds only tiles that already have a
     * fetcher, meaning tiles bound earlier by setData.
     */
    public void setVisible(boolean isVisible){
        if (isVisible){
            if (mDatas!=null&&mDatas.size()>0){
                if(mIsScrollVisible){
                    setVisibility(View.VISIBLE);
                }
                    // The rebind runs even when the scroll flag keeps the view hidden.
                    try {
                        int count = getChildCount();

                        for (int i = 0; i < count; i++) {
                            ProgramInfo data = mDatas.get(i);
                            if (data!=null){
                                ProgramRecommendItem item = (ProgramRecommendItem) getChildAt(i);

                                if (item.hasImageFetcher()){
                                    item.setItemData(data);
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }



            }
        }else{
            setVisibility(View.GONE);

        }
    }

    /**
     * Unlike setVisible, true here shows the view whenever data exists, regardless of earlier
     * setVisible(false) calls.
     */
    public void setScrollVisible(boolean list_scroll_visible) {
        mIsScrollVisible = list_scroll_visible;

        if (mIsScrollVisible){
            try {
                if (mDatas!=null&&mDatas.size()>0){
                    setVisibility(View.VISIBLE);
                    int count = getChildCount();

                    for (int i = 0; i < count; i++) {
                        ProgramInfo data = mDatas.get(i);
                        if (data!=null){
                            ProgramRecommendItem item = (ProgramRecommendItem) getChildAt(i);

                            if (item.hasImageFetcher()){
                                item.setItemData(data);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            setVisibility(View.GONE);

        }

    }

    /**
     * Returns false for out-of-range indices without changing mCurrFocus; for example, with three
     * tiles, RIGHT from index 2 asks for 3 and fails.
     */
    public boolean focus2Index(int index){
        boolean ret = false;
        if (index < getChildCount()&&index>=0){
            ProgramRecommendItem child = (ProgramRecommendItem) getChildAt(index);
            child.requestImageFocus();
            mCurrFocus = index;
            ret = true;
        }

        return ret;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyevent){
        int key = keyevent.getKeyCode();
        if (keyevent.getAction() == KeyEvent.ACTION_DOWN){
            Log.d("ProgramScorllView", "ProgramFetcherView        dispatchKeyEvent~~~~~~~~~~~~~ ACTION_DOWN ");
            // LEFT from tile 0 asks for index -1, fails, clears both indices and lets super move
            // focus out of the strip.
            if (key == KeyEvent.KEYCODE_DPAD_LEFT){
                if (focus2Index(mCurrFocus - 1)){
                    return true;
                }
                mCurrFocus = -1;
                mReFocus = -1;
            }else if (key == KeyEvent.KEYCODE_DPAD_RIGHT){
                // RIGHT past the last tile is not consumed, but mCurrFocus is kept, so the strip
                // still counts as focused.
                if (focus2Index(mCurrFocus+1)){
                    return true;
                }
            }else if (key == KeyEvent.KEYCODE_DPAD_DOWN){
                // The listener receives the current index, which may be -1, before the state is
                // cleared.
                if (mRecommendStateListener!=null){
                    mRecommendStateListener.onDownKeyPressed(mCurrFocus);
                }
                mCurrFocus = -1;
                mReFocus = -1;
            }
        }else if (keyevent.getAction() == KeyEvent.ACTION_UP){
            // A key-up with no tracked tile means focus has just entered the strip: it jumps to
            // mReFocus when valid, otherwise to the first tile.
            if ((mCurrFocus == -1)) {

                if ((mReFocus != -1)&&(mReFocus < getChildCount())) {
                    ProgramRecommendItem child = (ProgramRecommendItem) getChildAt(mReFocus);
                    child.requestImageFocus();
                    mCurrFocus = mReFocus;
                } else if(item1 != null){
                    item1.requestImageFocus();
                    mCurrFocus = 0;
                }
            }
        }

        return super.dispatchKeyEvent(keyevent);
    }

    public void setReFocus(int index){
        mReFocus = index;
    }

    @Override
    public void onClick(View v) {
        if (mRecommendItemClickListener!=null){
            int position = 0;
            try
            {
                // A missing or non-Integer tag leaves position at 0.
                position = (Integer) v.getTag();
            } catch (Exception e)
            {

            }
            Log.d("ProgramScorllView", "ProgramFetcherView~~~ position = " + position);

            ProgramInfo info = null;
            if (mDatas!=null){
                // info stays null when there is no list or it is shorter than position, but the
                // listener is still called.
                if (mDatas.size()>position){
                    info = mDatas.get(position);
                }
            }

            mRecommendItemClickListener.onClick(this,v,position,info);
        }
    }

    public boolean hasData() {
        return mDatas != null && mDatas.size()>0;
    }

    public static interface OnRecommendItemClickListener{
        void onClick(ViewGroup parent, View view,  int position,ProgramInfo info);
    }
    public static interface OnRecommendStateListener{
        boolean onDownKeyPressed(int index);
    }
}
