/*
 * Plays the episodes of one program full-screen and keeps its watch history current. When the
 * backend service binds, it loads the program from TimedObjectCache, picks an episode and a source
 * (a site plus a definition), and parses that source's URL on a UrlParseThread through
 * ParserManager. It then hands the first usable playlist entry to LiveVideoMainView. A playback
 * error or an empty parse result marks the source as tried and rotates to the episode's next
 * source; once every source has failed, VideoPlayFailActivity is opened. Position, episode,
 * decoder, ratio and definition go back to a Bookmark through the backend on pause, finish and
 * position updates, while paired session events report parse and play progress. Delayed steps run
 * on two main-thread Handlers, and the worker thread posts its result back to the main looper.
 */
package com.alvilin.livevideo;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.alvilin.backend.IBackendService;
import com.alvilin.backend.WeixinPushCallback;
import com.alvilin.backend.cache.VideoPlayerCacheManager;
import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.impl.types.Category;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.SourceGroup;
import com.alvilin.common.api.impl.types.Sources;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.cache.CategoryCache;
import com.alvilin.common.cache.ConfigurationsCache;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.entity.livevideo.VideoPlayLog;
import com.alvilin.common.entity.livevideo.VideoPlayerCacheData;
import com.alvilin.common.entity.livevideo.VideoQueryParams;
import com.alvilin.common.util.CollectionUtils;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.NetworkWarmingDialogFragment;
import com.alvilin.common.widget.ToastPopup;
import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.datacenter.statistic.StatisticUtils;
import com.alvilin.datacenter.statistic.umeng.DataStatistics;
import com.alvilin.launcher.util.ItemLinkUtil;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.livevideo.support.LiveVideoUtils;
import com.alvilin.livevideo.support.TimedObjectCache;
import com.alvilin.livevideo.widget.BackgroundView;
import com.alvilin.livevideo.widget.VideoSourceLayout;
import com.alvilin.mediacenter.FrameRateChecker;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.mediacenter.server.MediaCachingServer;
import com.alvilin.plugincenter.livevideo.videoplayer.AbstractVideoPlayer;
import com.alvilin.plugincenter.parsers.AbstractParser;
import com.alvilin.plugincenter.parsers.ParserManager;
import com.alvilin.pluginservice.IPluginService;
import com.alvilin.pluginservice.PluginService;
import com.alvilin.videoplayer.widget.LiveVideoMainView;
import com.alvilin.videoplayer.widget.LiveVideoMenuLayout;
import com.alvilin.weixin.data.WeixinChat;
import com.alvilin.weixin.data.WeixinChatDatas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main view, media player, parser bridge, network dialog and caching server all call back into
 * this one object through these interfaces. onCreate and initView register this activity as the
 * listener for each of them, so a callback can touch any of the shared playback fields below.
 */
