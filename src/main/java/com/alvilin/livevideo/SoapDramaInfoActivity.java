/*
 * Shows a serial program's detail screen: poster and blurred background, an info panel, play,
 * episode selection, intro and favorite buttons, a row of recommended programs, and a popup
 * episode picker paged by tabs. A ProgramInfoController, built in onCreate from the launching
 * intent, loads the program info, recommendations, viewing history and episode pages, and reports
 * back through onNotifyData and onResponseError. Both callbacks post to the UI thread and dispatch
 * on a type code. The picker's state is shared through mCurrentTabIndex, mTabCount,
 * mSelectedEpisodePosition, mIsTurnPage and mShowEpisodeAnim. A tab change asks the controller for
 * that page, and the page's episode data rebuilds the grid and restores the selection. Episode
 * data is only shown after program info has set mEpisodeCount, and only while the picker is open.
 */
package com.alvilin.livevideo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.SourceGroup;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.util.CollectionUtils;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.BaseGridView;
import com.alvilin.common.widget.LoadIcon;
import com.alvilin.common.widget.ProgramHorizontalListView;
import com.alvilin.common.widget.RecycleSafeImageView;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.datacenter.statistic.umeng.FunnelStatistics;
import com.alvilin.launcher.MainActivity;
import com.alvilin.livevideo.adapter.RecommendProgramAdapter;
import com.alvilin.livevideo.program2.ProgramInfoController;
import com.alvilin.livevideo.widget.ImageBlurView;
import com.alvilin.livevideo.widget.ProgramInfoView;
import com.alvilin.livevideo.widget.SoapDramaInfo;
import com.alvilin.livevideo.widget.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles its own buttons, the recommend row, the episode grid, grid flings, controller responses,
 * artist clicks and tab changes, so each callback first checks which view or code it got.
 */
