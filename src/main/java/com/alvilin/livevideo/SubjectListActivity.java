/*
 * Browses subject collections in a paged scroll view with a sort bar. Pages of PAGE_SIZE are
 * fetched by an AsyncTask using the current sort. mPageNo is advanced before each request and
 * rolled back when that page comes back empty or fails, and mIsAllData marks that no more data
 * exists. Each selection posts a preload range to a handler on a shared background thread, which
 * preloads images for nearby items, and may also trigger the next page. A click, or center or
 * enter on the selected item, opens that subject, and choosing a sort resets the paging to page
 * one.
 */
package com.alvilin.livevideo;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.VideoHttpApi;
import com.alvilin.common.api.impl.types.BannerData;
import com.alvilin.common.api.impl.types.SubjectInfo;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.LoadIcon;
import com.alvilin.launcher.util.ItemLinkUtil;
import com.alvilin.livevideo.support.PreloadRange;
import com.alvilin.livevideo.widget.ScrollContentAdapter;
import com.alvilin.livevideo.widget.ScrollContentItemView;
import com.alvilin.livevideo.widget.ScrollContentView;
import com.alvilin.livevideo.widget.SortTextLayout;

import java.util.List;

public class SubjectListActivity extends AlvilinActivity implements View.OnKeyListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, SortTextLayout.SortClickListener {
    private static final String TAG = "SubjectListActivity";
    private static final boolean DEBUG = false;

    /**
     * Sent as the page-size argument of every getSubjectList request.
     */
    private static final int PAGE_SIZE = 100;//预定加载数
    private static final int INIT_PAGE_NO = 1;//初始加载第一页
    
   
    private ImageFetcher mImageFetcher;

    private SortTextLayout mSortLayout;
    private ScrollContentView mContentView;
    private ScrollContentAdapter mContentAdapter;
    private LoadIcon mLoadIcon;
    private TextView mLoadText;
    private TextView mConnectText;

    private SubjectsLoadTask mLoadSubjectsTask;
    
    private int mPageNo = INIT_PAGE_NO;
    /**
     * Compared with each new selection to decide whether to preload ahead of or behind the current
     * position.
     */
    private int mPreviousSelectPosition = 0;//上一个选中的的position;
    
    private static final int MSG_PRELOAD = 0;//预加载消息
    private static final int PRELOAD_NUM = 6;//预加载范围，选中图片多少个数量
    private boolean mIsAllData = false;//没有数据，结束
    
