package com.alvilin.livevideo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.livevideo.R;
import com.alvilin.livevideo.widget.ArtistProgramItem;
import com.alvilin.livevideo.widget.ItemListAdapter;

/**
 * Adapter for artist program tiles. Each row view is an ArtistProgramItem, and position 0 gets a
 * short throttle in getView.
 */
public final class ArtistProgramAdapter extends ItemListAdapter<VideoInfo> {

    protected Context context;
    protected LayoutInflater inflater;
    protected ImageFetcher imageFetcher;
    protected boolean showAnimation;
    
    /** Time of the last getView call for position 0, used to skip repeated calls */
    private long lastViewTime = 0L;
    /** View and item last bound for position 0 */
    private View lastView;
    private Object lastItem;
    
    public ArtistProgramAdapter(Context context, ImageFetcher imageFetcher) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageFetcher = imageFetcher;
        showAnimation = true;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            long time = System.currentTimeMillis();
            // A repeat call for position 0 within 100 ms that comes with the view already bound to
            // the same item returns that view without rebinding. The timestamp is still updated,
            // so steady calls keep skipping. The first call never skips, because lastViewTime
            // starts at 0.
            if (time - lastViewTime < 100L && convertView != null && convertView == lastView
                    && getItem(position) == lastItem) {
                lastViewTime = time;
                return convertView;
            }
            lastViewTime = time;
        }
        
        View view = convertView;
        if (view == null) {
            // The layout root must be an ArtistProgramItem, because it is cast below. It is
            // inflated with no parent.
            view = inflater.inflate(R.layout.artist_program_item, null);
            ArtistProgramItem libraryItem = (ArtistProgramItem) view;
            libraryItem.setImageFetcher(imageFetcher);
            libraryItem.setIsShowAnimation(showAnimation);
        }
        VideoInfo item = (VideoInfo) getItem(position);
        ((ArtistProgramItem) view).setItemData(item);
        if (position == 0) {
            lastView = view;
            lastItem = item;
        } else if (view == lastView) {
            lastView = null;
        }
        return view;
    }

    public final void clear() {
        // Drops the list reference instead of emptying it, then notifies observers.
        items = null;
        notifyDataSetChanged();
    }

    @Override
    public final void setItems(ItemList<VideoInfo> array) {
        super.setItems(array);
    }
}