public class SoapDramaInfoActivity extends AlvilinActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, BaseGridView.OnTouchFlingListener,
        ProgramInfoController.ResponseListener, SoapDramaInfo.ArtistClickListener,
        TabLayout.OnTabChangeListener {

    private static final String TAG = "SoapDramaInfoActivity";

    private SoapDramaInfo mDramaInfo;
    private ImageBlurView mBlurView;
    private ProgramHorizontalListView mRecommendList;
    private TextView mPlayBtn;
    private TextView mSelectionBtn;
    private TextView mIntroBtn;
    private TextView mFavBtn;
    private TextView mSelectionInfoText;

    private ViewGroup mMainLayout;

    private ImageFetcher mImageFetcher;
    private RecycleSafeImageView mPosterImageView;
    private TextView mRecommemtTitle;

    /**
     * Read from the intent in onCreate; a match on the program info value selects the quarter-size
     * image fetcher, any other value the full one.
     */
    private String mImageFetcherType = "";

    private String mPosterImageUrl = "";

    /**
     * When true, this screen finishes itself after opening an artist's program list.
     */
    private boolean mKillWhenLeave = false;

    // selection window
    private PopupWindow mSelectionWindow;

    private LinearLayout mTabList;

    private TabLayout mTabLayout;
    private BaseGridView mEpisodeGrid;
    private LoadIcon mLoadIcon;

    private EpisodeAdapter mEpisodeAdaper;
    private RecommendProgramAdapter mRecommendAdapter;

    private static final int DEFAULT_EPISODE_PER_PAGE = 30;

    /**
     * Used both to split episodes into tab labels and to turn a bookmark's episode index into a
     * position on its page.
     */
    private int mEpisodesPerPage = DEFAULT_EPISODE_PER_PAGE;
    /**
     * preEpisodePage, nextEpisodePage and the selection remap after a page turn all treat this as
     * the number of grid columns.
     */
    private int mColumPerPage = 6;
    /**
     * Stays 0 until program info arrives; while it is 0, episode data is not shown and the loading
     * icon stays up.
     */
    private int mEpisodeCount = 0;
    /**
     * Set from the size of the tab list once tabs are built; it bounds right-key page turns and
     * flings.
     */
    private int mTabCount = 1;

    private ProgramInfoController mController;

    private PopupWindow mIntroDetailWindow;
    private ProgramInfoView mIntroDetailView;

    /**
     * Set when a left or right key at a grid edge changes the tab, so the next episode page moves
     * the selection to the matching row, then cleared.
     */
    private boolean mIsTurnPage = false;
    /**
     * -1 means no remembered position. It is set from the bookmark and saved when the picker is
     * dismissed, then restored on the next show.
     */
    private int mSelectedEpisodePosition = -1;

    private Animation mAnimLeftIn;
    private Animation mAnimRightIn;

    /**
     * Tab page last requested; onTabChange compares it with the new position to pick the slide
     * direction.
     */
    private int mCurrentTabIndex;

    private boolean mIsLeft2Right = true;
    /**
     * False for the first page after the picker opens, so that page appears without a slide; set
     * true after each page is shown and reset on dismiss.
     */
    private boolean mShowEpisodeAnim = false;

    /**
     * Read from the "created_type" extra: 0, 1 and 2 each log a different funnel event in
     * onCreate, and 3 changes what the back key does.
     */
    private int mCreatedType = 0;
   
    @Override
    protected void onBindBackendService() {
        if (mController != null) {
            mController.loadHistoryData(mBackendService);
            mController.bindService(mBackendService);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_programinfo_soap_drama);

        mCreatedType = getIntent().getIntExtra("created_type", 0);
        mImageFetcherType = getIntent().getStringExtra("intent.extra.IMAGE_FETCHER_TYPE");
        Log.v(TAG, "image fetcher type: " + mImageFetcherType);
        // Quarter-size images for the matching fetcher type, full-size images for any other value,
        // including a missing extra.
        if ("program_info_image_fetcher".equals(mImageFetcherType)) {
            mImageFetcher = ImageFetcher.getImageQuarter(this);
        } else {
            mImageFetcher = ImageFetcher.getImage(this);
        }

        mKillWhenLeave = getIntent().getBooleanExtra(
                "intent.extra.OPEN_FROM_ARTIST_PROGRAM", false);

        mBlurView = (ImageBlurView) findViewById(R.id.blur_background);
        mDramaInfo = (SoapDramaInfo) findViewById(R.id.program_info_layout);
        mRecommendList = (ProgramHorizontalListView) findViewById(R.id.recommend_programs);

        mPlayBtn = (TextView) findViewById(R.id.play);
        mSelectionBtn = (TextView) findViewById(R.id.episode_selection);
        mIntroBtn = (TextView) findViewById(R.id.intro);
        mFavBtn = (TextView) findViewById(R.id.fav);

        mPosterImageView = (RecycleSafeImageView) findViewById(R.id.program_image);
        mRecommemtTitle = (TextView) findViewById(R.id.recommend_title);

        // A poster passed in the intent is shown at once on the poster view and the blurred
        // background; if none is given, updateProgramInfoView uses the program's own poster later.
        mPosterImageUrl = getIntent().getStringExtra("intent.extra.PROGRAM_POSTER");
        if (!StringUtil.isBlank(mPosterImageUrl)) {
            mImageFetcher.displayImageWithPlaceholder(mPosterImageUrl, mPosterImageView,
                    R.drawable.arrow_right_pressed);
            mImageFetcher.displayImage(mPosterImageUrl, mBlurView);
        }

        mPlayBtn.setOnClickListener(this);
        mSelectionBtn.setOnClickListener(this);
        mIntroBtn.setOnClickListener(this);
        mFavBtn.setOnClickListener(this);
        mDramaInfo.setOnArtistItemClickListener(this);
        // init recommend list
        mRecommendAdapter = new RecommendProgramAdapter(this, ImageFetcher.getImageQuarter(this));

        // The divider dimension is scaled to the screen by ViewScaler before it is applied to the
        // recommend row.
        int dividerWidth = ViewScaler.scaleWidthPixels(getResources()
                .getDimensionPixelSize(R.dimen.recommend_divider_width));

        mRecommendList.setAdapter(mRecommendAdapter);
        mRecommendList.setDividerWidth(dividerWidth);
        mRecommendList.setDrawShadow(true);
        mRecommendList.setShadowView(R.id.program_poster);
        mRecommendList.setOnItemClickListener(this);

        mMainLayout = (ViewGroup) findViewById(R.id.main_layout);

        // Both popups are built before the controller starts loading, because the response
        // handlers write into views inside them (grid, load icon, intro view).
        initSelectionWindow();
        initIntroDetaiWindow();

        mController = new ProgramInfoController(this, getIntent());
        mController.setListener(this);
        mController.loadSoapDramaInfo();
        mController.loadRecommend();

        // Only created types 0, 1 and 2 log a funnel event; any other value logs nothing.
        if (mCreatedType == 1) {
            FunnelStatistics.onEvent(getApplicationContext(), FunnelStatistics
                    .getFunnelEvent(FunnelStatistics.TYPE_CO_EVENT_PROGRAM_INFO_ARITST));

        } else if (mCreatedType == 2) {
            FunnelStatistics.onEvent(getApplicationContext(), FunnelStatistics
                    .getFunnelEvent(FunnelStatistics.TYPE_CO_EVENT_PROGRAM_INFO_EVERYONE_WATCH));

        } else if (mCreatedType == 0) {
            FunnelStatistics.onEvent(getApplicationContext(), FunnelStatistics
                    .getFunnelEvent(FunnelStatistics.TYPE_PROGRAM_INFO));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dismissing here also runs the dismiss listener, which saves the grid's selected position
        // for the next time the picker opens.
        if (mSelectionWindow != null && mSelectionWindow.isShowing()) {
            mSelectionWindow.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only replaces what getIntent returns; mController was built from the earlier intent and
        // is not rebuilt here.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // release controller.
        if (mController != null) {
            // Nulling the controller makes any onNotifyData runnable still queued return early
            // instead of touching views.
            mController.release();
            mController = null;
        }
        // The blur view is released only when the activity is really finishing, not when it is
        // destroyed for a configuration change.
        if (isFinishing()) {
            mBlurView.release();
            mBlurView = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {           
            mController.playDefaultEpisode();
            // Playback starts first; the play statistics are then reported through the backend
            // service.
            mController.reportPlayStatistics(this, mBackendService);
        } else if (id == R.id.episode_selection) {
            showSelectionWindow();
        } else if (id == R.id.intro) {
            showIntroDetailWindow();
        } else if (id == R.id.fav) {
            // The favorite button's selected state decides the direction: selected means remove
            // the bookmark, unselected means add it.
            if (v.isSelected()) {
                mDramaInfo.setFaved(false);
                mController.addOrRemoveBookmark(false);
            } else {
                mDramaInfo.setFaved(true);
                mController.addOrRemoveBookmark(true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A recommended item opens a fresh copy of this screen for that program; this screen
        // finishes even when the item is null.
        if (parent.equals(mRecommendList)) {
            // 发送推荐点击统计
            VideoInfo vi = (VideoInfo) parent.getItemAtPosition(position);
            if (vi != null) {
                Log.d(TAG, "onItemClick:" + vi.id);
                // The trace id joins the program id with the server time, and the same value goes
                // into both the launch bundle and the statistics report so the two can be matched.
                String traceId = vi.id + SystemUtil.getServerTimeMillis();
                Intent intent = new Intent(this, SoapDramaInfoActivity.class);
                Bundle b = ProgramInfoController.buildRecommendBundle(vi,
                        traceId, position);
                if (b != null) {
                    intent.putExtras(b);
                }
                SystemUtil.startActivitySafely(this, intent);
                mController.reportRecommendStatistics(mBackendService, vi, traceId, position);
            }
            finish();
        } else if (parent.equals(mEpisodeGrid)) {
            // The adapter's item id is its position, so the controller gets the episode's index
            // within the current tab page.
            mController.playVideo((int) id);
        }
    }

    @Override
    public void onArtistItemClick(String artistType, int position) {
        LogUtil.info(TAG, "artist item clicked, artistType: " + artistType + ", position: "
                + position);
        // The kill flag is passed to the controller, and the same flag decides whether this screen
        // closes afterwards.
        mController.openArtistProgramActivity(artistType, position, mKillWhenLeave);
        if (mKillWhenLeave) {
            finish();
        }
    }
    

    @Override
    public void onBackPressed() {
        // For created type 3, when the controller reports no callback, back opens MainActivity
        // instead of closing this screen; this screen is not finished.
        if (mCreatedType == 3 && mController.isNoMetroCallback()) {
            LogUtil.warn(TAG, "isDirectlyCreatedWithoutMainAcitivity");
            Intent back = new Intent(this, MainActivity.class);
            startActivity(back);
            return;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "mEpisodeGrid.getSelectedItemPosition(): " + mEpisodeGrid.getSelectedItemPosition());
        boolean handled = true;
        // Back closes the intro popup first, then the episode picker; only when neither is showing
        // does the key go to the default handling.
        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (mIntroDetailWindow != null && mIntroDetailWindow.isShowing()) {
                mIntroDetailWindow.dismiss();
            } else if (mSelectionWindow != null && mSelectionWindow.isShowing()){
                mSelectionWindow.dismiss();
            } else {
                handled = false;
            }
            break;

        default:
            handled = false;
            break;
        }

        return handled ? true : super.onKeyDown(keyCode, event);
    }

    private void initSelectionWindow() {
        View selectionLayout = LayoutInflater.from(this).inflate(
                R.layout.layout_episode_selection, null);
        mSelectionWindow = new PopupWindow(selectionLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        mSelectionWindow.setBackgroundDrawable(new BitmapDrawable());
        mTabList = (LinearLayout) selectionLayout.findViewById(R.id.tab_linear);
        mTabLayout = (TabLayout) selectionLayout.findViewById(R.id.episode_tab);
        mEpisodeGrid = (BaseGridView) selectionLayout.findViewById(R.id.episode_grid);
        mLoadIcon = (LoadIcon) selectionLayout.findViewById(R.id.progress_bar);
        mSelectionInfoText = (TextView) selectionLayout
                .findViewById(R.id.episode_selection_info_text);

        mAnimLeftIn = AnimationUtils.loadAnimation(this, R.anim.episode_page_left_in);
        mAnimRightIn = AnimationUtils.loadAnimation(this, R.anim.episode_page_right_in);

        mEpisodeGrid.setOnItemClickListener(this);
        mEpisodeGrid.setOnTouchFlingListener(this);

        int currentItemHorizontalSpacing = getResources().getDimensionPixelSize(
                R.dimen.pi_episode_selection_item_spacing);
        int currentItemVerticalSpacing = getResources().getDimensionPixelSize(
                R.dimen.pi_episode_selection_item_spacing);

        int horizontalSpacing = ViewScaler.scaleWidthPixels(currentItemHorizontalSpacing);
        int verticalSpacing = ViewScaler.scaleHeightPixels(currentItemVerticalSpacing);

        mEpisodeGrid.setHorizontalSpacing(horizontalSpacing);
        mEpisodeGrid.setVerticalSpacing(verticalSpacing);

        // Acts only on key down while the picker is showing: left and right at a grid edge turn
        // the page; every other key is left to the grid.
        mEpisodeGrid.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                Log.i("key_event", "onKey >>>>> " + keyCode);

                boolean handled = false;

                if (mSelectionWindow != null && mSelectionWindow.isShowing()
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            handled = preEpisodePage();
                            break;

                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            handled = nextEpisodePage();
                            break;

                        default:
                            break;
                    }
                }

                return handled;
            }
        });

        mEpisodeGrid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When focus leaves the grid while the picker is open, the grid's selection is
                // cleared.
                if (!hasFocus && mSelectionWindow.isShowing()) {
                    mEpisodeGrid.setSelection(-1);
                }
            }
        });

        mSelectionWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The position saved here is restored in showSelectionWindow; the animation flag
                // is reset so the first page after reopening appears without a slide.
                mSelectedEpisodePosition = mEpisodeGrid.getSelectedItemPosition();
                mShowEpisodeAnim = false;
            }

        });

    }

    /**
     * With 6 columns, position 12 gives 12 % 6 == 0, so it is in the first column and the previous
     * tab is requested. On tab 0 the index stays 0 and the key is still consumed. Position -1
     * gives -1 % 6 == -1, so nothing happens.
     */
    private boolean preEpisodePage() {
        boolean handled = false;
        int index = 0;
        boolean isFirstColumn = mEpisodeGrid.getSelectedItemPosition() % mColumPerPage == 0;
        if (isFirstColumn) {
            index = (mCurrentTabIndex - 1) >= 0 ? (mCurrentTabIndex - 1) : 0;
            handled = true;
            mIsTurnPage = true;
            mTabLayout.setCurrentTab(index);
        }

        return handled;
    }

    /**
     * With 6 columns, position 5 gives (5 + 1) % 6 == 0, so it is in the last column and the next
     * tab is requested, capped at the last tab. Position -1 also gives 0, so it counts as the last
     * column.
     */
    private boolean nextEpisodePage() {
        boolean handled = false;
        int index = mCurrentTabIndex;
        boolean isLastColumn =
                (mEpisodeGrid.getSelectedItemPosition() + 1) % mColumPerPage == 0;
        if (isLastColumn) {
            index = (mCurrentTabIndex + 1) < mTabCount ? (mCurrentTabIndex + 1)
                    : mCurrentTabIndex;
            handled = true;
            mIsTurnPage = true;
            mTabLayout.setCurrentTab(index);
        }
        return handled;
    }

    private void showSelectionWindow() {
        // The loading icon stays up until the adapter has items.
        mSelectionWindow.showAtLocation(mMainLayout, Gravity.CENTER, 0, 0);
        if (mEpisodeAdaper == null || mEpisodeAdaper.getCount() == 0) {
            mLoadIcon.show(getString(R.string.author_unknow));
        }

        // Before any tabs exist the start page comes from the controller; after that the page the
        // user last chose is kept. The current page is requested again on every show.
        if (mTabList.getChildCount() == 0) {
            mCurrentTabIndex = mController.getTabIndex();
        }
        mController.onTabSelected(mCurrentTabIndex);

        // Refocusing the grid and restoring the selection brings back the episode that was
        // highlighted when the picker was last closed, or the bookmarked one.
        if (mSelectedEpisodePosition >= 0) {
            mEpisodeGrid.requestFocus();
            mEpisodeGrid.setSelection(mSelectedEpisodePosition);
        }

    }

    @SuppressLint("InflateParams")
    private void initIntroDetaiWindow() {
        mIntroDetailView = (ProgramInfoView) LayoutInflater.from(this).inflate(
                R.layout.program_info_list, null);
        // Created with size 0 here; showIntroDetailWindow sizes it on first show, once the main
        // layout has been measured.
        mIntroDetailWindow = new PopupWindow(mIntroDetailView, 0, 0);

        mIntroDetailWindow.setBackgroundDrawable(new BitmapDrawable());
        mIntroDetailWindow.setTouchable(true);
        mIntroDetailWindow.setOutsideTouchable(true);
        mIntroDetailWindow.setFocusable(true);
        mIntroDetailWindow.setAnimationStyle(R.style.AnimationBottom);

        // A touch outside the popup dismisses it and is consumed; every other touch goes through
        // to the popup.
        mIntroDetailWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consume = false;
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mIntroDetailWindow.dismiss();
                    consume = true;
                }
                return consume;
            }
        });
    }

    private void showIntroDetailWindow() {
        // A width of 0 means the popup has not been sized yet. For a 1920x1080 main layout it
        // becomes 1920x540 and is shown 360 pixels below the center.
        if (mIntroDetailWindow.getWidth() == 0) {
            mIntroDetailWindow.setWidth(mMainLayout.getWidth());
            mIntroDetailWindow.setHeight(mMainLayout.getHeight() / 2);
        }

        mIntroDetailWindow.showAtLocation(mMainLayout, Gravity.CENTER, 0,
                mMainLayout.getHeight() / 3);
    }

    /**
     * Splits the episodes into page labels. For 47 episodes at 30 per page: 47 / 30 = 1 with 17
     * left, so 2 tabs, "1-30" and "31-47". For 61, the third tab is just "61" because start equals
     * end. Exactly 30 gives one tab, "1-30"; 0 or less gives an empty list.
     */
    private List<String> getTabList(int episodesCount) {
        List<String> tabList = new ArrayList<String>();
        if (episodesCount > 0) {
            int tabCount = 1;

            if (episodesCount > mEpisodesPerPage) {
                tabCount = episodesCount / mEpisodesPerPage;
                int left = episodesCount % mEpisodesPerPage;
                tabCount = left > 0 ? tabCount + 1 : tabCount;
            }

            tabList.clear();

            for (int i = 0; i < tabCount; i++) {
                int start = 1 + (i * mEpisodesPerPage);
                int end = i * mEpisodesPerPage + mEpisodesPerPage;
                end = end > episodesCount ? episodesCount : end;
                String tabText = start == end ? String.valueOf(start) : start + "-" + end;
                tabList.add(tabText);
            }
        }

        return tabList;
    }

    @Override
    public void onTabChange(TabLayout tab, View view, int position) {
        LogUtil.info(TAG, "onTabChange, tabIndex: " + position + " mCurrentTabIndex: "
                + mCurrentTabIndex);
        // The grid is hidden and the loading icon shown until the new page's episode data arrives
        // in updateEpisodeSelectionView.
        mEpisodeGrid.setAlpha(0);
        mLoadIcon.show(getString(R.string.author_unknow));
        // Moving to the same or a higher tab counts as left to right; the old index is compared
        // before it is overwritten below.
        if (mCurrentTabIndex <= position) {
            mIsLeft2Right = true;
        } else {
            mIsLeft2Right = false;
        }
        mController.onTabSelected(position);
        mCurrentTabIndex = position;
    }

    @Override
    public void onNotifyData(final int type, final Object data) {
        // Controller results are handed to the UI thread. The codes are 1 program info, 2 history
        // bookmark, 3 recommendations and 4 episode groups; other codes are ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Locks on the TAG string constant. The null check drops results that arrive after
                // onDestroy has released the controller.
                synchronized (TAG) {
                    if (mController == null) {
                        return;
                    }
                    if (type == 3) {
                        @SuppressWarnings("unchecked")
                        ItemList<VideoInfo> vil = (ItemList<VideoInfo>) data;
                        updateRecommendProgram(vil);
                    } else if (type == 2) {
                        Bookmark vi = (Bookmark) data;
                        updateHistoryRelativeView(vi);
                    } else if (type == 4) {
                        @SuppressWarnings("unchecked")
                        List<SourceGroup> sourceGroup = (List<SourceGroup>) data;
                        updateEpisodeSelectionView(sourceGroup);
                    } else if (type == 1) {
                        updateProgramInfoView(data);
                    }
                }
            }
        });
    }

    @Override
    public void onResponseError(final int code) {
        // Code 4 shows a message on the picker's loading icon, while codes 1 and 5 show messages
        // in the info panel; other codes are ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 更新选集界面
                if (code == 4) {
                    mLoadIcon.show(getString(R.string.loading_program));
                } else if (code == 1) {
                    mDramaInfo.showErrorMessage(getString(R.string.pi_loadding_text));
                } else if (code == 5) {
                    mDramaInfo.showErrorMessage(getString(R.string.pi_all_program));
                }
            }
        });
    }

    private void updateRecommendProgram(ItemList<VideoInfo> vil) {
        // An empty or missing list keeps the current items and leaves the recommend title as it
        // was.
        if (!CollectionUtils.isEmpty(vil)) {
            mRecommendAdapter.clear();
            mRecommendAdapter.setItems(vil);
            mRecommemtTitle.setVisibility(View.VISIBLE);
        }
    }

    private void updateHistoryRelativeView(Bookmark vi) {
        if (vi != null) {
            // The bookmark sets the favorite state and the progress bar, moves the picker to the
            // controller's tab index, and selects the episode on that page.
            mDramaInfo.setFaved(vi.isCollected());
            mDramaInfo.setProgramProgress(vi.lastPosition, vi.duration);
            mCurrentTabIndex = mController.getTabIndex();
            mTabLayout.setCurrentTab(mCurrentTabIndex);// set current selected tab page
            // Bookmark.episodeIndex is taken modulo the page size to get the position inside the
            // current tab's page: 47 with 30 per page gives 17.
            mSelectedEpisodePosition = vi.episodeIndex % mEpisodesPerPage;
            mEpisodeGrid.setSelection(mSelectedEpisodePosition);
        }
    }

    private void updateEpisodeSelectionView(List<SourceGroup> sourceGroup) {
        // Needs both a non-empty group list and a known episode count; otherwise the loading icon
        // is shown. When the picker is not showing, the data is dropped and the picker asks again
        // on its next show.
        if (!((CollectionUtils.isEmpty(sourceGroup)) || (mEpisodeCount == 0))) {
            if (mSelectionWindow != null && mSelectionWindow.isShowing()) {
                mLoadIcon.hide();// 选集数据获取后，隐藏loading
                // Tabs are built only once, the first time data arrives with an empty tab strip;
                // mTabCount is set from them.
                if (mTabList.getChildCount() == 0) {
                    // 生成TabLayout tab list
                    List<String> tabList = getTabList(mEpisodeCount);
                    mTabCount = tabList.size();
                    mTabLayout.setTabs(tabList, R.layout.episode_selection_tab_item);
                    mTabLayout.setCurrentTab(mCurrentTabIndex);// set current selected tab
                                                               // page
                    mTabLayout.setOnTabChangedListener(this);
                }

                // episodes grid view
                if (mEpisodeAdaper == null) {
                    mEpisodeAdaper = new EpisodeAdapter();
                    mEpisodeGrid.setAdapter(mEpisodeAdaper);
                    mEpisodeAdaper.setItems(sourceGroup);
                    // set selected position
                    Bookmark vi = mController.getHistoryData();
                    if (vi == null) {
                        mEpisodeGrid.setSelection(0);
                    } else {
                        mSelectedEpisodePosition = vi.episodeIndex % mEpisodesPerPage;
                    }
                } else {
                    mEpisodeAdaper.setItems(sourceGroup);
                }

                mEpisodeGrid.setAlpha(1);

                // The slide direction follows the tab move: right-in for left-to-right, left-in
                // otherwise. It is skipped for the first page after opening.
                if (mShowEpisodeAnim) {
                    if (mIsLeft2Right) {
                        mEpisodeGrid.startAnimation(mAnimRightIn);
                    } else {
                        mEpisodeGrid.startAnimation(mAnimLeftIn);
                    }
                }

                mShowEpisodeAnim = true;

                // After a key page turn, left to right moves from the last column to the first
                // column of the same row: with 6 columns, 17 becomes 12. If the new page is
                // shorter, it steps up one row at a time: with 5 items, 12 becomes 6, then 0.
                // Right to left moves from the first column to the last: 12 becomes 17.
                if (mIsTurnPage && mEpisodeGrid.getSelectedItemPosition() >= 0) {
                    // 左右按键翻页
                    if (mIsLeft2Right) {
                        int index = mEpisodeGrid.getSelectedItemPosition() - mColumPerPage + 1;
                        while (index >= 0) {
                            if (index < sourceGroup.size()) {
                                mEpisodeGrid.setSelection(index);
                                break;
                            }
                            index = index - mColumPerPage;
                        }
                    } else {
                        int index = mEpisodeGrid.getSelectedItemPosition() + mColumPerPage - 1;
                        mEpisodeGrid.setSelection(index);
                    }

                    mIsTurnPage = false;
                }

            }
        } else {
            mLoadIcon.show(getString(R.string.loading_program));
        }
    }

    private void updateProgramInfoView(Object data) {
        VideoInfo vi = (VideoInfo) data;
        // A null program keeps the picker's loading icon up.
        if (vi == null) {
            mLoadIcon.show(getString(R.string.loading_program));
        } else {
            updatePlayButton(vi, mController.getHistoryData());
            mDramaInfo.setProgramInfo(vi);
            // The total episode count comes from sourcesLength and drives tab building in
            // updateEpisodeSelectionView.
            mEpisodeCount = vi.sourcesLength;
            mIntroDetailView.setData(vi);
            // The program's own poster is used only when no poster URL came with the intent.
            if (StringUtil.isBlank(mPosterImageUrl)) {
                mImageFetcher.displayImage(vi.getPosterUrl(), mBlurView);
                mImageFetcher.displayImageWithPlaceholder(vi.getPosterUrl(),
                        mPosterImageView, R.drawable.arrow_right_pressed);
            }

            if (mSelectionInfoText != null && !StringUtil.isBlank(vi.infoText)) {
                // The info text is shown wrapped in parentheses next to the picker title.
                mSelectionInfoText.setText(String.format("(%s)", vi.infoText));
            }
        }
    }

    private void updatePlayButton(VideoInfo vi, Bookmark vh) {
        // Bookmark.episodeIndex is used as an index into the source groups, so the button text is
        // left as it is when the index is past the end.
        if (vh == null || vi == null || vi.sourceGroups == null
                || vh.episodeIndex >= vi.sourceGroups.size()) {
            return;
        }

        // The play button shows the name of the group at the bookmarked index; a blank name keeps
        // the current text.
        SourceGroup definitionInfo = vi.sourceGroups.get(vh.episodeIndex);
        String name = definitionInfo.name;
        if (!StringUtil.isBlank(name)) {
            mPlayBtn.setText(name);
        }
    }

    @Override
    public void onFlingLeft(View v) {
        // Flinging left is ignored on the first tab. It focuses the current tab's view inside the
        // tab layout's first child, then selects the previous tab; a missing child is only logged.
        if (mCurrentTabIndex > 0 && mCurrentTabIndex <= mTabCount - 1) {
            try {
                ((ViewGroup)mTabLayout.getChildAt(0)).getChildAt(mCurrentTabIndex).requestFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }            
            mTabLayout.setCurrentTab(mCurrentTabIndex - 1);
        }
    }

    @Override
    public void onFlingRight(View v) {
        // Flinging right is ignored on the last tab or when no tabs are built. It focuses the
        // current tab's view, then selects the next tab.
        if (mCurrentTabIndex >= 0 && mCurrentTabIndex < mTabCount - 1) {
            try {
                ((ViewGroup)mTabLayout.getChildAt(0)).getChildAt(mCurrentTabIndex).requestFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mTabLayout.setCurrentTab(mCurrentTabIndex + 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 0 is handled. The returned bookmark replaces the
        // controller's history, refreshes the history views, and puts its episode title on the
        // play button when that title is not blank.
        if (resultCode == RESULT_OK && requestCode == 0) {
            Bookmark vh = data
                    .getParcelableExtra("intent.extra.VIDEO_HISTORY");
            if (vh != null && vh instanceof Bookmark) {
                mController.setHistoryData(vh);
                updateHistoryRelativeView(vh);

                if (mPlayBtn != null && !StringUtil.isBlank(vh.episodeTitle)) {
                    mPlayBtn.setText(vh.episodeTitle);
                }
            }
        }
    }
    
    /**
     * Holds its own list of source groups for the episode grid; item ids are the positions, which
     * onItemClick passes to playVideo.
     */
    private final class EpisodeAdapter extends BaseAdapter {

        List<SourceGroup> items = new ArrayList<SourceGroup>();

        public EpisodeAdapter() {
        }

        public final void setItems(List<SourceGroup> data) {
            // Replaces the whole list with the new page's groups and redraws the grid.
            items.clear();
            items.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(SoapDramaInfoActivity.this).inflate(
                        R.layout.episode_selection_episode_item, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.episode_num);
            if (items.get(position) != null) {
                // Each cell shows the source group's episode number. A null entry
                // leaves the recycled view's old text.
                textView.setText(String.valueOf(items.get(position).episode));
            }
            return convertView;
        }

    }
}
