package com.alvilin.livevideo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.Section;
import com.alvilin.common.api.impl.types.SectionItem;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.livevideo.R;
import com.alvilin.livevideo.widget.HListView;
import com.alvilin.livevideo.widget.HotItemView;
import com.alvilin.livevideo.widget.VerticalListView;

/**
 * 热播榜：每行一个榜单，榜名和条数在上，节目横排（HListView）在下。
 * 纵向滚动时不取海报，停下后可见的行再取。OK 打开所选节目的详情。
 */
public class HotListAdapter extends BaseAdapter implements
        VerticalListView.OnScrollStateChangedListener, ClearableAdapter,
        AdapterView.OnItemClickListener {

    private final Context mContext;
    private final ImageFetcher mImageFetcher;
    private ItemList<Section> mData;
    private boolean mScrolling = false;

    public HotListAdapter(Context context) {
        mContext = context;
        mImageFetcher = ImageFetcher.getImage(context);
    }

    public void setData(ItemList<Section> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.hotlist_row, parent, false);
        }
        Section section = mData.get(position);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(section.name + "  "
                + mContext.getString(R.string.hotlist_title, section.items.size()));
        HListView list = (HListView) convertView.findViewById(R.id.listview_h);
        list.setAdapter(new RowAdapter(section));
        list.setOnItemClickListener(this);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SectionItem item = (SectionItem) parent.getItemAtPosition(position);
        SystemUtil.startDetailActivity(mContext, item.categoryId, item.id,
                item.imageUrl, item.title, null);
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
        mData = null;
        notifyDataSetChanged();
    }

    /** 一个榜单的节目。 */
    private final class RowAdapter extends BaseAdapter {
        private final Section mSection;

        RowAdapter(Section section) {
            mSection = section;
        }

        @Override
        public int getCount() {
            return mSection.items.size();
        }

        @Override
        public Object getItem(int position) {
            return mSection.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HotItemView item = (HotItemView) convertView;
            if (item == null) {
                item = (HotItemView) LayoutInflater.from(mContext).inflate(R.layout.hotlist_item, parent, false);
            }
            item.setImageFetcher(mScrolling ? null : mImageFetcher);
            item.setData((SectionItem) getItem(position), mSection.name);
            return item;
        }
    }
}