public class VideoActivity extends AlvilinActivity
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        View.OnSystemUiVisibilityChangeListener, AdapterView.OnItemClickListener,
        NetworkWarmingDialogFragment.NetworkWarmingListener, OnStateChangeCallback,
        VideoSourceLayout.OnItemMoveListener, FrameRateChecker.FrameRateListener,
        MediaCachingServer.OnCachingListener, AbstractVideoPlayer.OnPositionChangeListener,
        AbstractVideoPlayer.OnSkipVideoHeaderAndTailerListener, AbstractParser.BridgeCallback,
        LiveVideoMainView.OnPlayOperateListener, LiveVideoMenuLayout.MenuChangeListener {

    private static final String TAG = "VideoActivity";

    /**
     * Message codes for mHandler and mInnerHandler, compared only for equality.
     * MSG_PROVIDER_CHANGED is handled by both handlers, but a message only reaches the handler it
     * was sent to, and the shown code sends it only through mHandler.
     */
    private static final int MSG_PROVIDER_CHANGED = 24577;
    private static final int MSG_REFRESH_MENU = 289;
    private static final int MSG_START_PARSE = 291;
    private static final int MSG_RESTART_PARSE = 24579;
    private static final int MSG_PLAYER = 24578;
    private static final int MSG_DIFFERENT_DATA_DELAY = 24580;
    private static final int MSG_CACHE_DELETE_DONE = 24581;
    private static final int MSG_HIDE_NAVIGATION = 4097;
    private static final int MSG_SHOW_NAVIGATION = 4098;

    /**
     * Boolean extra that VideoPlayFailActivity returns; onActivityResult finishes only when it is
     * present and false.
     */
    public static final String EXTRA_PLAY_NEXT =  "com.alvilin.livevideo.EXTRA_PLAY_NEXT";

    /**
     * Request code for VideoPlayFailActivity, checked in onActivityResult.
     */
    private static final int PLAY_NEXT_REQUEST = 100;

    /**
     * Durations in milliseconds. MAX_DURATION is 18,000,000 (5 h), and saveStatus stores only
     * durations between 0 and it. The next three constants are the 15 s near-end window and the 5
     * s tailer window used by getHiststoryPosition, and the 30 s minimum span that saveStatus and
     * recordVideoPlayLog count as real viewing.
     */
    private static final int MAX_DURATION = 5 * 60 * 60 * 1000;
    // current position is close to total duration
    private static final long VIDEO_DURATION_OFFSET = 15 * 1000;
    // server tail is close to play position
    private static final int OFFEST_ENDTIME = 5000;
    // the time duration can be take the play record in history
    private static final int EFFECTIVE_PLAYER_TIME = 1000 * 30;

    protected LiveVideoMainView mMainView;
    /**
     * Set by initData once the program was found in the cache; refreshSourceLayout shows the
     * no-source tip only after this.
     */
    protected boolean mIsLoadDone = false;
    protected BackgroundView mBackgroundView;
    private GestureDetector mGestureDetector;
    /**
     * Episodes of the program in display order. For a movie it is a flat copy of sourceGroups;
     * otherwise it is sorted by LiveVideoUtils.sortedProviders according to the category's
     * episodesOrderDirection.
     */
    private ItemList<SourceGroup> mEpisodeList;
    private String mProgramId;
    private VideoInfo mProgram;
    /**
     * Bookmark for this program. initHiststory creates one when the backend has none, and
     * onStart(int, int), onSeek and onFavChange use it directly, so they depend on initData having
     * run.
     */
    private Bookmark mHistory;
    private BroadcastReceiver mReceiver;
    /**
     * Definition of the chosen source; restored from the bookmark and rewritten whenever the
     * source changes.
     */
    private int mDefinition;
    private int mRatio;
    /**
     * Decoder choice passed to setVideoUri and saved in the bookmark; it is forced to 1 when soft
     * decoding is unsupported and when the frame rate drops.
     */
    private int mDecoder;
    /**
     * Playback position and duration in milliseconds. onPositionChanged and onPause update them,
     * except while an ad is playing, and play resumes from mCurrentPosition.
     */
    private int mCurrentPosition;
    private long mDuration;
    /**
     * Index of the segment being played within mCurrEpisodeUrls, which can hold several URLs for
     * one episode.
     */
    private int mIndex;
    /**
     * Index of the current episode in mEpisodeList.
     */
    private int mEpisodesIndex;
    /**
     * Set when next() runs past the last episode without a user request; getHiststoryPosition then
     * saves position 0.
     */
    private boolean mIsFinish = false;
    /**
     * True while the user is browsing sources in onItemSelected. executeUrlParseTask,
     * putResultInPlayer and play all do nothing until onItemClicked clears it.
     */
    private boolean mIsStopPlay = false;
    /**
     * First non-blank URL of the latest parse result; play() returns early while it is null or
     * empty.
     */
    private String mCurrentPlaying;
    /**
     * The same list object as the current SourceGroup's sources, so setting cachePath or cacheUrl
     * on its entries changes the episode's own Sources.
     */
    private List<Sources> mCurrEpisodeSources;
    private boolean mIsMovie = false;
    /**
     * Set by the program-info receiver; refreshEpisodeHoldData reports it as load state 1.
     */
    private boolean mIsLoadEpisodeEnd = false;
    /**
     * mIsEmptyCacheData, once true, stops onCachingSpaceEmpty from trying again. mIsCacheDeleting
     * blocks overlapping attempts until MSG_CACHE_DELETE_DONE arrives 2 s later.
     */
    private boolean mIsEmptyCacheData = false;
    private boolean mIsCacheDeleting = false;
    /**
     * Whether intro and ending skipping is on. It starts from the skip setting and is switched off
     * in initView for categories listed by getVisibleIds.
     */
    private boolean mDoSkip;
    /**
     * When true and episodes are in reverse order, the receiver keeps the current episode list and
     * saveStatus maps the saved index through resolveIndex.
     */
    private boolean mIsChangeEpisode = false;
    private boolean mIsShowFav = true;
    /**
     * Guards next() and previous() from moving again while a new episode's parse is pending.
     * play(), onError and onResume clear it.
     */
    private boolean mIsSeekingEpisode = false;
    /**
     * Each session id is mProgramId followed by the server time in milliseconds. The matching Live
     * flag gates every event of that session, so events outside a start/end pair are dropped.
     */
    private String mUrlParseSessionId;
    private boolean mUrlParseSessionLive = false;
    private String mVideoPlaySessionId;
    private boolean mVideoPlaySessionLive = false;
    /**
     * Set when every source of the episode has failed. onResume then moves on to the next episode,
     * and next() and previous() hide their notice while it is set.
     */
    private boolean mCurrentEpisodePlayFailed = false;
    /**
     * Set when the user accepts the mobile-network warning; it lasts for this activity instance.
     */
    private boolean mPlayOnMobileNetwork = false;
    /**
     * Play log of the current source. recordVideoPlayLog reports it once and then marks it
     * reported.
     */
    private VideoPlayLog mPlayLog;

    /**
     * -1 until a source is chosen. getCurrentEpisodeSources returns null for any index outside the
     * list.
     */
    private int mCurrSourcesIndex = -1;
    private String mCurrentProvider;
    /**
     * Last uploaded operation other than a seek; a seek (action 3) is reported with this value.
     */
    private int mLastUploadStatus = 0;

    /**
     * Sources of the current episode that failed, each mapped to 1. Only key presence is read, and
     * next() and previous() clear it for the new episode or segment.
     */
    private Map<Sources, Integer> mSourcesErrorStatistic = new HashMap<Sources, Integer>();
    /**
     * Server time at which the current viewing stretch began, or -1 once saveStatus(true) has
     * counted it.
     */
    private long mStartPlayerTime = -1;

    /**
     * Playlist of the current episode; executeUrlParseTask replaces it with an empty list before
     * each parse.
     */
    private List<String> mCurrEpisodeUrls = new ArrayList<String>();
    /**
     * Response headers from the last parse, keyed by source URL. The worker thread writes it and
     * getHeaders reads it, so every access locks the map.
     */
    private HashMap<String, JSONObject> mHeaderMap = new HashMap<String, JSONObject>();
    /**
     * Latest parse thread. An older thread compares itself with this field and drops its result
     * once it has been replaced.
     */
    private UrlParseThread mUrlParseThread;

    /**
     * Handles the navigation-bar messages and MSG_PROVIDER_CHANGED.
     */
    private InnerHandler mInnerHandler = new InnerHandler();

    /**
     * Plugin service binder, null until connected and again after disconnection.
     */
    private IPluginService mPluginService;

    /**
     * Plugin updates are paused on connect as well as in onResume, because the connection can
     * complete after onResume has already found mPluginService null.
     */
    private ServiceConnection mPluginConnection = new ServiceConnection() {

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            mPluginService = null;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            mPluginService = IPluginService.Stub.asInterface(service);

            tryPausePluginUpdate();
        }
    };

    /**
     * Status callback registered with the backend on bind and removed on unbind. A state change
     * finishes the activity whatever the flag, and incoming chat data is shown under the
     * bookmark's program id.
     */
    private WeixinPushCallback.Stub mIWeixinCallback = new WeixinPushCallback.Stub() {

        @Override
        public final void onStateChanged(boolean exit) throws RemoteException {
            finish();
        }

        @Override
        public final void onRefresh() throws RemoteException {
        }

        @Override
        public final void onChatReceived(WeixinChat chat) throws RemoteException {
        }

        @Override
        public final void onChatDatasReceived(WeixinChatDatas datas) throws RemoteException {
            mMainView.setWeixinChats(mHistory.programId, datas);
        }

        @Override
        public final boolean handleFavoriteChange(String id, boolean favorite) throws RemoteException {
            // Returns true when the id names this bookmark (compared case-insensitively), telling
            // the caller it was handled. The add or discard runs only when the state actually
            // differs, so a repeated notice does not repeat the operation.
            if (mHistory != null && mHistory.programId.equalsIgnoreCase(id)) {
                if (mHistory.isCollected() != favorite) {
                    onFavChange(favorite);
                    refreshMenu();
                }
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onBindBackendService() {
        try {
            Log.v(TAG, "bind backend service success");
            if (mUpgradeService != null) {
                mUpgradeService.pauseUpgrade();
            }
            if (mBackendService != null) {
                mBackendService.pauseDownloadCache();
                mBackendService.registerStatusCallback(mIWeixinCallback);
            }
            tryStopPreCaching();
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // init must come first, because initData fills mProgramId and mEpisodesIndex,
                    // which the backend calls below rely on.
                    init();
                    try {
                        if (mBackendService != null && !StringUtil.isBlank(mProgramId)) {
                            mBackendService.setCurrentPlayingId(mProgramId);
                            mBackendService.loadProgramInfo(mProgramId, mEpisodesIndex);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * initData runs before initView, since initView reads mProgram, mHistory and mEpisodeList,
     * which initData sets.
     */
    protected void init() {
        initData();
        initView();
    }

    @Override
    protected void onUnbindBackendService() {
        try {
            Log.v(TAG, "unbind backend service");
            if (mUpgradeService != null) {
                mUpgradeService.resumeUpgrade();
            }
            if (mBackendService != null) {
                mBackendService.setCurrentPlayingId("");
                mBackendService.setPaused(false);
                mBackendService.unregisterStatusCallback(mIWeixinCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SystemUtil.setStatusBarHidden(this, false);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.layout_video);
        initReceiver();
        mIsFinish = false;
        // Skipping is on only when the setting equals 1.
        mDoSkip = LauncherSettings.getSkipConfig(this) == 1;

        mMainView = (LiveVideoMainView) findViewById(R.id.main_layout);

        mBackgroundView = (BackgroundView) findViewById(R.id.background);

        // initialize gesture detector in onCreate
        readGestureConfig();
        mGestureDetector = new GestureDetector(new GestureListener());

        setOnSystemUiVisibilityChangeListener();

        bindPluginService();

        // Registers this activity with ParserManager so parser plugins report back through its
        // callback methods, such as messageEvent.
        ParserManager.setVideoBridgeCallback(this);
    }

    /**
     * Acts only when navigation hiding is enabled and the API level is at least 14. It hides the
     * bar at once (delay 0) if it is not already hidden, then listens so that any later reveal is
     * hidden again after mHideDelayDuration.
     */
    private void setOnSystemUiVisibilityChangeListener() {
        try {
            if (mHideNavigation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                int visibility = getWindow().getDecorView().getSystemUiVisibility();
                if (visibility != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
                    mInnerHandler.sendReplacingDelayed(MSG_HIDE_NAVIGATION, 0);
                }
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the parser's intro and ending times to the view only while skipping is enabled.
     */
    public void setVideoHeaderAndTailer(int headerTime, int tailerTime) {
        if (mDoSkip) {
            mMainView.setVideoHeaderAndTailer(headerTime, tailerTime);
        }
    }

    public void setStatisticsListener(Sources.StatisticsListener listener) {
        mMainView.setStatisticsListener(listener);
    }

    /**
     * Defaults: navigation stays visible and re-hides after 3000 ms. readGestureConfig may
     * override both.
     */
    private boolean mHideNavigation = false;
    private long mHideDelayDuration = 3 * 1000;
    /**
     * Reads AppSettings.touchConfig as JSON. hide_navigation must equal 1 to enable hiding.
     * hide_delay_duration is read with getLong, which throws when the key is absent; the catch
     * then keeps the 3000 ms default. For example, {"hide_navigation":1} turns hiding on and
     * leaves the delay at 3000.
     */
    private void readGestureConfig() {
        try {
            String conf = AppSettings.touchConfig;
            if (!StringUtil.isBlank(conf)) {
                JSONObject obj = new JSONObject(conf);
                int hideNavigation = obj.optInt("hide_navigation", -1);
                if (hideNavigation == 1) {
                    mHideNavigation = true;
                }

                long hideDelayDuration = obj.getLong("hide_delay_duration");
                if (hideDelayDuration > 0) {
                    mHideDelayDuration = hideDelayDuration;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * mMoveX and mMoveY anchor a vertical drag; -1 means no drag is in progress. onFling resets
     * them to -1.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        float mMoveX = -1;
        float mMoveY = -1;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                mMoveX = -1;
                mMoveY = -1;
                if (mHideNavigation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    int visibility = getWindow().getDecorView().getSystemUiVisibility();
                    if (visibility != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
                        mInnerHandler.sendReplacingDelayed(MSG_HIDE_NAVIGATION, mHideDelayDuration);
                    }
                }
                int x = (int)(e2.getX() - e1.getX());
                int y = (int)(e2.getY() - e1.getY());
                boolean isSlideVertical = Math.abs(y) >= Math.abs(x);
                if (!isSlideVertical && Math.abs(x) > 80) {
                    // horizontal swipe
                    mMainView.slideSeek(x > 0);
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            try {
                if (mMoveX == -1 || mMoveY == -1) { // begin scroll
                    mMoveX = e1.getX();
                    mMoveY = e1.getY();
                }
                int x = (int)(e2.getX() - mMoveX);
                int y = (int)(e2.getY() - mMoveY);
                boolean isSlideVertical = Math.abs(y) >= Math.abs(x);

                if (isSlideVertical) {
                    if (Math.abs(y) > 80) {
                        mMainView.changeVolume(y < 0, false);
                        mMoveX = e2.getX();
                        mMoveY = e2.getY();
                        return true;
                    }
                }
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            try {
                mMainView.onDoubleTap();
                if (mHideNavigation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    int visibility = getWindow().getDecorView().getSystemUiVisibility();
                    if (visibility != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
                        mInnerHandler.sendReplacingDelayed(MSG_HIDE_NAVIGATION, 0);
                        return true;
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            try {
                mMainView.onSingleTapConfirmed();
                if (mHideNavigation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    int visibility = getWindow().getDecorView().getSystemUiVisibility();
                    if (visibility != View.SYSTEM_UI_FLAG_VISIBLE) {
                        mInnerHandler.sendReplacingDelayed(MSG_SHOW_NAVIGATION, 0);
                        return true;
                    }
                }
            } catch (Exception e2) {
            }
            return super.onSingleTapConfirmed(e);
        }
    }

    /**
     * Created as a field, so it uses the looper of the thread that builds the activity, which is
     * the main thread.
     */
    final class InnerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROVIDER_CHANGED:
                    onItemClicked(msg.arg1);
                    break;
                case MSG_HIDE_NAVIGATION:
                    showOrHideNavigation(false);
                    break;
                case MSG_SHOW_NAVIGATION:
                    showOrHideNavigation(true);
                    break;
                default:
                    break;
            }
        }

        /**
         * Removes any pending message with the same code before posting, so repeated gestures
         * restart the timer rather than stacking hide or show calls.
         */
        public void sendReplacingDelayed(int what, long delay) {
            removeMessages(what);
            sendEmptyMessageDelayed(what, delay);
        }
    };

    /**
     * Main-thread handler for delayed steps. Most cases first remove pending copies of their own
     * code, so a burst of requests runs once. MSG_PLAYER does not do this, so every delivered
     * parse result is processed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_PROVIDER_CHANGED:
                    mHandler.removeMessages(MSG_PROVIDER_CHANGED);
                    onItemClicked(msg.arg1);
                    break;
                case MSG_START_PARSE:
                    mHandler.removeMessages(MSG_START_PARSE);
                    executeUrlParseTask();
                    break;
                case MSG_REFRESH_MENU:
                    mHandler.removeMessages(MSG_REFRESH_MENU);
                    refreshMenu();
                    break;
                case MSG_RESTART_PARSE:
                    mHandler.removeMessages(MSG_RESTART_PARSE);
                    startParseUrl();
                    break;
                case MSG_PLAYER:
                    // The result carries its source URL so putResultInPlayer can reject a result
                    // that belongs to a source which is no longer current.
                    ParseResult r = (ParseResult) msg.obj;
                    putResultInPlayer(r.urls, r.source);
                    break;
                case MSG_DIFFERENT_DATA_DELAY:
                    onCachingDifferentData();
                    break;
                case MSG_CACHE_DELETE_DONE:
                    mIsCacheDeleting = false;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Bundles a parsed playlist with the source URL it came from, for sendSdkParseResult.
     */
    final class ParseResult {
        List<String> urls;
        String source;
    }

    /**
     * Both program-info actions are handled the same way. The receiver re-reads the program from
     * TimedObjectCache under the intent's program id and rebuilds the episode list, ending with
     * refreshMenu.
     */
    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("doule.intent.action.PROGRAM_INFO_LOAD_COMPLETE");
        filter.addAction("doule.intent.action.PROGRAM_INFO_LOAD_FAILED");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Removes the sticky copy of the broadcast so it is not delivered again to a later
                // registration.
                removeStickyBroadcast(intent);
                LogUtil.info(TAG, "onReceive ---- action : " + intent.getAction());
                // Marking the load as ended before the null check means refreshEpisodeHoldData can
                // report state 1 even when the cache lookup fails.
                mIsLoadEpisodeEnd = true;

                String id = getIntent().getStringExtra("intent.extra.PROGRAM_ID");
                TimedObjectCache.getInstance();
                VideoInfo program = (VideoInfo) TimedObjectCache.get(id);
                if (program == null) {
                    LogUtil.info(TAG, "program data is null");
                    return;
                }

                mProgram = program;
                if (mIsMovie) {
                    mEpisodeList = new ItemList<SourceGroup>();
                    mEpisodeList.addAll(program.sourceGroups);
                } else {
                    // With mIsChangeEpisode set, a series keeps its current list instead of
                    // re-sorting it under a playing episode.
                    if (!mIsChangeEpisode) {
                        Category cate = CategoryCache.getInstance().get(VideoActivity.this,
                                program.categoryId);
                        mEpisodeList = LiveVideoUtils.sortedProviders(program,
                                cate.episodesOrderDirection == 1);
                    }
                }
                refreshMenu();
            }
        };

        registerReceiver(mReceiver, filter);
    }

    /**
     * Registers this activity for every view callback and pushes the episode list and ratio.
     * Skipping is then turned off when the program's category is among the ids from getVisibleIds,
     * before the final flag reaches the view.
     */
    protected void initView() {
        mMainView.setOnMoveItemSelectedListener(this);
        mMainView.setHistoryPosition(mHistory, mEpisodesIndex);
        mMainView.setErrorCallback(this);
        mMainView.setOnPreparedListener(this);
        mMainView.setOnCompletionListener(this);
        mMainView.setOnVideoSizeListener(this);
        mMainView.setDecoder(mDecoder);
        mMainView.setOnDecoderCallback(this);
        mMainView.setOnPlayOperateListener(this);
        mMainView.setOnItemClickListener(this);
        mMainView.setOptionMenuDataChangeListener(this);
        mMainView.setOnPositionChangeListener(this);
        mMainView.setOnCachingListener(this);
        mMainView.setOnSkipVideoHeaderAndTailerListener(this);
        mMainView.setOnStateChangeCallback(this);
        refreshSourceLayout();
        mMainView.setEpisodes(mEpisodeList, mEpisodesIndex, mIsMovie);
        mMainView.changeRatio(mRatio);
        List<Integer> cateAdult = CategoryCache.getInstance().getVisibleIds(this);
        if (!CollectionUtils.isEmpty(cateAdult)) {
            if (cateAdult.contains(mProgram.categoryId)) {
                mDoSkip = false;
            }
        }
        mMainView.setIsSkipHeaderAndTailer(mDoSkip);
    }

    /**
     * mHistory is created in initData after the backend binds, so until then it retries every 2 s;
     * it does nothing once the activity is finishing.
     */
    private void refreshMenu() {
        if (!isFinishing()) {
            if (mHistory == null) {
                // 2s后重试
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_MENU, 2000);
            } else {
                refreshEpisodeHoldData();
                mMainView.setEpisodes(mEpisodeList, mEpisodesIndex, mIsMovie);
            }
        }
    }

    /**
     * Gathers the menu state into a VideoQueryParams and pushes it only when a current source
     * exists. The bookmark counts as collected only when collected is 1 and its type is this
     * device level or -1. The episode load state is 2 when all episodes are present (for example
     * 10 of sourcesLength 10), 1 after the load broadcast, and 0 otherwise.
     */
    private void refreshEpisodeHoldData() {
        if (mHistory != null && mEpisodeList != null && mProgram != null) {
            boolean isBookmark = (mHistory.collected == 1)
                    && (mHistory.type == LiveVideoUtils.getDeviceLevel() ||
                    mHistory.type == -1);

            Log.i(TAG, "initMenuView isBookmark : " + isBookmark);
            VideoQueryParams data = new VideoQueryParams();
            data.ratio = mRatio;
            data.decoder = mDecoder;
            Log.i(TAG, "initMenuView decoder : " + mDecoder + "; mHolder.definition = " + mDefinition);
            data.isBookmark = isBookmark;
            data.isMovie = mIsMovie;
            data.showFav = mIsShowFav;
            int state;

            boolean isEnd = mEpisodeList.size() == mProgram.sourcesLength;
            if (isEnd) {
                state = 2;
            } else if (mIsLoadEpisodeEnd) {
                state = 1;
            } else {
                state = 0;
            }

            data.episodeLoadState = state;
            data.sources = mCurrEpisodeSources;
            data.providerIndex = mCurrSourcesIndex;
            data.episodeIndex = mEpisodesIndex;
            data.providerNames = LiveVideoUtils.getProviderNames(mEpisodeList);

            Sources source = getCurrentEpisodeSources();
            if (source != null) {
                data.supportHardDecoder = source.supportHardDecoder();
                LogUtil.info(TAG, "episodes size : " + mEpisodeList.size()
                        + " episode_totle = " + mProgram.sourcesLength + "; mIsLoadEpisodeEnd = "
                        + mIsLoadEpisodeEnd + "; state = " + state);
                mMainView.setEpisodeHoldData(data);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!SystemUtil.isMobileNetwork(this) || mPlayOnMobileNetwork) {
            showNoticeAndStartParseUrl();
        }
    }

    private void showNoticeAndStartParseUrl() {
        mMainView.showNoticeInfo(getString(R.string.episodes_title), true);
        startParseUrl();
    }

    /**
     * Polls every 200 ms until initData has set mProgram, then starts the parse after 2 s. For
     * example, if the backend binds 500 ms after onStart, about three polls run before the 2000 ms
     * wait is queued.
     */
    private void startParseUrl() {
        if (!isFinishing()) {
            if (mProgram == null) {
                mHandler.sendEmptyMessageDelayed(MSG_RESTART_PARSE, 200);
            } else {
                LogUtil.info(TAG, "startParseUrl");
                mHandler.sendEmptyMessageDelayed(MSG_START_PARSE, 2000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ToastPopup.cancel();
        mMainView.onResume();
        onEventBegin();

        tryStopPreCaching();
        tryPausePluginUpdate();

        mStartPlayerTime = SystemUtil.getServerTimeMillis();
        // update pos weight
        updatePosWeight();
        mMainView.onActivityResume(VideoActivity.this);
        // The pending parse is dropped and mIsSeekingEpisode cleared first, because next() returns
        // early while it is set. The failure flag is reset only afterwards, so next() still
        // suppresses its error notice.
        if (mCurrentEpisodePlayFailed) {
            mHandler.removeMessages(MSG_START_PARSE);
            mIsSeekingEpisode = false;
            next(false, false, false);
            mCurrentEpisodePlayFailed = false;
        }
        if (!mPlayOnMobileNetwork && SystemUtil.isMobileNetwork(this)) {
            showOnMobileNetworkWarming();
        }
    }

    /**
     * Not cancelable, so the user must pick OK (play) or cancel (finish).
     */
    private void showOnMobileNetworkWarming() {
        NetworkWarmingDialogFragment dialogFragment = new NetworkWarmingDialogFragment();
        dialogFragment.setCancelable(false);
        dialogFragment.show(getFragmentManager(), TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();

        ToastPopup.cancel();

        long duration = mMainView.getDuration();
        if (duration > 0 && !mMainView.isAdPlaying()) {
            // duration not empty & no ad is playing, save parameter
            mDuration = duration;
            mCurrentPosition = mMainView.getCurrentPosition();
        }
        onOperate(0);
        mMainView.onPause();
        saveStatus(true);
        savePreCacheStatus(false);
        onEventEnd();

        tryContinuePreCaching();
        tryResumePluginUpdate();
    }

    /* update pos weight */
    private void updatePosWeight() {
        long currentTime = 0;
        try {
            if (mBackendService != null) {
                currentTime = mBackendService.getTimestamp();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mHistory != null && mHistory.posWeight < currentTime) {
            mHistory.posWeight = currentTime + 1;
        }
    }

    /**
     * Paired with tryContinuePreCaching: paused on bind and in onResume, resumed in onPause.
     */
    private void tryStopPreCaching() {
        try {
            if (mBackendService != null) {
                mBackendService.setPaused(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void tryContinuePreCaching() {
        try {
            if (mBackendService != null) {
                mBackendService.setPaused(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound here and unbound in onDestroy; BIND_AUTO_CREATE starts the service if needed.
     */
    private void bindPluginService() {
        bindService(new Intent(this, PluginService.class), mPluginConnection, BIND_AUTO_CREATE);
    }

    private void tryPausePluginUpdate() {
        if (mPluginService != null) {
            try {
                mPluginService.pauseUpdate();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    private void tryResumePluginUpdate() {
        if (mPluginService != null) {
            try {
                mPluginService.resumeUpdate();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Duration statistics are tagged by category; begin and end pair across onResume and onPause,
     * and both skip when no program is loaded.
     */
    private void onEventBegin() {
        if (mProgram != null) {
            String tag = DataStatistics.getDurationEventByCategory(this, mProgram.categoryId);
            DataStatistics.onEventBegin(this, tag);
        }
    }

    private void onEventEnd() {
        if (mProgram != null) {
            String tag = DataStatistics.getDurationEventByCategory(this, mProgram.categoryId);
            DataStatistics.onEventEnd(this, tag);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.info(TAG, "onStop ----");
        deleteProCacheData();
        mHandler.removeCallbacksAndMessages(null);
        mMainView.onActivityStop(VideoActivity.this);
        mMainView.onStop();

        SystemUtil.setStatusBarHidden(this, true);

    }

    @Override
    public void finish() {
        saveStatus(true);
        // Runs after saveStatus, so the returned bookmark holds the latest position.
        setPlayingEpisodeResult();
        if (!isFinishing()) {
            Log.i(TAG, "finish -----------");
            mMainView.stopPlayback();
            onVideoPlaySessionEnd();
            super.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "--------------->in onDestroy");
        recordVideoPlayLog();
        onVideoPlaySessionEnd();
        this.unregisterReceiver(mReceiver);
        mMainView.onDestroy();

        unbindService(mPluginConnection);
    }

    /**
     * For a cached episode, it deletes the cache files and record once playback has passed
     * WEBOX_CACHE_DELETED_PLAYER_PROGRESS percent of the duration. With that value as P, a
     * 60-minute episode qualifies at 60·P/100 minutes. Position must be within 1 and the duration,
     * or nothing is deleted.
     */
    private void deleteProCacheData() {
        // only device which is webox need to delete the precache data
        if (AbsMediaPlayer.isWeboxDevice()) {
            LogUtil.info(TAG, "deleteProCacheData : mCurrentPosition = " + mCurrentPosition
                    + "; mDuration = " + mDuration);
            if (mCurrentPosition > 0 && mDuration > 0 && mCurrentPosition <= mDuration) {
                boolean isDeleted = mCurrentPosition >=
                        mDuration * VideoPlayerCacheManager.WEBOX_CACHE_DELETED_PLAYER_PROGRESS / 100L;

                LogUtil.info(TAG, "isDeleted = " + isDeleted);
                if (isDeleted) {
                    SourceGroup ep = getCurrentEpisode();
                    if (ep != null && mBackendService != null) {
                        try {
                            VideoPlayerCacheData cacheData = mBackendService
                                    .getCacheData(mProgram.id, ep.episode);
                            if (cacheData != null) {
                                // delete file
                                FileUtil.deleteRecursivelyByPath(cacheData.storePath);
                                // delete data from database
                                mBackendService.removeCacheData(cacheData);
                                LogUtil.info(TAG, "deleteProCacheData done... program.id : " + mProgram.id);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        LogUtil.info(TAG, "episode or mBackendService is null");
                    }
                }
            } else {
                LogUtil.info(TAG, "currentPosition or duration is 0");
            }
        }
    }

    /**
     * Returns the bookmark to the caller with RESULT_OK under intent.extra.VIDEO_HISTORY.
     */
    private void setPlayingEpisodeResult() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("intent.extra.VIDEO_HISTORY", mHistory);
        intent.putExtras(bundle);
        VideoActivity.this.setResult(RESULT_OK, intent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = mGestureDetector.onTouchEvent(event);
        return !ret ? super.onTouchEvent(event) : ret;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    mMainView.showOrHideMenu();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    next(true, false, false);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    previous(true, false);
                    return true;
                default :
                    break;
            }
        }
        return !mMainView.dispatchKeyEvent(event) ? super.dispatchKeyEvent(event) : true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mMainView == null) {
            return super.onKeyDown(keyCode, event);
        }
        return !mMainView.onKeyDown(keyCode, event) ? super.onKeyDown(keyCode, event) : true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mMainView == null) {
            return super.onKeyUp(keyCode, event);
        }
        return !mMainView.onKeyUp(keyCode, event) ? super.onKeyUp(keyCode, event) : true;
    }

    private void next(boolean fromUser) {
        next(fromUser, false, false);
    }

    /**
     * isAction picks the skip notice over the error notice. isTimeout bypasses the reversed-order
     * swap: with episodesOrderDirection 1, next(..., false) calls previous(..., true), whose true
     * flag makes it run its own body instead of calling back, so the two methods cannot loop.
     */
    private void next(boolean fromUser, boolean isAction, boolean isTimeout) {

        Category cate = CategoryCache.getInstance().get(this, mProgram.categoryId);

        if (!isTimeout && cate.episodesOrderDirection == 1) {
            previous(fromUser, true);
        } else {
            LogUtil.verbose(TAG, "next mIsSeekingEpisode = " + mIsSeekingEpisode);
            if (mMainView == null || mEpisodeList == null) {
                return;
            }
            if (mCurrEpisodeUrls == null || mIsSeekingEpisode) {
                return;
            }

            mSourcesErrorStatistic.clear();
            savePreCacheStatus(false);
            // Within a multi-segment playlist it just plays the next segment from 0. For example,
            // with 3 segments and mIndex 1, the index becomes 2 and segment 3 starts.
            if (++mIndex < mCurrEpisodeUrls.size()) {
                Log.v(TAG, "seek to section: " + (mIndex + 1));
                Sources sources = getCurrentEpisodeSources();
                cacheCheck(sources);
                mMainView.setVideoUri(sources,
                        mCurrEpisodeUrls.get(mIndex), 0, mDecoder, mRatio);
                mMainView.showNoticeInfo(getString(R.string.seek_to_video, mIndex + 1), true);
                setTitleInfo();

                mMainView.resetCurrentPosition();
            } else {
                // Past the last segment it moves to the next episode and blocks further moves
                // until play() or onError clears mIsSeekingEpisode.
                mIsSeekingEpisode = true;
                mIndex = 0;
                mCurrentPosition = 0;
                if (mProgram != null && mEpisodeList.size() > ++mEpisodesIndex) {

                    Log.v(TAG, "seek to episode: " + (mEpisodesIndex + 1));

                    updateCurrentEpisodeSources();
                    refreshSourceLayout();

                    mMainView.stopPlayback();
                    int key = isAction ? R.string.skip_op : R.string.play_error;
                    if (!mCurrentEpisodePlayFailed) {
                        mMainView.showNoticeInfo(getString(key, getCurrEpisodeTitle()), true);
                    }
                    mMainView.resetCurrentPosition();
                    mMainView.setCurrentPlayIndex(mEpisodesIndex);

                    onVideoPlaySessionEnd();
                    executeUrlParseTask();
                } else {
                    // No next episode: the index is clamped to the last one. A user request only
                    // shows a toast, while automatic advance marks the program finished and closes
                    // the activity.
                    Log.v(TAG, "seek to end: return");
                    mEpisodesIndex = mEpisodeList.size() - 1;
                    if (fromUser) {
                        if (!isTimeout) {
                            showToast(R.string.already_first);
                        } else {
                            showToast(R.string.play_timeout_last_text);
                        }
                    } else {
                        mIsFinish = true;
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Shows a toast anchored to the main view.
     */
    private void showToast(int res) {
        ToastPopup.show(mMainView, res);
    }

    /**
     * The segment label appears only when the playlist has more than one URL; for example, mIndex
     * 1 of 3 gives "2/3". The episode name is appended when non-empty and different from the
     * program title. The current source must exist, because its URL is read directly.
     */
    private void setTitleInfo() {
        if (mProgram == null) {
            return;
        }
        String episode = mCurrEpisodeUrls.size() > 1 ? (mIndex + 1) + "/"
                + mCurrEpisodeUrls.size() : "";
        String title = mProgram.title;
        String episodeTitle = getCurrEpisodeTitle();
        if (episodeTitle != null && episodeTitle.length() != 0 &&
                !episodeTitle.equals(title)) {
            title += "  " + episodeTitle;
        }

        mMainView.setTitleName(title, episode,
                getCurrentEpisodeSources().source);
    }

    /**
     * Mirrors next(). It steps back a segment while mIndex stays non-negative, otherwise moves to
     * the previous episode, and with reversed order it hands off to next(..., true). At the first
     * episode the index stays 0; a user request shows a toast and automatic calls finish without
     * setting mIsFinish.
     */
    private void previous(boolean fromUser, boolean isTimeout) {
        Category cate = CategoryCache.getInstance().get(this, mProgram.categoryId);

        if (!isTimeout && cate.episodesOrderDirection == 1) {
            next(fromUser, false, true);
        } else {
            LogUtil.verbose(TAG, "previous mEpisodeList == null? "
                    + (mEpisodeList == null)
                    + " mIsSeekingEpisode = " + mIsSeekingEpisode);
            if (mMainView == null || mEpisodeList == null) {
                return;
            }

            if (mIsSeekingEpisode) {
                return;
            }

            mSourcesErrorStatistic.clear();
            savePreCacheStatus(false);
            if (--mIndex >= 0) {
                Log.v(TAG, "seek to section: " + (mIndex + 1));
                Sources sources = getCurrentEpisodeSources();
                cacheCheck(sources);
                mMainView.setVideoUri(sources, mCurrEpisodeUrls.get(mIndex),
                        0, mDecoder, mRatio);

                if (!mCurrentEpisodePlayFailed) {
                    mMainView.showNoticeInfo(getString(R.string.seek_to_video, mIndex + 1), true);
                }
                setTitleInfo();
                mMainView.resetCurrentPosition();
            } else {
                mIsSeekingEpisode = true;
                mIndex = 0;
                mCurrentPosition = 0;
                if (mProgram != null && --mEpisodesIndex >= 0 && mEpisodeList.size() > mEpisodesIndex) {
                    LogUtil.verbose(TAG, "previous mEpisodesIndex = " + mEpisodesIndex);

                    updateCurrentEpisodeSources();
                    refreshSourceLayout();
                    mMainView.stopPlayback();
                    mMainView.resetCurrentPosition();
                    mMainView.setCurrentPlayIndex(mEpisodesIndex);
                    if (!mCurrentEpisodePlayFailed) {
                        mMainView.showNoticeInfo(getString(R.string.play_error, getCurrEpisodeTitle()), true);
                    }
                    onVideoPlaySessionEnd();
                    executeUrlParseTask();
                } else {
                    mEpisodesIndex = 0;
                    if (fromUser) {
                        if (!isTimeout) {
                            showToast(R.string.play_timeout_last_text);
                        } else {
                            showToast(R.string.already_first);
                        }
                    } else {
                        finish();
                    }
                }
                Log.v(TAG, "seek to episode: " + (mEpisodesIndex + 1));
            }
        }
    }

    /**
     * Jumps directly to an episode from the menu or episode list. A valid index restarts parsing
     * for that episode at position 0; an out-of-range index only resets mEpisodesIndex to 0.
     * Either way the backend is asked to reload program info, and any exception, including a
     * missing backend, is caught and logged.
     */
    private void switchTo(int index) {
        try {
            if (mEpisodeList == null) {
                return;
            }
            if (mMainView == null) {
                return;
            }
            mIndex = 0;
            mCurrentPosition = 0;
            if (mProgram != null && index >= 0 && mEpisodeList.size() > index) {
                mEpisodesIndex = index;
                mMainView.showNoticeInfo(getString(R.string.play_error, getCurrEpisodeTitle()), true);
                updateCurrentEpisodeSources();
                refreshSourceLayout();
                mMainView.stopPlayback();
                mMainView.resetCurrentPosition();
                mMainView.setCurrentPlayIndex(mEpisodesIndex);
                onVideoPlaySessionEnd();
                executeUrlParseTask();
            } else {
                mEpisodesIndex = 0;
            }
            mBackendService.loadProgramInfo(mProgramId, mEpisodesIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the program from the cache and finishes if it is missing. It then decides movie mode
     * and whether favorites show, finds or creates the bookmark, builds the episode list, and
     * picks the starting episode, provider, definition, decoder, ratio and resume position before
     * choosing the source.
     */
    private void initData() {
        String id = getIntent().getStringExtra("intent.extra.PROGRAM_ID");
        TimedObjectCache.getInstance();
        VideoInfo program = (VideoInfo) TimedObjectCache.get(id);
        if (program == null) {
            LogUtil.error(TAG, "initData getCache program is null");
            finish();
            return;
        }

        mIsLoadDone = true;
        // Movie mode comes from the is_fav extra through LiveVideoUtils.isSingleSource.
        mIsMovie = LiveVideoUtils.isSingleSource(getIntent().getIntExtra("intent.extra.is_fav", 0));

        List<Integer> cateAudit = CategoryCache.getInstance().getRegularIds(this);
        boolean isContain = cateAudit.contains(program.categoryId);
        int isShowFav = getIntent().getIntExtra("intent.extra.is_show_fav", 1);
        // Favorites show only when the category is not in getRegularIds and the is_show_fav extra
        // is 1, which is also its default.
        mIsShowFav = !isContain && isShowFav == 1;

        mProgramId = id;
        mProgram = program;

        if (mBackendService != null) {
            try {
                mHistory = mBackendService.getBookmark(mProgramId);
                // if mHistory is null, find mHistory from origin program id
                if (mHistory == null && mProgram.mergedIds != null
                        && mProgram.mergedIds.contains(mProgramId)) {
                    mHistory = mBackendService.getBookmark(mProgram.id);
                    if (mHistory != null) {
                        // When the bookmark is found under the program's own id, that id replaces
                        // mProgramId, so later saves and session ids use it.
                        mProgramId = mProgram.id;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        initHiststory();

        if (mIsMovie) {
            mEpisodeList = new ItemList<SourceGroup>();
            mEpisodeList.addAll(program.sourceGroups);
        } else {
            Category cate = CategoryCache.getInstance().get(this, program.categoryId);
            mEpisodeList = LiveVideoUtils.sortedProviders(program,
                    cate.episodesOrderDirection == 1);

        }

        if (mEpisodeList == null) {
            LogUtil.error(TAG, "initData episodes is null");
            finish();
            return;
        }

        // -1 means the caller gave no episode, so the bookmark's index is used.
        int index = getIntent().getIntExtra("intent.extra.CURRENT", -1);
        if (index == -1) {
            index = mHistory.episodeIndex;
        }

        int size = mEpisodeList.size();

        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
        // The index is passed through resolveIndex only when sequence_mode is not 0 and the list
        // is non-empty; a negative result then falls back to 0.
        boolean isLoop = setting.getInt("sequence_mode", 0) == 0;
        if (!isLoop && size > 0) {
            index = LiveVideoUtils.resolveIndex(index, size);
        }

        mEpisodesIndex = index >= 0 ? index : 0;

        mCurrentProvider = mHistory.provider;
        if (mHistory.definition != -1) {
            mDefinition = mHistory.definition;
        }
        LogUtil.info(TAG, "mHolder.definition = " + mDefinition
                + "; mHolder.currentProvider = " + mCurrentProvider);
        // A saved decoder of 0 or 1 is kept; any other value takes the settings default. Without
        // soft-decode support the decoder is always 1.
        if (AbsMediaPlayer.isSupportSoftDecode()) {
            if ((mHistory.decoder == 1)
                    || (mHistory.decoder == 0)) {
                mDecoder = mHistory.decoder;
            } else {
                mDecoder = LauncherSettings.getVideoDecoder(this);
            }
        } else {
            mDecoder = 1;
        }

        mRatio = mHistory.ratio;

        // the position will be saved only when playing the same program and episode
        if (mEpisodesIndex == mHistory.episodeIndex && mHistory.lastPosition > 0) {
            mCurrentPosition = (int) mHistory.lastPosition;
        }
        LogUtil.info(TAG, "mHolder.currentPosition : " + mCurrentPosition);
        // Chooses the source once provider and definition are known, since the choice depends on
        // them.
        updateCurrentEpisodeSources();
    }

    /**
     * Builds a new bookmark from the program and device fields when none exists. Otherwise it only
     * refreshes the poster (when non-blank) and the update count, then lifts posWeight above the
     * backend timestamp.
     */
    private void initHiststory() {
        if (mProgram == null) {
            return;
        }
        if (mHistory == null) {
            Bookmark bookmark = new Bookmark();
            bookmark.categoryId = mProgram.categoryId;
            bookmark.description = mProgram.infoText;
            bookmark.imageUrl = mProgram.poster;
            bookmark.score = mProgram.rating;
            bookmark.programId = mProgram.id;
            bookmark.title = mProgram.title;
            bookmark.episodeIndex = 0;
            bookmark.decoder = LauncherSettings.getVideoDecoder(this);
            bookmark.lastPosition = 0;
            bookmark.ratio = LauncherSettings.getLivevideoRatio(this);
            bookmark.collected = 0;
            bookmark.type = LiveVideoUtils.getDeviceLevel();
            bookmark.typeId = LiveVideoUtils.getDeviceCode();
            bookmark.name = LiveVideoUtils.getDeviceSuffix();
            bookmark.avatarUrl = LiveVideoUtils.getDeviceTag();
            bookmark.episodesUpdateNum = mProgram.curEpisode;
            mHistory = bookmark;
        } else {
            if (!StringUtil.isBlank(mProgram.poster)) {
                mHistory.imageUrl = mProgram.poster;
            }
            mHistory.episodesUpdateNum = mProgram.curEpisode;
        }
        updatePosWeight();
    }

    /**
     * Writes the current playback state into the bookmark and saves it through updateBookmark and
     * the video_history list, then sends a session_live event. With isFinal, the time since
     * mStartPlayerTime is added only if it exceeds 30 s (45 s adds 45000, 20 s adds nothing), and
     * the counter is reset in both cases. A missing backend throws inside the try and is only
     * logged.
     */
    private void saveStatus(boolean isFinal) {
        if (mProgram == null) {
            return;
        }
        if (mHistory == null) {
            return;
        }

        if (isFinal) {
            if (mStartPlayerTime != -1) {
                long time = (SystemUtil.getServerTimeMillis() - mStartPlayerTime);
                LogUtil.info(TAG, "saveStatus playerTime = " + time);
                if (time > EFFECTIVE_PLAYER_TIME) {
                    mHistory.cumulativePlayTime += time;
                }
                mStartPlayerTime = -1;
            }
        }

        mHistory.lastPosition = getHiststoryPosition();

        // save definition everytime
        mHistory.episodeIndex = mEpisodesIndex;
        Category cate = CategoryCache.getInstance().get(this, mProgram.categoryId);
        LogUtil.info(TAG, "saveStatus : mIsChangeEpisode = " + mIsChangeEpisode
                + "; mEpisodesIndex = " + mEpisodesIndex);
        // With reversed order and a changed episode, the saved index is mapped through
        // resolveIndex.
        if (cate.episodesOrderDirection == 1 && mIsChangeEpisode) {
            mHistory.episodeIndex = LiveVideoUtils.resolveIndex(mEpisodesIndex, mEpisodeList.size());
        }
        if (mDuration > 0 && mDuration < MAX_DURATION) {
            mHistory.duration = mDuration;
        }

        mHistory.provider = mCurrentProvider;
        mHistory.definition = mDefinition;
        mHistory.decoder = mDecoder;
        mHistory.ratio = mRatio;
        mHistory.updateTime = SystemUtil.getServerTimeMillis();
        // favorite is reset to 0 on every save, whatever its earlier value.
        mHistory.favorite = 0;

        SourceGroup episode = getCurrentEpisode();
        if (episode != null) {

            if (!StringUtil.isBlank(episode.name)) {
                mHistory.episodeTitle = episode.name;
            }
            mHistory.episodeCount = episode.episode;
        }

        if (!StringUtil.isBlank(mProgram.title)) {
            mHistory.title = mProgram.title;
        }
        mHistory.episodesUpdateNum = mProgram.curEpisode;
        LogUtil.verbose(TAG, "kestrel ---- saveStatus posWeight = " + mHistory.posWeight);
        try {
            mBackendService.updateBookmark(mHistory);
            mBackendService.addBookmarkTo("video_history",
                    "add", mHistory, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        onEventSessionLive();
    }

    /**
     * Saves position 0 when the program finished, the playlist has several segments, the position
     * is within 15 s of the end, or it is within 5 s of the tailer with skipping on. For example,
     * a duration of 2,700,000 at position 2,690,000 leaves 10,000 < 15,000, so 0 is saved. A
     * negative position also becomes 0.
     */
    private long getHiststoryPosition() {
        if (mIsFinish) {
            return 0;
        }
        int resultsize = mCurrEpisodeUrls.size();
        long duration = mDuration;
        int currentPosition = mCurrentPosition;
        long endTime = mMainView.getVideoTailer();
        LogUtil.info(TAG, "resultsize:" + resultsize + " duration:" + duration
                + " currentPosition:" + currentPosition + "; endTime = " + endTime);
        if (resultsize > 1
                || ((duration > 0) && (duration - currentPosition < VIDEO_DURATION_OFFSET))
                || ((endTime > 0) && (currentPosition + OFFEST_ENDTIME > endTime) && mDoSkip)) {
            LogUtil.info(TAG, "getHiststoryPosition 0");
            return 0;
        }
        LogUtil.info(TAG, "getHiststoryPosition currentPosition : " + currentPosition);
        return currentPosition >= 0 ? currentPosition : 0;
    }

    /**
     * Lets a caller outside the parse thread deliver a playlist. It goes through mHandler as
     * MSG_PLAYER after the given delay, and from there takes the same path as the worker's result.
     */
    public void sendSdkParseResult(List<String> results, String source, int delay) {
        Message msg = mHandler.obtainMessage(MSG_PLAYER);

        ParseResult result = new ParseResult();
        result.urls = results;
        result.source = source;
        msg.obj = result;
        mHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Clears the playing URL and playlist before anything else, so a late result cannot replay old
     * data. The parse session ends, and nothing more happens while the user is browsing sources.
     * Otherwise it opens the play session, lets the source prepare, and starts a parse thread only
     * for sources that need one; it then reports the previous play log and starts a new one when
     * none is pending.
     */
    private void executeUrlParseTask() {
        mCurrentPlaying = null;
        mCurrEpisodeUrls = new ArrayList<String>();
        cancelUrlParseThread();
        mMainView.hidePlayInterrupt();
        if (mIsStopPlay) {
            return;
        }

        Sources sources = getCurrentEpisodeSources();
        if (sources == null) {
            return;
        }
        onVideoPlaySessionStart();
        sources.onPrepare(this);
        sources.onParseUrl(this);

        if (sources.needParseUrl()) {
            onUrlParseSessionStart(sources.source);
            // Replacing the field makes any earlier thread fail its equals(mUrlParseThread) check,
            // so its result is dropped.
            mUrlParseThread = new UrlParseThread(sources.source);
            mUrlParseThread.start();
        }
        recordVideoPlayLog();
        if (mPlayLog == null || mPlayLog.reported) {
            mPlayLog = new VideoPlayLog(mProgramId, mDefinition, sources.site,
                    System.currentTimeMillis());
        }
    }

    /**
     * The elapsed time is capped: anything over 3 h is recorded as 40 min (2,400,000 ms). The log
     * is sent only when at least 30 s, but it is marked reported either way, so it is never sent
     * twice.
     */
    private void recordVideoPlayLog() {
        if (mPlayLog == null || mPlayLog.reported) {
            return;
        }
        try {
            long endTime = System.currentTimeMillis() - mPlayLog.getStartTime();
            if (endTime > 3 * 60 * 60 * 1000) {
                endTime = 40 * 60 * 1000;
            }
            mPlayLog.setEndTime(endTime);

            if (endTime >= EFFECTIVE_PLAYER_TIME) {
                LogUtil.debug(TAG, "recording video play log #######################");
                mBackendService.logPlay(mPlayLog);
            } else {
                LogUtil.debug(TAG, "play duration is to short, "
                        + "do not need to record the log #######################");
            }
            mPlayLog.reported = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The thread itself keeps running. This only clears the intro and ending times and closes the
     * parse session; a stale result is rejected later by the thread's own check or by
     * putResultInPlayer.
     */
    private void cancelUrlParseThread() {
        mMainView.resetVideoHeaderAndTailer();
        onUrlParseSessionEnd();
    }

    /**
     * Accepts a result only for the source that is current now and only while not browsing
     * sources. It picks the first non-blank URL. If there is none, the source is recorded as
     * failed and the next one is tried; otherwise the whole list becomes the playlist and playback
     * starts.
     */
    public void putResultInPlayer(List<String> result, String source) {
        Sources currentSources = getCurrentEpisodeSources();
        String sourceUrl = currentSources != null ? currentSources.source : null;
        if (mMainView == null || sourceUrl == null || !sourceUrl.equals(source) || mIsStopPlay) {
            return;
        }
        String currplaying = null;
        if (result != null && !result.isEmpty()) {
            for (String playing : result) {
                if (!StringUtil.isBlank(playing)) {
                    currplaying = playing;
                    break;
                }
            }
        }

        LogUtil.launchVerbose(TAG, "putResultInPlayer result : " + result);
        if (StringUtil.isBlank(currplaying)) {
            statisticSourceError(getCurrentEpisodeSources());

            LogUtil.info(TAG, "current source parse error count = "
                    + mSourcesErrorStatistic.get(getCurrentEpisodeSources()));

            onEventPause();
            switchSourceOrShowError();
        } else {
            mMainView.showNoticeInfo(getString(R.string.press_ok_to_play), true);
            mCurrEpisodeUrls = result;
            mCurrentPlaying = currplaying;
            LogUtil.launchVerbose(TAG, "!!!!!!!!!!!!!!!putResultInPlayer currentPlaying : " + mCurrentPlaying);
            play();
            refreshEpisodeHoldData();
        }
    }

    /**
     * Clears mIsSeekingEpisode so next() and previous() work again, then starts the chosen URL at
     * mCurrentPosition with the current decoder and ratio.
     */
    private void play() {
        if (mIsStopPlay || mCurrentPlaying == null || mCurrentPlaying.length() == 0) {
            return;
        }
        mIsSeekingEpisode = false;
        if (mCurrentPosition > 0) {
            LogUtil.info(TAG, "play >>>>>> curr position : " + mCurrentPosition);
            mMainView.showNoticeInfo(getString(R.string.loading_video), true);
        }
        Sources sources = getCurrentEpisodeSources();
        cacheCheck(sources);
        onUrlParseEventLoadStart(mDecoder);
        mMainView.setVideoUri(sources, mCurrentPlaying, mCurrentPosition, mDecoder, mRatio);
        setTitleInfo();
    }

    /**
     * Only runs when isWeboxDevice() is true, the backend and program exist, and the source
     * supports precaching and has no cacheUrl yet. With no record for the episode, it adds one.
     * When the record belongs to another site or definition, it clears that source's cache fields,
     * deletes the files and replaces the record. Finally the source is pointed at the record's URL
     * and path.
     */
    private void cacheCheck(Sources sources) {
        if (!AbsMediaPlayer.isWeboxDevice() || mBackendService == null || mProgram == null) {
            return;
        }
        LogUtil.info(TAG, "cacheCheck ----");
        if (sources == null || sources.cacheUrl != null || !sources.supportPrecache()) {
            return;
        }
        LogUtil.info(TAG, "no cache ----");
        try {
            SourceGroup episode = getCurrentEpisode();
            if (episode == null) {
                LogUtil.info(TAG, "current episode is null");
                return;
            }
            VideoPlayerCacheData data = mBackendService.getCacheData(mProgram.id, episode.episode);
            if (data == null) {
                data = getCurrentEpisodeCacheData(episode.episode, sources);
                mBackendService.addCacheData(data);
            } else if (!StringUtil.isEqual(data.providerSite, sources.site)
                    || sources.alvilin_definition != data.definition) {
                // the cached data belongs to another source, drop it
                Sources cachedSources = getEpisodeSources(data.providerSite, data.definition);
                if (cachedSources != null) {
                    cachedSources.cachePath = null;
                    cachedSources.cacheUrl = null;
                    cachedSources.isPromptCache = false;
                }
                FileUtil.deleteRecursivelyByPath(data.storePath);
                data = getCurrentEpisodeCacheData(episode.episode, sources);
                mBackendService.updateCacheData(data);
            }
            sources.cacheUrl = data.providerPlayerUrl;
            sources.cachePath = data.storePath;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stamps start, done and update times with the same server time and records mCurrentPlaying as
     * the player URL, so the playing URL must already be set.
     */
    private VideoPlayerCacheData getCurrentEpisodeCacheData(int episode, Sources sources) {
        VideoPlayerCacheData data = VideoPlayerCacheManager.getCacheData(mProgram.id, episode, sources);
        data.providerPlayerUrl = mCurrentPlaying;
        data.parseMethod = sources.episode_parse_method;
        data.startTime = SystemUtil.getServerTimeMillis();
        data.doneTime = SystemUtil.getServerTimeMillis();
        data.updateTime = SystemUtil.getServerTimeMillis();
        return data;
    }

    /**
     * Called only while the source pane is visible. With a source it announces it, clears the
     * browsing flag, stops playback and moves the highlight. Without one it shows the rewind
     * notice when the episode has several sources, else the generic play error.
     */
    private void noticeSourceLayout(Sources sources) {
        if (sources != null) {
            String provider = LiveVideoUtils.getSiteName(this, sources);
            mMainView.showNoticeInfo(getString(R.string.play_error, provider), true);

            mIsStopPlay = false;
            mMainView.stopPlayback();
            mMainView.syncSourceLocation(mCurrSourcesIndex);
            syncSourceScroll(mCurrSourcesIndex);
        } else {
            if (mCurrEpisodeSources != null && mCurrEpisodeSources.size() > 1) {
                mMainView.showNoticeInfo(getString(R.string.seek_rewind), false);
            } else {
                mMainView.showNoticeInfo(getString(R.string.video_play_error), false);
            }
        }
    }

    /**
     * Only key presence matters; the value is always 1.
     */
    private void statisticSourceError(Sources sources) {
        if (sources != null) {
            LogUtil.debug(TAG, "statisticSourceError, sources.episode = " + sources.episode
                    + ", sources.source" + sources.source);
            mSourcesErrorStatistic.put(sources, 1);
        }
    }

    /**
     * When every source has failed, it flags the episode and opens the failure screen. Otherwise
     * it rotates at most size times until it lands on an untried source; with 3 sources where 0
     * and 1 failed, starting from 0, it stops at 2. A non-null choice re-parses after 200 ms.
     * trySwitchProvider returns null when rotation is disabled, which ends the loop at once.
     */
    private void switchSourceOrShowError() {
        if (hadTryAllSource()) {
            LogUtil.info(TAG,
                    "current episode sources error has reach max value, show error >>>>");
            mCurrentEpisodePlayFailed = true;
            displayFailedPlayUI();
        } else {
            Sources sources = null;
            // switch provider
            if (mCurrEpisodeSources != null) {
                for (int i = 0; i < mCurrEpisodeSources.size(); i++) {
                    sources = trySwitchProvider();
                    if (!hasTrySource(sources)) {
                        break;
                    }
                }
            }

            if (sources != null) {
                mHandler.removeMessages(MSG_START_PARSE);
                mHandler.sendEmptyMessageDelayed(MSG_START_PARSE, 200);
            }
            if (mMainView.isSourceLayoutVisible()) {
                noticeSourceLayout(sources);
            }
        }
    }

    /**
     * Passes the current and next episode titles and the episode count; the answer comes back
     * through onActivityResult.
     */
    private void displayFailedPlayUI() {
        if (!isFinishing()) {
            final Intent intent = new Intent(this, VideoPlayFailActivity.class);
            intent.putExtra(VideoPlayFailActivity.EPISODE_CURRENT_INDEX, getCurrEpisodeTitle());
            intent.putExtra(VideoPlayFailActivity.EPISODE_NEXT_INDEX, getNextEpisodeTitle());
            intent.putExtra(VideoPlayFailActivity.EPISODE_TOTAL_COUNT, mEpisodeList.size());
            startActivityForResult(intent, PLAY_NEXT_REQUEST);
        }
    }

    /**
     * A null list counts as fully tried. When the failed count is below the source count the
     * answer is false without scanning; for example 3 sources with 2 failures gives false at once.
     */
    private boolean hadTryAllSource() {
        if (mCurrEpisodeSources == null) {
            // if source is null , return true
            return true;
        }
        if (mCurrEpisodeSources.size() <= mSourcesErrorStatistic.keySet().size()) {
            for (Sources sources : mCurrEpisodeSources) {
                if (!hasTrySource(sources)) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * null counts as tried, so loops that call trySwitchProvider stop on it.
     */
    private boolean hasTrySource(Sources sources) {
        return sources == null ? true : mSourcesErrorStatistic.containsKey(sources);
    }

    @Override
    public void onItemClicked(int newIndex) {
        try {
            mHandler.removeMessages(MSG_START_PARSE);
            mHandler.removeMessages(MSG_PROVIDER_CHANGED);
            mIsStopPlay = false;
            mMainView.stopPlayback();
            mCurrentPosition = mMainView.getCurrentPosition();
            LogUtil.info(TAG, "onItemClicked >>>>> curr position : " + mCurrentPosition);
            if (mCurrEpisodeSources == null) {
                //no source in this episode
                return;
            }
            if (newIndex < 0 || newIndex >= mCurrEpisodeSources.size()) {
                return;
            }
            Sources sources = mCurrEpisodeSources.get(newIndex);
            if (sources == null) {
                return;
            }
            mCurrSourcesIndex = newIndex;
            mCurrentProvider = sources.site;
            mDefinition = sources.alvilin_definition;
            String notice = getString(R.string.play_error,
                    LiveVideoUtils.getSiteName(this, sources));
            mMainView.showNoticeInfo(notice, true);
            onEventPause();
            executeUrlParseTask();
            syncSourceScroll(newIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the menu data before moving the highlight, so both show the same index.
     */
    private void syncSourceScroll(int newIndex) {
        refreshEpisodeHoldData();
        mMainView.syncSourceLocation(newIndex);
    }

    @Override
    public void onItemSelected(int newIndex) {
        LogUtil.info(TAG, "onItemFocusChanges newIndex = " + newIndex);
        mHandler.removeMessages(MSG_START_PARSE);
        mHandler.removeMessages(MSG_PROVIDER_CHANGED);
        mMainView.showNoticeInfo(getString(R.string.parse_video), false);
        if (!mIsStopPlay) {
            mIsStopPlay = true;
            cancelUrlParseThread();
            mMainView.stopPlayback();
        }
        Message msg = mHandler.obtainMessage(MSG_PROVIDER_CHANGED, newIndex, 0);
        mHandler.sendMessageDelayed(msg, 3000);
    }

    /**
     * Steps round-robin through the sources; for example, index 2 of 3 wraps to 0, and the initial
     * -1 becomes 0. It is disabled when there is only one source, or while the pane is shown with
     * smart change set to anything but 0. A switch updates provider and definition.
     */
    private Sources trySwitchProvider() {
        Sources sources = null;
        if (mCurrEpisodeSources != null) {
            int size = mCurrEpisodeSources.size();
            LogUtil.verbose(TAG, "kestrel ---- source size = " + size);
            // no automatic switch while the source pane is shown, unless smart change is off
            boolean enable = LauncherSettings.getTvSmartChangeSource(this) == 0
                    || !mMainView.isSourceLayoutVisible();
            if (enable && size > 1) {
                mCurrSourcesIndex = (mCurrSourcesIndex + 1) % size;
                sources = mCurrEpisodeSources.get(mCurrSourcesIndex);
                mCurrentProvider = sources.site;
                mDefinition = sources.alvilin_definition;
                Log.i(TAG, "auto switch provider - " + mCurrentProvider);
            }
        }
        return sources;
    }

    private String getCurrEpisodeTitle() {
        SourceGroup current = getCurrentEpisode();
        return current != null ? current.name : "";
    }

    /**
     * Returns null for an index outside the list or a null list, which every caller checks.
     */
    private SourceGroup getCurrentEpisode() {
        if (mEpisodeList != null && mEpisodesIndex < mEpisodeList.size() && mEpisodesIndex >= 0) {
            return mEpisodeList.get(mEpisodesIndex);
        } else {
            return null;
        }
    }

    private String getNextEpisodeTitle() {
        SourceGroup next = getNextEpisode();
        return next != null ? next.name : "";
    }

    /**
     * With reversed order the next episode is at the lower index.
     */
    private SourceGroup getNextEpisode() {
        Category cate = CategoryCache.getInstance().get(this, mProgram.categoryId);
        int index = cate.episodesOrderDirection == 1 ? mEpisodesIndex - 1
                : mEpisodesIndex + 1;
        return mEpisodeList != null && index < mEpisodeList.size() && index >= 0
                ? mEpisodeList.get(index) : null;
    }

    /**
     * Loads the current episode's sources and picks one. For cached episodes it scans the sources
     * in order. The first source whose site and definition match a started record with a store
     * path gets the cache fields and is selected at once. Sources scanned before that match have
     * their cache fields cleared. With no record, every source is cleared. Without a cache match,
     * the selection falls to getSourcesIndex.
     */
    private void updateCurrentEpisodeSources() {
        if (mProgram == null || mEpisodeList == null) {
            //no program or episodes available
            return;
        }
        SourceGroup current = getCurrentEpisode();
        if (current == null) {
            return;
        }
        mCurrEpisodeSources = current.sources;
        int programId = current.episode;
        // check cache data
        if (AbsMediaPlayer.isWeboxDevice() && AbsMediaPlayer.isOpenVideoCaching(this)) {
            try {
                VideoPlayerCacheData data = mBackendService.getCacheData(mProgram.id, programId);
                if (data != null) {
                    data.updateTime = SystemUtil.getServerTimeMillis();
                    mBackendService.updateCacheData(data);
                    for (int i = 0; i < mCurrEpisodeSources.size(); i++) {
                        Sources sources = mCurrEpisodeSources.get(i);
                        if (StringUtil.isEqual(sources.site, data.providerSite)
                                && data.startTime > 0
                                && sources.alvilin_definition == data.definition
                                && !StringUtil.isBlank(data.storePath)) {

                            sources.cachePath = data.storePath;
                            sources.cacheUrl = data.providerPlayerUrl;
                            sources.isPromptCache = data.isPromptCache();
                            mCurrSourcesIndex = i;
                            mCurrentProvider = sources.site;
                            mDefinition = sources.alvilin_definition;
                            return;
                        } else {
                            sources.cachePath = null;
                            sources.cacheUrl = null;
                            sources.isPromptCache = false;
                        }
                    }
                } else {
                    LogUtil.info(TAG, "data is null" +
                            " programid : " + mProgram.id + "; episode : " + programId);
                    for (Sources sources : mCurrEpisodeSources) {
                        sources.cachePath = null;
                        sources.cacheUrl = null;
                        sources.isPromptCache = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mCurrSourcesIndex = getSourcesIndex();
        Sources currSources = getCurrentEpisodeSources();
        if (currSources == null) {
            return;
        }
        // update
        mCurrentProvider = currSources.site;
        mDefinition = currSources.alvilin_definition;
    }

    /**
     * Without a saved provider, it uses the smart-definition setting, replaced by the preferred
     * definition when the setting is 0. With a provider, it uses the saved definition when
     * positive, else the setting, else the preferred definition.
     */
    private int getSourcesIndex() {
        int def = LauncherSettings.getVideoSmartDefinition(this);
        String site = null;
        if (StringUtil.isBlank(mCurrentProvider)) {
            Log.i(TAG, "defintion -- " + def);
            if (def == 0) {
                def = ConfigurationsCache.getInstance().getPreferredDefinition();
            }
        } else {
            site = mCurrentProvider;
            if (mDefinition > 0) {
                def = mDefinition;
            } else if (def == 0) { // old version history not contain the definition, will be find the default definition
                def = ConfigurationsCache.getInstance().getPreferredDefinition();
            }
        }
        return getSourcesIndexByDefinition(site, def);
    }

    /**
     * Searches from the requested definition downward. At each level, a source on the wanted site
     * (or any site when none is given) wins; failing that, the first source of that definition on
     * another site is returned. For example, with sources [(A,2),(B,3),(A,1)], site A and
     * definition 3 give index 1 (B), while definition 2 gives index 0. A definition of 0 or less
     * returns 0.
     */
    private int getSourcesIndexByDefinition(String site, int def) {
        if (mCurrEpisodeSources == null || mCurrEpisodeSources.isEmpty()) {
            return 0;
        }
        int startDefintion = def;
        int site_def_index = -1;
        while (startDefintion > 0) {
            for (int i = 0; i < mCurrEpisodeSources.size(); i++) {
                Sources sources = mCurrEpisodeSources.get(i);
                if (sources.alvilin_definition == startDefintion) {
                    if (StringUtil.isBlank(site) || StringUtil.isEqual(site, sources.site)) {
                        return i;
                    } else {
                        if (site_def_index < 0) {
                            site_def_index = i;
                        }
                    }
                }
            }
            if (site_def_index >= 0) {
                return site_def_index;
            }
            startDefintion--;
        }
        return 0;
    }

    /**
     * Returns null while no source is chosen (-1) or the index is out of range.
     */
    private Sources getCurrentEpisodeSources() {
        if (mCurrEpisodeSources != null && mCurrSourcesIndex >= 0 && mCurrSourcesIndex <
                mCurrEpisodeSources.size()) {
            return mCurrEpisodeSources.get(mCurrSourcesIndex);
        }
        return null;
    }

    /**
     * Finds the source with the exact site and definition; a blank site or no match gives null.
     */
    private Sources getEpisodeSources(String site, int definition) {
        if (mCurrEpisodeSources == null) {
            return null;
        }
        List<Sources> sources = mCurrEpisodeSources;
        int index = -1;
        if (!StringUtil.isBlank(site) && sources != null) {
            for (int i = 0, size = sources.size(); i < size; i++) {
                Sources s = sources.get(i);
                if (s != null && site.equals(s.site) && definition == s.alvilin_definition) {
                    index = i;
                    break;
                }
            }
        }
        return mCurrEpisodeSources.size() > index && index >= 0 ? mCurrEpisodeSources.get(index) : null;

    }

    /**
     * For a series the pane title is the episode name plus the first source's intro; for a movie
     * it is the program title. Without sources it shows the no-source tip, but only after initData
     * has succeeded.
     */
    private void refreshSourceLayout() {
        refreshEpisodeHoldData();
        if (mCurrEpisodeSources != null && mCurrEpisodeSources.size() > 0) {
            String title = "";
            if (mProgram != null) {
                if (!mIsMovie) {
                    Sources sources = mCurrEpisodeSources.get(0);
                    if (sources != null) {
                        title = getCurrEpisodeTitle() + " " + sources.intro;
                    } else {
                        title = mProgram.title;
                    }
                } else {
                    title = mProgram.title;
                }
            }
            mMainView.setSourceLayoutTitle(title);
            mMainView.setVideoSource(mCurrEpisodeSources, mCurrSourcesIndex);
        } else if (mIsLoadDone) {
            mMainView.showNotSourceTip();
        }
    }

    @Override// OnPreparedListener
    public void onPrepared(MediaPlayer mp) {
        onEventPrepared();
        onEventContinue();
        onEventDecoderChanged(mDecoder);
        onUrlParseEventLoadEnd(500);
        onUrlParseSessionEnd();
        LogUtil.info(TAG, "video prepared ~~~~~~~~~~~~~");
        mMainView.hideSourceLayout();
    }

    @Override// OnCompletionListener
    public void onCompletion(MediaPlayer mp) {
        next(false);
    }

    @Override// OnErrorListener
    public boolean onError(MediaPlayer mp, int what, int extra) {

        onEventDecoderChanged(mDecoder);
        onEventError(what);
        onEventPause();
        onUrlParseEventLoadEnd(501);
        onUrlParseSessionEnd();
        mIsSeekingEpisode = false;
        statisticSourceError(getCurrentEpisodeSources());
        switchSourceOrShowError();

        return true;
    }

    @Override// NetworkWarmingListener
    public void onOkClick(DialogFragment dialogFragment) {
        mPlayOnMobileNetwork = true;
        showNoticeAndStartParseUrl();
    }

    @Override// NetworkWarmingListener
    public void onCancelClick(DialogFragment dialogFragment) {
        finish();
    }

    /**
     * Headers stored by the latest parse for that source URL, or null. The map is cleared at the
     * start of every parse.
     */
    public JSONObject getHeaders(String source) {
        synchronized (mHeaderMap) {
            return mHeaderMap.get(source);
        }
    }

    @Override
    public void onClickSourceUrl() {
        Sources sources = getCurrentEpisodeSources();
        if (sources == null) {
            return;
        }
        Log.i(TAG, "OnClickSourceUrl : " + sources.source);
        // first try to open it with uri
        if (!ItemLinkUtil.openUri(this, sources.source)) {
            // if it's not match uri, then open it with webactivity
            Intent webIntent = new Intent(this, WebActivity.class);
            webIntent.putExtra("intent.extra.source_url", sources.source);
            SystemUtil.startActivitySafely(this, webIntent);
        }
    }


    @Override
    public void onRatioChange(int ratio, String ratioInfo) {
        LogUtil.info(TAG, "onRatioChange --- ratio " + ratio + "  ratio info : " + ratioInfo);
        mMainView.changeRatio(ratio);
        mMainView.showNotice(ratioInfo);
        mRatio = ratio;
    }

    @Override
    public void onDecoderChange(int index) {
        LogUtil.info(TAG, "onDecoderChange --- index " + index);
        mDecoder = index;
        mMainView.switchDecoder(mDecoder, -1);
        onEventDecoderChanged(mDecoder);
        onEventPause();
    }

    @Override
    public void onFavChange(boolean bool) {
        LogUtil.info(TAG, "onFavChange --- bool " + bool);
        if (bool) {
            mHistory.collected = 1;
            mHistory.updateTime = SystemUtil.getServerTimeMillis();
            if (mHistory.type != LiveVideoUtils.getDeviceLevel()) {
                mHistory.type = LiveVideoUtils.getDeviceLevel();
                mHistory.typeId = LiveVideoUtils.getDeviceCode();
                mHistory.name = LiveVideoUtils.getDeviceSuffix();
                mHistory.avatarUrl = LiveVideoUtils.getDeviceTag();
            }
            operateBookmarkData(mHistory, "add", mIsMovie);

            addVideoPlayerCacheData();

        } else {
            mHistory.collected = 0;
            operateBookmarkData(mHistory, "discard", mIsMovie);
        }

        saveStatus(false);
    }

    /**
     * Only when isWeboxDevice() is true, and only for movies. It adds a cache record when the
     * backend has none. When a record exists with priority 3, it deletes files at the new record's
     * store path.
     */
    private void addVideoPlayerCacheData() {
        if (AbsMediaPlayer.isWeboxDevice()) {
            // add new data to VideoPlayerCache
            VideoPlayerCacheData cacheData = getCacheEpisode();
            if (cacheData == null) {
                LogUtil.info(TAG, "addVideoPlayerCacheData cacheData is null-----------");
                return;
            }
            try {
                VideoPlayerCacheData data = mBackendService.getCacheData(cacheData.programId,
                        cacheData.episodesIndex);
                if (data == null) {
                    mBackendService.addCacheData(cacheData);
                } else {
                    LogUtil.info(TAG, "cache data is exists");
                    if (data.priority == 3) {
                        // delete file
                        FileUtil.deleteRecursivelyByPath(cacheData.storePath);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null for series, so only movies get a new cache record.
     */
    private VideoPlayerCacheData getCacheEpisode() {
        if (!mIsMovie) {
            return null;
        }
        return VideoPlayerCacheManager.createNewEpisodeCacheData(this, mProgram);
    }

    /**
     * Movies go to the video_favorite list and series to video_chase_drama; errors, including a
     * missing backend, are only logged.
     */
    private void operateBookmarkData (Bookmark bookmark, String operate, boolean isMovie) {
        try {
            if (isMovie) {
                mBackendService.addBookmarkTo("video_favorite",
                        operate, bookmark, false);
            } else {
                mBackendService.addBookmarkTo("video_chase_drama",
                        operate, bookmark, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProviderChange(int index) {
        LogUtil.info(TAG, "onProviderChange --- index " + index);
        onItemClicked(index);
    }

    @Override
    public void onEpisodeChange(int index) {
        LogUtil.info(TAG, "onEpisodeChange --- index " + index);
        savePreCacheStatus(false);
        switchTo(index);
    }

    @Override
    public void onPositionChanged(int position, int duration) {
        // if ad is playing , deny save position to memory
        if (!mMainView.isAdPlaying()) {
            mCurrentPosition = position;
            mDuration = duration;
            LogUtil.warn(TAG, "onPositionChange position : " + position
                    + "; duration : " + duration);
            saveStatus(false);
        }
    }

    @Override
    public void onSeekToHeader(long time) {
        runOnUiThread(new Runnable () {

            @Override
            public void run() {
                LogUtil.debug(TAG, "on seek to header.....");
            }

        });
    }

    @Override
    public void onPlayToTailer(long time) {
        runOnUiThread(new Runnable () {

            @Override
            public void run() {
                next(false, true, false);
            }
        });
    }

    /**
     * Video size, caching preparation, progress, rate and status callbacks are accepted but
     * unused.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
    }

    @Override
    public void onCachingPrepared(String path) {
    }

    @Override
    public void onCachingProgressUpdate(int progress) {
    }

    @Override
    public void onCachingRateUpdate(float rate) {
    }

    @Override
    public void onCachingStatus(int progress, int downloadRate) {
    }

    @Override
    public void onCachingDifferentData() {
        if (AbsMediaPlayer.isWeboxDevice()) {
            if (mBackendService == null) {
                mHandler.removeMessages(MSG_DIFFERENT_DATA_DELAY);
                mHandler.sendEmptyMessageDelayed(MSG_DIFFERENT_DATA_DELAY, 1000);
                return;
            }

            LogUtil.info(TAG, "onCachingDifferentData------");
            int episodeIndex = mEpisodeList.get(mEpisodesIndex).episode;
            try {
                VideoPlayerCacheData cacheData = mBackendService.getCacheData(mProgram.id, episodeIndex);
                if (cacheData != null && cacheData.doneTime > 0
                        && StringUtil.isEqual(mCurrentProvider, cacheData.providerSite)
                        && mDefinition == cacheData.definition) {
                    // delete cache file
                    FileUtil.deleteRecursivelyByPath(cacheData.storePath);
                    VideoPlayerCacheManager.getCacheDirPath(mProgram.id,
                            episodeIndex, cacheData.priority);
                    cacheData.startTime = SystemUtil.getServerTimeMillis();
                    cacheData.doneTime = -1;
                    cacheData.fileSize = 0;
                    cacheData.updateTime = SystemUtil.getServerTimeMillis();
                    mBackendService.updateCacheData(cacheData);
                    LogUtil.info(TAG, "delete file and clear database "
                            + " id : " + mProgram.id
                            + "; title = " + mProgram.title
                            + "; episode = " + episodeIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCachingSpaceEmpty() {
        if (AbsMediaPlayer.isWeboxDevice() && mBackendService != null) {
            if (mIsCacheDeleting) {
                LogUtil.info(TAG, "onCachingSpaceEmpty ---------- mIsCacheDeleting = "
                        + mIsCacheDeleting);
                return;
            }
            LogUtil.info(TAG, "onCachingSpaceEmpty ---------- mIsEmptyCacheData = "
                    + mIsEmptyCacheData);
            // delete next program
            if (!mIsEmptyCacheData) {
                VideoPlayerCacheData data = savePreCacheStatus(false);
                if (data != null) {
                    try {
                        mIsCacheDeleting = true;
                        mIsEmptyCacheData = !mBackendService.hasCacheData(data);
                        LogUtil.info(TAG, "deleteNextCacheProgram mIsEmptyCacheData = "
                                + mIsEmptyCacheData);
                        mHandler.sendEmptyMessageDelayed(MSG_CACHE_DELETE_DONE, 2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            LogUtil.info(TAG, "onCachingSpaceEmpty ---------- mIsCacheDeleting = "
                    + mIsCacheDeleting);
        }
    }

    /**
     * Measures the episode's cache folder in MB and marks it done when its priority is 3 or its
     * size exceeds WEBOX_CACHE_SIZE. It sets the download state to 1 when called for a finished
     * download, then saves the record. It returns the record, or null on other devices, with no
     * episode, backend or record, or after an error.
     */
    private VideoPlayerCacheData savePreCacheStatus(boolean isDownloadDone) {
        if (!AbsMediaPlayer.isWeboxDevice()) {
            return null;
        }
        LogUtil.info(TAG, "savePreCacheStatus -----");
        SourceGroup episode = getCurrentEpisode();
        if (episode == null || mBackendService == null) {
            LogUtil.info(TAG, "episode == null : " + (episode == null)
                    + "; mBackendService == null : " + (mBackendService == null));
            return null;
        }

        try {
            VideoPlayerCacheData data = mBackendService.getCacheData(mProgram.id, episode.episode);

            if (data != null) {
                data.fileSize = (float) FileUtil.getFileSizeMb(data.storePath);
                LogUtil.info(TAG, "data.store_path = " + data.storePath
                        + "; data.file_size = " + data.fileSize
                        + "; data.priority = " + data.priority);
                if (data.priority == 3
                        || data.fileSize > VideoPlayerCacheManager.WEBOX_CACHE_SIZE) {
                    data.doneTime = SystemUtil.getServerTimeMillis();
                }
                data.updateTime = SystemUtil.getServerTimeMillis();
                if (isDownloadDone) {
                    data.downloadState = 1;
                }
                mBackendService.updateCacheData(data);

                return data;
            } else {
                LogUtil.info(TAG, "data is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onCachingDownloadFinish() {
        if (AbsMediaPlayer.isWeboxDevice()) {
            LogUtil.info(TAG, "onCachingDownloadFinish -----");
            savePreCacheStatus(true);
        }
    }

    @Override
    public void onVideoFrameRateTooLow() {
        mDecoder = 1;
        mMainView.switchDecoder(mDecoder, R.string.disk_shortage);
        onEventDecoderChanged(mDecoder);
        onEventPause();
        refreshEpisodeHoldData();
    }

    /**
     * Runs ParserManager.parseVideo off the main thread for one source URL. It hands the playlist
     * back to the main looper only if it is still the latest thread.
     */
    final class UrlParseThread extends Thread {
        /**
         * Inside this class the name refers to this field, not the activity's mHandler, so
         * sendResult posts to ResultHandler.
         */
        private ResultHandler mHandler = new ResultHandler();
        private String url;
        private JSONObject result;
        public UrlParseThread(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            // Starts empty, so every failure path sends an empty list, which putResultInPlayer
            // treats as a parse error.
            List<String> resultUrls = new ArrayList<String>();
            if (url != null) {
                // Does nothing when executeUrlParseTask already opened the session.
                VideoActivity.this.onUrlParseSessionStart(url);
                try {
                    JSONObject parseParams = new JSONObject();
                    parseParams.put("context", VideoActivity.this);
                    // Definition, provider and id are read when the thread runs, so they reflect
                    // any change made after the thread was created.
                    parseParams.put("definition", mDefinition);
                    parseParams.put("url", url);
                    parseParams.put("site", mCurrentProvider);
                    parseParams.put("id", mProgramId);
                    parseParams.put("category", mProgram.categoryId);
                    // Clears headers from earlier parses before this parse fills in its own.
                    synchronized (mHeaderMap) {
                        mHeaderMap.clear();
                    }
                    try {
                        VideoActivity.this.onUrlParseEventParseStart();
                        result = ParserManager.parseVideo(VideoActivity.this, parseParams);
                        // when parse failed , get null
                        if (result != null) {

                            // Blank playlist entries are dropped; a missing playlist leaves the
                            // list empty.
                            JSONArray playlist = result.optJSONArray("playlist");
                            if (playlist != null) {
                                for (int i = 0; i < playlist.length(); i++) {
                                    String item = playlist.optString(i);
                                    if (!StringUtil.isBlank(item)) {
                                        resultUrls.add(item);
                                    }
                                }
                            }
                        }
                        // On success it reports a 500 parse result and stores the headers for this
                        // URL. The playlist and any intro and ending times are delivered only if
                        // this is still the latest thread.
                        if (!resultUrls.isEmpty()) {
                            VideoActivity.this.onUrlParseEventParseEnd(500);

                            JSONObject headers = result.optJSONObject("playheaders");
                            LogUtil.info(TAG, "get headers :" + headers);
                            if (!resultUrls.isEmpty() && headers != null) {
                                synchronized (mHeaderMap) {
                                    mHeaderMap.put(url, headers);
                                }
                            }

                            if (equals(mUrlParseThread)) {
                                LogUtil.launchVerbose(TAG, "result url is :" + resultUrls);
                                sendResult(resultUrls);
                            } else {
                                LogUtil.info(TAG, "it is not the same task do nothing ====== ");
                            }

                            if (mDoSkip) {
                                // optInt returns 0 when titles or trailer is missing.
                                int headers_time = result.optInt("titles");
                                int tailers_time = result.optInt("trailer");
                                if (equals(mUrlParseThread)) {
                                    LogUtil.launchVerbose(TAG, "headers == " + headers_time
                                            + " tailers == "+tailers_time);
                                    mMainView.setVideoHeaderAndTailer(headers_time, tailers_time);
                                }
                            }
                            // Returning here skips the empty-result send at the end.
                            return;
                        } else {
                            // No URLs: a 501 parse result is reported and the parse session is
                            // closed.
                            VideoActivity.this.onUrlParseEventParseEnd(501);
                            VideoActivity.this.onUrlParseSessionEnd();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            LogUtil.info(TAG, "set empty result &&&&&&&&&&&&&&&&");
            // An empty result from a superseded thread is dropped, like a successful one.
            if (equals(mUrlParseThread)) {
                sendResult(resultUrls);
            }
        }

        /**
         * A zero delay simply queues the message on the main looper.
         */
        private void sendResult(Object result) {
            Message msg = mHandler.obtainMessage(ResultHandler.MSG_PLAYER, result);
            mHandler.sendMessageDelayed(msg, 0);
        }

        /**
         * Bound to the main looper, so putResultInPlayer runs on the main thread. It passes the
         * thread's own URL as the source, which lets putResultInPlayer reject results for sources
         * that are no longer current.
         */
        final class ResultHandler extends Handler {
           private final static int MSG_PLAYER = 1;

            public ResultHandler() {
                super(Looper.getMainLooper());
            }

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch(msg.what) {
                case MSG_PLAYER:
                    VideoActivity.this.putResultInPlayer((List<String>)msg.obj, url);
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void messageEvent(Map<String, Object> value) {
        if (value == null) {
            return;
        }
        try {
            Object message_type = value.get("message_type");
            if ("parse_statistic".equals(message_type)) {
                onMessageStatistic(value);
            } else if ("plugin_load_error".equals(message_type)) {
                onPluginErrorEvent(value);
            } else if ("need_kill_process".equals(message_type)) {
                onKillProcessEvent(value);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStateChange(Map<String, Object> state) {
        try {
            if (mBackendService == null) {
                return;
            }
            Object session_type = state.get("session_type");
            if (mVideoPlaySessionLive && "video_play".equals(session_type)) {
                Sources sources = getCurrentEpisodeSources();
                if (sources == null) {
                    return;
                }
                state.put("session_id", mVideoPlaySessionId);
                state.put("program_url", sources.source);

                // for decoder change
                state.put("decoder", mDecoder);
                state.put("definition", mDefinition);

                mBackendService.postSessionEvent(state);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards parser statistics only for video_url_parse events while a parse session is live,
     * stamping them with the session id and server time.
     */
    private void onMessageStatistic(Map<String, Object> state) {
        try {
            if (mBackendService == null) {
                return;
            }
            if ("video_url_parse".equals(state.get("session_type")) && mUrlParseSessionLive) {
                state.put("session_id", mUrlParseSessionId);
                state.put("time_stamp", SystemUtil.getServerTimeMillis());
                mBackendService.postSessionEvent(state);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the exact string "true" sets SystemUtil.soFileUpdating; any other value clears it.
     */
    private void onKillProcessEvent(Map<String, Object> vals) {
        try {
            if ("true".equals(vals.get("kill_process"))) {
                SystemUtil.soFileUpdating = true;
            } else {
                SystemUtil.soFileUpdating = false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Uninstalls the plugin named by plugin_tag when it is a String and the plugin service is
     * connected.
     */
    private void onPluginErrorEvent(Map<String, Object> vals) {
        try {
            Object tag = vals.get("plugin_tag");
            if (tag instanceof String && mPluginService != null) {
                mPluginService.uninstall((String) tag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a parse session at most once until onUrlParseSessionEnd. The id joins the program id
     * and server time; for example, "p1" at 123456 ms gives "p1123456". The start event carries
     * program, episode, provider, category, definition and URL, plus basic device info.
     */
    private void onUrlParseSessionStart(String url) {
        try {
            if (mUrlParseSessionLive || mBackendService == null
                    || StringUtil.isBlank(mProgramId) || mProgram == null) {
                return;
            }
            mUrlParseSessionId = mProgramId + SystemUtil.getServerTimeMillis();

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("session_type", "video_url_parse");
            map.put("session_id", mUrlParseSessionId);
            map.put("event_type", "event_session_start");
            map.put("program_id", mProgramId);
            map.put("program_title", mProgram.title);
            map.put("episode", getCurrEpisodeTitle());
            map.put("provider", mCurrentProvider);
            map.put("category", mProgram.categoryId);
            map.put("definition", mDefinition);
            map.put("time_stamp", SystemUtil.getServerTimeMillis());
            map.put("program_url", url);
            StatisticUtils.appendBasicInfo(map);

            mBackendService.postSessionEvent(map);

            mUrlParseSessionLive = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing the session makes every later parse and load event a no-op until a new session
     * starts.
     */
    private void onUrlParseSessionEnd() {
        try {
            if (!mUrlParseSessionLive || mBackendService == null) {
                return;
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("session_type", "video_url_parse");
            map.put("session_id", mUrlParseSessionId);
            map.put("event_type", "event_session_end");
            map.put("time_stamp", SystemUtil.getServerTimeMillis());
            mBackendService.postSessionEvent(map);

            mUrlParseSessionLive = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse start, parse end, load start and load end are sent only inside a live parse session.
     * Callers pass 500 on success and 501 on failure.
     */
    private void onUrlParseEventParseStart() {
        try {
            if (!mUrlParseSessionLive || mBackendService == null) {
                return;
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("session_type", "video_url_parse");
            map.put("session_id", mUrlParseSessionId);
            map.put("event_type", "parse_start");
            map.put("time_stamp", SystemUtil.getServerTimeMillis());
            mBackendService.postSessionEvent(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onUrlParseEventParseEnd(int result) {
        try {
            if (!mUrlParseSessionLive || mBackendService == null) {
                return;
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("session_type", "video_url_parse");
            map.put("session_id", mUrlParseSessionId);
            map.put("event_type", "parse_end");
            map.put("time_stamp", SystemUtil.getServerTimeMillis());
            map.put("parse_result", result);
            mBackendService.postSessionEvent(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onUrlParseEventLoadStart(int decoder) {
        try {
            if (!mUrlParseSessionLive || mBackendService == null) {
                return;
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("session_type", "video_url_parse");
            map.put("session_id", mUrlParseSessionId);
            map.put("event_type", "load_start");
            map.put("decoder", decoder);
            map.put("time_stamp", SystemUtil.getServerTimeMillis());
            mBackendService.postSessionEvent(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onUrlParseEventLoadEnd(int result) {
        try {
            if (!mUrlParseSessionLive || mBackendService == null) {
                return;
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("session_type", "video_url_parse");
            map.put("session_id", mUrlParseSessionId);
            map.put("event_type", "load_end");
            map.put("time_stamp", SystemUtil.getServerTimeMillis());
            map.put("load_result", result);
            mBackendService.postSessionEvent(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens a play session at most once until onVideoPlaySessionEnd. The episode field holds the
     * group's episode number and is left out when there is no current episode.
     */
    private void onVideoPlaySessionStart() {
        try {
            if (mVideoPlaySessionLive || mBackendService == null
                    || StringUtil.isBlank(mProgramId) || mProgram == null) {
                return;
            }

            int episodeIndex = -1;
            SourceGroup group = getCurrentEpisode();
            if (group != null) {
                episodeIndex = group.episode;
            }
            mVideoPlaySessionId = mProgramId + SystemUtil.getServerTimeMillis();

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("session_type", "video_play");
            map.put("session_id", mVideoPlaySessionId);
            map.put("event_type", "event_session_start");
            map.put("time_stamp", SystemUtil.getServerTimeMillis());
            map.put("category", mProgram.categoryId);
            map.put("program_id", mProgramId);
            map.put("program_title", mProgram.title);
            if (episodeIndex >= 0) {
                map.put("episode", episodeIndex);
            }
            StatisticUtils.appendBasicInfo(map);
            mBackendService.postSessionEvent(map);

            mVideoPlaySessionLive = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Called before each new episode parse and on finish and destroy, so each episode gets its own
     * play session.
     */
    private void onVideoPlaySessionEnd() {
        try {
            if (!mVideoPlaySessionLive || mBackendService == null) {
                return;
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("session_type", "video_play");
            map.put("session_id", mVideoPlaySessionId);
            map.put("event_type", "event_session_end");
            map.put("time_stamp", SystemUtil.getServerTimeMillis());
            mBackendService.postSessionEvent(map);

            mVideoPlaySessionLive = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The play events below are sent only inside a live play session. Pause, continue and prepared
     * also need a current source, whose URL they include.
     */
    private void onEventDecoderChanged(int decoder) {
        try {
            if (!mVideoPlaySessionLive || mBackendService == null) {
                return;
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("session_type", "video_play");
            map.put("session_id", mVideoPlaySessionId);
            map.put("event_type", "decoder_change");
            map.put("decoder", decoder);
            map.put("time_stamp", SystemUtil.getServerTimeMillis());
            mBackendService.postSessionEvent(map);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void onEventPause() {
        try {
            if (!mVideoPlaySessionLive || mBackendService == null) {
                return;
            }
            Sources sources = getCurrentEpisodeSources();
            if (sources == null) {
                return;
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("session_type", "video_play");
            map.put("session_id", mVideoPlaySessionId);
            map.put("event_type", "pause");
            map.put("time_stamp", SystemUtil.getServerTimeMillis());
            map.put("program_url", sources.source);
            map.put("definition", mDefinition);
            mBackendService.postSessionEvent(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onEventContinue() {
        try {
            if (!mVideoPlaySessionLive || mBackendService == null) {
                return;
            }
            Sources sources = getCurrentEpisodeSources();
            if (sources == null) {
                return;
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("session_type", "video_play");
            map.put("session_id", mVideoPlaySessionId);
            map.put("event_type", "continue");
            map.put("time_stamp", SystemUtil.getServerTimeMillis());
            map.put("program_url", sources.source);
            map.put("definition", mDefinition);
            mBackendService.postSessionEvent(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onEventPrepared() {
        try {
            if (!mVideoPlaySessionLive || mBackendService == null) {
                return;
            }
            Sources sources = getCurrentEpisodeSources();
            if (sources == null) {
                return;
            }

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("session_type", "video_play");
            map.put("session_id", mVideoPlaySessionId);
            map.put("event_type", "prepared");
            map.put("program_url", sources.source);
            map.put("provider", mCurrentProvider);
            map.put("definition", mDefinition);
            map.put("time_stamp", SystemUtil.getServerTimeMillis());
            map.put("program_duration", mMainView.getDuration());
            mBackendService.postSessionEvent(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onEventError(int error) {
        try {
            if (!mVideoPlaySessionLive || mBackendService == null) {
                return;
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("session_type", "video_play");
            map.put("session_id", mVideoPlaySessionId);
            map.put("event_type", "play_error");
            map.put("error_code", error);
            map.put("time_stamp", SystemUtil.getServerTimeMillis());
            mBackendService.postSessionEvent(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent after every saveStatus, including each position update, so it acts as a heartbeat for
     * the live play session.
     */
    private void onEventSessionLive() {
        try {
            if (!mVideoPlaySessionLive || mBackendService == null) {
                return;
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("session_type", "video_play");
            map.put("session_id", mVideoPlaySessionId);
            map.put("time_stamp", SystemUtil.getServerTimeMillis());
            map.put("event_type", "session_live");
            mBackendService.postSessionEvent(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart(int position, int addend) {
        mHistory.duration = addend;
        mHistory.lastPosition = position;
        uploadOperateVideo(1);
    }

    @Override
    public void onOperate(int action) {
        uploadOperateVideo(action);
    }

    @Override
    public void onSeek(int position, int duration) {
        // when position/duration is illegal don't add bookmark in launcher history
        if (position < 0 || duration <= 0 || duration < position) {
            return;
        }
        mHistory.lastPosition = mHistory.duration * position / duration;

        uploadOperateVideo(3);
    }

    /**
     * A seek (3) is uploaded as the last non-seek operation, or 1 if there was none; for example,
     * after an upload of 2, a seek uploads 2. Any other action becomes the new last operation. The
     * bookmark's episode index and number are refreshed before upload, and nothing is sent without
     * a backend.
     */
    private void uploadOperateVideo(int action) {
        IBackendService service = mBackendService;
        try {
            if (service != null) {
                if (action == 3) {
                    // a seek reports with the last recorded operation
                    action = mLastUploadStatus != 0 ? mLastUploadStatus : 1;
                } else {
                    // record the last video operate
                    mLastUploadStatus = action;
                }
                if (mHistory != null) {
                    mHistory.episodeIndex = mEpisodesIndex;
                    SourceGroup group = getCurrentEpisode();
                    if (group != null) {
                        mHistory.episodeCount = group.episode;
                    }
                }
                mBackendService.uploadBookmark(action, mHistory);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override// OnItemClickListener
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if (mEpisodesIndex != position) {
            parent.setVisibility(View.INVISIBLE);
            switchTo(position);
        }
    }

    /**
     * Sets only the single visible or hide-navigation flag, replacing any other system UI flags.
     */
    private void showOrHideNavigation(boolean show) {
        try {
            if (show) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                LogUtil.debug(TAG, "show navigation");
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                LogUtil.debug(TAG, "hide navigation");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if (visibility != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
            mInnerHandler.sendReplacingDelayed(MSG_HIDE_NAVIGATION, mHideDelayDuration);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.debug(TAG, "onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode);
        if (resultCode == RESULT_OK && requestCode == PLAY_NEXT_REQUEST) {
            if (data != null) {
                if (!data.getBooleanExtra(EXTRA_PLAY_NEXT, true)) {
                    LogUtil.debug(TAG, "Not play next episode, finish this activity >>>>>> ");
                    finish();
                }
            }
        }
    }
}
