/*
 * Shows the details screen for one cartoon program: a poster over a blurred copy of it, the
 * program info, a row of recommended programs, and buttons to play, choose an episode, read the
 * intro and toggle a bookmark. A ProgramInfoController does all loading and answers through
 * onNotifyData and onResponseError with an integer type, and each answer is moved onto the UI
 * thread before any view is touched. Episodes are shown in a full-screen popup: a tab strip of
 * 30-episode pages above a grid of one page. A page turn by tab, D-pad edge key or fling calls
 * TabLayout.setCurrentTab, and onTabChange, registered as the layout's listener, asks the
 * controller for that page. The page's data then arrives as type 4 in updateEpisodeSelectionView.
 * The bookmark history is requested only once the backend service binds, and it positions the tab,
 * the grid selection, the favourite state and the play button text.
 */
package com.alvilin.livevideo;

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
import android.view.ViewGroup.LayoutParams;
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
import com.alvilin.livevideo.adapter.RecommendProgramAdapter;
import com.alvilin.livevideo.program2.ProgramInfoController;
import com.alvilin.livevideo.widget.CartoonInfo;
import com.alvilin.livevideo.widget.ImageBlurView;
import com.alvilin.livevideo.widget.ProgramInfoView;
import com.alvilin.livevideo.widget.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for its own buttons, for both the recommendation list and the episode grid,
 * for grid flings, for controller responses and for tab changes, so each callback below tells its
 * sources apart by view id or parent.
 */
public class CartoonInfoActivity extends AlvilinActivity implements View.OnClickListener, AdapterView.OnItemClickListener, BaseGridView.OnTouchFlingListener, ProgramInfoController.ResponseListener, TabLayout.OnTabChangeListener {
    private static final String TAG = "CartoonInfoActivity";
    
    private ProgramInfoView mIntroDetailView;
    
    private ImageBlurView mBlurView;
    private RecommendProgramAdapter mRecommendAdapter;
    
    private EpisodeAdapter mEpisodeAdaper;
    private ImageFetcher mImageFetcher;
    private String mImageFetcherType = "";
    /**
     * Poster URL passed in the intent; when blank, updateProgramInfoView later loads the poster
     * named by the program info instead.
     */
    private String mPosterImageUrl = "";

    /**
     * Episodes per tab page; getTabList and the bookmark's position-in-page arithmetic both divide
     * by it.
     */
    private int mEpisodesPerPage = 30;
    /**
     * The D-pad edge tests take a grid position modulo this value as its column, so positions 0,
     * 6, 12 are first-column cells and 5, 11, 17 last-column cells.
     */
    private int mColumPerPage = 6;
    /**
     * Total episode count from the program info; while it is zero, incoming episode pages only
     * show the loading icon.
     */
    private int mEpisodeCount = 0;
    /**
     * Number of tabs once they are built; it bounds D-pad and fling page turns.
     */
    private int mTabCount = 1;
    /**
     * Set by a D-pad page turn and cleared once the new page has moved the selection to the
     * matching row edge.
     */
    private boolean mIsTurnPage = false;
    /**
     * Position inside the current page to restore when the popup reopens; -1 means nothing to
     * restore.
     */
    private int mSelectedEpisodePosition = -1;
    private int mCurrentTabIndex;
    
    private CartoonInfo mCartoonInfo;
    private ProgramHorizontalListView mRecommendList;
    private TextView mRecommemtTitle;
    
    private TextView mPlayBtn;
    private TextView mSelectionBtn;
    private TextView mIntroBtn;
    private TextView mFavBtn;

    private PopupWindow mSelectionWindow;
    private PopupWindow mIntroDetailWindow;

    private BaseGridView mEpisodeGrid;
    private TabLayout mTabLayout;
    private TextView mSelectionInfoText;

    private LinearLayout mTabList;
    private ViewGroup mMainLayout;

    private ProgramInfoController mController;

    private Animation mAnimLeftIn;
    private Animation mAnimRightIn;
    
