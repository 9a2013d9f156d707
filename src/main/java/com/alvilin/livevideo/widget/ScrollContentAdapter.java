/*
 * Adapter for SubjectInfo items held in its own list, which starts empty and is never replaced, so
 * counts and lookups always have a list to read. addItems and clearItems change that list and
 * notify attached views, and getView fills ScrollContentItemView rows inflated from
 * scroll_content_item.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alvilin.common.api.impl.types.SubjectInfo;
import com.alvilin.livevideo.R;

import java.util.ArrayList;
import java.util.List;

public final class ScrollContentAdapter extends BaseAdapter {
    private Context context;
    private List<SubjectInfo> items;
    boolean enabled = true;

    public ScrollContentAdapter(Context context) {
        this.items = new ArrayList<SubjectInfo>();
        this.context = context;
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView,
            ViewGroup parent) {
        // The inflated root is cast to ScrollContentItemView, so the layout must use that view.
        if (convertView == null) {
            convertView = View.inflate(this.context,
                    R.layout.scroll_content_item, null);
        }
        ((ScrollContentItemView) convertView).setData(this.items
                .get(position));
        return convertView;
    }

    public final void addItems(List<SubjectInfo> list) {
        // Null or empty lists are skipped, so no change is reported for them.
        if ((list != null) && (list.size() > 0)) {
            this.items.addAll(list);
            notifyDataSetChanged();
        }
    }

    public final void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns subject titles over the clamped range from start up to end, upward when order is 0
     * and downward otherwise. With 5 items, start 1, end 9 and order 0 give positions 1 to 4.
     */
    public final List<String> getItemTitles(int start, int end,
            int order) {
        int size = getCount();
        List<String> titles = new ArrayList<String>();
        start = start < 0 ? 0 : start;
        end = end > size ? size : end;
        if (order == 0) {
            for (int i = start;; i++) {
                if (i >= end)
                    return titles;
                SubjectInfo item = (SubjectInfo) getItem(i);
                titles.add(item.title);
            }
        } else {
            for (int i = end - 1; i >= start; i--) {
                SubjectInfo item = (SubjectInfo) getItem(i);
                titles.add(item.title);
            }
        }
        return titles;
    }
}
