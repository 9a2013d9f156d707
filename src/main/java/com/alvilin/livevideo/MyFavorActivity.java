/*
 * Shows the user's saved video bookmarks as a horizontal, tab-filtered list for remote-key and
 * touch use, with optional weixin and ad tiles at the head of tab 0. Setup waits for the backend
 * service: onBindBackendService runs initParams, initData and initView on the UI thread, and
 * onResume, database-change broadcasts and tab changes then reload bookmarks through
 * FavoriteManager into the inner MyFavAdapter. Much of the code maps list positions to bookmark
 * indexes: with both extra tiles a bookmark sits two slots later, and with one extra tile it sits
 * one slot later. Selection, a delete mode entered by MENU or long press, and a notice line are
 * kept in step by setDeleteMode and updateDeleteMode, while image URLs near the selection are
 * preloaded on a shared background thread.
 */
package com.alvilin.livevideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.impl.types.ActionItem;
import com.alvilin.common.api.impl.types.Category;
import com.alvilin.common.cache.CategoryCache;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.entity.livevideo.VideoDetailInfo;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.notification.NotificationDispatcher;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.HorizontalScrollView;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.datacenter.statistic.umeng.DataStatistics;
import com.alvilin.livevideo.support.AdController;
import com.alvilin.livevideo.support.FavoriteManager;
import com.alvilin.livevideo.support.LiveVideoUtils;
import com.alvilin.livevideo.widget.EmptyHintHelper;
import com.alvilin.livevideo.widget.MyFavItemView;
import com.alvilin.livevideo.widget.ProgramInvalidDialog;
import com.alvilin.livevideo.widget.TabLayout;
import com.alvilin.weixindb.WeixinDataStore;
import com.alvilin.weixin.BindWeixinActivity;
import com.alvilin.weixin.data.WeixinUser;
import com.alvilin.weixin.data.WeixinConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏界面
 */
