package com.alvilin.livevideo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvilin.common.api.impl.types.ChannelData;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.livevideo.R;
import com.alvilin.livevideo.widget.HListView;
import com.alvilin.livevideo.widget.ItemListAdapter;
import com.alvilin.livevideo.widget.ProgramItem;
import com.alvilin.livevideo.widget.ProgramItemClickListener;
import com.alvilin.livevideo.widget.VerticalListView;

/**
 * 小专题：每行一个专题（标题、简介和节目数），下面是它的节目横排。
 * 专题的节目随详情到来后由 updateItemDetail 换上；纵向滚动时不取海报。
 */
public class SubjectAdapter extends ItemListAdapter<ChannelData> implements
        VerticalListView.OnScrollStateChangedListener, ClearableAdapter {

    private final Context mContext;
    private final ImageFetcher mImageFetcher;
    private int mSelectedPosition = 0;
    private boolean mScrolling = false;

    public SubjectAdapter(Context context) {
        mContext = context;
        mImageFetcher = ImageFetcher.getImage(context);
    }

    /** 换上一个专题的详情（含节目）。 */
    public void updateItemDetail(ChannelData detail, int position) {
        if (items != null && position >= 0 && position < items.size()) {
            detail.selected = true;
            items.set(position, detail);
            notifyDataSetChanged();
        }
    }

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.small_subject_row, parent, false);
        }
        ChannelData subject = items.get(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(subject.title);
        ((TextView) convertView.findViewById(R.id.intro)).setText(subject.intro);
        HListView list = (HListView) convertView.findViewById(R.id.listview_h);
        list.setAdapter(new RowAdapter(subject.items));
        list.setOnItemClickListener(new ProgramItemClickListener(mContext));
        return convertView;
    }

    @Override
    public void onScrollStateChanged(VerticalListView view, int scrollState) {
        mScrolling = scrollState != VerticalListView.SCROLL_STATE_IDLE;
        if (!mScrolling) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void clearItems() {
        items = null;
        notifyDataSetChanged();
    }

    /** 一个专题的节目。 */
    private final class RowAdapter extends BaseAdapter {
        private final ItemList<VideoInfo> mPrograms;

        RowAdapter(ItemList<VideoInfo> programs) {
            mPrograms = programs;
        }

        @Override
        public int getCount() {
            return mPrograms == null ? 0 : mPrograms.size();
        }

        @Override
        public Object getItem(int position) {
            return mPrograms.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProgramItem item = (ProgramItem) convertView;
            if (item == null) {
                item = (ProgramItem) LayoutInflater.from(mContext).inflate(R.layout.program_item, parent, false);
                item.setImageFetcher(mImageFetcher);
                item.setBackgroundResource(R.drawable.program_item_selected_bg);
            }
            item.setItemData(mPrograms.get(position), mScrolling ? ProgramItem.FAST_FORWARD_MODE : ProgramItem.NORMAL_MODE);
            return item;
        }
    }
}
