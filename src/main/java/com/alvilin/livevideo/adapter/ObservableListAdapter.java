package com.alvilin.livevideo.adapter;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * A class which wraps together a {@link ListAdapter} and a
 * {@link SpinnerAdapter} to provide implementations for all the AdapterView
 * specific methods.
 */
public abstract class ObservableListAdapter implements ListAdapter, SpinnerAdapter {
    /**
     * Holds the DataSetObservers that an AdapterView registers. notifyChanged and
     * notifyInvalidated reach only these observers.
     */
    private final DataSetObservable observable = new DataSetObservable();
    /**
     * There is a single listener. Setting a new one replaces the old one, and while it is null,
     * item-change and reset calls are dropped.
     */
    private AdapterListener listener = null;
    
    /**
     * This channel is separate from the observers. Per-item changes and full resets go only to
     * this listener.
     */
    public static interface AdapterListener {
        void onItemChanged(int index);
        void onReset();
    }
    
    /**
     * Always returns false.
     */
    @Override
    public boolean hasStableIds() {
        // Ids are reported as unstable, so AdapterViews cannot match rows across data changes by
        // id.
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

	/**
	 * set adpater listener
	 * @param listener
	 */
	public final void setListener(AdapterListener listener) {
		this.listener = listener;
	}
	
	/**
	 * 当某个索引对应的数据发生了改变
	 * @param index
	 */
	public final void notifyItemChanged(int index) {
		if (listener != null) {
			listener.onItemChanged(index);
		}
	}
	
	/**
	 * 当列表中的数据需要全部更新时，告诉上层adapter
	 */
	public final void reset() {
		if (listener != null) {
			listener.onReset();
		}
	}
    /**
     * Notifies the attached observers that the underlying data has been changed
     * and any View reflecting the data set should refresh itself.
     */
    public final void notifyChanged() {
        observable.notifyChanged();
    }

    /**
     * Notifies the attached observers that the underlying data is no longer
     * valid or available.
     */
    public final void notifyInvalidated() {
        observable.notifyInvalidated();
    }

    /**
     * Always returns true.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Always returns true.
     */
    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Redirects the call to {@link #getView}.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows reuse the same views as list rows.
        return getView(position, convertView, parent);
    }

    /**
     * Always returns 0.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Always returns 1.
     */
    @Override
    public int getViewTypeCount() {
        // With one view type, any convertView can be handed to any position.
        return 1;
    }

    /**
     * Returns true when the adapter has no items.
     */
    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }
}
