/*
 * Shows one artist's programs, with one tab per artist. onCreate sets up the views and an
 * ArtistProgramController, which reports back through onNotifyData (type 1 carries the tab list,
 * type 2 carries an ItemList) or through onResponseError. Both callbacks switch to the UI thread
 * before touching views. A tab change asks the controller for that position, empties the list and
 * schedules a delayed loading indicator on mProgressHandler. The indicator appears only if no data
 * and no error has arrived by then. Clicking a program opens it through the controller and closes
 * this screen.
 */
package com.alvilin.livevideo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.CollectionUtils;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.widget.LoadIcon;
import com.alvilin.common.widget.ProgramHorizontalListView;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.datacenter.statistic.umeng.FunnelStatistics;
import com.alvilin.livevideo.adapter.ArtistProgramAdapter;
import com.alvilin.livevideo.program2.ArtistProgramController;
import com.alvilin.livevideo.widget.TabLayout;

import java.util.List;

/**
 * Show program list according to the artist.
 */
public class ArtistProgramActivity extends AlvilinActivity implements
        AdapterView.OnItemClickListener, ArtistProgramController.ProgramListener,
        TabLayout.OnTabChangeListener {

    private static final String TAG = "ArtistProgramActivity";
    /**
     * Code for the delayed loading indicator message.
     */
    private static final int MSG_LOADING_ICON = 1;

    /** Selected artist position passed in the intent. */
    private int mSelectedArtistPosition;

    /** Currently selected tab index. */
    private int mCurrentTabIndex = 0;

    private TabLayout mTabLayout;
    private LinearLayout mTabList;
    private ProgramHorizontalListView mProgramList;
    private ArtistProgramAdapter mProgramAdapter;
    private ImageFetcher mImageFetcher;
    private LoadIcon mLoading;
    private TextView mErrorMsg;
    //for the right translate animation
    private Animation mAnimRightIn;
    private ArtistProgramController mController;
    /**
     * True until the first non-empty program list arrives; that first load moves focus to the list
     * once.
     */
    private boolean mIsRequestFocus = true;
    /**
     * Touch mode is captured once at creation and is not updated afterwards.
     */
    private boolean mIsInTouchMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_artist_program);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent, and becomes the initial tab once the controller
        // delivers the tabs.
        mSelectedArtistPosition = intent.getIntExtra("intent.extra.POSITION", 0);

        mTabLayout = (TabLayout) findViewById(R.id.tab);
        mTabList = (LinearLayout) findViewById(R.id.tab_linear);
        mLoading = (LoadIcon) findViewById(R.id.ap_progress_bar);
        mLoading.show(getString(R.string.other_info));

        mErrorMsg = (TextView) findViewById(R.id.loading_error);

        mImageFetcher = ImageFetcher.getImageQuarter(this);
        mProgramAdapter = new ArtistProgramAdapter(this, mImageFetcher);
        mProgramList = (ProgramHorizontalListView) findViewById(R.id.list_view);
        mProgramList.setAdapter(mProgramAdapter);
        mProgramList.setShadowView(R.id.program_poster);
        mProgramList.setDrawShadow(true);
        mProgramList.setOnItemClickListener(this);
        mIsInTouchMode = mProgramList.isInTouchMode();

        mController = new ArtistProgramController(this, intent);
        // The listener is set before loadDefault, so callbacks from the first load can reach this
        // activity.
        mController.setListener(this);
        mController.loadDefault();

        mAnimRightIn = AnimationUtils.loadAnimation(this,
                R.anim.right_inwindow);

        FunnelStatistics.onEvent(this.getApplicationContext(),
                FunnelStatistics.getFunnelEvent(FunnelStatistics.TYPE_CO_EVENT_CLICK_ARTIST));
    }

    @Override
    public void onTabChange(TabLayout sender, View tab, int index) {
        // Hides any earlier error, because the delayed indicator only shows while the error text
        // is invisible.
        mErrorMsg.setVisibility(View.INVISIBLE);
        mController.selectPosition(index);
        mCurrentTabIndex = index;
        if (!mProgramAdapter.isEmpty()) {
            mProgramAdapter.clear();
        }
        // With a 1000 ms delay, data arriving after 400 ms cancels the message in onNotifyData and
        // no indicator is shown; data after 1500 ms shows it first.
        mProgressHandler.sendEmptyMessageDelayed(MSG_LOADING_ICON, 1000);
    }

    @Override
    public void onNotifyData(final int type, final Object data) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // Type 1 carries the tab list; a null list leaves the tabs unset.
                if (type == 1) {
                    if (data != null) {
                        int maxWidth = ViewScaler.scaleWidthPixels(getResources()
                                .getDimensionPixelSize(R.dimen.ap_tab_max_width));
                        mTabLayout.setMaxTabWidth(maxWidth);
                        mTabLayout.setTabs((List) data, R.layout.artist_program_tab);
                        // Selects the tab from the intent, for example position 3 selects the
                        // fourth tab; the change listener is attached only after this.
                        mTabLayout.setCurrentTab(mSelectedArtistPosition);
                        mCurrentTabIndex = mSelectedArtistPosition;
                        mTabLayout.setOnTabChangedListener(ArtistProgramActivity.this);
                    }
                } else if (type == 2) {
                    // Cancels any pending delayed indicator before hiding the loader.
                    mProgressHandler.removeCallbacksAndMessages(null);
                    mLoading.hide();
                    ItemList itemList = (ItemList) data;
                    // A null or empty ItemList shows the empty-result message instead of clearing
                    // the current items.
                    if (!CollectionUtils.isEmpty(itemList)) {
                        mErrorMsg.setVisibility(View.INVISIBLE);
                        mProgramAdapter.setItems(itemList);
                        mProgramList.startAnimation(mAnimRightIn);
                        if (mTabList.getChildAt(mCurrentTabIndex) != null) {
                            LogUtil.info(TAG, "mTabList.getChildAt(mCurrentTabIndex).hasFocus(): " + mTabList.getChildAt(mCurrentTabIndex).hasFocus());
                        }
                        // When the current tab does not hold focus and the device is not in touch
                        // mode, focus moves to the first program.
                        if (mTabList.getChildAt(mCurrentTabIndex) != null
                                && !mTabList.getChildAt(mCurrentTabIndex).hasFocus()
                                && !mIsInTouchMode) {
                            mProgramList.requestFocus();
                            mProgramList.setSelection(0);
                        }
                        // On the first successful load only, focus moves to the list even if the
                        // tab is focused; clearing the flag leaves later loads to the check above.
                        if (mIsRequestFocus && !mIsInTouchMode) {
                            mProgramList.requestFocus();
                            mProgramList.setSelection(0);
                            mIsRequestFocus = false;
                        }
                    } else { 
                         showEmptyResultMsg();
                    }
                }
            }
        });
    }

    @Override
    public void onResponseError(int error) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // Skips the error display once the activity is finishing.
                if (!isFinishing() && mLoading != null) {
                    mProgressHandler.removeMessages(MSG_LOADING_ICON);
                    mLoading.hide();
                    showErrorMsg();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VideoInfo videoInfo = (VideoInfo) parent.getItemAtPosition(position);
        // A null item is ignored, so the screen stays open.
        if (videoInfo != null) {
            mController.openProgram(videoInfo);
            // The screen closes right after the controller opens the program.
            finish();
        }
    }

    /**
     * Connection failure text, used only from onResponseError.
     */
    private void showErrorMsg() {
        mErrorMsg.setText(getString(R.string.conn_failed));
        mErrorMsg.setVisibility(View.VISIBLE);
    }
    
    /**
     * Empty-result text, used when a load returns no items.
     */
    private void showEmptyResultMsg() {
        mErrorMsg.setText(getString(R.string.artist_program_load_failure));
        mErrorMsg.setVisibility(View.VISIBLE);
    }

    /**
     * Created during activity construction without a looper, so it binds to the main thread's
     * looper and can touch views directly.
     */
    private Handler mProgressHandler = new Handler() {
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOADING_ICON:
                    // Shows the indicator only if the list is still empty and no error is visible,
                    // so a late message does not cover loaded items or an error.
                    if (mProgramAdapter.isEmpty() && mLoading != null && mErrorMsg.getVisibility() == View.INVISIBLE) {
                        mLoading.show(getString(R.string.pi_episode_selection));
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };
}
