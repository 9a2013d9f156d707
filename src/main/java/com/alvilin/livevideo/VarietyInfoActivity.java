/*
 * Shows the detail page for a variety program: poster and blurred background, play, intro and
 * favorite buttons, and a horizontal list of episodes. onCreate wires the views and starts a
 * ProgramInfoController, which reports back through onNotifyData and onResponseError; both post
 * their work to the UI thread. The episode list only holds episodes from PRELOAD_LEFT_SIZE before
 * the bookmarked one onward, and the adapter is given that start as its id offset. onItemSelected
 * widens this window to the left when its first item is reached, and onActivityResult realigns it
 * when playback returns a new bookmark. mRecordIndex and mIsFocusEpisodes are set when playback
 * starts and read back in onActivityResult.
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
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.impl.types.SourceGroup;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.util.CollectionUtils;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.widget.ProgramHorizontalListView;
import com.alvilin.common.widget.RecycleSafeImageView;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.datacenter.statistic.umeng.FunnelStatistics;
import com.alvilin.launcher.MainActivity;
import com.alvilin.livevideo.adapter.VarietyProgramAdapter;
import com.alvilin.livevideo.program2.ProgramInfoController;
import com.alvilin.livevideo.widget.ImageBlurView;
import com.alvilin.livevideo.widget.ProgramInfoView;
import com.alvilin.livevideo.widget.VarietyInfo;

import java.util.ArrayList;
import java.util.List;

public class VarietyInfoActivity extends AlvilinActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
        ProgramInfoController.ResponseListener, VarietyInfo.ArtistClickListener {

    private static final String TAG = "VarietyInfoActivity";
    private ProgramInfoView mIntroDetailView;
    private PopupWindow mIntroDetailWindow;
    private PopupWindow mSelectionWindow;
    private VarietyInfo mVarietyInfo;

    private TextView mHistoryEpisodeTitle;
    private ProgramHorizontalListView mEpisodeList;
    private VarietyProgramAdapter mEpsidoeAdaper;
    private List<SourceGroup> mEpisodes;
    private List<SourceGroup> mTempEpisodes;
    private ProgramInfoController mController;

    private TextView mPlayBtn;
    private TextView mIntroBtn;
    private TextView mFavBtn;
    private ViewGroup mMainLayout;
    private ImageBlurView mBlurView;
    private ImageFetcher mImageFetcher;
    private RecycleSafeImageView mPosterImageView;

    private String mImageFetcherType = "";
    /**
     * Poster URL taken from the intent; while it is blank, updateProgramInfoView loads the poster
     * from the VideoInfo instead.
     */
    private String mPosterImageUrl = "";
    /**
     * When true, opening an artist's program list also finishes this activity (see
     * onArtistItemClick).
     */
    private boolean mKillWhenLeave = false;
    /**
     * Entry-source code from the intent: 0, 1 and 2 pick the funnel event logged in onCreate, and
     * 3 changes back handling in onBackPressed.
     */
    private int mCreatedType = 0;
    /**
     * How many episodes before the bookmarked one are kept in the episode list window.
     */
    private final int PRELOAD_LEFT_SIZE = 30;

    @Override
    protected void onBindBackendService() {
        // The controller is null after onDestroy. History is requested before the service is bound
        // to the controller.
        if (mController != null) {
            mController.loadHistoryData(mBackendService);
            mController.bindService(mBackendService);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_programinfo_variety);
        // A missing created_type reads as 0, which is logged as the plain program-info entry
        // below.
        mCreatedType = getIntent().getExtras().getInt(
                "created_type");
        mImageFetcherType = getIntent().getStringExtra("intent.extra.IMAGE_FETCHER_TYPE");
        Log.v(TAG, "image fetcher type: " + mImageFetcherType);
        // equals is called on the literal, so a missing fetcher type falls to the default fetcher.
        if ("program_info_image_fetcher".equals(mImageFetcherType)) {
            mImageFetcher = ImageFetcher.getImageQuarter(this);
        } else {
            mImageFetcher = ImageFetcher.getImage(this);
        }
        mBlurView = (ImageBlurView) findViewById(R.id.blur_background);
        mVarietyInfo = (VarietyInfo) findViewById(R.id.program_info_layout);
        mEpisodeList = (ProgramHorizontalListView) findViewById(R.id.recommend_programs);

        mPlayBtn = (TextView) findViewById(R.id.play);
        mIntroBtn = (TextView) findViewById(R.id.intro);
        mFavBtn = (TextView) findViewById(R.id.fav);
        mPosterImageView = (RecycleSafeImageView) findViewById(R.id.program_image);
        mHistoryEpisodeTitle = (TextView) findViewById(R.id.recommend_title);

        mPosterImageUrl = getIntent().getStringExtra("intent.extra.PROGRAM_POSTER");
        // A poster passed in the intent is shown at once; otherwise both views wait for
        // updateProgramInfoView.
        if (!StringUtil.isBlank(mPosterImageUrl)) {
            mImageFetcher.displayImageWithPlaceholder(mPosterImageUrl, mPosterImageView, R.drawable.arrow_right_pressed);
            mImageFetcher.displayImage(mPosterImageUrl, mBlurView);
        }
        mKillWhenLeave = getIntent().getBooleanExtra(
                "intent.extra.OPEN_FROM_ARTIST_PROGRAM", false);

        // set button click listener
        mPlayBtn.setOnClickListener(this);
        mIntroBtn.setOnClickListener(this);
        mFavBtn.setOnClickListener(this);
        mVarietyInfo.setOnArtistItemClickListener(this);

        // set list's adapter and click listener
        mEpsidoeAdaper = new VarietyProgramAdapter(this,
                ImageFetcher.getImageQuarter(this));
        int dividerWidth = ViewScaler.scaleWidthPixels(getResources()
                .getDimensionPixelSize(R.dimen.recommend_divider_width));
        mEpisodeList.setDividerWidth(dividerWidth);
        mEpisodeList.setAdapter(mEpsidoeAdaper);
        mEpisodeList.setDrawShadow(true);
        mEpisodeList.setShadowView(R.id.variety_program_item_panel);
        mEpisodeList.setOnItemClickListener(this);
        mEpisodeList.setOnItemSelectedListener(this);
        // Kept hidden until onNotifyData has filled the list and scrolled it to the bookmarked
        // episode.
        mEpisodeList.setVisibility(View.INVISIBLE);
        mMainLayout = (ViewGroup) findViewById(R.id.main_layout);

        // The popup and mIntroDetailView must exist before the controller starts, because
        // updateProgramInfoView writes into mIntroDetailView.
        initIntroDetaiWindow();
        // The controller is created after all views, since its answers arrive through onNotifyData
        // and touch them.
        mController = new ProgramInfoController(this, getIntent());
        mController.setListener(this);
        mController.loadVarietyInfo();

        // Any other created type, such as 3, logs no funnel event.
        if (mCreatedType == 1) {
            FunnelStatistics.onEvent(getApplicationContext(),
                    FunnelStatistics.getFunnelEvent(FunnelStatistics.TYPE_CO_EVENT_PROGRAM_INFO_ARITST));
        } else if(mCreatedType == 2){
            FunnelStatistics.onEvent(getApplicationContext(),
                    FunnelStatistics.getFunnelEvent(FunnelStatistics.TYPE_CO_EVENT_PROGRAM_INFO_EVERYONE_WATCH));
        } else if(mCreatedType == 0){
            FunnelStatistics.onEvent(getApplicationContext(),
                    FunnelStatistics.getFunnelEvent(FunnelStatistics.TYPE_PROGRAM_INFO));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mSelectionWindow != null && mSelectionWindow.isShowing()) {
            mSelectionWindow.dismiss();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only replaces the stored intent; the controller and the views keep the program loaded
        // from the first intent.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the controller makes late onNotifyData callbacks return early and turns
        // onBindBackendService into a no-op.
        if (mController != null) {
            mController.release();
            mController = null;
        }

        // The blur view is released only on a real finish, not when the activity is destroyed to
        // be recreated.
        if (isFinishing()) {
            mBlurView.release();
            mBlurView = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // play video
            case R.id.play:
                // Saves the list position that playback starts from: the live selection if there
                // is one, otherwise the list's recorded selection, with negatives clamped to 0.
                // onActivityResult compares the item at this position with the returned bookmark.
                if(mEpisodeList.getSelectedItemPosition() == -1){
                    mRecordIndex = mEpisodeList.getRecordSelection() < 0 ? 0 : mEpisodeList.getRecordSelection();
                } else {
                    mRecordIndex = mEpisodeList.getSelectedItemPosition() < 0 ? 0 : mEpisodeList.getSelectedItemPosition();
                }
                // Playback from the button is not from the list, so on return the selection is
                // only recorded, not focused.
                mIsFocusEpisodes = false;
                mController.playDefaultEpisode();
                mController.reportPlayStatistics(this, mBackendService);

                break;

            case R.id.intro:
                showIntroDetailWindow();
                break;

            case R.id.fav:
                // The button's selected state is taken as the current favorite state; the view is
                // flipped first, then the controller adds or removes the bookmark.
                if (v.isSelected()) {
                    mVarietyInfo.setFaved(false);
                    mController.addOrRemoveBookmark(false);
                } else {
                    mVarietyInfo.setFaved(true);
                    mController.addOrRemoveBookmark(true);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The item id, not the position, is passed to playVideo; the position is only saved in
        // mRecordIndex.
        if (parent.equals(mEpisodeList)) {
            if(mEpisodeList.getSelectedItemPosition() == -1){
                mRecordIndex = mEpisodeList.getRecordSelection() < 0 ? 0 : mEpisodeList.getRecordSelection();
            } else {
                mRecordIndex = mEpisodeList.getSelectedItemPosition() < 0 ? 0 : mEpisodeList.getSelectedItemPosition();
            }
            mIsFocusEpisodes = true;
            mController.playVideo((int) id);
        }
    }

    @Override
    public void onArtistItemClick(String artistType, int index) {
        LogUtil.info(TAG, "artist item clicked, artistType: " + artistType
                + ", position: " + index);
        // With mKillWhenLeave set, this page closes behind the artist page it opens.
        mController.openArtistProgramActivity(artistType, index, mKillWhenLeave);
        if (mKillWhenLeave) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // For entry type 3 when the controller reports no metro callback, back opens MainActivity
        // instead of the default back handling, and this activity is not finished here.
        if (mCreatedType == 3 && mController.isNoMetroCallback()) {
            LogUtil.warn(TAG, "isDirectlyCreatedWithoutMainAcitivity");
            startActivity(new Intent(this, MainActivity.class));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // / If program info window is shown, close it.
                if (mIntroDetailWindow != null
                        && mIntroDetailWindow.isShowing()) {
                    mIntroDetailWindow.dismiss();
                    return true;
                }
                break;

            default:
                // Do nothing here.
                break;
        }

        return result ? result : super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the intro popup at zero size; showIntroDetailWindow sizes it on first show, once
     * mMainLayout has been laid out. A background drawable is set because a PopupWindow relies on
     * one for outside touches and back-key dismissal.
     */
    private void initIntroDetaiWindow() {
        mIntroDetailView = (ProgramInfoView) LayoutInflater.from(this).inflate(
                R.layout.program_info_list, null);
        mIntroDetailWindow = new PopupWindow(mIntroDetailView, 0, 0);
        mIntroDetailWindow.setBackgroundDrawable(new BitmapDrawable());
        mIntroDetailWindow.setTouchable(true);
        mIntroDetailWindow.setOutsideTouchable(true);
        mIntroDetailWindow.setFocusable(true);
        mIntroDetailWindow.setAnimationStyle(R.style.AnimationBottom);
        mIntroDetailWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch outside the popup closes it and is consumed.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mIntroDetailWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    private void showIntroDetailWindow() {
        // Width 0 means the popup has not been sized yet: full width of mMainLayout and half its
        // height. It is centered and pushed down by a third of the height; for a layout 1080 high
        // that is a 540-high window shifted 360 down.
        if (mIntroDetailWindow.getWidth() == 0) {
            mIntroDetailWindow.setWidth(mMainLayout.getWidth());
            mIntroDetailWindow.setHeight(mMainLayout.getHeight() / 2);
        }
        mIntroDetailWindow.showAtLocation(mMainLayout, Gravity.CENTER, 0,
                mMainLayout.getHeight() / 3);
    }

    @Override
    public void onNotifyData(final int type, final Object data) {

        // Controller callbacks may arrive on any thread, so all view work is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {

            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                // The string literal is interned, so every instance of this activity shares this
                // one lock.
                synchronized ("VarietyInfoActivity") {
                    // The activity was destroyed; the callback is dropped.
                    if (mController == null) {
                        return;
                    }
                    // Type 2 carries a Bookmark, type 4 the full episode list, and type 1 the
                    // VideoInfo.
                    if (type == 2) {
                        Bookmark history = (Bookmark) data;
                        updateHistoryRelativieView(history);

                    } else if (type == 4) {
                        try {
                            mEpisodes = (List<SourceGroup>) data;
                            // An empty list, or no bookmark loaded yet, leaves the episode list
                            // hidden.
                            if (CollectionUtils.isEmpty(mEpisodes)) {
                                return;
                            }
                            Bookmark history = mController.getHistoryData();
                            if (history == null) {
                                return;
                            }

                            mTempEpisodes = new ArrayList<SourceGroup>();
                            // history.episodeIndex is the bookmarked episode index. Example: 45
                            // gives start 15 and relative 30; 10 gives start 0 and relative 10.
                            // Every episode from start onward is kept.
                            final int startIndex = (history.episodeIndex - PRELOAD_LEFT_SIZE < 0) ? 0
                                    : history.episodeIndex - PRELOAD_LEFT_SIZE;
                            final int relativeIndex = history.episodeIndex - startIndex;

                            // Copies the tail of mEpisodes from startIndex; a startIndex past the
                            // end leaves the window empty.
                            for (int i = 0; i < mEpisodes.size(); i++) {
                                if (i >= startIndex) {
                                    mTempEpisodes.add(mEpisodes.get(i));
                                }
                            }

                            // On a later call the adapter is refilled without scrolling. On the
                            // first fill, scrolling to the bookmarked episode, recording it as the
                            // selection and revealing the list are posted 10 ms later, after
                            // setItems returns.
                            if (!mEpsidoeAdaper.isEmpty()) {
                                mEpsidoeAdaper.setIdOffset(startIndex);
                                mEpsidoeAdaper.updateItems(mTempEpisodes);
                            } else {
                                mEpsidoeAdaper.setIdOffset(startIndex);
                                mEpsidoeAdaper.setItems(mTempEpisodes);
                                mEpisodeList.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        mEpisodeList
                                                .scrollToPositionOffset(relativeIndex);

                                        mEpisodeList
                                                .setRecordSelection(relativeIndex);
                                        mHistoryEpisodeTitle
                                                .setVisibility(View.VISIBLE);
                                        mEpisodeList
                                                .setVisibility(View.VISIBLE);
                                    }
                                }, 10);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (type == 1) {
                        // A null VideoInfo is handled inside updateProgramInfoView.
                        updateProgramInfoView(data);
                    }
                }
            }
        });
    }

    @Override
    public void onResponseError(final int type) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Error type 1 means the program info failed, type 5 gets the all-programs
                // message; other types are ignored.
                if (type == 1) {
                    mVarietyInfo.showErrorMessage(getString(R.string.pi_loadding_text));
                } else if (type == 5) {
                    mVarietyInfo.showErrorMessage(getString(R.string.pi_all_program));
                }
            }
        });
    }

    /**
     * A null bookmark leaves the favorite state and progress unchanged.
     */
    private void updateHistoryRelativieView(Bookmark history) {
        if (history != null) {
            mVarietyInfo.setFaved(history.isCollected());
            mVarietyInfo.setProgramProgress(
                    history.lastPosition, history.duration);
        }
    }

    private void updateProgramInfoView(Object data) {
        VideoInfo videoInfo = (VideoInfo) data;
        if (videoInfo == null) {
            // The same message onResponseError shows for a type 1 error.
            mVarietyInfo.showErrorMessage(getString(R.string.pi_loadding_text));
        } else {
            // The play button is labelled with the bookmarked episode before the info is shown.
            updatePlayButton(videoInfo, mController.getHistoryData());
            mVarietyInfo.setProgramInfo(videoInfo);
            mIntroDetailView.setData(videoInfo);
            // Without an intent poster, getPosterUrl() is used as the image source for both
            // views.
            if (StringUtil.isBlank(mPosterImageUrl)) {
                mImageFetcher.displayImage(
                        videoInfo.getPosterUrl(), mBlurView);
                mImageFetcher.displayImageWithPlaceholder(
                        videoInfo.getPosterUrl(), mPosterImageView,
                        R.drawable.arrow_right_pressed);
            }
        }
    }

    private void updatePlayButton(VideoInfo videoInfo, Bookmark history) {
        // The label changes only when the bookmark index falls inside sourceGroups and that group
        // has a non-blank name; for index 3 of 10 groups, group 3's name is used.
        if (history != null && videoInfo != null
                && videoInfo.sourceGroups != null
                && history.episodeIndex < videoInfo.sourceGroups.size()) {
            String name = videoInfo.sourceGroups.get(history.episodeIndex).name;
            if (!StringUtil.isBlank(name)) {
                mPlayBtn.setText(name);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {

        // Runs only when the first item of the window is selected and its id is above 0, so
        // earlier episodes exist. The window is rebuilt to start PRELOAD_LEFT_SIZE before that id:
        // id 45 gives start 15, new position 30 and a scroll of 31 item widths; id 15 gives start
        // 0, position 15 and 16 widths.
        if (position == 0 && id > 0) {
            long offsetId = id - PRELOAD_LEFT_SIZE;
            try {
                int startIndex = (int) ((offsetId >= 0) ? id - PRELOAD_LEFT_SIZE : 0);

                List<SourceGroup> episodes = new ArrayList<SourceGroup>();
                for (int i = 0; i < mEpisodes.size(); i++) {
                    if (i >= startIndex) {
                        episodes.add(mEpisodes.get(i));
                    }
                }
                mTempEpisodes = episodes;

                // The item pitch is the horizontal distance between the first two children in
                // window coordinates. Any exception here, such as a missing second child, is
                // printed and the adapter is not refilled, although mTempEpisodes has already been
                // replaced.
                View childView0 = mEpisodeList.getChildAt(0);
                View childView1 = mEpisodeList.getChildAt(1);
                // Distance between two adjacent items on the panel.
                int[] location = new int[2];
                int[] location2 = new int[2];
                childView0.getLocationInWindow(location);
                childView1.getLocationInWindow(location2);
                int width = location2[0] - location[0];

                // The same episode stays selected at its new position, and the list jumps there
                // without animation.
                mEpsidoeAdaper.setIdOffset(startIndex);
                mEpsidoeAdaper.setItems(mTempEpisodes);
                mEpisodeList.setSelection((int) (id - startIndex));
                mEpisodeList.scrollToNoDuration(width
                        * (int) (id - startIndex + 1));

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Handles a result for request code 0 that carries a Bookmark: the controller, the favorite
     * and progress views and the play label are updated first, then the episode list is moved to
     * the bookmarked episode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK
                && requestCode == 0) {
            Bookmark history = data.getParcelableExtra("intent.extra.VIDEO_HISTORY");
            if (history != null && history instanceof Bookmark) {
                LogUtil.info(TAG, "onActivityResult, history.episodesIndex: "
                                + history.episodeIndex);
                mController.setHistoryData(history);
                updateHistoryRelativieView(history);
                if (mPlayBtn != null && !StringUtil.isBlank(history.episodeTitle)) {
                    mPlayBtn.setText(history.episodeTitle);
                }
                // Same window as in onNotifyData: 45 gives start 15 and position 30.
                final int startIndex = (history.episodeIndex - PRELOAD_LEFT_SIZE < 0) ? 0
                        : history.episodeIndex - PRELOAD_LEFT_SIZE;
                final int position = history.episodeIndex - startIndex;

                // The item playback started from is already the bookmarked episode, so the list
                // stays where it is.
                if (mEpsidoeAdaper.getItemId(mRecordIndex) == history.episodeIndex) {
                    return;
                }

                // / When history is changed, the selection should be changed.
                if (mEpsidoeAdaper.getIdOffset() <= history.episodeIndex
                        && history.episodeIndex
                        - mEpsidoeAdaper.getItemId(mRecordIndex) <= 50) {

                    // Example: mRecordIndex 5 holding id 35 and a bookmark at 38 give temp 3 and
                    // new position 8; a bookmark before that item gives a negative temp and
                    // scrolls back.
                    int temp = history.episodeIndex - (int) mEpsidoeAdaper.getItemId(mRecordIndex);
                    mEpisodeList.resetChildSelected();
                    mEpisodeList.scrollByPositionOffset(temp);
                    // Playback started from the list and not in touch mode moves the live
                    // selection; otherwise only the recorded selection is set.
                    if(mIsFocusEpisodes && !mEpisodeList.isInTouchMode()){
                        mEpisodeList.setSelection(temp+mRecordIndex);
                    } else {
                        mEpisodeList.setRecordSelection(temp+mRecordIndex);
                    }
                } else {
                    List<SourceGroup> episodes = new ArrayList<SourceGroup>();
                    for (int i = 0; i < mEpisodes.size(); i++) {
                        if (i >= startIndex) {
                            episodes.add(mEpisodes.get(i));
                        }
                    }
                    mTempEpisodes = episodes;
                    mEpsidoeAdaper.setIdOffset(startIndex);
                    mEpsidoeAdaper.setItems(mTempEpisodes);
                    // As on the first fill in onNotifyData, scrolling waits 10 ms after setItems.
                    mEpisodeList.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mEpisodeList.scrollToPositionOffset(position);
                            if(mIsFocusEpisodes && !mEpisodeList.isInTouchMode()){
                                mEpisodeList.setSelection(position);
                            } else {
                                mEpisodeList.setRecordSelection(position);
                            }
                        }
                    }, 10);
                }
            }
        }
    }
    /**
     * List position that the last playback started from; written in onClick and onItemClick.
     */
    private int mRecordIndex = 0;
    /**
     * True when the last playback came from an episode list click rather than the play button.
     */
    private boolean mIsFocusEpisodes = false;
}
