/*
 * Shows one subject's programs in a grid that is widened to hold every item, laid over a
 * background and foreground image. onCreate reads the subject id and initial image URLs from the
 * intent, wires the views, then starts an AsyncTask that fetches SidebarData off the UI thread. On
 * completion it either shows an empty or failure message, or appends the items, swaps the images
 * and resizes the grid. Selecting an item scrolls mScrollView to keep the item on screen, and
 * scroll changes or a delayed message make the visible items refresh their images.
 */
package com.alvilin.livevideo;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.VideoHttpApi;
import com.alvilin.common.api.impl.types.SidebarData;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.LoadIcon;
import com.alvilin.common.widget.ScaleTextView;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.livevideo.widget.ProgramItem;
import com.alvilin.livevideo.widget.ProgramItemClickListener;
import com.alvilin.livevideo.widget.ProgramListAdapter;
import com.alvilin.livevideo.widget.SlideGridView;
import com.alvilin.livevideo.widget.SolidBackground;
import com.alvilin.livevideo.widget.SubjectHorizontalScrollView;

public class SubjectActivity extends AlvilinActivity implements 
        AdapterView.OnItemSelectedListener, SubjectHorizontalScrollView.ScrollChangedListener {
    
    private static final String TAG = SubjectActivity.class.toString();
    private static final boolean DEBUG = false;

    private LoadIcon mLoadIcon;
    private ScaleTextView mTips;
    private ProgramListAdapter mProgramAdapter;
    private SubjectHorizontalScrollView mScrollView;
    private SlideGridView mProgramList;
    private String mSubjectId;
    private ImageFetcher mImageFetcher;
    private SubjectDataTask mLoadTask;
    private int mDisplayWidth;
    private int mPaddingLeft;
    private int mPaddingRight;
    private int mColumnWidth;
    private int mSpacing;
    private SolidBackground mBackground;
    private static final int MSG_REFRESH_IMG = 1;
    /**
     * Delay in milliseconds before MSG_REFRESH_IMG is handled after the grid has been resized.
     */
    private static final int DELAYED_REFRESH = 500;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * refreshProgramListImg runs on the UI thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public final void handleMessage( Message msg ) {
            super.handleMessage( msg );
            switch( msg.what ) {
            case MSG_REFRESH_IMG:
                refreshProgramListImg();
                break;
            default:
                break;
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_subject);
        mImageFetcher = ImageFetcher.getImageEighth(this);
        mSubjectId = getIntent().getStringExtra("intent.extra.SUBJECT_ID");
        init();
        // The intent's URLs are applied first. A successful load may replace them with
        // result.backgroundUrl and result.foregroundUrl, and a null URL leaves the current image
        // in place.
        setBackgroundgUrl(getIntent().getStringExtra("intent.extra.SUBJECT_BG_URL"),
                getIntent().getStringExtra("intent.extra.SUBJECT_FG_URL"));
        // The load starts only after init() has found the views that the task's callbacks touch.
        executeLoadTask();
    }
    private void setBackgroundgUrl(String bgUrl, String fgUrl) {
        if (bgUrl != null) {
            mBackground.setBackgroundUrl(bgUrl);
        }
        if (fgUrl != null) {
            mBackground.setForegroundUrl(fgUrl);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // On teardown, the memory caches of both image fetchers are paused and the background's
        // images are released before a garbage collection is requested.
        mImageFetcher.pauseMemCache();
        ImageFetcher.getImage(this).pauseMemCache();
        mBackground.onRecycle();
        System.gc();
    }

    private void init() {
        mLoadIcon = (LoadIcon)findViewById(R.id.load_icon);
        mTips = (ScaleTextView)findViewById(R.id.empty_result);
        mScrollView = (SubjectHorizontalScrollView)findViewById(R.id.scroll_view);
        mBackground = (SolidBackground)findViewById(R.id.solid_bg);
        mProgramList = (SlideGridView)findViewById(R.id.program_list);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen width in pixels. onItemSelected uses it as the right edge for the off-screen
        // test, and it is also passed to each item's image refresh.
        mDisplayWidth = dm.widthPixels;
        // The grid padding is captured once from the layout, and the width calculation and scroll
        // logic use these stored values.
        mPaddingLeft = mProgramList.getPaddingLeft();
        mPaddingRight = mProgramList.getPaddingRight();
        mProgramAdapter = new SubjectProgramAdapter(this, mImageFetcher);
        mProgramList.setAdapter(mProgramAdapter);
        mProgramList.setOnItemClickListener(new ProgramItemClickListener(this));
        mProgramList.setOnItemSelectedListener(this);
        // Column width and spacing are applied to the grid and also kept in fields, because
        // refreshProgramList computes the grid's total width from the same numbers.
        mColumnWidth = ViewScaler.scaleWidthPixels(getResources().getDimensionPixelSize(R.dimen.subject_program_column_width));
        mSpacing = ViewScaler.scaleWidthPixels(getResources().getDimensionPixelSize(R.dimen.subject_program_list_h_spacing));
        mProgramList.setHorizontalSpacing(mSpacing);
        mProgramList.setColumnWidth(mColumnWidth);
        mScrollView.setOnScrollChangedListener(this);
    }
    private void loadData() {
        executeLoadTask();
    }
    private void executeLoadTask() {
        // A new task starts when there is none, when the previous one has finished, or when it can
        // be cancelled. Because of short-circuiting, cancel(true) is attempted only on an
        // unfinished task. If that cancel fails, no new load starts.
        if (null == mLoadTask || AsyncTask.Status.FINISHED == mLoadTask.getStatus()
                || mLoadTask.cancel(true) || mLoadTask.isCancelled()) {
            mLoadTask = (SubjectDataTask)new SubjectDataTask().execute();
        }
    }
    
    private final class SubjectDataTask extends AsyncTask<Object, Void, SidebarData> {

        @Override
        protected final SidebarData doInBackground(Object... params) {
            return fetchSubject();
        }
        
        @Override
        protected final void onPostExecute(SidebarData result) {
            super.onPostExecute(result);
            mLoadIcon.hide();
            // The message is shown only when the grid is still empty and nothing came back. Inside
            // this branch result is null, so the text ends up as app_name when offline and
            // conn_failed otherwise.
            if (mProgramList.getCount() == 0 && result == null) {
                Resources resources = getResources();
                String emptyStr = resources.getString(R.string.empty_result);
                if (!SystemUtil.isNetworkConnected(SubjectActivity.this)) {
                    emptyStr = resources.getString(R.string.app_name);
                } else if(null == result) {
                    emptyStr = resources.getString(R.string.conn_failed);
                }
                mTips.setText(emptyStr);
                mTips.setVisibility(View.VISIBLE);
            } else {
                // Either a null result with items already shown, or a result with no items,
                // reaches putSearchResultInAdapter and changes nothing.
                putSearchResultInAdapter(result);
            }
        }
        
        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            String loadingString = getString(R.string.other_info);
            // The loading icon is shown with the other_info string and is hidden again in
            // onPostExecute whatever the outcome.
            mLoadIcon.show(loadingString);
        }
        
        private SidebarData fetchSubject() {
            VideoHttpApi videoHttpApi = VideoHttpApi.getInstance();
            SidebarData result = null;
            try {
                result = videoHttpApi.getSubjectPrograms(mSubjectId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }
    
    private void putSearchResultInAdapter(SidebarData result) {
        // Items are appended, never replaced, and the images and grid size change only when at
        // least one item arrives.
        if (result != null && result.items != null && result.items.size() > 0) {
            mProgramAdapter.appendItems(result.items);
            setBackgroundgUrl(result.backgroundUrl, result.foregroundUrl);
            refreshProgramList();
        }
    }
    
    private void refreshProgramList() {
        // n columns have n-1 gaps, hence the single mSpacing subtracted. Example: 5 items, column
        // 200, spacing 20, paddings 30 and 30 give 5*220 + 60 - 20 = 1140 pixels.
        int totalWidth = mProgramAdapter.getCount() * (mColumnWidth + mSpacing) + mPaddingLeft + mPaddingRight - mSpacing;
        // A fixed width sized for all columns; bringing off-screen items into view is done by
        // mScrollView in onItemSelected.
        mProgramList.setLayoutParams(new FrameLayout.LayoutParams(totalWidth, FrameLayout.LayoutParams.WRAP_CONTENT));
        // The image refresh is posted DELAYED_REFRESH milliseconds later on the UI handler, and it
        // only touches the children the grid has when it runs.
        mHandler.sendEmptyMessageDelayed( MSG_REFRESH_IMG, DELAYED_REFRESH );
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Scrolls just enough to keep the selected item's left edge at or right of mPaddingLeft,
        // and its right edge plus spacing within the screen minus mPaddingRight. Example: screen
        // 1920, right padding 40, width 300, spacing 20, item at x=1700 gives
        // 1700-(1920-40-300-20)=140, a scroll of 140 pixels to the right.
        if (parent != null && view != null) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int width = view.getWidth();
            int leftVisualGap = 0;
            if (location[0] < mPaddingLeft) {
                // A negative gap, so smoothScrollBy moves the content back to the left.
                leftVisualGap = location[0] - mPaddingLeft;
            } else if (location[0] + width + mSpacing > mDisplayWidth) {
                leftVisualGap = location[0] - (mDisplayWidth - mPaddingRight - width - mSpacing);
            }
            mScrollView.smoothScrollBy(leftVisualGap, 0);
            // Runs on every valid selection, even when the scroll gap is 0.
            mBackground.syncLocation(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        
    }

    final class SubjectProgramAdapter extends ProgramListAdapter {

        /**
         * Uses the base adapter with the third constructor flag set to true; only the item layout
         * differs.
         */
        public SubjectProgramAdapter(Context context, ImageFetcher imageFetcher) {
            super(context, imageFetcher, true);
        }
        @Override
        protected final int getLayoutResId() {
            return R.layout.subject_program_item;
        }
        
    }

    public int getPreviewMode() {
        return 1;
    }

    @Override
    public void onScrollChanged() {
        // Scroll changes refresh images immediately, without the delay used after a resize.
        refreshProgramListImg();
    }
    
    private void refreshProgramListImg() {
        int childCount = mProgramList.getChildCount();
        for(int i = 0; i < childCount; i++) {
            // Each visible child is cast to ProgramItem and given the screen width, left padding
            // and spacing used for layout.
            ProgramItem item = (ProgramItem)mProgramList.getChildAt(i);
            item.refreshImg(mDisplayWidth, mPaddingLeft, mSpacing);
        }
    }
}
