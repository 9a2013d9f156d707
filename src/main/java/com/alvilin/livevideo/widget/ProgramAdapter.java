package com.alvilin.livevideo.widget;

import android.widget.GridView;
import android.widget.ListAdapter;

import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.VideoInfo;

import java.util.List;

/**
 * What ProgramListActivity asks of the adapter of its program grid: ProgramGridAdapter, or the one
 * a subclass gives (SportsListActivity's SportsListAdapter).
 */
public interface ProgramAdapter extends ListAdapter {
    List<String> getItemTitles(int start, int end, int direction);

    void refreshImages(GridView gridView);

    void appendItems(ItemList<VideoInfo> itemList);

    void clearItems();
}