public class MyFavorActivity extends AlvilinActivity implements View.OnFocusChangeListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        AdapterView.OnItemSelectedListener, FavoriteManager.TypeListener,
        ProgramInvalidDialog.OkListener, TabLayout.OnTabChangeListener {

    public static final String TAG = "MyFavActivity";

    /**
     * Direction value for preloading ahead of the selection; the backward direction is
     * PRELOAD_FORWARD ^ 1, that is 1.
     */
    public static final int PRELOAD_FORWARD = 0;

    private static final int MSG_PRELOAD = 0;

    /**
     * Created and started once in the static block and shared by every instance of this activity,
     * so preload work sent through mHandler runs off the UI thread.
     */
    private static HandlerThread mPreloadThread;

    private HorizontalScrollView mListView;

    private MyFavAdapter mMyFavItemAdapter;

    private FavoriteManager mDataHelper;

    private EmptyHintHelper mEmptyManager;

    private TabLayout mTabLayout;

    private int mCurrentTab = 0;

    /**
     * List position of the selected tile, reset to INVALID_POSITION when the list loses focus; it
     * counts extra tiles too, so the first bookmark is at 2 when both extras show.
     */
    private int mSelectedPosition = AdapterView.INVALID_POSITION;

    /**
     * Last selected position, compared with the new one in onItemSelected to choose the preload
     * direction.
     */
    private int mPreviousSelectPosition = 0;


    /**
     * Tile size in pixels, computed by initParams and applied to every view created in getView.
     */
    private int mItemWidth;

    private int mItemHeight;

    private int mSpacing;

    private boolean mIsInDeleteMode = false;

    private boolean mIsInit = false;

    private ImageFetcher mImageFetcher;

    private List<Bookmark> mDataList;

    private BroadcastReceiver mReceiver;

    private IntentFilter mFilter;

    private LayoutInflater mLayoutInflater;

    private TextView mNotice;

    /**
     * Bookmark shown first when the activity paused; computeFocusedDataPosition compares it once
     * with the reloaded list and then clears it.
     */
    private Bookmark mFirstData;

    /**
     * Touch mode sampled once on the first initView; it picks which notice strings setDeleteMode
     * shows.
     */
    private boolean isInTouchMode = false;

    private ProgramInvalidDialog mInvalidDialog;

    /**
     * The invalid bookmark and its list position, remembered by onItemClick so onConfirm can
     * remove the same item after the dialog.
     */
    private Bookmark mCurrentInvalidData;

    private int mInvalidPosition;

    /**
     * Whether the ad tile and the weixin tile occupy the head of the list; set only by switchTab,
     * and true only on tab 0.
     */
    private boolean isShowAD = false;

    private boolean isShowWeixin = false;

    private boolean mStartFromLauncher; // 是否从launcher页面进入

    /**
     * Number of list positions covered by each preload request, e.g. selecting 10 while moving
     * forward covers positions 10 to 17.
     */
    private static final int PRELOAD_NUM = 8;

    static {
        mPreloadThread = new HandlerThread("PreloadThread");
        mPreloadThread.start();
    }

    /**
     * Runs on the preload thread's looper; each MSG_PRELOAD carries a list of image URLs, and the
     * first URL serves as the group key passed to addUrlGroup.
     */
    private Handler mHandler = new Handler(mPreloadThread.getLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PRELOAD: {
                    @SuppressWarnings("unchecked")
                    List<String> urls = (List<String>) msg.obj;
                    // An empty list, e.g. when the requested range holds only extra tiles, is
                    // skipped.
                    if (urls != null && urls.size() > 0) {
                        mImageFetcher.addUrlGroup(urls.get(0), urls);
                    }
                    break;
                }
                default:
                    Log.w(TAG, "unknown message: " + msg.what);
                    break;
            }
        }
    };

    /**
     * Runs once the backend service is available: it cancels pending chase-drama notifications,
     * asks for a data refresh when entered from the launcher, then builds the screen on the UI
     * thread. initParams must precede initView, which reads mSpacing, and initData must precede it
     * too, since initView binds the adapter and reads tab names from mDataHelper. An exception
     * from the remote calls is only printed and skips the setup that follows it.
     */
    @Override
    protected void onBindBackendService() {
        try {
            List<String> actions = new ArrayList<String>();
            actions.add("doule.intent.action.CHASE_DRAMA_NOTIFICATION");
            mBackendService.cancelNotifications(actions);
            if (mStartFromLauncher && mBackendService != null) {
                mBackendService.refreshData();
            }
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    initParams();
                    initData();
                    initView();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only fetches the image cache, reads the launcher flag (true when the extra is absent) and
     * prepares the receiver; list setup waits for onBindBackendService.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mImageFetcher = ImageFetcher.getImage(this);

        mStartFromLauncher = getIntent().getBooleanExtra("from_launcher", true);

        setContentView(R.layout.layout_my_fav);
        initReceiver();
    }

    /**
     * Reloads bookmarks and restores the selection each time the activity returns;
     * computeFocusedDataPosition does nothing until the backend service is bound. The
     * database-change receiver is registered here and unregistered in onPause, so updates are
     * heard only while the activity is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        NotificationDispatcher.broadcastFromClient(
                this, "doule.intent.action.CHASE_DRAMA_NOTIFICATION");

        Log.i(TAG, "onResume");
        computeFocusedDataPosition();
        registerReceiver(mReceiver, mFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 保存状态
        if (mMyFavItemAdapter != null && mMyFavItemAdapter.getCount() > 0) {
            // Records the first bookmark tile, which sits after the extra tiles, e.g. at position
            // 2 when both show, so computeFocusedDataPosition can tell on resume whether the head
            // of the list changed. A non-Bookmark item is not recorded.
            Object obj = null;

            if (isShowAD && isShowWeixin) { // show ad and weixin
                obj = mListView.getItemAtPosition(2);

            } else if ((!isShowAD && isShowWeixin) || (isShowAD && !isShowWeixin)) {
                obj = mListView.getItemAtPosition(1);

            } else {
                obj = mListView.getItemAtPosition(0);
            }

            if (obj instanceof Bookmark) {
                mFirstData = (Bookmark) obj;
            }
        }
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pauses the image memory cache as the activity goes away.
        mImageFetcher.pauseMemCache();
        System.gc();
    }

    /**
     * MENU is consumed on both key down and key up and acts only on up, toggling delete mode for
     * the selected tile unless that tile is an extra one (positions 0 and 1 with both extras,
     * position 0 with one). BACK on key down leaves delete mode instead of closing the activity;
     * with delete mode off it gets the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyevent) {
        boolean result = true;
        if (keyevent.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (keyevent.getAction() == KeyEvent.ACTION_UP) {
                if (isShowAD && isShowWeixin
                        && (mSelectedPosition == 0 || mSelectedPosition == 1)) {
                    return true;

                } else if ((!isShowAD && isShowWeixin) || isShowAD && !isShowWeixin) {
                    if (mSelectedPosition == 0) {
                        return true;
                    }
                }

                // The toggle updates the notice text first, then updateDeleteMode redraws the
                // selected tile in the new mode.
                setDeleteMode(!mIsInDeleteMode);
                updateDeleteMode(mSelectedPosition);
            }

        } else if (keyevent.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                keyevent.getAction() == KeyEvent.ACTION_DOWN && mIsInDeleteMode) {
            setDeleteMode(false);
            updateDeleteMode(mSelectedPosition);
        } else {
            result = super.dispatchKeyEvent(keyevent);
        }
        return result;
    }

    /**
     * Dispatches on the tile type from getItemViewType: 0 for a bookmark, 1 for the ad, 2 for
     * weixin.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
        Object obj = mMyFavItemAdapter.getItem(position);
        int type = mMyFavItemAdapter.getItemViewType(position);
        if (type == 0) {
            Bookmark data = (Bookmark) obj;
            MyFavItemView myfavitem = (MyFavItemView) view;

            // A tile already in delete mode is removed from storage for the current tab and from
            // the adapter, with delete mode cleared first.
            if (myfavitem.isDeleteMode()) {
                setDeleteMode(false);
                mDataHelper.removeBookmark(data, mCurrentTab);
                mMyFavItemAdapter.removeItem(position);

            } else {
                if (data.isValid()) {
                    // A bookmark whose type matches the device level opens its detail page; any
                    // other type goes straight to the player.
                    if (data.type == LiveVideoUtils.getDeviceLevel()) {
                        SystemUtil.startDetailActivity(this, data.categoryId, data.programId,
                                data.imageUrl, data.title);
                    } else {
                        play(data.programId, data.categoryId);
                    }
                } else {
                    // Kept so onConfirm can remove this bookmark if the user accepts the dialog.
                    mCurrentInvalidData = data;
                    mInvalidPosition = position;
                    showInvalidDialog();
                }
            }
            mSelectedPosition = position;

        } else if (type == 1) {
            startActivity(new Intent(this, AdActivity.class));

        } else if (type == 2) {

            startActivity(new Intent(this, BindWeixinActivity.class));
        }
    }

    /**
     * Builds the dialog lazily on first use and reuses it; this activity is its OK listener, so
     * confirming ends in onConfirm.
     */
    private void showInvalidDialog() {
        if (mInvalidDialog == null) {
            mInvalidDialog = new ProgramInvalidDialog(this);
            mInvalidDialog.setTitle(R.string.webox_ad_message);
            mInvalidDialog.setContent(R.string.invalid_dialog_title);
            mInvalidDialog.setOkListener(this);
        }

        mInvalidDialog.show();
    }

    @Override
    public void onTabChange(TabLayout tab, View view, int index) {
        Log.i(TAG, "onTabChange " + index);
        switchTab(index);
    }

    /**
     * Requests image preloading around the new selection and takes the previously selected tile
     * out of delete mode. Moving right from 4 to 10 asks for positions 10 to 17 in forward order;
     * moving left from 10 to 3 asks for -5 to 2, which getPreloadTitles clamps to 0 to 2 and
     * returns nearest first. Removing queued MSG_PRELOAD messages before sending keeps only the
     * newest request.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterview, View view, int position, long l) {

        int start_position;
        int end_position;
        int direction;

        if (position >= mPreviousSelectPosition) {
            start_position = position;
            end_position = position + PRELOAD_NUM;
            direction = PRELOAD_FORWARD;

        } else {
            start_position = position - PRELOAD_NUM;
            end_position = position;
            direction = PRELOAD_FORWARD ^ 1;
        }

        mPreviousSelectPosition = position;
        final Message message = mHandler.obtainMessage(MSG_PRELOAD,
                mMyFavItemAdapter.getPreloadTitles(start_position, end_position, direction));
        mHandler.removeMessages(MSG_PRELOAD);
        mHandler.sendMessage(message);

        setDeleteMode(false);
        // updateDeleteMode still sees the old mSelectedPosition here, so the tile being left is
        // redrawn out of delete mode before the field moves.
        updateDeleteMode(mSelectedPosition);
        mSelectedPosition = position;

        // The notice is hidden while an extra tile is selected and shown on bookmarks.
        if (isShowAD && isShowWeixin && position <= 1) {
            setNoticeVisible(false);

        } else if ((!isShowAD && isShowWeixin) || (isShowAD && !isShowWeixin)) {
            if (position == 0) {
                setNoticeVisible(false);

            } else {
                setNoticeVisible(true);
            }

        } else {
            setNoticeVisible(true);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterview) {
    }

    /**
     * A long press on an extra tile is not handled. On a bookmark it selects that position, first
     * takes any previous tile out of delete mode, and always ends with delete mode on for the
     * pressed tile, since the toggle follows the reset to false.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
            long id) {

        if ((isShowAD && isShowWeixin && position <= 1) || (((!isShowAD && isShowWeixin)
                || (isShowAD && !isShowWeixin)) && position == 0)) {
            return false;
        }
        if (view != null && view instanceof MyFavItemView) {
            parent.setSelection(position);
            if (mIsInDeleteMode) {
                setDeleteMode(false);
                updateDeleteMode(mSelectedPosition);
            }
            setDeleteMode(!mIsInDeleteMode);
            mSelectedPosition = position;
            ((MyFavItemView) view).updateFocus(true, mIsInDeleteMode);
            // Handled, so releasing OK doesn't click the bookmark too; in delete mode a click deletes it.
            return true;
        }
        return false;
    }

    /**
     * On gaining focus the selection is moved past the extra tiles, e.g. to position 2 with both
     * shown; with no extras only the notice is shown. On losing focus the notice hides, the
     * selected tile leaves delete mode and the selection becomes INVALID_POSITION, which
     * computeFocusedDataPosition later reads as a cue to reset.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (!isShowAD && !isShowWeixin) {
                mNotice.setVisibility(View.VISIBLE);

            } else if ((!isShowAD && isShowWeixin) || (isShowAD && !isShowWeixin)) {
                if (mSelectedPosition <= 0) {
                    mSelectedPosition = 1;
                }
                mListView.setSelection(mSelectedPosition);
            } else {

                if (mSelectedPosition <= 0) {
                    mSelectedPosition = 2;
                }

                mListView.setSelection(mSelectedPosition);
            }
        } else {
            mNotice.setVisibility(View.INVISIBLE);
            setDeleteMode(false);
            updateDeleteMode(mSelectedPosition);
            mSelectedPosition = AdapterView.INVALID_POSITION;
        }
    }

    /**
     * Called back through the TypeListener given to FavoriteManager; the current tab index is
     * restored after the tabs are replaced.
     */
    @Override
    public void onTypeDataUpdate(List<String> typeNames) {
        mTabLayout.setTabs(typeNames);
        mTabLayout.setCurrentTab(mCurrentTab);
    }

    /**
     * Each helper catches its own exceptions, so a failure to discard history does not stop the
     * favorite discard.
     */
    public void deleteDataInCloud(Bookmark bookmark) {
        deleteHistoryInCloud(bookmark);
        deleteFavInCloud(bookmark);
    }

    public void deleteHistoryInCloud(Bookmark data) {
        try {
            // History is discarded in the cloud only when lastPosition is not -1.
            if (mBackendService != null && data != null && data.lastPosition != -1) {
                mBackendService.addBookmarkTo("video_history", "discard", data, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only bookmarks marked collected (value 1) are discarded remotely, and nothing happens
     * without the backend service.
     */
    public void deleteFavInCloud(Bookmark data) {
        try {
            if (mBackendService != null && data != null && data.collected == 1) {
                List<Integer> favIds = CategoryCache.getInstance().getVisibleIds(this);
                // A categoryId found among the visible category ids is discarded as a favorite;
                // otherwise it is discarded as a chase-drama entry.
                if (favIds.contains(data.categoryId)) {
                    mBackendService.addBookmarkTo("video_favorite", "discard", data, false);
                } else {
                    mBackendService.addBookmarkTo("video_chase_drama", "discard", data, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the backend service to upload data; does nothing when the service is not bound, and a
     * RemoteException is only printed.
     */
    public void uploadDataSync() {
        if (mBackendService != null) {
            try {
                mBackendService.uploadData();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scales the tile height for the screen and derives the width from the same ratio as the raw
     * dimensions. For example, a raw width of 300 and height of 200 with a scaled height of 300
     * give 300 * 300 / 200 = 450; the division is done in integer arithmetic before Math.round.
     */
    private void initParams() {
        mSpacing = getResources().getDimensionPixelSize(R.dimen.hlv_spacing);
        int height = getResources().getDimensionPixelSize(R.dimen.hlv_item_height_padding);
        mItemHeight = ViewScaler.scaleHeightPixels(height);
        int width = getResources().getDimensionPixelSize(R.dimen.hlv_item_width_padding);
        mItemWidth = Math.round(width * mItemHeight / height);
        mSpacing = ViewScaler.scaleWidthPixels(mSpacing);
    }

    /**
     * The adapter reads all stored weixin users in its constructor, and FavoriteManager gets this
     * activity as its TypeListener, so type updates come back through onTypeDataUpdate.
     */
    private void initData() {
        mMyFavItemAdapter = new MyFavAdapter(this);
        mEmptyManager = new EmptyHintHelper(this);
        mDataHelper = new FavoriteManager(this, this, mBackendService);
        mDataHelper.reloadTypes();
    }

    /**
     * Wires this activity as the item click, selection, long-click and focus listener, fills the
     * tabs, and loads the current tab's bookmarks. The first call also selects position 0, takes
     * focus and samples touch mode; mIsInit stops that from repeating.
     */
    private void initView() {
        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListView = (HorizontalScrollView) findViewById(R.id.list_view);
        mTabLayout = (TabLayout) findViewById(R.id.tab);
        mNotice = (TextView) findViewById(R.id.top_notice);

        TextView tvTitle = (TextView) findViewById(R.id.top_title);
        // Clicking the title closes the screen, a path back for touch use.
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mListView.setDividerWidth(mSpacing);
        mListView.setAdapter(mMyFavItemAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemSelectedListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnFocusChangeListener(this);
        mListView.requestFocus();

        mTabLayout.setTabs(mDataHelper.getTypeNames());
        mTabLayout.setOnTabChangedListener(this);
        mTabLayout.setCurrentTab(mCurrentTab);

        computeFocusedDataPosition();

        if (!mIsInit) {
            mListView.setSelection(0);
            mListView.requestFocus();
            isInTouchMode = mListView.isInTouchMode();
            mIsInit = true;
        }
    }

    /**
     * Reloads the current tab's bookmarks, and restores the selection only once initialized and
     * when the list is focused or the tabs are not. A changed first bookmark, or no selection,
     * puts the selection on the first bookmark slot and scrolls to the start; otherwise the saved
     * position is reselected.
     */
    private void computeFocusedDataPosition() {

        if (mBackendService == null) {
            return;
        }
        mDataHelper.reloadBookmarks();
        mDataList = mDataHelper.getBookmarksOfType(mCurrentTab);

        mMyFavItemAdapter.updateData(mDataList);

        boolean dataChange = false;

        // mFirstData is used once; clearing it means a later call without an intervening onPause
        // does not compare against stale data.
        if (mFirstData != null && mDataList.size() > 0) {
            dataChange = !mDataList.get(0).programId.equals(mFirstData.programId);
            mFirstData = null;
        }

        if (mIsInit && (mListView.isFocused() || !mTabLayout.isFocused())) {

            if (dataChange || mSelectedPosition == AdapterView.INVALID_POSITION) {
                if (isShowAD && isShowWeixin) {
                    mListView.setSelection(2);

                } else if ((!isShowAD && isShowWeixin) || (isShowAD && !isShowWeixin)) {
                    mListView.setSelection(1);

                }else {
                    mListView.setSelection(0);
                }
                mListView.scrollTo(0);

            } else {
                mListView.setSelection(mSelectedPosition);
            }
        }
    }

    /**
     * The receiver only forwards DATABASE_CHANGE broadcasts to onDatabaseChanged; its registration
     * is tied to onResume and onPause.
     */
    private void initReceiver() {
        mFilter = new IntentFilter();
        mFilter.addAction("doule.intent.action.DATABASE_CHANGE");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDatabaseChanged();
            }
        };
    }

    /**
     * Switches to the UI thread and skips the update until onBindBackendService has built the
     * adapter, helper, tabs and list, then reloads the current tab. The selection shifts by the
     * change in bookmark count, e.g. 5 bookmarks growing to 6 moves the selection from 3 to 4, and
     * a focused list then gets the same first-bookmark clamp as onFocusChange.
     */
    private void onDatabaseChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "onDatabaseChanged ------ ");
                if (mMyFavItemAdapter == null || mDataHelper == null
                        || mTabLayout == null || mListView == null) {
                    return;
                }

                // Size of the data before the reload; extra tiles are not part of it, so the
                // offset counts bookmarks only.
                int item_count = mMyFavItemAdapter.mData == null ? 0
                        : mMyFavItemAdapter.mData.size();
                mDataHelper.reloadBookmarks();
                // The mDataList field keeps the list from the last computeFocusedDataPosition.
                List<Bookmark> bookmarks = mDataHelper.getBookmarksOfType(mCurrentTab);
                final int offset = bookmarks.size() - item_count;

                Log.i(TAG, "offset : " + offset);

                mSelectedPosition += offset;
                mMyFavItemAdapter.replaceData(bookmarks);
                mTabLayout.setCurrentTab(mCurrentTab);

                if (mListView.isFocused()) {
                    if (!isShowAD && !isShowWeixin) {
                        mNotice.setVisibility(View.VISIBLE);

                    } else if ((!isShowAD && isShowWeixin)
                            || (isShowAD && !isShowWeixin)) {
                        if (mSelectedPosition <= 0) {
                            mSelectedPosition = 1;
                        }
                        mListView.setSelection(mSelectedPosition);

                    } else {
                        if (mSelectedPosition <= 0) {
                            mSelectedPosition = 2;
                        }
                        mListView.setSelection(mSelectedPosition);
                    }
                }
            }
        });
    }

    /**
     * When shown, the hint is built from the current tab's type and whether FavoriteManager treats
     * it as a like type.
     */
    private void showEmptyHint(boolean shouldShow) {
        if (shouldShow) {
            ActionItem type = mDataHelper.getType(mCurrentTab);
            boolean isLikeType = FavoriteManager.isLikeType(type);
            mEmptyManager.showHint(type, isLikeType);
        } else {
            mEmptyManager.hideHint();
        }
    }

    /**
     * Redraws the tile at the given position with the current delete mode; when getChild returns
     * no view nothing changes.
     */
    private void updateDeleteMode(int position) {
        if (mListView == null) {
            return;
        }

        View view = mListView.getChild(position);
        if (view != null) {
            ((MyFavItemView) view).updateFocus(true, mIsInDeleteMode);
        }
    }

    /**
     * Stores the mode and picks one of four notice strings: menu or long-click hints while
     * deleting with a selected tile, otherwise the title or OK hint, depending on the touch mode
     * sampled at init. Before initView sets mNotice, neither the mode nor the text changes.
     */
    private void setDeleteMode(boolean isDeleteMode) {
        if (mNotice == null) {
            return;
        }

        mIsInDeleteMode = isDeleteMode;
        if (!isInTouchMode) {
            if (mIsInDeleteMode && mSelectedPosition != AdapterView.INVALID_POSITION) {
                mNotice.setText(R.string.mf_notice_menu);
            } else {
                mNotice.setText(R.string.mf_title);
            }
        } else {
            if (mIsInDeleteMode && mSelectedPosition != AdapterView.INVALID_POSITION) {
                mNotice.setText(R.string.mf_notice_longclick);
            } else {
                mNotice.setText(R.string.mf_notice_ok);
            }
        }
    }

    private void setNoticeVisible(boolean shouldVisible) {
        if (mNotice == null) {
            return;
        }

        if (shouldVisible) {
            mNotice.setVisibility(View.VISIBLE);
        } else {
            mNotice.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * open player to play.
     */
    private void play(String programId, int categoryId) {
        // Passes program and category to the player with is_show_fav 0, adds is_fav only when the
        // category is cached, and records a play count for the category.
        Intent intent = new Intent(this, PlayLoadActivity.class);
        intent.putExtra("intent.extra.PROGRAM_ID", programId);
        intent.putExtra("intent.extra.CATEGORY_ID", categoryId);
        intent.putExtra("intent.extra.is_show_fav", 0);

        Category c = CategoryCache.getInstance().get(this, categoryId);
        if (c != null) {
            intent.putExtra("intent.extra.is_fav", c.isFav);
        }
        SystemUtil.startActivitySafely(this, intent);

        DataStatistics.playTimesStatistics(this, categoryId);
    }

    /**
     * Tab 0 can show the ad and weixin tiles when AdController enables them; any other tab hides
     * both, so bookmarks start at position 0 there.
     */
    private void switchTab(int index) {
        mCurrentTab = index;
        // getItemViewType : 0,normal item; 1,ad item; 2,weixin item

        if (index == 0) {
            if (AdController.isAdEnabled(this)) {
                isShowAD = true;
                mMyFavItemAdapter.setAdVisible(true);
            }

            if (AdController.isWeixinEnabled()) {
                isShowWeixin = true;
                mMyFavItemAdapter.setWeixinVisible(true);
            }

        } else {
            isShowAD = false;
            isShowWeixin = false;
            mMyFavItemAdapter.setAdVisible(false);
            mMyFavItemAdapter.setWeixinVisible(false);
        }

        mMyFavItemAdapter.replaceData(mDataHelper.getBookmarksOfType(index));
        mTabLayout.setCurrentTab(mCurrentTab);
        // Keeps a focused list on a bookmark instead of a weixin or ad item; an unfocused list
        // drops its selection.
        if (mListView.isFocused()) {
            if (isShowAD && isShowWeixin) {
                if (mSelectedPosition == 0 || mSelectedPosition == 1) {
                    mSelectedPosition = 2;
                }
            } else if ((isShowAD || isShowWeixin) && mSelectedPosition == 0) {
                mSelectedPosition = 1;
            }
            mListView.setSelection(mSelectedPosition);
        } else {
            mSelectedPosition = AdapterView.INVALID_POSITION;
        }
    }

    /**
     * Adapter over the current tab's bookmarks with up to two extra tiles placed before them:
     * weixin at 0 and ad at 1 when both show, or the single enabled one at 0. getItem, getView and
     * removeItem convert a list position to a bookmark index by subtracting the number of extra
     * tiles.
     */
    private final class MyFavAdapter extends BaseAdapter {

        VideoDetailInfo mAdInfo;
        List<Bookmark> mData;
        boolean mShowAd = false;
        Bitmap mAdBitmap = null;

        boolean mShowWeixin = false;
        List<WeixinUser> mWeixinUsers = null;
        String mWeixinImageUrl;
        Bitmap mWeixinBitmap = null;

        public MyFavAdapter(Context context) {
            mWeixinUsers = WeixinDataStore.getInstance(context).getAllUsers();
        }

        /**
         * Returns 2 for the weixin tile, 1 for the ad tile and 0 for bookmarks; with both shown,
         * positions 0 and 1 give 2 and 1.
         */
        @Override
        public final int getItemViewType(int i) {
            if (mShowWeixin && isShowAD) {// ad and weixin items
                if (i == 0) {
                    return 2;
                } else if (i == 1) {
                    return 1;
                }

            } else if (mShowWeixin && !isShowAD) {
                if (i == 0) {
                    return 2;
                }

            } else if (!mShowWeixin && isShowAD) {
                if (i == 0) {
                    return 1;
                }
            }

            return 0;
        }

        /**
         * replaceData invalidates the old data while updateData only signals a change; both show
         * the empty hint only when getCount is 0, so an extra tile alone keeps it hidden.
         */
        public final void replaceData(List<Bookmark> data) {
            mData = data;
            notifyDataSetInvalidated();
            showEmptyHint(getCount() == 0);
        }

        public final void updateData(List<Bookmark> data) {
            mData = data;
            notifyDataSetChanged();
            showEmptyHint(getCount() == 0);
        }

        /**
         * Fetches the current ad info and, when it has a programId, its bitmap; the visibility
         * flag is set even when no ad info exists.
         */
        public final void setAdVisible(boolean isVisible) {
            mShowAd = isVisible;
            mAdInfo = AdController.getAdInfo(MyFavorActivity.this);

            if (mAdInfo != null && !StringUtil.isBlank(mAdInfo.programId)) {
                mAdBitmap = ImageFetcher.getMetro(MyFavorActivity.this).loadBitmap(
                        mAdInfo.programId,
                        true);

                if (mAdBitmap != null && !mAdBitmap.isRecycled()) {
                    preloadAdImage(mAdInfo.programId);
                }
            }
        }

        /**
         * The weixin image URL comes from the weixin config and is null without one; a missing or
         * recycled bitmap calls preloadAdImage for that URL.
         */
        public final void setWeixinVisible(boolean isVisible) {
            mShowWeixin = isVisible;
            WeixinConfig config = AdController.getWeixinConfig();
            if (config == null) {
                mWeixinImageUrl = null;
            } else {
                mWeixinImageUrl = config.myFavImageUrl;
            }
            if (!StringUtil.isBlank(mWeixinImageUrl)) {
                mWeixinBitmap = ImageFetcher.getMetro(MyFavorActivity.this).loadBitmap(
                        mWeixinImageUrl,
                        true);

                if (mWeixinBitmap == null || mWeixinBitmap.isRecycled()) {
                    preloadAdImage(mWeixinImageUrl);
                }
            }
        }

        /**
         * Ignores positions outside the list, then maps to the data index, e.g. with both extras
         * position 4 removes bookmark 2.
         */
        public final void removeItem(int position) {
            if (position < 0 || position >= getCount()) {
                return;
            }

            List<Bookmark> list = mData;
            if (isShowAD && mShowWeixin && position >= 2) {
                list.remove(position - 2);

            } else if (((!isShowAD && mShowWeixin) || (isShowAD && !mShowWeixin)) && position > 0) {
                list.remove(position - 1);

            } else {
                list.remove(position);
            }
            notifyDataSetChanged();

            showEmptyHint(getCount() == 0);
        }

        /**
         * Counts extra tiles plus bookmarks, e.g. both extras and 5 bookmarks give 7, and both
         * extras with no data still give 2.
         */
        @Override
        public final int getCount() {
            if (mShowAd && mShowWeixin) {
                return mData == null ? 2 : (mData.size() + 2);

            } else if ((mShowAd && !mShowWeixin) || (!mShowAd && mShowWeixin)) {
                return mData == null ? 1 : (mData.size() + 1);

            } else {
                return mData == null ? 0 : mData.size();
            }
        }

        /**
         * Returns null for the extra tiles and for an empty list; an index error from the mapping,
         * such as position 0 with a single extra, is caught and also gives null.
         */
        @Override
        public final Object getItem(int i) {
            Bookmark object = null;
            try {
                if (mShowAd && mShowWeixin) {
                    if (i <= 1) {
                        object = null;
                    } else {
                        object = mData == null || mData.size() == 0 ? null : mData.get(i - 2);
                    }

                } else if ((!mShowAd && mShowWeixin) || (mShowAd && !mShowWeixin)) {
                    object = mData == null || mData.size() == 0 ? null : mData.get(i - 1);

                } else {
                    object = mData == null || mData.size() == 0 ? null : mData.get(i);
                }

            } catch (Exception e) {
            }

            return object;
        }

        @Override
        public final long getItemId(int i) {
            return i;
        }

        /**
         * Reuses the passed view when given, else inflates a tile sized by initParams. Tiles other
         * than the selected position are deselected so a reused view does not keep an old
         * selection.
         */
        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.layout_my_fav_item, null);
                view.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, mItemHeight));
            }

            if (getItemViewType(position) == 1) {
                ((MyFavItemView) view).setAdData(mAdInfo, mAdBitmap);

            } else if (getItemViewType(position) == 2) {
                ((MyFavItemView) view).setWeixinData(mWeixinBitmap);

            } else {
                if (isShowAD && mShowWeixin) {
                    ((MyFavItemView) view).setData(mData.get(position - 2), mImageFetcher,
                            mWeixinUsers);

                } else if ((!isShowAD && mShowWeixin) || (isShowAD && !mShowWeixin)) {
                    ((MyFavItemView) view).setData(mData.get(position - 1), mImageFetcher,
                            mWeixinUsers);

                } else {
                    ((MyFavItemView) view).setData(mData.get(position), mImageFetcher,
                            mWeixinUsers);
                }
            }

            if (position != mSelectedPosition) {
                view.setSelected(false);
            }
            return view;
        }

        /**
         * Moves start past the extra tiles, clamps the range to 0 and getCount, and collects image
         * URLs of bookmark items only, from start upward in forward direction or from end - 1
         * downward otherwise. For 7 items with both extras, a forward request for 0 to 8 becomes 2
         * to 7.
         */
        public final List<String> getPreloadTitles(int start,
                int end, int direction) {
            if (isShowAD && mShowWeixin
                    && (start == 0 || start == 1)) {
                start = 2;
            } else if (((!isShowAD && mShowWeixin) || (isShowAD && !mShowWeixin))
                    && start == 0) {
                start = 1;
            }
            int size = getCount();

            List<String> temp = new ArrayList<String>();

            if (start < 0) {
                start = 0;
            }

            if (end > size) {
                end = size;
            }

            if (direction == PRELOAD_FORWARD) {
                for (int i = start; i < end; i++) {
                    if (getItem(i) instanceof Bookmark) {
                        temp.add(((Bookmark) getItem(i)).imageUrl);
                    }
                }
            } else {
                for (int i = end - 1; i >= start; i--) {
                    if (getItem(i) instanceof Bookmark) {
                        temp.add(((Bookmark) getItem(i)).imageUrl);
                    }
                }
            }
            return temp;
        }
    }

    /**
     * Confirming the invalid-program dialog removes the bookmark remembered by onItemClick from
     * storage and from the list.
     */
    @Override
    public void onConfirm() {
        mDataHelper.removeBookmark(mCurrentInvalidData, mCurrentTab);
        mMyFavItemAdapter.removeItem(mInvalidPosition);
    }

    /**
     * Removes the disk cache entry for the URL on a new thread, printing any exception.
     */
    private void preloadAdImage(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ImageFetcher.getMetro(MyFavorActivity.this).removeDiskEntry(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
