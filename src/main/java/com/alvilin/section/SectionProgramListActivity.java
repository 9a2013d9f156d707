/*
 * Shows one category of programs as a paged grid, loading more pages and preloading images as the
 * user moves through it. onCreate reads the category, title and API path from the intent. init
 * then starts a worker thread for this activity and posts the first load. loadData fetches a page
 * there with mPageParams and hands the list to mMainHander, whose updateSearchResult appends it or
 * shows an empty-result text. Selection changes and touch scrolling call loadNextPage, and
 * mAllowRequest blocks further requests from that call until a non-empty page is appended. A
 * static preload thread, shared by every instance, runs the page-ahead request and image
 * preloading; image preloading pauses while a held D-pad key keeps mPreviewMode at 1.
 */
package com.alvilin.section;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.VideoHttpApi;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.LoadIcon;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.support.PreloadRange;
import com.alvilin.livevideo.support.QueryParams;
import com.alvilin.livevideo.widget.ProgramItemClickListener;
import com.alvilin.livevideo.widget.ProgramListAdapter;

import java.util.HashMap;
import java.util.List;

public class SectionProgramListActivity extends AlvilinActivity implements AbsListView.OnScrollListener,AdapterView.OnItemSelectedListener {
    private static final String TAG = "SectionProgramListActivity";
    
    private static final int FIRST_PAGE = 1;
    /**
     * Items requested per page; onScroll also pages from the touch path only once at least this
     * many items are loaded.
     */
    private static final int _PAGE_SIZE = 96;
    /**
     * When the selected position is fewer than this many items from the end, the next page is
     * requested; e.g. with 96 items, position 61 leaves 35 and triggers it, position 60 leaves 36
     * and does not.
     */
    private static final int SEARCH_NEXT_PAGE_INDEX = 36;

    /**
     * Message codes: MSG_LOAD_DATA goes to mWorkHandler, MSG_PRELOAD_DATA and MSG_PRELOAD_IMAGE to
     * mHandler, MSG_UPDATE_SEARCH_RESULT and MSG_REFRESH_ALL_GRIDVIEW to mMainHander.
     */
    private static final int MSG_LOAD_DATA = 545;
    private static final int MSG_PRELOAD_DATA = 546;
    private static final int MSG_UPDATE_SEARCH_RESULT = 547;
    private static final int MSG_REFRESH_ALL_GRIDVIEW = 548;
    private static final int MSG_PRELOAD_IMAGE = 549;

    
    /**
     * Number of grid positions beyond the visible edge whose images onItemSelected asks to
     * preload.
     */
    private static final int PRELOAD_NUM = 6; 
    
    private TextView mTextView;
    private TextView mEmptyResult;
    /**
     * Paging state read on the worker and preload threads and bumped by loadNextPage on the main
     * thread; init replaces this default with the real query before the first load.
     */
    private QueryParams mPageParams = new QueryParams.Builder().build();
    
    private ProgramListAdapter mProgramAdapter;
    private GridView mProgramList;
    private LoadIcon mLoadIcon;

    private ImageFetcher mImageFetcher;
    private int mCategoryId;
    private String mTitle;
    private String mApiUrl;
    /**
     * 1 while a D-pad up/down key is held with auto-repeat, 0 otherwise; in mode 1 onItemSelected
     * skips image preloading.
     */
    private int mPreviewMode = 0;
    /**
     * Last selected position, compared with the new one to pick the preload direction.
     */
    private int mPreviousSelectPosition = 0;
    private int mPreloadDirection = 0;
    /**
     * Cleared by loadNextPage and set again only when a non-empty page is appended, so a null or
     * empty response stops further paging.
     */
    private Boolean mAllowRequest = true;
    
    /**
     * Passed as the request extras in init; nothing in this class puts entries into it.
     */
    HashMap<String, Object> mLocalParams = new HashMap<String, Object>();
    