    /**
     * Direction of the latest tab change; it picks the slide-in animation and where the selection
     * lands after a D-pad page turn.
     */
    private boolean mIsLeft2Right = true;
    /**
     * False for the first page shown after the popup opens, so only later page changes animate.
     */
    private boolean mShowEpisodeAnim = false;

    private LoadIcon mLoadIcon;
    private RecycleSafeImageView mPosterImageView;
    
    /**
     * Read from the intent in onCreate; see the comments there and in onBackPressed for the values
     * it acts on.
     */
    private int mCreatedType = 0;
    
    /**
     * The controller exists from onCreate on; history is requested only after the service binds,
     * and its result comes back as type 2.
     */
    @Override
    protected void onBindBackendService() {
        if (mController != null) {
            mController.bindService(mBackendService);
            mController.loadHistoryData(mBackendService);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_programinfo_cartoon);
        // created_type is 0 when missing, and values 0, 1 and 2 select a funnel event below.
        // Value 3 changes back handling.
        mCreatedType = getIntent().getIntExtra("created_type", 0);

        mImageFetcherType = getIntent().getStringExtra("intent.extra.IMAGE_FETCHER_TYPE");
        Log.v(TAG, "image fetcher type: " + mImageFetcherType);
        
        // The program-info fetcher type selects the quarter-size image fetcher; any other value,
        // including none, selects the default one.
        if ("program_info_image_fetcher".equals(mImageFetcherType)) {
            mImageFetcher = ImageFetcher.getImageQuarter(this);
        } else {
            mImageFetcher = ImageFetcher.getImage(this);
        }
        mBlurView = (ImageBlurView) findViewById(R.id.blur_background);
        mCartoonInfo = (CartoonInfo) findViewById(R.id.program_info_layout);
        mRecommendList = (ProgramHorizontalListView) findViewById(R.id.recommend_programs);
        mPlayBtn = (TextView) findViewById(R.id.play);
        mSelectionBtn = (TextView) findViewById(R.id.episode_selection);
        mIntroBtn = (TextView) findViewById(R.id.intro);
        mFavBtn = (TextView) findViewById(R.id.fav);
        mPosterImageView = (RecycleSafeImageView) findViewById(R.id.program_image);
        mRecommemtTitle = (TextView) findViewById(R.id.recommend_title);

        // With a poster URL in the intent, poster and blurred background appear at once rather
        // than waiting for the program info.
        mPosterImageUrl = getIntent().getStringExtra("intent.extra.PROGRAM_POSTER");
        if (!StringUtil.isBlank(mPosterImageUrl)) {
            mImageFetcher.displayImageWithPlaceholder(mPosterImageUrl, mPosterImageView, R.drawable.arrow_right_pressed);
            mImageFetcher.displayImage(mPosterImageUrl, mBlurView);
        }

        mPlayBtn.setOnClickListener(this);
        mSelectionBtn.setOnClickListener(this);
        mIntroBtn.setOnClickListener(this);
        mFavBtn.setOnClickListener(this);

        // Recommendation posters use the quarter-size fetcher whatever type the intent asked for.
        mRecommendAdapter = new RecommendProgramAdapter(CartoonInfoActivity.this, ImageFetcher.getImageQuarter(this));
        int dividerWidth = ViewScaler.scaleWidthPixels(getResources().getDimensionPixelSize(R.dimen.recommend_divider_width));
        mRecommendList.setAdapter(mRecommendAdapter);
        mRecommendList.setDividerWidth(dividerWidth);
        mRecommendList.setDrawShadow(true);
        mRecommendList.setShadowView(R.id.program_poster);
        mRecommendList.setOnItemClickListener(this);

        mMainLayout = (ViewGroup) findViewById(R.id.main_layout);

        // The popups are built before the controller starts loading, because the update methods
        // reached from its callbacks use the grid, tab layout, load icon and intro view inside
        // them.
        initSelectionWindow();
        initIntroDetaiWindow();

        // The controller is built from this activity's intent and starts the program-info and
        // recommendation requests, answering as types 1 and 3.
        mController = new ProgramInfoController(this, getIntent());
        mController.setListener(this);
        mController.loadCartoonInfo();
        mController.loadRecommend();
        
        if(mCreatedType == 1) {
            FunnelStatistics.onEvent(getApplicationContext(), FunnelStatistics.getFunnelEvent(FunnelStatistics.TYPE_CO_EVENT_CLICK_ARTIST));
        } else if (mCreatedType == 2) {
            FunnelStatistics.onEvent(getApplicationContext(), FunnelStatistics.getFunnelEvent(FunnelStatistics.TYPE_CO_EVENT_PROGRAM_INFO_EVERYONE_WATCH));
        } else if (mCreatedType == 0) {
            FunnelStatistics.onEvent(getApplicationContext(), FunnelStatistics.getFunnelEvent(FunnelStatistics.TYPE_PROGRAM_INFO));
        }
    }

