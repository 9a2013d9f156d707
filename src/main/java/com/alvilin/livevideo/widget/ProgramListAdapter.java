/*
 * List adapter that binds VideoInfo items to ProgramItem rows, with each row's layout chosen by
 * getLayoutResId so a subclass can swap it. Every bind passes the item and a preview mode from the
 * hosting activity to the row. Items are replaced with setItems, grown with appendItems and
 * emptied in place with clearItems. getItemTitles and refreshImages work over the current items
 * and the visible children.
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

/**
 * 列表形式的节目页面
 *
 */
public class ProgramListAdapter extends ItemListAdapter<VideoInfo> implements ProgramAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    protected ImageFetcher imageFetcher;
    protected boolean showAnimation;   /* 是否显示正在播放动画 */
    
    public ProgramListAdapter(Context context, ImageFetcher imageFetcher) {
        // Without the flag, the playing animation is off.
        this(context, imageFetcher, false);
    }

    /**
     * 可以设置是否显示正在播放动画
     */
    public ProgramListAdapter(Context context, ImageFetcher imageFetcher, boolean showAnimation) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageFetcher = imageFetcher;
        this.showAnimation = showAnimation;
    }

    /**
     * An override may return another layout, but its root must still be a ProgramItem, because
     * getView casts it.
     */
    protected int getLayoutResId() {
        return R.layout.program_item;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stays 0 unless the context is one of the three activities that expose a preview mode.
        int previewMode = 0;
        if (context instanceof ProgramListActivity) {
            previewMode = ((ProgramListActivity)context).getPreviewMode();
        } else if (context instanceof SubjectActivity) {
            previewMode = ((SubjectActivity) context).getPreviewMode();
        } else if (context instanceof SectionProgramListActivity) {
            previewMode = ((SectionProgramListActivity) context).getPreviewMode();
        }

        View view = null;
        // A recycled row is reused as is; only a new row gets the image fetcher and animation
        // flag, so those are fixed when the row is inflated.
        if (null != convertView) {
            view = convertView;
        } else {
            view = inflater.inflate(getLayoutResId(), null);

            ProgramItem programItem = (ProgramItem) view;
            programItem.setImageFetcher(imageFetcher);
            programItem.setIsShowAnimation(showAnimation);
        }
        VideoInfo item = (VideoInfo) getItem(position);
        ((ProgramItem) view).setItemData(item, previewMode);
        return view;
    }

    /**
     * Returns poster URLs over the clamped range from start up to end. With 6 items, start 2 and
     * end 4, direction 0 gives positions 2 then 3, and any other direction gives 3 then 2.
     */
    public final List<String> getItemTitles(int start, int end, int direction) {
        int size = getCount();
        List<String> titles = new ArrayList<String>();
        start = start < 0 ? 0 : start;
        end = end > size ? size : end;
        if (direction == 0) {
            for (int i = start; i < end; i++) {
                VideoInfo item = (VideoInfo) getItem(i);
                titles.add(item.getPosterUrl());
            }
        } else {
            for (int i = end - 1; i >= start; i--) {
                VideoInfo item = (VideoInfo) getItem(i);
                titles.add(item.getPosterUrl());
            }
        }
        return titles;
    }
    
    public final void refreshImages(GridView gridView) {
		int count = gridView.getChildCount();
		for (int i = 0; i < count; i++) {
			// Every child of the passed grid is cast to ProgramItem, so the grid's children must
			// be rows of that type.
			ProgramItem view = (ProgramItem) gridView.getChildAt(i);
			if (view == null) {
				continue;
			}
			
			String url = view.getImageUrl();
			ImageView program_icon = view.getImageView();
			imageFetcher.displayImage(url, program_icon);
		}
		Log.v("ProgramAdapter", "refresh image for " + count + " child view");
	}
    
    public final void appendItems(ItemList<VideoInfo> itemList) {
        if (itemList != null && itemList.size() != 0) {
            // When a list is already held, the new items go into it and a change is reported;
            // otherwise the given list becomes the backing list.
            if (items != null) {
                if (itemList != null && itemList.size() != 0) {
                    items.addAll(itemList);
                    notifyDataSetChanged();
                    return;
                }
            } else {
                super.setItems(itemList);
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
