/*
 * Shows a row of sort options fetched from VideoHttpApi when the view is inflated. An AsyncTask
 * loads the options, and setData builds one TextView per option with its orderBy key as the view
 * tag. mSort holds the selected key: it starts as the first option's key and changes on click.
 * refreshSortLayout marks the child whose tag equals it. getSort gives the listener the current
 * key after onClickSort.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvilin.common.api.VideoHttpApi;
import com.alvilin.common.api.impl.types.BannerData;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.widget.ScaleLayoutParamsLinearLayout;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.R;

import java.util.List;

public class SortTextLayout extends ScaleLayoutParamsLinearLayout implements OnClickListener {
    
    private static final String TAG = "OptionsTextLayout";
    private static final boolean DEBUG = false;
    
    /**
     * The first list passed in is stored by reference; later setData calls clear it and copy the
     * new entries into it.
     */
    private List<BannerData> mData;
    private SortClickListener mListener;
    private android.widget.LinearLayout.LayoutParams mParams;
    private LoadOptionsTask mLoadOptionsTask;
    private String mSort;
    
    public interface SortClickListener {
        public void onClickSort();
    }
    
    public SortTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public SortTextLayout(Context context) {
        super(context);
    }
    
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Each dimension resource is converted to screen pixels with ViewScaler before it is used
        // for the option views.
        int sortTextWidth = ViewScaler.scaleWidthPixels(getContext().getResources().getDimensionPixelSize(
                R.dimen.sort_text_width));
        int sortTextheight = ViewScaler.scaleWidthPixels(getContext().getResources().getDimensionPixelSize(
                R.dimen.sort_text_height));
        mParams = new LinearLayout.LayoutParams(sortTextWidth, sortTextheight);
        mParams.leftMargin = ViewScaler.scaleWidthPixels(getContext().getResources().getDimensionPixelSize(
                R.dimen.sort_text_left_margint));
        // The fetch starts only after mParams is built, so it is ready when results arrive on the
        // main thread.
        loadOptions();
    }
    
    public void setOnClickSortListener(SortClickListener listener) {
        mListener = listener;
    }
    
    public List<BannerData> getData() {
        return mData;
    }
    
    public void setData(List<BannerData> data) {
        if (mData == null) {
            mData = data;
        } else {
            mData.clear();
            mData.addAll(data);
        }
        updateLayout();
        initSort();
    }
    
    private void initSort() {
        if (mData == null || mData.size() == 0) {
            return;
        }
        // The first option is selected by default each time data is set.
        mSort = mData.get(0).orderBy;
        refreshSortLayout();
    }
    
    private void updateLayout() {
        if (mData == null) {
            return;
        }
        // Every child is rebuilt from mData, and all children share the same layout params.
        removeAllViews();
        for (BannerData bannerData : mData) {
            addView(createText(bannerData), mParams);
        }
    }
    
    private TextView createText(BannerData bannerData) {
        View view = View.inflate(getContext(), R.layout.sort_text, null);
        TextView sort = (TextView) view.findViewById(R.id.sort_text);
        // The view shows the item's title as its text. Its tag holds orderBy, which is the sort
        // key matched against mSort.
        sort.setText(bannerData.title);
        sort.setTag(bannerData.orderBy);
        sort.setOnClickListener(this);
        return sort;
    }
    
    @Override
    public void onClick(View v) {
        // With no listener set, a click is ignored and the selection does not change.
        if (mListener != null) {
            mSort = (String) v.getTag();
            refreshSortLayout();
            mListener.onClickSort();
        }
    }
    
    private void loadOptions() {
        executeLoadOptionsTask();
    }
    
    private void executeLoadOptionsTask() {
        // The checks short-circuit: no task, a finished task, or a task that is cancelled now or
        // already cancelled lets a new one start. A running task whose cancel fails is left alone.
        if (mLoadOptionsTask == null || mLoadOptionsTask.getStatus() == AsyncTask.Status.FINISHED
                || mLoadOptionsTask.cancel(true) || mLoadOptionsTask.isCancelled()) {
            
            mLoadOptionsTask = (LoadOptionsTask) new LoadOptionsTask().execute();
        }
    }
    
    private final class LoadOptionsTask extends AsyncTask<Object, Object, List<BannerData>> {
        
        @Override
        protected List<BannerData> doInBackground(Object... params) {
            return fetchSortOptions();
        }
        
        @Override
        protected void onPostExecute(List<BannerData> list) {
            super.onPostExecute(list);
            // A null result, which comes from a failed fetch, keeps the current options.
            if (list != null) {
                putOptionsResultInAdapter(list);
            }
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
    
    private static List<BannerData> fetchSortOptions() {
        
        ItemList<BannerData> list = null;
        VideoHttpApi api = VideoHttpApi.getInstance();
        try {
            // Any exception from the request is printed, and null is returned.
            list = api.getSubjectSort();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
        
    }
    
    private void putOptionsResultInAdapter(List<BannerData> list) {
        setData(list);
    }
    
    /**
     * @return the mSort
     */
    public String getSort() {
        return mSort;
    }
    
    public void refreshSortLayout() {
        int size = getChildCount();
        for (int i = 0; i < size; i++) {
            View view = getChildAt(i);
            if (view != null) {
                // The tag holds the option's orderBy string; mSort must already be set by initSort
                // or onClick.
                boolean sel = mSort.equals(view.getTag());
                view.setSelected(sel);
            }
        }
    }
}