    /**
     * The static block below starts this thread before any instance is built. This matters because
     * HandlerThread.getLooper waits for a started thread and returns null for one that was never
     * started.
     */
    private static HandlerThread mPreloadThread = new HandlerThread("PreloadThread");
    /**
     * Messages are handled on the preload thread, not the UI thread, so image preloading stays off
     * the main looper.
     */
    private Handler mHandler = new Handler(mPreloadThread.getLooper()){

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_PRELOAD:
                Log.v(TAG, "handle MSG_PRELOAD message");
                PreloadRange range = (PreloadRange)msg.obj;
                // The strings returned for the range are passed to preloadImages as image URLs; a
                // null or empty list does nothing.
                List<String> imgUrls = mContentAdapter.getItemTitles(
                        range.start, range.end, range.direction);
                if (imgUrls != null && imgUrls.size() > 0) {
                    mImageFetcher.preloadImages(imgUrls);
                }
                break;
            
            default:
                Log.w(TAG, "unknown message: " + msg.what);
            }
        }
    };
    /**
     * Cleared after the first load finishes, whatever its outcome, so focus is requested only if
     * that first load returns items.
     */
    private boolean mIsFirstIn = true;//是否是第一次加载数据
    static {
        mPreloadThread.start();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_subject_collections);
        init();
    }

    private void init() {
        mSortLayout = (SortTextLayout)findViewById(R.id.sort_layout);
        mContentView = (ScrollContentView)findViewById(R.id.content_view);
        mLoadIcon = (LoadIcon)findViewById(R.id.load_icon);
        mLoadText = (TextView)findViewById(R.id.loading_text);
        mConnectText = (TextView)findViewById(R.id.connect_text);
        mContentAdapter = new ScrollContentAdapter(this);
        mContentView.setAdapter(mContentAdapter);
        mSortLayout.setOnClickSortListener(this);
        mContentView.setOnItemClickListener(this);
        mContentView.setOnKeyListener(this);
        mContentView.setOnItemSelectedListener(this);
        mImageFetcher = ImageFetcher.getSubject(this);
        // Starts the first load with page 1.
        loadData(mPageNo);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending preload messages are removed so none is handled after the activity is destroyed.
        mImageFetcher.stopMemCache();
        mHandler.removeCallbacksAndMessages(null);
        ImageFetcher.getImage(this).pauseMemCache();
        System.gc();
    }

    /**
     * SortLayout点击监听，重新加载
     */
    @Override
    public void onClickSort() {
        // Paging is reset and the list cleared before reloading, so page 1 of the new sort is not
        // appended after the old items.
        mPageNo = INIT_PAGE_NO;
        mIsAllData = false;
        mContentAdapter.clearItems();
        loadData(mPageNo);
    }
    
    private void loadData(int pageNo) {
        LogUtil.info(TAG, "loadData pageNo = " + pageNo);
        executeLoadDataTask(String.valueOf(pageNo));
    }
    
    private void executeLoadDataTask(String pageNo) {
        // Same restart rule as elsewhere: with short-circuiting, cancel(true) is called only on an
        // unfinished task, and a new task starts only if the old one is absent, finished or
        // cancellable.
        if (null == mLoadSubjectsTask || AsyncTask.Status.FINISHED == mLoadSubjectsTask.getStatus()
                || mLoadSubjectsTask.cancel(true) || mLoadSubjectsTask.isCancelled()) {
            mLoadSubjectsTask = (SubjectsLoadTask)new SubjectsLoadTask().execute(pageNo);
        }
    }

    private final class SubjectsLoadTask extends AsyncTask<String, Void, List<SubjectInfo>> {

        @Override
        protected final List<SubjectInfo> doInBackground(String... params) {
            return loadSubjects(params);
        }
        
        @Override
        protected final void onPostExecute(List<SubjectInfo> result) {
            super.onPostExecute(result);
            
            hideLoadView();
            
            // A null result with nothing on screen is treated as a failed connection.
            if (result == null && mContentAdapter.getCount() == 0) {//没有数据或者连接失败
                LogUtil.info(TAG, "result is null");
                showConnectText();
            } else if (result != null && result.size() == 0) {//加载过程中，刚好没有数据，或到底了
                LogUtil.info(TAG, "result size : 0");
                if (mPageNo <= INIT_PAGE_NO) {//第一页就没有
                    showConnectText();
                } else {//没有数据了
                    mPageNo --;//将页数减回去
                    mIsAllData = true;
                }
            } else if (result == null) {//加载后续页失败，将页数减回去
                if (mPageNo > INIT_PAGE_NO) {
                    mPageNo --;
                }
            } else {
                mIsAllData = false;
                // Any non-empty page clears the end flag, so showLoadView and hideLoadView work
                // again.
                putSubjectResultInAdapter(result);
            }
            mIsFirstIn = false;
            
        }
        
        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            showLoadView();
        }
        
        private List<SubjectInfo> loadSubjects(String... params) {
            VideoHttpApi videoHttpApi = VideoHttpApi.getInstance();
            List<SubjectInfo> result = null;
            try {
                LogUtil.info(TAG, "doInBackground pageNo = " + params[0]);
                // The sort is read from the sort bar on the background thread, at the moment the
                // request is made.
                result = videoHttpApi.getSubjectList(String.valueOf(PAGE_SIZE),
                        params[0], mSortLayout.getSort());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }
    
    private void putSubjectResultInAdapter(List<SubjectInfo> result) {
        // addItems appends, so later pages extend the existing list.
        mContentAdapter.addItems(result);
        if (mIsFirstIn) {
            mContentView.requestFocus();
        }
    }

    /**
     * 连接失败显示
     */
    public void showConnectText() {
        mConnectText.setVisibility(View.VISIBLE);
        Resources resources = getResources();
        // empty_result is only a starting value: the text always becomes app_name when offline and
        // conn_failed otherwise.
        String emptyStr = resources.getString(R.string.empty_result);
        if (!SystemUtil.isNetworkConnected(this)) {
            emptyStr = resources.getString(R.string.app_name);
        } else{
            emptyStr = resources.getString(R.string.conn_failed);
        }
        mConnectText.setText(emptyStr);
    }
    
    public void showLoadView() {
        // Nothing is shown or hidden while mIsAllData is set. It is cleared when a non-empty page
        // arrives or the sort changes.
        if (!mIsAllData) {
            // An empty list gets the full loading icon; otherwise the smaller loading text is
            // shown, as a next-page indicator.
            if (mContentAdapter.getCount() == 0) {//第一页加载时显示
                mLoadIcon.show(getString(R.string.other_info));
            } else {
                mLoadText.setVisibility(View.VISIBLE);
            }
        }
    }
    
    public void hideLoadView() {
        // hideLoadView runs before new items are added, so it normally sees the same count as
        // showLoadView and hides the same indicator.
        if (!mIsAllData) {
            if (mContentAdapter.getCount() == 0) {//第一页加载后隐藏
                mLoadIcon.hide();
            } else {
                mLoadText.setVisibility(View.INVISIBLE);
            }
        }
        // The connect text is hidden even when mIsAllData is set.
        mConnectText.setVisibility(View.INVISIBLE);
    }
    /**
     * ScrollContentView to bottom加载下一页数据
     */
    public void onLoadNextPageData() {
        // The page number is advanced before the request. onPostExecute rolls it back if that page
        // comes back empty or fails.
        loadData(++mPageNo);
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int start, end;
        int isReverse = 0;
        // Pages through blocks of PRELOAD_NUM. Moving forward to position 8 gives start (8/6+1)*6
        // = 12 and end 18. Moving back to 8 gives end 6, start 0 and reverse set. Moving back to 3
        // gives end 0 and start -6, which is passed on as is.
        if (position >= mPreviousSelectPosition) {
            start = (position / PRELOAD_NUM + 1) * PRELOAD_NUM;// 当前1-PRELOAD_NUM之间的,start＝PRELOAD_NUM，向后预加载
            end = start + PRELOAD_NUM;
        } else {
            isReverse = 1;
            end = (position / PRELOAD_NUM) * PRELOAD_NUM;// 当前1-PRELOAD_NUM之间的,end＝0，向前预加载, 倒序
            start = end - PRELOAD_NUM;
        }
        mPreviousSelectPosition = position;
        PreloadRange range = new PreloadRange(start, end, isReverse);
        Message msg = mHandler.obtainMessage(MSG_PRELOAD, range);
        // Queued preload requests are dropped first, so only the latest range is handled; the new
        // message is not yet queued, so it is not removed.
        mHandler.removeMessages(MSG_PRELOAD);
        mHandler.sendMessage(msg);
        // Defaults to 101 unless a sort entry's orderBy matches the current sort. If several match,
        // the last one wins.
        int totalCount = 101;
        List<BannerData> sortDatas = mSortLayout.getData();
        if (sortDatas != null) {
            for (BannerData sortData: sortDatas) {
                if (sortData != null && StringUtil.isEqual(sortData.orderBy, mSortLayout.getSort())) {
                    // The count of the sort entry that matches the current orderBy becomes the
                    // total passed to isNeedLoadData.
                    totalCount = sortData.count;
                }
            }
        }
        // The content view decides, from this total, whether the next page is needed.
        if (mContentView.isNeedLoadData(totalCount)) {
            onLoadNextPageData();
        }
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> view) {
        
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each item view is cast to ScrollContentItemView to read its SubjectInfo.
        ScrollContentItemView item = (ScrollContentItemView)view;
        SubjectInfo subjectInfo = item.getData();
        toSubjectInfo(subjectInfo);
    }
    
    public void toSubjectInfo(SubjectInfo subjectInfo) {
        // A null subject is ignored; otherwise the subject's id, both image URLs and the title are
        // handed to ItemLinkUtil.openSubject.
        if(subjectInfo != null) 
        	ItemLinkUtil.openSubject(this, subjectInfo.id, subjectInfo.backgroundUrl, subjectInfo.foregroundUrl, subjectInfo.title);
    }

    
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down events are handled. Center or enter with a selected item opens it and
        // consumes the key; every other case returns false so default handling goes on.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    ScrollContentItemView view = (ScrollContentItemView)mContentView.getSelectedView();
                    if (view != null) {
                        SubjectInfo subjectInfo = view.getData();
                        toSubjectInfo(subjectInfo);
                        return true;
                    }
            }
        }
        return false;
    }
}
