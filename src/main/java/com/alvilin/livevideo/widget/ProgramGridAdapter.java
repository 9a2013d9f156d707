/*
 * Grid adapter that binds VideoInfo items to ProgramGridItem views, giving each one a preview mode
 * read from the hosting activity. Data enters through setItems or appendItems; the first appended
 * list becomes the backing list and later ones are added into it. getItemTitles gathers poster
 * URLs over a clamped range, and refreshImages has the shared ImageFetcher reload images for the
 * children on screen.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.livevideo.ProgramListActivity;
import com.alvilin.livevideo.R;
import com.alvilin.livevideo.SubjectActivity;
import com.alvilin.section.SectionProgramListActivity;

import java.util.ArrayList;
import java.util.List;

public final class ProgramGridAdapter extends ItemListAdapter<VideoInfo> implements ProgramAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    protected ImageFetcher imageFetcher;
    protected boolean showAnimation;   /* 是否显示正在播放动画 */

    // Last time getView() was called for position 0
    private long lastGetViewTime = 0;
    
    public ProgramGridAdapter(Context context, ImageFetcher imageFetcher) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageFetcher = imageFetcher;
        showAnimation = false;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
    	// 100ms 内重复获取第 0 项时直接返回原 view
    	if (position == 0) {
	    	long curTime = System.currentTimeMillis();
	    	if ((curTime - lastGetViewTime < 100) && convertView != null) {
	    		// The timestamp is refreshed on this path too, so calls arriving under 100 ms
	    		// apart keep returning the recycled view without rebinding it.
	    		lastGetViewTime = curTime;
	    		return convertView;
	    	}
	    	lastGetViewTime = curTime;
    	}
    	
        int previewMode = 0;
        if ((this.context instanceof ProgramListActivity)) {
          previewMode = ((ProgramListActivity)this.context).getPreviewMode();
        }
        else if ((this.context instanceof SubjectActivity)) {
          previewMode = ((SubjectActivity)this.context).getPreviewMode();
        }
        else if ((this.context instanceof SectionProgramListActivity)) {
            previewMode = ((SectionProgramListActivity)this.context).getPreviewMode();
        }
        
		// The fetcher and animation flag are set only on a new view; a recycled one keeps what it
		// got when it was inflated.
		if (null == convertView) {
        	convertView = inflater.inflate(R.layout.program_grid_item,
        			null);
      	  ProgramGridItem view = (ProgramGridItem)convertView;
      	  view.setImageFetcher(imageFetcher);
      	  view.setIsShowAnimation(showAnimation);
        }
        
        VideoInfo data = (VideoInfo) getItem(position);
		((ProgramGridItem)convertView).setItemData(data, previewMode);
        return convertView;
    }

    /**
     * Clamps start to 0 and end to the count, then returns poster URLs for positions from start up
     * to end, upward when order is 0 and downward otherwise. With 10 items, start -3, end 15 and
     * order 1 give positions 9 down to 0; a start at or past end gives an empty list.
     */
    public final List<String> getItemTitles(int start, int end, int order) {
        int size = getCount();
        List<String> titles = new ArrayList<String>();
        start = start < 0 ? 0 : start;
        end = end > size ? size : end;
        if (order == 0) {
            for (int pos = start; pos < end; pos++) {
                VideoInfo item = (VideoInfo) getItem(pos);
                titles.add(item.getPosterUrl());
            }
        } else {
            for (int pos = end - 1; pos >= start; pos--) {
                VideoInfo item = (VideoInfo) getItem(pos);
                titles.add(item.getPosterUrl());
            }
        }
        return titles;
    }

    /**
     * Each child is reloaded from the URL it already holds, so only views the GridView currently
     * has are touched.
     */
    public final void refreshImages(GridView view) {
		int count = view.getChildCount();
		for (int i = 0; i < count; i++) {
			ProgramGridItem child = (ProgramGridItem)view.getChildAt(i);
			if (child == null) continue;
			String image_url = child.getImageUrl();
			ImageView imageView = child.getImageView();
			imageFetcher.displayImage(image_url, imageView);
		}
			
		Log.v("ProgramAdapter", "refresh image for " + count + " child view");
	}
    
    public final void appendItems(ItemList<VideoInfo> list) {
        // Null or empty lists are ignored. With no list held, the given list itself becomes the
        // backing list via setItems; otherwise its items are added to the held one and a plain
        // change is reported.
        if (list != null && list.size() != 0) {
            if (items != null) {
                if (list != null && list.size() != 0) {
                    items.addAll(list);
                    notifyDataSetChanged();
                    return;
                }
            } else {
                super.setItems(list);
            }
        }
    }

    public final void clearItems() {
        if (items != null) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public final void setItems(ItemList<VideoInfo> itemList) {
      super.setItems(itemList);
    }
}
