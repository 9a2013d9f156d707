/*
 * Binds a list of PrevueItem entries to PrevueItemView rows inflated from R.layout.prevue_item,
 * reusing the views the list hands back. setItems swaps the list, drops the cached first-row view
 * and triggers a redraw. getView binds each position and tracks which view holds row 0, so quick
 * repeated requests for that row can skip rebinding.
 */
package com.alvilin.prevue.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.doule.video.R;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.prevue.model.PrevueItem;
import com.alvilin.prevue.widget.PrevueItemView;

import java.util.List;

public final class PrevueAdapter extends BaseAdapter {

    protected LayoutInflater inflater;

    protected Context context;

    protected boolean showAnimation;

    protected ImageFetcher imageFetcher;

    private List<PrevueItem> items;

    /**
     * System.currentTimeMillis of the last getView call for position 0.
     */
    private long lastViewTime = 0;

    /**
     * View last bound for position 0 to the current items, or null if none is known.
     */
    private View firstRowView;

    /**
     * 初始内容适配器
     */
    public PrevueAdapter(Context context, ImageFetcher f) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.imageFetcher = f;
        this.showAnimation = true;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // reuse the first row's own bound view as is when it is requested again within 100 ms
        if (position == 0) {
            long currentTime = System.currentTimeMillis();
            // Example: calls at 1000 ms and 1050 ms with the same view return it without
            // rebinding, and a call at 1150 ms rebinds. The stamp is updated on both paths, so
            // calls every 50 ms keep skipping.
            if (currentTime - lastViewTime < 100 && convertView != null && convertView == firstRowView) {
                lastViewTime = currentTime;
                return convertView;
            }
            lastViewTime = currentTime;
        }

        if (convertView == null) {
            // Fetcher and animation flag are set only on new views; reused views keep the values
            // from their first setup.
            convertView = inflater.inflate(R.layout.prevue_item, null);
            PrevueItemView itemView = (PrevueItemView) convertView;
            itemView.setImageFetcher(imageFetcher);
            itemView.setIsShowAnimation(showAnimation);
        }
        PrevueItem item = (PrevueItem) getItem(position);
        PrevueItemView itemView = (PrevueItemView) convertView;
        itemView.setItemData(item);
        if (position == 0) {
            firstRowView = convertView;
        } else if (convertView == firstRowView) {
            firstRowView = null;
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return null == items ? true : items.isEmpty();
    }

    public void setItems(List<PrevueItem> items) {
        this.items = items;
        // After a list swap the old row-0 binding shows stale data.
        firstRowView = null;
        notifyDataSetChanged();
    }
}
