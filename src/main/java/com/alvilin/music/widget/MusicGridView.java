/*
 * Wraps a grid of playlist items around a music category adapter and customizes left and right key
 * navigation. The adapter passed to setMusicAdapter is kept and every lookup, selection and
 * release call goes through it, with a fallback value when none is set. On a left or right key,
 * selectItem uses the selected position and the column count to decide whether the key leaves the
 * grid through FocusFinder or jumps the selection; otherwise the default grid handling runs. The
 * column count comes from GridView, or by reflection when that method is missing at runtime.
 */
package com.alvilin.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.alvilin.common.widget.BaseGridView;
import com.alvilin.music.model.PlayList;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class MusicGridView extends BaseGridView {
	private MusicCategoryAdapter mAdapter;
	/**
	 * Reflective handle to GridView's private column-count field; it stays null until the first
	 * reflective read and is reused after that.
	 */
	private Field mNumColumnsField;
	
    public MusicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MusicGridView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public MusicGridView(Context context) {
        super(context);
    }
    
    public void setMusicAdapter(MusicCategoryAdapter adapter) {
    	// A null adapter is ignored, so the previous adapter and its data remain in place.
    	if (adapter == null)
    		return;

    	setAdapter(adapter);
    	mAdapter = adapter;
    	mAdapter.notifyDataSetChanged();
    }
    
    /** 设置当前选中的view**/
    public void setCheckedPosition(int personalPos) {
    	if (mAdapter != null) {
    		// The selected position lives in the adapter, and the change notification makes the
    		// visible items rebind so they show the new checked state.
    		mAdapter.setSelectedPosition(personalPos);
    		mAdapter.notifyDataSetChanged();
        }
    }
    
    public PlayList getAlbumById(String albumId){
    	return mAdapter != null ? mAdapter.findItemById(albumId) : null;
    }
    
    public PlayList getAlbum(int position) {
    	return mAdapter != null ? mAdapter.getItemAt(position) : null;
    }
    
    /** 得到当前选中的view的位置**/
    public int getCheckedPosition(){
    	// Returns -1 when no adapter is set.
    	return mAdapter != null ? mAdapter.getSelectedPosition() : - 1;
    }
    
    public synchronized void release(){
    	if(mAdapter != null){
    		ArrayList<PlayList> list = mAdapter.getItems();
    		if(list != null){
    			// Empties the list object the adapter returns, in place, without a change
    			// notification here.
    			list.clear();
    		}
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
    		try {
				// A true result consumes the key; false falls through to the default grid handling
				// below.
				if (selectItem(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
	    			return true;
	    		} 
			} catch (Exception e) {
				// Any failure in the custom navigation, such as an ArithmeticException from a
				// column count of 0, is swallowed, and the key goes to the default handling.
				e.printStackTrace();
			}
    	}
    	return super.onKeyDown(keyCode, event);
    }

    @Override
    public int getNumColumns() {
        int numColumns = -1;
        try {
            numColumns = super.getNumColumns();
        } catch (NoSuchMethodError e) {
            // 方法不可用时通过反射读取 mNumColumns
            Log.w("ChoiceGridView", "NoSuchMethodError: getNumColumns() I");
            // Used when getNumColumns is absent from the platform's GridView at runtime.
            numColumns = getReflectNumComlumns();
        }
        return numColumns;
    }
    
    private int getReflectNumComlumns() {
        int numColumns = -1;
        try {
            Field field = mNumColumnsField;
            if (field == null) {
                // The field is looked up on GridView itself, because getDeclaredField does not
                // search superclasses and this class declares no such field.
                field = GridView.class.getDeclaredField("mNumColumns");
                mNumColumnsField = field;
                field.setAccessible(true);
            }
            // Stays -1 if the field cannot be found or read.
            numColumns = ((Integer) field
                    .get(this)).intValue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return numColumns;
    }
    
    /**
     *  私人电台的页面，left和right按键定制效果
     *  每一列的firstChild和lastChild分别响应left和right按键区分焦点的查找
     *  @param isRight right键
     **/
    private boolean selectItem(boolean isRight) {
    	boolean handled = false;
    	int pos = getSelectedItemPosition();
    	int count = getCount();
    	// Runs only when there is a valid selection; otherwise the key gets default handling.
    	if (pos >= 0 && pos < count) {
    		int col = getNumColumns();
            // Gives the column index within a row, e.g. position 7 with 4 columns gives 3, the
            // last column.
            int mod = pos % col;
            if (!isRight) {
				// 向左
				// 1.每一列的第一条，区分查找
				if (mod == 0) {
					handled = searchFocus(isRight);
				}
			} else {
				// 2.每一列的最后一条，区分查找
				if (mod == (col - 1)) {
					handled = searchFocus(isRight);
				} else if (pos == (count - 1) && count > col) { // 3.最后一条，向右
					setSelection(count - col);
					handled = true;
				}
			}
    	}
    	return handled;
    }

    private boolean searchFocus(boolean isRight) {
		boolean handled = false;
		// The search runs from the root view, so focus can move to views outside the grid.
		View focused = getRootView();
		if (focused != null && (focused instanceof ViewGroup)) {
			ViewGroup focusView = (ViewGroup) focused;
			focused = FocusFinder.getInstance().findNextFocus(focusView, this, (isRight ? View.FOCUS_RIGHT : View.FOCUS_LEFT));
			// When no view lies in that direction, the key is still reported handled, so focus
			// stays in the grid.
			handled = focused == null ? true : focused.requestFocus();
		}
		return handled;
	}
	
	/**
	 * 查找指定的专辑
	 */
	public int getAlbumPosition(String albumId){
		// Returns 0 when no adapter is set, the same value as the first position.
		return mAdapter != null ? mAdapter.getPositionById(albumId) : 0;
	}
}
