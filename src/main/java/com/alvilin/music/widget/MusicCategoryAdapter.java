/*
 * Supplies the rows for a list of playlists, with each row showing a playlist's title. getView
 * inflates a row once at a scaled width, height and left padding, or reuses a recycled one, then
 * sets the title. A liked playlist also gets a drawable on its left. The row whose index equals
 * selectedPosition is checked and every other row is cleared. The id and index lookups search the
 * same list the caller passed in, and getItems returns that same list.
 */
package com.alvilin.music.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.music.model.PlayList;

import java.util.ArrayList;

final public class MusicCategoryAdapter extends BaseAdapter {
    /** The context. */
    private Context context;
    /** Width of each item. */
    private int itemWidth;
    /** Height of each item. */
    private int itemHeight;
    /** padding */
    private int itemPadding;
    /** like drawable */
    private static Drawable likeDrawable;
    /** like padding */
    private static int likePadding;
    
    /**
     * Holds the caller's list itself, not a copy, so changes made by the caller or through
     * getItems appear the next time the list view asks for rows.
     */
    private ArrayList<PlayList> items;
    /**
     * -1 means no row is checked, because getView compares this value with positions that are
     * never negative.
     */
    private int selectedPosition = -1;

    /**
     * Create Adapter, and load items.
     * 
     * @param context Environment.
     * @param items Initial items.
     */
    public MusicCategoryAdapter(Context context, ArrayList<PlayList> items) {
        if (context == null) {
            throw new IllegalArgumentException("context must not null");
        }
        // Any failure while reading dimensions is printed and then ignored, so later fields keep
        // their defaults. The null checks on items in the lookup methods cover the case where
        // items was never assigned.
        try {
            this.context = context;
            // 获取ListView都项Item的宽度
            this.itemWidth = context.getResources().getDimensionPixelSize(R.dimen.dip_152);
            // 动态处理自动适配 
            this.itemWidth = ViewScaler.scaleWidthPixels(itemWidth);

            // 获取ListView都项Item的高度
            this.itemHeight = context.getResources().getDimensionPixelSize(R.dimen.dip_61);
            // 动态处理自动适配
            this.itemHeight = ViewScaler.scaleHeightPixels(itemHeight);

            // 获取ListView都项Item的padding
            this.itemPadding = context.getResources().getDimensionPixelSize(R.dimen.dip_16);
            // 动态处理自动适配
            this.itemPadding = ViewScaler.scaleWidthPixels(itemPadding);
            
            // A null list is replaced by an empty one, so getCount and getView can call size()
            // directly.
            if (items != null) {
                this.items = items;
            } else {
                this.items = new ArrayList<PlayList>();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
 

    /** {@inheritDoc} */
    @Override
    final public int getCount() {
        return items.size();
    }

    /** {@inheritDoc} */
    @Override
    final public Object getItem(int position) {
        // A position out of range gives null instead of throwing.
        return (position < 0 || position >= items.size()) ? null : items.get(position);
    }

    /** {@inheritDoc} */
    @Override
    final public long getItemId(int position) {
        return position;
    }
    
    final public void setSelectedPosition(int pos) {
    	selectedPosition = pos;
    }
    
    final public int getSelectedPosition() {
    	return selectedPosition;
    }
    
    final public ArrayList<PlayList> getItems() {
		return items;
	}
    
    /** {@inheritDoc} */
    @Override
    final public View getView(int position, View convertView, final ViewGroup parent) {
        View v = null;
        if (convertView == null) {
        	// The root of the layout must be a CheckedTextView, because the row is cast to
        	// TextView and to CheckedTextView below. Size and padding are set only on a newly
        	// inflated row, and recycled rows keep theirs.
        	v = LayoutInflater.from(context).inflate(R.layout.music_category_layout, null);
        	android.widget.AbsListView.LayoutParams lp = 
        	        new android.widget.AbsListView.LayoutParams(itemWidth, itemHeight);
        	v.setLayoutParams(lp);
        	v.setPadding(itemPadding, 0, 0, 0);
        } else {
            v = convertView;
        }
        
        // A null playlist leaves the recycled row's previous text and drawable in place.
        if (position >= 0 && position < items.size()) {
        	PlayList info = items.get(position);
        	if (info != null) {
        		((TextView) v).setText(info.title);
        		// Rows that are not liked get their drawable and padding reset, because a recycled
        		// view may still carry them from a liked row.
        		if (info.isLiked()) {
        			((TextView) v).setCompoundDrawables(getLikeDrawable(), null, null, null);
        			((TextView) v).setCompoundDrawablePadding(getLikePadding());
        		} else {
        			((TextView) v).setCompoundDrawables(null, null, null, null);
        			((TextView) v).setCompoundDrawablePadding(0);
        		}
        	}
        }
        
        // This runs for every row, so a recycled row that was checked is cleared unless its
        // position is the selected one.
        if (selectedPosition == position) {
        	((CheckedTextView) v).setChecked(true);
        } else {
            ((CheckedTextView) v).setChecked(false);
        }

        return v;
    }
    
	final public PlayList findItemById(String id) {
		if (items != null) {
		    for (PlayList item : items) {
                if (item != null) {
                    // A null id matches an item whose id is null.
                    if (TextUtils.equals(id, item.id)) {
                        return item;
                    }
                }
		    }
		}
		return null;
	}
	
	final public PlayList getItemAt(int pos) {
		if (items != null) {
			int size = items.size();
			if (pos >= 0 && pos < size) {
				return items.get(pos);
			}
		}
		return null;
	}
	
    /**
     * The drawable is loaded and scaled once into a static field that all adapters share. Each
     * call returns a fresh mutated copy, so a state change on one row's drawable does not reach
     * the others. The copy takes the original's bounds, because setCompoundDrawables draws with
     * whatever bounds the drawable already has.
     */
    private Drawable getLikeDrawable() {
        try {
            if (likeDrawable == null) {
                likeDrawable = context.getResources().getDrawable(R.drawable.music_like_selector);
                ViewScaler.scaleDrawableBounds(likeDrawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a constant state no copy can be made, so the shared instance is returned, or
        // null if loading failed.
        if (likeDrawable == null || likeDrawable.getConstantState() == null) {
            return likeDrawable;
        }
        Drawable row = likeDrawable.getConstantState().newDrawable().mutate();
        row.setBounds(likeDrawable.getBounds());
        return row;
    }
    
    private int getLikePadding() {
        try {
            // The padding is cached statically, and any value of 0 or less counts as not loaded,
            // so it is read again on the next call.
            if (likePadding <= 0) {
                int padding = context.getResources().getDimensionPixelSize(R.dimen.dip_13);
                likePadding = ViewScaler.scaleWidthPixels(padding);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return likePadding;
    }
    
    final public int getPositionById(String id) {
    	// Unlike findItemById, this method never matches an empty or null id.
    	if (items != null && !TextUtils.isEmpty(id)) {
    		for (int i = 0, size = items.size(); i < size; i++) {
    			PlayList info = items.get(i);
    			if (info != null && TextUtils.equals(id, info.id)) {
    				return i;
    			}
    		}
    	}
    	// Returns 0 when nothing matches or the id is empty, which looks the same as a match on
    	// the first row.
    	return 0;
    }
}
