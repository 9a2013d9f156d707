/*
 * Base adapter for an ItemList of ApiData items, leaving getView to subclasses. A missing list
 * reads as empty with a count of 0, each item's id is its position, and setItems replaces the
 * whole list.
 */
package com.alvilin.livevideo.widget;

import android.widget.BaseAdapter;

import com.alvilin.common.api.impl.types.ApiData;
import com.alvilin.common.api.impl.types.ItemList;

public abstract class ItemListAdapter <T extends ApiData> extends BaseAdapter {

    protected ItemList<T> items = null;
    
    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
	public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return items == null? true : items.isEmpty();
    }

    /**
     * Replaces the items and invalidates the data set.
     */
    public void setItems(ItemList<T> v) {
      this.items = v;
      // Invalidating tells attached views that the old data is no longer valid, not merely
      // changed.
      notifyDataSetInvalidated();
    }

}