    /**
     * Any selection popup still showing on resume is closed; its dismiss listener keeps the
     * selected position for the next opening.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mSelectionWindow != null && mSelectionWindow.isShowing()) {
            mSelectionWindow.dismiss();
        }
    }

    /**
     * Later getIntent calls see the new intent; nothing here rebuilds the views or the controller
     * made in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * The controller is released and cleared on every destroy, which makes pending onNotifyData
     * runs skip their work; the blur view is released only when the activity is finishing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mController != null) {
            mController.release();
            mController = null;
        }

        if(isFinishing()) {
            mBlurView.release();
            mBlurView = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.play:
                mController.playDefaultEpisode();
                mController.reportPlayStatistics(this, mBackendService);
                break;

            case R.id.episode_selection:
                showSelectionWindow();
                break;

            case R.id.intro:
                showIntroDetailWindow();
                break;

            // The button's selected state is read as the current bookmark state, and the opposite
            // state is applied to both the info view and the controller.
            case R.id.fav:
                if (v.isSelected()) {
                    mCartoonInfo.setFaved(false);
                    mController.addOrRemoveBookmark(false);
                } else {
                    mCartoonInfo.setFaved(true);
                    mController.addOrRemoveBookmark(true);
                }
                break;
        }
    }

    /**
     * A recommendation click opens a new instance of this screen for that program; an episode
     * click plays that episode.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.equals(mRecommendList)) {
            VideoInfo videoInfo = (VideoInfo) parent.getItemAtPosition(position);
            if (videoInfo != null) {
                Log.d(TAG, "onItemClick:" + videoInfo.id);
                // The same request key goes both into the new screen's bundle and into the
                // statistics report, so the two can be matched.
                String cartoonInfoRequestKey = videoInfo.id + SystemUtil.getServerTimeMillis();
                Intent intent = new Intent(this, CartoonInfoActivity.class);
                Bundle data = ProgramInfoController.buildRecommendBundle(videoInfo, cartoonInfoRequestKey, position);
                if (data != null) {
                    intent.putExtras(data);
                }
                SystemUtil.startActivitySafely(this, intent);
                mController.reportRecommendStatistics(mBackendService, videoInfo, cartoonInfoRequestKey, position);
            }
            // This screen finishes on every recommendation click, even when no item was found, so
            // only one info screen stays on the stack.
            finish();
        } else if (parent.equals(mEpisodeGrid)) {
            // The item id is the grid position from EpisodeAdapter.getItemId, so the controller
            // receives an index within the current page.
            mController.playVideo((int) id);
        }
    }
    
    @Override
    public void onBackPressed() {
        // without the main activity below, go back to it instead of leaving the app
        if(mCreatedType == 3) {
            boolean isDirectlyCreatedWithoutMainAcitivity = mController.isNoMetroCallback();
            if(isDirectlyCreatedWithoutMainAcitivity) {
                LogUtil.warn(TAG, "isDirectlyCreatedWithoutMainAcitivity");
                startActivity(new Intent(this, com.alvilin.launcher.MainActivity.class));
                return;
            }
        }
        super.onBackPressed();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        Log.i(TAG, "mEpisodeGrid.getSelectedItemPosition(): " + mEpisodeGrid.getSelectedItemPosition());
        switch (keyCode) {
            // The intro popup is checked first, so when both popups are showing one BACK press
            // closes only the intro.
            case KeyEvent.KEYCODE_BACK:
                if (mIntroDetailWindow != null && mIntroDetailWindow.isShowing()) {
                    mIntroDetailWindow.dismiss();
                    return true;
                } else if (mSelectionWindow != null && mSelectionWindow.isShowing()) {
                    mSelectionWindow.dismiss();
                    return true;
                }
                // no popup to close: fall through to the default handling
                
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }

        return handled;
    }

    private void initSelectionWindow() {
        View layout = LayoutInflater.from(this).inflate(R.layout.layout_episode_selection, null);
        // Full-screen and focusable, so the popup takes key events while shown.
        mSelectionWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        // A background drawable is set on the PopupWindow so that BACK and outside touches can
        // dismiss it.
        mSelectionWindow.setBackgroundDrawable(new BitmapDrawable());

        mTabList = (LinearLayout) layout.findViewById(R.id.tab_linear);
        mTabLayout = (TabLayout) layout.findViewById(R.id.episode_tab);
        mEpisodeGrid = (BaseGridView) layout.findViewById(R.id.episode_grid);
        mLoadIcon = (LoadIcon) layout.findViewById(R.id.progress_bar);
        mSelectionInfoText = (TextView) layout.findViewById(R.id.episode_selection_info_text);

        mAnimLeftIn = AnimationUtils.loadAnimation(this, R.anim.episode_page_left_in);
        mAnimRightIn = AnimationUtils.loadAnimation(this, R.anim.episode_page_right_in);

        mEpisodeGrid.setOnItemClickListener(this);
        mEpisodeGrid.setOnTouchFlingListener(this);
        
        int horizontalSpacing = ViewScaler.scaleWidthPixels(getResources().getDimensionPixelSize(
                R.dimen.pi_episode_selection_item_spacing));
        int verticalSpacing = ViewScaler.scaleHeightPixels(getResources().getDimensionPixelSize(
                R.dimen.pi_episode_selection_item_spacing));
        mEpisodeGrid.setHorizontalSpacing(horizontalSpacing);
        mEpisodeGrid.setVerticalSpacing(verticalSpacing);
        // Keys are handled only while the popup is showing; a right or left press in an edge
        // column turns the page and is consumed, and any other key returns false so the grid moves
        // its selection as usual.
        mEpisodeGrid.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                Log.i("key_event", "onKey >>>>> " + keyCode);
                if (mSelectionWindow == null || !mSelectionWindow.isShowing()) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            handled = nextEpisodePage();
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            handled = preEpisodePage();
                            break;
                    }
                }
                return handled;
            }
        });
        
        // When the grid loses focus with the popup open, its selection is cleared so no episode
        // stays highlighted.
        mEpisodeGrid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    if(mSelectionWindow.isShowing()){
                        mEpisodeGrid.setSelection(-1);
                    }
                }
            }
        });

        // On dismiss the current grid position is saved for the next opening, and the animation
        // flag resets so the first page then shows without sliding.
        mSelectionWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                mSelectedEpisodePosition = mEpisodeGrid.getSelectedItemPosition();
                mShowEpisodeAnim = false;
            }
        });
    }

    /**
     * With 6 columns, a selection at 12 gives 12 % 6 = 0, a first-column cell, so the previous tab
     * is selected; on tab 0 it selects tab 0 again and still consumes the key.
     */
    private boolean preEpisodePage() {
        boolean isFirstItem = false;
        isFirstItem = ((mEpisodeGrid.getSelectedItemPosition() % mColumPerPage) == 0);
        if (isFirstItem) {
            int prevTabIndex = 0;
            prevTabIndex = mCurrentTabIndex - 1 >= 0 ? mCurrentTabIndex - 1 : 0;
            mIsTurnPage = true;
            mTabLayout.setCurrentTab(prevTabIndex);
        }
        return isFirstItem;
    }

