/*
 * Binds VideoInfo items from the inherited item list into recommend_program_item views, inflating
 * one only when no recycled view is given and handing it the image fetcher and animation flag.
 * lastViewTime throttles repeated binding of position 0, and clear and setItems reset it so the
 * next position-0 call always binds.
 */
package com.alvilin.livevideo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.livevideo.R;
import com.alvilin.livevideo.widget.ItemListAdapter;
import com.alvilin.livevideo.widget.RecommendProgramItem;

public final class RecommendProgramAdapter extends ItemListAdapter<VideoInfo> {
    /** Time of the last getView call for position 0, used to skip repeated calls */
    private long lastViewTime = 0L;
	
    protected LayoutInflater inflater;
    protected Context context;
    protected ImageFetcher imageFetcher;
    protected boolean showAnimation;
    
    public RecommendProgramAdapter(Context context, ImageFetcher imageFetcher) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageFetcher = imageFetcher;
        showAnimation = true;
    }
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            long time = System.currentTimeMillis();
            // A second call for position 0 within 100 ms of the previous one returns the recycled
            // view unbound, whatever item it last showed; since the timestamp is refreshed, calls
            // arriving every 50 ms keep skipping.
            if (time - lastViewTime < 100L && convertView != null) {
                lastViewTime = time;
                return convertView;
            }
            lastViewTime = time;
        }
        
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.recommend_program_item, null);
            RecommendProgramItem libraryItem = (RecommendProgramItem) view;
            libraryItem.setImageFetcher(imageFetcher);
            libraryItem.setIsShowAnimation(showAnimation);
        }
        VideoInfo item = (VideoInfo) getItem(position);
        ((RecommendProgramItem) view).setItemData(item);
        return view;
		
    }
    
    public final void clear() {
        // With no list there is nothing to clear, and no change is notified.
        if (items != null) {
            items.clear();
            lastViewTime = 0L;
            notifyDataSetChanged();
        }
    }
    
    @Override
    public final void setItems(ItemList<VideoInfo> items) {
        lastViewTime = 0L;
        super.setItems(items);
    }
}
