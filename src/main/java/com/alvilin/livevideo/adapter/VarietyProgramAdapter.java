/*
 * Adapts a list of SourceGroup items to variety_program_item views, using a 100 ms throttle on
 * position 0 that returns a recycled view without rebinding. setItems and updateItems both replace
 * the list and reset the throttle, differing only in whether observers hear that the data set was
 * invalidated or just changed. Item IDs are the position shifted by a settable offset.
 */
package com.alvilin.livevideo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alvilin.common.api.impl.types.SourceGroup;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.livevideo.R;
import com.alvilin.livevideo.widget.VarietyProgramItem;

import java.util.ArrayList;
import java.util.List;

public final class VarietyProgramAdapter extends BaseAdapter {
    /** Time of the last getView call for position 0, used to skip repeated calls */
    private long lastViewTime = 0L;

    protected Context context;
    protected LayoutInflater inflater;
    protected ImageFetcher imageFetcher;
    protected boolean showAnimation;
    /** 适配数据 */
    List<SourceGroup> items = new ArrayList<SourceGroup>();
    /** ID偏移 */
    private int idOffset = 0;
    
    public VarietyProgramAdapter(Context context, ImageFetcher imageFetcher) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageFetcher = imageFetcher;
        showAnimation = true;
    }

    @Override
    public final int getCount() {
        // A null list, which setItems or updateItems can store, counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // With an offset of 100, position 3 gets ID 103; the ID depends only on position, not on
        // the item there.
        return idOffset + position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            long time = System.currentTimeMillis();
            // Within 100 ms of the previous position-0 call, a recycled view is returned without
            // binding the current item; every position-0 call refreshes the timestamp.
            if (time - lastViewTime < 100L && convertView != null) {
                lastViewTime = time;
                return convertView;
            }
            lastViewTime = time;
        }

        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.variety_program_item, null);
            VarietyProgramItem libraryItem = (VarietyProgramItem) view;
            libraryItem.setImageFetcher(imageFetcher);
            libraryItem.setIsShowAnimation(showAnimation);
        }
        SourceGroup item = (SourceGroup) getItem(position);
        ((VarietyProgramItem) view).setItemData(item);
        return view;
    }

    /**
     * 设置adapter数据，并通知数据失效
     * @param array
     */
    public final void setItems(List<SourceGroup> array) {
        // The list is kept by reference, not copied, and lastViewTime is zeroed so the next
        // position-0 call rebinds.
        this.items = array;
        lastViewTime = 0L;
        notifyDataSetInvalidated();
    }

    /**
     * 更新adapter数据，并通知数据变化
     * @param array
     */
    public final void updateItems(List<SourceGroup> array) {
        this.items = array;
        lastViewTime = 0L;
        notifyDataSetChanged();
    }
    
    /**
     * 设置id偏移
     * @param offset
     */
    public final void setIdOffset(int offset) {
        this.idOffset = offset;
    }
    
    /**
     * 获取id偏移
     */
    public final int getIdOffset() {
        return idOffset;
    }
    
}