    /**
     * With 6 columns, a selection at 17 gives (17 + 1) % 6 = 0, a last-column cell, so the next
     * tab is selected; on the last tab the current tab is selected again.
     */
    private boolean nextEpisodePage() {
        boolean isLastItem = false;
        isLastItem = (((mEpisodeGrid.getSelectedItemPosition() + 1) % mColumPerPage) == 0);
        if (isLastItem) {
            int nextTabIndex = mCurrentTabIndex + 1 < mTabCount ? mCurrentTabIndex + 1 : mCurrentTabIndex;
            mIsTurnPage = true;
            mTabLayout.setCurrentTab(nextTabIndex);
        }
        return isLastItem;
    }
    
    /**
     * The popup is shown first because updateEpisodeSelectionView ignores data while it is hidden.
     */
    private void showSelectionWindow() {
        mSelectionWindow.showAtLocation(mMainLayout, Gravity.CENTER, 0, 0);
        // Until an episode page has been loaded, the load icon stands in for the grid.
        if (mEpisodeAdaper == null || mEpisodeAdaper.getCount() == 0) {
            mLoadIcon.show(getString(R.string.author_unknow));
        }
        
        // Before the tabs exist, the starting tab comes from the controller, which can place it on
        // the bookmarked episode's page.
        if (mTabList.getChildCount() == 0) {
            mCurrentTabIndex = mController.getTabIndex();
        }
        // The current page is requested on every opening; its data arrives as type 4.
        mController.onTabSelected(mCurrentTabIndex);
        
        // A position saved by the dismiss listener or by the history is restored with the grid
        // focused.
        if (mSelectedEpisodePosition >= 0) {
            mEpisodeGrid.requestFocus();
            mEpisodeGrid.setSelection(mSelectedEpisodePosition);
        }
    }
    