    @Override  
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_section_program_list);
        
        mImageFetcher = ImageFetcher.getImage(this);
        // Falls back to category 1 when the intent carries no such extra.
        mCategoryId = getIntent().getIntExtra(Intent.EXTRA_UID, 1);
        mTitle = getIntent().getStringExtra("intent.extra.LALEB");
        mApiUrl = getIntent().getStringExtra("intent.extra.api_url");
        init();
    }

    private void init() {       
        initView();
        
        // Loads run on this thread so the network call in loadData stays off the main thread;
        // onDestroy quits it.
        mWorkThread = new HandlerThread("section_loaddata_thread");
        mWorkThread.start();
        mWorkHandler = new WorkHandler(mWorkThread.getLooper());
        
        showLoadPrompt();
        
        // Builds the first-page query; loadNextPage and preloadData later read and bump its page
        // number.
        mPageParams = new QueryParams.Builder()
                              .type(mCategoryId)
                              .sort(0)
                              .firstPage()
                              .pageSize(_PAGE_SIZE)
                              .extras(mLocalParams)
                              .build();
        
        // The first load is posted directly, without going through loadNextPage or mAllowRequest.
        mWorkHandler.sendEmptyMessage(MSG_LOAD_DATA);
    }

    private void initView() {
        mTextView = (TextView) findViewById(R.id.top_title);
        mEmptyResult = (TextView) findViewById(R.id.empty_result);
        mProgramList = (GridView) findViewById(R.id.program_list);
        mLoadIcon = (LoadIcon) findViewById(R.id.load_icon);
        mProgramAdapter = new SectionProgramAdapter(this, mImageFetcher);
        mProgramList.setAdapter(mProgramAdapter);
        
        mProgramList.setOnItemClickListener(new ProgramItemClickListener(this));
        mProgramList.setOnItemSelectedListener(this);
        mProgramList.setOnScrollListener(this);
        // Spacings come from dimension resources and go through ViewScaler's height and width
        // scaling before being applied to the grid.
        int spacingV = (int)getResources().getDimension(R.dimen.spl_item_spacing_v); 
        spacingV = ViewScaler.scaleHeightPixels(spacingV);
        int spacingH = (int)getResources().getDimension(R.dimen.spl_item_spacing_h); 
        spacingH = ViewScaler.scaleWidthPixels(spacingH);
        mProgramList.setHorizontalSpacing(spacingH);
        mProgramList.setVerticalSpacing(spacingV);
        mTextView.setText(mTitle);       
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();    
        mImageFetcher.pauseMemCache();
        // Pending load messages are dropped and the worker looper quit; mHandler's thread is
        // static and keeps running, so only this handler's messages are removed from it.
        if(mWorkHandler!=null) {
            mWorkHandler.removeCallbacksAndMessages(null);
        }
        if(mWorkThread!=null) {
            mWorkThread.quit();
        }
        mHandler.removeCallbacksAndMessages(null);
        System.gc();
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getRepeatCount() > 0) {
                        // A repeat count above zero means the key is held; each repeat pushes the
                        // refresh 300 ms further out, so endFastForwardMode runs once repeats
                        // pause for 300 ms or the key is released.
                        mPreviewMode = 1;       
                        mMainHander.removeMessages(MSG_REFRESH_ALL_GRIDVIEW);
                        mMainHander.sendEmptyMessageDelayed(MSG_REFRESH_ALL_GRIDVIEW, 300);
                    } else {
                        // A fresh press, not a repeat, leaves fast mode so selection-driven
                        // preloading resumes.
                        mPreviewMode = 0;                        
                    }
                } else {
                    if (event.getAction() == KeyEvent.ACTION_UP && mPreviewMode == 1) {
                        endFastForwardMode();
                    }
                }
                break;
            default:
                break;
        }
        // The event always goes on to the default dispatch, so the grid still moves its selection.
        return super.dispatchKeyEvent(event);
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Preload window: moving down or staying takes PRELOAD_NUM positions from the last visible
        // one, e.g. last visible 17 gives 17 to 23; moving up takes the PRELOAD_NUM before the
        // first visible, e.g. first visible 12 gives 6 to 12, and near the top start goes negative
        // (first visible 3 gives -3 to 3).
        if (mPreviewMode == 0){  
            int start = 0;
            int end = 0;
            int firstPageIndex = mProgramList.getFirstVisiblePosition();
            int lastPageIndex = mProgramList.getLastVisiblePosition();
            if (position >= mPreviousSelectPosition){  
                start = lastPageIndex;
                end = start + PRELOAD_NUM;                    
                mPreloadDirection = 0;
            }else{
                start = firstPageIndex - PRELOAD_NUM;  
                end = firstPageIndex;
                mPreloadDirection = 1;
            }
            mPreviousSelectPosition = position;
            Message msg = mHandler.obtainMessage(MSG_PRELOAD_IMAGE, new PreloadRange(start,end,mPreloadDirection));
            // Only the newest window is kept: a queued older preload is removed before this one is
            // sent.
            mHandler.removeMessages(MSG_PRELOAD_IMAGE);
            mHandler.sendMessage(msg);
        }
         
        
        // The paging check runs in both modes, so a held key still pulls in the next page.
        int count = parent.getCount();
        if(mAllowRequest && (count - position < SEARCH_NEXT_PAGE_INDEX)) {
            loadNextPage();
        }
    }
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only touch scrolling pages from here; D-pad movement pages through onItemSelected.
        if (view.isInTouchMode()) {
            if( (firstVisibleItem + visibleItemCount == totalItemCount) && (totalItemCount >= _PAGE_SIZE) ) { // arrive bottom of view
                Log.d(TAG, "========================00this"+firstVisibleItem +":"+visibleItemCount+":"+totalItemCount);
                if(mAllowRequest) {
                    loadNextPage();
                }                
            }
        }
    }

    public int getPreviewMode() {
        return mPreviewMode;
    }
    
    /**
     * Leaves fast mode and has the adapter reload the grid's images; reached from a key release or
     * the delayed MSG_REFRESH_ALL_GRIDVIEW.
     */
    private void endFastForwardMode() {
        mMainHander.removeMessages(MSG_REFRESH_ALL_GRIDVIEW);
        mPreviewMode = 0;
        mProgramAdapter.refreshImages(mProgramList);
        Log.v(TAG, "finish fast forward preview mode");
    }

    /**
     * Runs on the static preload thread, whose looper is shared by every instance of this
     * activity.
     */
    private Handler mHandler = new Handler(mPreloadThread.getLooper()) { 
        @Override
        public final void handleMessage(Message msg) { 
            switch(msg.what) {
                case MSG_PRELOAD_DATA:
                    preloadData();
                    break;
                case MSG_PRELOAD_IMAGE:
                    PreloadRange range = (PreloadRange)msg.obj;
                    // The first returned entry is used as the group key passed with the whole list
                    // to addUrlGroup.
                    List<String> lists = mProgramAdapter.getItemTitles(range.start,range.end,range.direction);
                    if(lists != null && lists.size()>0) {
                        mImageFetcher.addUrlGroup(lists.get(0), lists);
                    } 
                    Log.v(TAG, "handle MSG_PRELOAD message");
                    break;
                default: 
                    Log.w(TAG, "unknown message: " + msg.what);
            }
        }
    };
    
    /**
     * The next request is marked by incrementing the page, which loadData sends after the
     * page size. preloadData asks for that value plus one.
     */
    private void loadNextPage() {
        mAllowRequest = false;
        mPageParams.setPage(mPageParams.getPage() + 1);
        // show load prompt
        showLoadPrompt();
        mWorkHandler.sendEmptyMessage(MSG_LOAD_DATA);
    }

    /**
     * The spinner shows only while the grid is empty, so later pages load without it; a visible
     * empty-result text is hidden before the retry.
     */
    protected void showLoadPrompt() {
        if (mProgramList.getCount() == 0) {
            mLoadIcon.show(getString(R.string.program_list_load_prompt));
        }
        if (mEmptyResult.getVisibility() == View.VISIBLE) {
            mEmptyResult.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on the main thread with the list from loadData, which is null after an exception or a
     * null API result.
     */
    private void updateSearchResult(ItemList<VideoInfo> item) {
        if (mLoadIcon.getVisibility() == View.VISIBLE) {
            mLoadIcon.hide();
        }
        // The empty-result text appears only when nothing has loaded yet; no connection shows
        // conn_failed even for a null item, a null item with a connection shows server_error, and
        // an empty list shows not_content_accord.
        if (mProgramList.getCount() == 0 && (item == null || item.size() == 0)) {
            mEmptyResult.setVisibility(View.VISIBLE);
            String emptyResultStr = getResources().getString(R.string.not_content_accord);
            if (!SystemUtil.isNetworkConnected(this)) {
                emptyResultStr = getResources().getString(R.string.conn_failed);
            } else if (item == null) {
                emptyResultStr = getResources().getString(R.string.server_error);
            }
            mEmptyResult.setText(emptyResultStr);
        } else {
            // With items already shown, a null or empty page lands here, appends nothing and
            // leaves mAllowRequest false.
            putSearchResultInAdapter(item);
        }
    }

    private void putSearchResultInAdapter(ItemList<VideoInfo> item) {
        if (item != null && !item.isEmpty()) { 
            if(item.size() > 0 ) {
                mProgramAdapter.appendItems(item);  
                mAllowRequest = true;
            } else {
                mAllowRequest = false;
            }    
        }
    }
    
    /**
     * Runs on mWorkThread; any exception leaves videoList null, and the result message is sent
     * either way so the main thread always hides the spinner.
     */
    public void loadData() {
        VideoHttpApi httpApi = VideoHttpApi.getInstance();
        ItemList<VideoInfo> videoList = null;
        try {
            videoList = httpApi.getProgramsByPath(mApiUrl,
                    mPageParams.getPageSize(),
                    mPageParams.getPage(),
                    mPageParams.getOrder(),
                    mPageParams.getExtras(),
                    isSports());
            if (videoList != null && videoList.size() > 0) {
                // popup next preload message
                mHandler.removeMessages(MSG_PRELOAD_DATA);
                mHandler.sendEmptyMessage(MSG_PRELOAD_DATA);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        Message msg = new Message();
        msg.what = MSG_UPDATE_SEARCH_RESULT;
        msg.obj = videoList;
        mMainHander.sendMessage(msg);
    }
    
    /**
     * Runs on the preload thread and fetches one page ahead of the current one. The response
     * is not kept here.
     */
    public void preloadData() {
        try {
            VideoHttpApi httpApi = VideoHttpApi.getInstance();
            httpApi.getProgramsByPath(mApiUrl,
                    mPageParams.getPageSize(),
                    mPageParams.getPage() + 1,
                    mPageParams.getOrder(),
                    mPageParams.getExtras(),
                    isSports());
        } catch (Exception e) {
            e.printStackTrace();
        }
    } 
    
    private HandlerThread mWorkThread;
    private WorkHandler mWorkHandler;
    
    /**
     * Acts only on MSG_LOAD_DATA; other codes are ignored.
     */
    private final class WorkHandler extends Handler {
        public WorkHandler(Looper looper) {
            super(looper);
        }
        
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOAD_DATA:
                    loadData();
            }
        }
    }
    
    /**
     * Created without a looper, so it binds to the thread constructing the activity, the main
     * thread, where view updates must happen.
     */
    private Handler mMainHander = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch(msg.what) {  
            case MSG_UPDATE_SEARCH_RESULT: {
                updateSearchResult((ItemList<VideoInfo>) msg.obj);
                break;
            }
            case MSG_REFRESH_ALL_GRIDVIEW:
                endFastForwardMode();
                break;
            default: break;
            }
        }
    };
    
    private boolean isSports() {
        return false;
    }

    /**
     * Static, so one preload thread serves every instance for the life of the process; the static
     * block starts it before any instance builds mHandler on its looper.
     */
    private static HandlerThread mPreloadThread =
            new HandlerThread("SectionPreloadThread");

    static {
        mPreloadThread.start();    
    }
    
    /**
     * Reuses ProgramListAdapter and only swaps in the section item layout.
     */
    final class SectionProgramAdapter extends ProgramListAdapter {

        public SectionProgramAdapter(Context context, ImageFetcher fetcher) {
            super(context, fetcher, false);
        }

        @Override
        protected int getLayoutResId() {
            return R.layout.section_program_item;
        }
    }
}