    /**
     * The intro popup starts with zero size; showIntroDetailWindow sizes it from the main layout
     * on its first showing, once the layout has been measured.
     */
    private void initIntroDetaiWindow() {
        LayoutInflater inflater = LayoutInflater.from(CartoonInfoActivity.this);
        mIntroDetailView = (ProgramInfoView) inflater.inflate(R.layout.program_info_list, null);
        mIntroDetailWindow = new PopupWindow(mIntroDetailView, 0, 0);
        mIntroDetailWindow.setBackgroundDrawable(new BitmapDrawable());
        mIntroDetailWindow.setTouchable(true);
        mIntroDetailWindow.setOutsideTouchable(true);
        mIntroDetailWindow.setFocusable(true);
        mIntroDetailWindow.setAnimationStyle(R.style.AnimationBottom);
        // An ACTION_OUTSIDE touch closes the popup and is consumed.
        mIntroDetailWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mIntroDetailWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * For a layout 1080 pixels tall, the popup is 540 tall and is placed 360 pixels below the
     * centre.
     */
    private void showIntroDetailWindow() {
        if (mIntroDetailWindow.getWidth() == 0) {
            mIntroDetailWindow.setWidth(mMainLayout.getWidth());
            mIntroDetailWindow.setHeight(mMainLayout.getHeight() / 2);
        }
        mIntroDetailWindow.showAtLocation(mMainLayout, Gravity.CENTER, 0, mMainLayout.getHeight() / 3);
    }

    /**
     * This adapter holds one page of episodes. Labels come from each group's episode, and a null
     * entry leaves a reused view's text unchanged.
     */
    private final class EpisodeAdapter extends BaseAdapter {
        /**
         * The adapter keeps its own list; updateEpisodes copies the given elements into it.
         */
        List<SourceGroup> episodes = new ArrayList<SourceGroup>();

        public EpisodeAdapter() {
        }

        public final void updateEpisodes(List<SourceGroup> episodes) {
            this.episodes.clear();
            this.episodes.addAll(episodes);
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return episodes.size();
        }

        @Override
        public final Object getItem(int position) {
            return episodes.get(position);
        }

        /**
         * The id is the page position, which onItemClick passes to the controller to play.
         */
        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // A new item view is inflated only when there is no view to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(CartoonInfoActivity.this).inflate(R.layout.episode_selection_episode_item, null);
            }

            TextView episodeNum = (TextView) convertView.findViewById(R.id.episode_num);
            if( episodes.get(position)!=null ){
                episodeNum.setText(String.valueOf(episodes.get(position).episode));
            }
            return convertView;
        }
    }

    /**
     * Builds the tab labels: 65 episodes at 30 per page give 65 / 30 = 2 plus 1 for the remainder
     * of 5, so three tabs "1-30", "31-60", "61-65". With 61 episodes the last tab is "61", 30 or
     * fewer give one tab, and zero or less gives an empty list.
     */
    private List<String> getTabList(int episodeCount) {
        int tabsCount = 1;
        List<String> tabList = new ArrayList<String>();
        if (episodeCount > 0) {
            if (episodeCount > mEpisodesPerPage) {
                tabsCount = (episodeCount / mEpisodesPerPage)
                        + (episodeCount % mEpisodesPerPage > 0 ? 1
                                : 0);
            }
            tabList.clear();
            for (int i = 0; i < tabsCount; i++) {
                int start = i * mEpisodesPerPage + 1;
                int end = i * mEpisodesPerPage + mEpisodesPerPage;
                end = end > episodeCount ? episodeCount : end;
                if (start == end) {
                    tabList.add(String.valueOf(start));
                } else {
                    tabList.add(start + "-"
                            + end);
                }
            }
        }
        return tabList;
    }

    /**
     * The grid is hidden and the load icon shown until the new page arrives. The direction is
     * worked out against the old index before it is replaced, and reselecting the same tab counts
     * as left to right.
     */
    @Override
    public void onTabChange(TabLayout tabLayout, View tab, int tabIndex) {
        LogUtil.info(TAG, "onTabChange, tabIndex: " + tabIndex + " mCurrentTabIndex: " + mCurrentTabIndex);
        mEpisodeGrid.setAlpha(0.0f);
        mLoadIcon.show(getString(R.string.author_unknow));
        if (mCurrentTabIndex <= tabIndex) {
            mIsLeft2Right = true;
        } else {
            mIsLeft2Right = false;
        }
        mController.onTabSelected(tabIndex);
        mCurrentTabIndex = tabIndex;
    }

    /**
     * Type 3 is recommendations, 2 the history bookmark, 4 one page of episodes and 1 the program
     * info; the work runs on the UI thread and does nothing once onDestroy has cleared the
     * controller.
     */
    @Override
    public void onNotifyData(final int type, final Object data) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // All these runs lock on the same string constant.
                synchronized (TAG) {
                    if (mController != null) {
                        if (type == 3) {
                            ItemList<VideoInfo> videoInfos = (ItemList<VideoInfo>) data;
                            updateRecommendProgram(videoInfos);
                        } else if (type == 2) {
                            Bookmark videoHistory = (Bookmark) data;
                            updateHistoryRelativeView(videoHistory);
                        } else if (type == 4) {
                            List<SourceGroup> episodes = (List<SourceGroup>) data;
                            updateEpisodeSelectionView(episodes);
                        } else if (type == 1) {
                            updateProgramInfoView(data);
                        }
                    }
                }
            }
        });
    }

    /**
     * Type 4 puts the message in the load icon; types 1 and 5 put theirs in the program info view;
     * any other type is ignored.
     */
    @Override
    public void onResponseError(final int type) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (type == 4) {
                    mLoadIcon.show(getString(R.string.loading_program));
                } else if (type == 1) {
                    mCartoonInfo.showErrorMessage(getString(R.string.pi_loadding_text));
                } else if (type == 5) {
                    mCartoonInfo.showErrorMessage(getString(R.string.pi_all_program));
                }
            }
        });
    }

    /**
     * An empty or missing list keeps the previous items and does not reveal the title.
     */
    private void updateRecommendProgram(ItemList<VideoInfo> data) {
        if (!CollectionUtils.isEmpty(data)) {
            mRecommendAdapter.clear();
            mRecommendAdapter.setItems(data);
            mRecommemtTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null bookmark changes nothing; otherwise favourite state, progress, current tab and grid
     * selection follow it.
     */
    private void updateHistoryRelativeView(Bookmark data) {
        if (data != null) {
            mCartoonInfo.setFaved(data.isCollected());
            mCartoonInfo.setProgramProgress(data.lastPosition, data.duration);
            // The tab index is taken from the controller rather than computed here from the
            // bookmark.
            mCurrentTabIndex = mController.getTabIndex();
            mTabLayout.setCurrentTab(mCurrentTabIndex);
            // The bookmark's episodeIndex, modulo the page size, is the position inside its page.
            // For example, 47 at 30 per page gives 17.
            mSelectedEpisodePosition = data.episodeIndex % mEpisodesPerPage;
            mEpisodeGrid.setSelection(mSelectedEpisodePosition);
        }
    }

    /**
     * Shows a page only when it holds data, the total count is known and the popup is open;
     * otherwise the page is dropped and a later tab selection requests it again.
     */
    private void updateEpisodeSelectionView(List<SourceGroup> data) {
        if (CollectionUtils.isEmpty(data) || mEpisodeCount == 0) {
            mLoadIcon.show(getString(R.string.loading_program));
            return;
        }

        if (mSelectionWindow == null || !mSelectionWindow.isShowing()) {
            return;
        }
        
        mLoadIcon.hide();
        // Tabs are built once, on the first page that arrives while the popup is open, and this
        // activity is registered as their listener only after the starting tab is set.
        if (mTabList.getChildCount() == 0) {
            List<String> tabs = getTabList(mEpisodeCount);
            mTabCount = tabs.size();
            mTabLayout.setTabs(tabs, R.layout.episode_selection_tab_item);
            mTabLayout.setCurrentTab(mCurrentTabIndex);
            mTabLayout.setOnTabChangedListener(this);
        }

        // On the first page the grid gets its adapter; with no bookmark the first episode is
        // selected, otherwise the bookmark's position in its page is remembered for the next
        // opening.
        if (mEpisodeAdaper == null) {
            mEpisodeAdaper = new EpisodeAdapter();
            mEpisodeGrid.setAdapter(mEpisodeAdaper);
            mEpisodeAdaper.updateEpisodes(data);
            Bookmark bookmark = mController.getHistoryData();
            if (bookmark == null) {
                mEpisodeGrid.setSelection(0);
            } else {
                mSelectedEpisodePosition = bookmark.episodeIndex % mEpisodesPerPage;
            }
        } else {
            mEpisodeAdaper.updateEpisodes(data);
        }
        
        mEpisodeGrid.setAlpha(1.0f);
        
        // The slide runs only when the flag was already set before this call, that is after a page
        // change within one showing of the popup.
        if (mShowEpisodeAnim) {
            if (mIsLeft2Right) {
                mEpisodeGrid.startAnimation(mAnimRightIn);
            } else {
                mEpisodeGrid.startAnimation(mAnimLeftIn);
            }
        }
        mShowEpisodeAnim = true;
        // After a D-pad page turn the grid still holds the old page's edge position, so it is
        // moved to the other end of the same row.
        if (mIsTurnPage && mEpisodeGrid.getSelectedItemPosition() >= 0) {
            if (mIsLeft2Right) {
                // Moving right, a selection of 17 with 6 columns becomes 17 - 6 + 1 = 12; if the
                // new page holds only 5 items, 12 and then 6 are too large and 0 is chosen; a
                // negative start selects nothing.
                int location = mEpisodeGrid.getSelectedItemPosition()
                        - mColumPerPage + 1;
                while(location >= 0) {
                    if (location < data.size()) {
                        mEpisodeGrid.setSelection(location);
                        break;
                    }
                    location -= mColumPerPage;
                }
            } else {
                // Moving left, a selection of 12 becomes 12 + 6 - 1 = 17, the last column of that
                // row on the previous page.
                int location = mEpisodeGrid.getSelectedItemPosition()
                        + mColumPerPage - 1;
                mEpisodeGrid.setSelection(location);
            }
            mIsTurnPage = false;
        }
        
    }
    
    /**
     * A null program info only shows the loading icon; otherwise it fills the play button, the
     * info view, the episode count and the intro popup.
     */
    private void updateProgramInfoView(Object data) {
        VideoInfo videoInfo = (VideoInfo) data;
        if(videoInfo == null) {
            mLoadIcon.show(getString(R.string.loading_program));
            return;
        }
        updatePlayButton(videoInfo, mController.getHistoryData());
        mCartoonInfo.setProgramInfo(videoInfo);
        // sourcesLength is taken as the total episode count used to build the tabs.
        mEpisodeCount = videoInfo.sourcesLength;
        mIntroDetailView.setData(videoInfo);

        // The poster is loaded from the program info only when the intent gave no poster URL.
        if (StringUtil.isBlank(mPosterImageUrl)) {
            mImageFetcher.displayImage(videoInfo.getPosterUrl(), mBlurView);
            mImageFetcher.displayImageWithPlaceholder(videoInfo.getPosterUrl(), mPosterImageView, R.drawable.arrow_right_pressed);
        }
        
        // The note is shown in brackets, so "Season 2" becomes "(Season 2)".
        if (mSelectionInfoText != null && !StringUtil.isBlank(videoInfo.infoText)) {
            mSelectionInfoText.setText("(" + videoInfo.infoText + ")");
        }
    }
    
    private void updatePlayButton(VideoInfo videoInfo, Bookmark bookmark) {
        if (bookmark != null && videoInfo != null) {
            // The play button shows the name of the source group at the bookmark's episodeIndex, but
            // only when that index is inside the list.
            if (videoInfo.sourceGroups != null && bookmark.episodeIndex < videoInfo.sourceGroups.size()) {
                String playBtnText = videoInfo.sourceGroups.get(bookmark.episodeIndex).name;
                if (!StringUtil.isBlank(playBtnText)) {
                    mPlayBtn.setText(playBtnText);
                }
            }
        }
    }

    /**
     * Moves to the previous tab unless the first tab is current; the focus lookup assumes the tab
     * views are the children of the layout's first child, and any exception there is printed while
     * the tab still changes.
     */
    @Override
    public void onFlingLeft(View v) {
        if (mCurrentTabIndex > 0 && mCurrentTabIndex <= mTabCount - 1) {
            try {
                ViewGroup tabWidget = (ViewGroup) mTabLayout.getChildAt(0);
                tabWidget.getChildAt(mCurrentTabIndex).requestFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mTabLayout.setCurrentTab(mCurrentTabIndex - 1);
        }
    }

    /**
     * Moves to the next tab unless the last tab is current; the tab view is focused before the tab
     * is changed, as in onFlingLeft.
     */
    @Override
    public void onFlingRight(View v) {
        if (mCurrentTabIndex >= 0 && mCurrentTabIndex < mTabCount - 1) {
            try {
                ViewGroup tabWidget = (ViewGroup) mTabLayout.getChildAt(0);
                tabWidget.getChildAt(mCurrentTabIndex).requestFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mTabLayout.setCurrentTab(mCurrentTabIndex + 1);
        }
    }

    /**
     * Only request code 0 with RESULT_OK is read; the returned bookmark updates the controller's
     * history and the views derived from it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 0) {
            Bookmark bookmark = data.getParcelableExtra("intent.extra.VIDEO_HISTORY");
            if (bookmark != null && bookmark instanceof Bookmark) {
                mController.setHistoryData(bookmark);
                updateHistoryRelativeView(bookmark);
                // The bookmark's episode title replaces the play button text when it is not blank.
                if (mPlayBtn != null && !StringUtil.isBlank(bookmark.episodeTitle)) {
                    mPlayBtn.setText(bookmark.episodeTitle);
                }
            }
        }
    }
}
