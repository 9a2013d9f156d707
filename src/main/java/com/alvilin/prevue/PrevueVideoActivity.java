/*
 * Plays one preview video described by a JSON extra: it picks a primary or backup source, resolves
 * it to playable URLs and drives a video layout with overlay controls. URL resolution runs through
 * the Sources object and, when it asks for it, on a background "parse_thread" handler that calls
 * the parser and posts the URL list back to a main-thread handler; both routes end in
 * putResultInPlayer and play. Empty parse results, parser exceptions and player errors share the
 * counter mParseTime, which bounds retries before a failure screen opens and the activity
 * finishes. Keys, touch gestures, the seek bar and the option menu all feed one main-thread
 * message queue that schedules overlay hiding, seeks and loading notices. Playback milestones go
 * to PrevueStatReporter, and a bound plugin service has its updates paused between onResume and
 * onPause.
 */
package com.alvilin.prevue;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.doule.video.R;
import com.google.gson.Gson;
import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.impl.types.Sources;
import com.alvilin.common.util.DateUtils;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.LoadingSpeed;
import com.alvilin.common.widget.NetworkWarmingDialogFragment;
import com.alvilin.common.widget.VolumeViewVertical;
import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.livevideo.VideoPlayFailActivity;
import com.alvilin.livevideo.WebActivity;
import com.alvilin.livevideo.widget.VideoViewLayout;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.mediacenter.server.MediaCachingServer;
import com.alvilin.plugincenter.livevideo.videoplayer.AbstractVideoPlayer;
import com.alvilin.plugincenter.livevideo.videoplayer.PlayerFactory;
import com.alvilin.plugincenter.parsers.ParserManager;
import com.alvilin.pluginservice.IPluginService;
import com.alvilin.pluginservice.PluginService;
import com.alvilin.prevue.model.PrevueItem;
import com.alvilin.prevue.widget.PrevueVideoMenuLayout;
import com.alvilin.prevue.widget.VideoMenuPopup;
import com.alvilin.videoplayer.players.DefaultVideoPlayer;
import com.alvilin.videoplayer.widget.BottomView;
import com.alvilin.videoplayer.widget.CenterView;
import com.alvilin.videoplayer.widget.CenterView.PlayState;
import com.alvilin.videoplayer.widget.NoticeView;
import com.alvilin.videoplayer.widget.TopView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is the listener for the player, the overlays, the seek bar, the menu, the
 * mobile-network dialog and the caching server, so every callback below lands on this one object
 * and works through its shared fields.
 */
public class PrevueVideoActivity extends AlvilinActivity implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, View.OnClickListener, View.OnKeyListener,
        View.OnSystemUiVisibilityChangeListener, SeekBar.OnSeekBarChangeListener, Sources.ParseListener,
        NetworkWarmingDialogFragment.NetworkWarmingListener, OnStateChangeCallback,
        MediaCachingServer.OnCachingListener, AbstractVideoPlayer.OnPositionChangeListener,
        PrevueVideoMenuLayout.OptionMenuListener {
    private static final String TAG = "PrevueVideoActivity";

    /**
     * Only this code is sent to mParseHandler; the 0x02xx codes go to the main-thread mHandler,
     * where sendUiMessage drops any pending message with the same code before queuing, so each
     * code queued that way stands for at most one pending action.
     */
    private static final int MSG_PARSE_PLAY_URL = 0x0101;
    private static final int MSG_SET_VIDEO_URL = 0x0200;
    private static final int MSG_UPDATE_PREVUE_PROGRESS = 0x0201;
    private static final int MSG_HIDE_TOP_BOTTOM_VIEW = 0x202;
    private static final int MSG_HIDE_CENTER_VIEW = 0x203;
    private static final int MSG_UPDATE_CENTER_VIEW_SEEK_FORWARD = 0x204;
    private static final int MSG_UPDATE_CENTER_VIEW_SEEK_BACKWARD = 0x205;
    private static final int MSG_SHOW_LOADING = 0x206;
    private static final int MSG_HIDE_LOADING = 0x207;
    private static final int MSG_FINISH_ACTIVITY = 0x208;
    private static final int MSG_HIDE_MENU = 0x209;
    private static final int MSG_REFRESH_MENU = 0x20A;
    private static final int MSG_START_PARSE = 0x20B;
    private static final int MSG_HIDE_NAVIGATION = 0x20C;
    private static final int MSG_UPDATE_CENTER_VIEW_PAUSING = 0x20D;
    private static final int MSG_SHOW_TOP_BOTTOM_VIEW = 0x20E;

    /**
     * Delays are in milliseconds; HIDE_TOP_BOTTOM_VIEW_DELAY and VIEW_AUTO_HIDE_DELAY both give 5
     * s of idle time before the overlays or the menu disappear.
     */
    private static final int HIDE_TOP_BOTTOM_VIEW_DELAY = 5000;
    private static final int HIDE_CENTER_VIEW_DELAY = 2000;
    private static final int UPDATE_CENTER_VIEW_DELAY = 50;

    private static final int DELAY_500MS = 500;

    private static final int SHOW_LOADING_DELAY = 5000;

    /**
     * Checked by onError against mParseTime after a post-increment, so values 0, 1 and 2 retry and
     * the fourth error opens the failure screen.
     */
    private static final int MAX_ERROR_RETRY_TIMES = 3;

    private static final int VIEW_AUTO_HIDE_DELAY = 5000;

    private static final int UPDATE_CENTER_VIEW_DELAY_2S = 2000;

    /**
     * Advanced by empty parse results, parser exceptions and player errors other than
     * ERROR_NO_DISPLAY; it starts at 0 and is compared with MAX_PARSE_TIME or
     * MAX_ERROR_RETRY_TIMES, both 3, so parse and playback failures draw on one budget.
     */
    private int mParseTime = 0;

    private static final int MAX_PARSE_TIME = 3;

    /**
     * Starts at SURFACE_AUTO, is changed only by onRatioChange and is pushed both to the video
     * layout and, through refreshMenu, to the menu data.
     */
    private int mRatio = AbstractVideoPlayer.SURFACE_AUTO;
    /**
     * onDecoderChange treats 1 as hardware decoding; onCreate replaces this value with the
     * launcher setting only when soft decoding is supported, otherwise it stays 1.
     */
    private int mDecoder = 1;

    /**
     * Filled from mSources.supportHardDecoder and passed to the menu under "showDecoder" by
     * refreshMenu.
     */
    private boolean mIsShowDecoder;
    private TopView mTopView;
    private CenterView mCenterView;
    private BottomView mBottomView;
    private LoadingSpeed mLoadingView;
    private NoticeView mNoticeView;
    private VolumeViewVertical mVolumeView;
    private Sources mSources;
    /**
     * Reused for every refresh; refreshMenu overwrites its three keys and hands the same map to
     * the menu again.
     */
    private Map<String, Object> mMenuData = new HashMap<String, Object>();

    private VideoMenuPopup mMenu;
    private PrevueItem mPrevue;

    private VideoViewLayout mVideoViewLayout;

    /**
     * Last known playback position in milliseconds; play and onDecoderChange pass a position as
     * the history position, so a reload resumes there instead of at the start.
     */
    private int mCurrentPosition = 0;
    /**
     * Holds the source page string until putResultInPlayer replaces it with the first resolved
     * stream URL; parseUrl does nothing while it is null.
     */
    private String mCurrentPlaying = null;

    /**
     * Cleared at the start of each parseUrl run and then filled with the parser's "playheaders"
     * object under the mCurrentPlaying key of that moment.
     */
    private HashMap<String, JSONObject> mHeaderMap = new HashMap<String, JSONObject>();

    /**
     * True until onPrepared; while it is true, arrow keys, Enter, key-up forwarding and
     * playOrPause do nothing.
     */
    private boolean mIsLoading = true;
    /**
     * The user's pause choice; onPrepared and play read it, so a video paused before a reparse or
     * decoder switch stays paused after the reload.
     */
    private boolean mIsPaused = false;
    private boolean mIsSeeking = false;
    /**
     * Set when the caching server reports 100 percent or a finished download; while true,
     * MSG_SHOW_LOADING passes false as the first argument of mLoadingView.show.
     */
    private boolean mCachingDownloadFinish = false;
    /**
     * Set only by onOkClick; until then onStart does not start parsing on a mobile network, and
     * onResume shows the warning dialog again.
     */
    private boolean mPlayOnMobileNetwork = false;

    private GestureDetector mGestureDetector;
    private PrevueStatReporter mStatistic;

    /**
     * Stays 0 until initBottomView runs after onPrepared; onStop passes it to reportPlayDuration,
     * so a video that never prepared is reported with 0.
     */
    private long mDuration;

    /**
     * Null until the binding connects and again after a disconnect; both try helpers check for
     * null before calling it.
     */
    private IPluginService mPluginService;

    /**
     * Binding completes asynchronously, so onResume may run before the service exists; pausing
     * here on connect covers that case.
     */
    private ServiceConnection mPluginConnection = new ServiceConnection() {

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            mPluginService = null;
        }

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            mPluginService = IPluginService.Stub.asInterface(service);
            tryPausePluginUpdate();
        }
    };

    /**
     * Stat calls need the backend service, so the click and session-start reports are made once it
     * is bound; any exception is printed and swallowed, so a reporting failure never stops
     * playback.
     */
    @Override
    protected void onBindBackendService() {
        try {
            Log.v(TAG, "bind backend service success");
            // Upgrades are paused while this activity is bound and resumed in
            // onUnbindBackendService.
            if (mUpgradeService != null) {
                mUpgradeService.pauseUpgrade();
            }

            if (mStatistic != null) {
                mStatistic.reportPrevuePlayClick(mBackendService, mPrevue);
                mStatistic.reportSessionStart(mBackendService, mDecoder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onUnbindBackendService() {
        try {
            Log.v(TAG, "unbind backend service");
            if (mUpgradeService != null) {
                mUpgradeService.resumeUpgrade();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throwable is caught so a failing remote call only prints a trace; this runs on connect and
     * on every onResume.
     */
    private void tryPausePluginUpdate() {
        if (mPluginService != null) {
            try {
                mPluginService.pauseUpdate();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Paired with tryPausePluginUpdate; onPause calls it so updates resume whenever the activity
     * leaves the foreground.
     */
    private void tryResumePluginUpdate() {
        if (mPluginService != null) {
            try {
                mPluginService.resumeUpdate();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running; onDestroy unbinds it.
     */
    private void bindPluginService() {
        Intent service = new Intent(this, PluginService.class);
        bindService(service, mPluginConnection, BIND_AUTO_CREATE);
    }

    /**
     * Builds the views, the parse thread, the item and its Sources, the decoder choice, the menu
     * and the video listeners, then binds the plugin service; the actual URL parse starts in
     * onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window win = getWindow();
        // The screen stays on while this window is shown, so a playing preview does not dim or
        // sleep.
        win.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.layout_prevue_video);

        mStatistic = new PrevueStatReporter(this);

        mTopView = (TopView) findViewById(R.id.overlay_top);
        mCenterView = (CenterView) findViewById(R.id.overlay_center);
        mBottomView = (BottomView) findViewById(R.id.overlay_bottom);
        mLoadingView = (LoadingSpeed) findViewById(R.id.layout_status);
        mVolumeView = (VolumeViewVertical) findViewById(R.id.volume_view);

        mBottomView.setOnSeekBarChangeListener(this);
        mTopView.setListener(this);
        mCenterView.setListener(this);

        mNoticeView = (NoticeView) findViewById(R.id.notice_view);

        // menu
        mMenu = new VideoMenuPopup(this);

        // Shown before anything else so the user sees parsing progress; showLoading skips this
        // while the center view is visible.
        showLoading(R.string.prevue_parsing_url);

        mGestureDetector = new GestureDetector(new GestureListener());
        // parseUrl runs on this thread so the parser call stays off the main thread; onDestroy
        // quits its looper.
        HandlerThread thread = new HandlerThread("parse_thread");
        thread.start();
        mParseHandler = new ParseHandler(thread.getLooper());

        Intent intent = getIntent();
        // The extra carries the item as JSON text; Gson returns null for a missing extra, which
        // leads to the early finish below.
        String json = intent.getStringExtra("intent.extra.EXTRA_PREVUE");
        Gson gson = new Gson();
        mPrevue = gson.fromJson(json, PrevueItem.class);

        if (mPrevue == null) {
            LogUtil.info(TAG, "mPrevue is null = " + (mPrevue == null));
            // Android skips onStart, onResume, onPause and onStop when finish is called inside
            // onCreate and goes straight to onDestroy, which null-checks what it touches.
            finish();
            return;
        }

        // getSourceJson returns null when the primary source is not valid JSON, which sends
        // control to the backup path with method 0.
        JSONObject jsonObject = getSourceJson(mPrevue.getPrimarySource());
        int method;
        AbstractVideoPlayer player;
        // The primary source is tried only when it names a parse method; PlayerFactory may still
        // return null for that method.
        if (jsonObject != null && !jsonObject.isNull("episode_parse_method")) {
            method = jsonObject.optInt("episode_parse_method");
            player = PlayerFactory.createPlayer(this, method);
        } else {
            player = null;
            method = 0;
        }

        // fall back to the backup source when the primary one can't be played
        if (player == null || (player instanceof DefaultVideoPlayer && method != 0)) {
            // jsonObject is replaced even when the backup fails to parse, and then the null check
            // below finishes the activity; a backup without episode_parse_method gives method 0
            // through optInt.
            jsonObject = getSourceJson(mPrevue.getBackupSource());
            if (jsonObject != null) {
                method = jsonObject.optInt("episode_parse_method");
            }
        }

        if (jsonObject == null) {
            LogUtil.info(TAG, "jsonObject is null = " + (jsonObject == null));
            finish();
            return;
        }

        // parseArgs fills the Sources fields that later code reads: source, site and
        // alvilin_definition.
        mSources = PlayerFactory.getSources(method);
        mSources.parseArgs(jsonObject);
        mPrevue.setDefinition(mSources.alvilin_definition);

        mIsShowDecoder = mSources.supportHardDecoder();
        // The saved launcher decoder is honoured only when soft decoding is available; otherwise
        // the decoder is forced to 1.
        if (AbsMediaPlayer.isSupportSoftDecode()) {
            mDecoder = LauncherSettings.getVideoDecoder(this);
        } else {
            mDecoder = 1;
        }

        // Fills the menu data before the menu gets its listeners, so the first time the menu opens
        // it shows the current ratio and decoder.
        refreshMenu();

        mMenu.setOptionMenuListener(this);
        mMenu.setOnKeyListener(this);

        updateTopView(mPrevue.getTitle(), mSources.source);

        mVideoViewLayout = (VideoViewLayout) findViewById(R.id.video_view_layout);
        mVideoViewLayout.setRatio(mRatio);
        // set event listeners.
        mVideoViewLayout.setOnPreparedListener(this);
        mVideoViewLayout.setOnErrorListener(this);
        mVideoViewLayout.setOnCompletionListener(this);
        mVideoViewLayout.setOnSeekCompleteListener(this);
        mVideoViewLayout.setOnBufferingUpdateListener(this);
        mVideoViewLayout.setOnCachingListener(this);
        mVideoViewLayout.setOnStateChangeCallback(this);

        // Starts as the source page string so that parseUrl, which needs a non-null value, has
        // something to resolve.
        mCurrentPlaying = mSources.source;
        showOrHideNavigation(false);

        bindPluginService();
    }

    /**
     * Parses the source string and overwrites a fixed set of keys with zeros and empty strings. It
     * returns null when the string is not valid JSON; if a put fails after parsing, the partly
     * changed object is still returned.
     */
    private JSONObject getSourceJson(String source) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(source);
            jsonObject.put("episode", 0);
            jsonObject.put("qq_tailer", 0);
            jsonObject.put("poster", "");
            jsonObject.put("vip", 0);
            jsonObject.put("intro", "");
            jsonObject.put("index_page", "");
            jsonObject.put("qq_header", 0);
            jsonObject.put("logo", "");
            jsonObject.put("alvilin_definition_str", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Copies the current ratio, decoder and decoder-support flag into the shared map and hands it
     * to the menu; onCreate and MSG_REFRESH_MENU call it.
     */
    private void refreshMenu() {
        mMenuData.put("ratio", mRatio);
        mMenuData.put("decoder", mDecoder);
        mMenuData.put("showDecoder", mIsShowDecoder);
        mMenu.setData(mMenuData);
    }

    /**
     * onStop stops the player, so every start, including a return from the source web page, parses
     * again; on mobile data it waits for the dialog's OK instead.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!SystemUtil.isMobileNetwork(this) || mPlayOnMobileNetwork) {
            executeUrlParseTask();
        }
    }

    /**
     * The menu's auto-hide timer is restarted after a resume, and the non-cancelable warning
     * reappears on every resume until the user accepts mobile data.
     */
    @Override
    protected void onResume() {
        super.onResume();
        tryPausePluginUpdate();
        if (mMenu.isShowing()) {
            sendUiMessage(MSG_HIDE_MENU, VIEW_AUTO_HIDE_DELAY);
        }

        if (SystemUtil.isMobileNetwork(this) && !mPlayOnMobileNetwork) {
            showOnMobileNetworkWarming();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoViewLayout.pause();
        // The position is saved only when it is above 0, so a player that already reports 0 does
        // not wipe a good resume point.
        if (mVideoViewLayout.getCurrentPosition() > 0) {
            mCurrentPosition = (int) mVideoViewLayout.getCurrentPosition();
        }
        tryResumePluginUpdate();
    }

    /**
     * Non-cancelable, so the user must choose, which leads to either onOkClick or onCancelClick.
     */
    private void showOnMobileNetworkWarming() {
        NetworkWarmingDialogFragment fragment = new NetworkWarmingDialogFragment();
        fragment.setCancelable(false);
        fragment.show(getFragmentManager(), TAG);
    }

    private void updateTopView(String name, String source) {
        if (mTopView != null) {
            mTopView.setTitleName(name);
            mTopView.setSource(source);
        }
    }

    /**
     * Sets up the seek bar from the saved position and the prepared duration and records that
     * duration in mDuration, which slideSeek needs.
     */
    private void initBottomView() {
        if (mBottomView != null && mVideoViewLayout != null) {
            mBottomView.initVideoProgressSeekBar(mCurrentPosition, mVideoViewLayout.getDuration());
            mDuration = mVideoViewLayout.getDuration();
        }
    }

    /**
     * Stopping here is why onStart parses again; the session-end and duration reports are sent
     * each time the activity stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mVideoViewLayout.stop();

        if (mStatistic != null) {
            mStatistic.reportSessionEnd(mBackendService);
            mStatistic.reportPlayDuration(mBackendService, mDuration);
        }
    }

    /**
     * Releases the player, closes the loading view and menu, clears both handlers and quits the
     * parse looper; mHandler and mParseHandler become null so later callbacks, including results
     * from the parse thread, find null and do nothing.
     */
    @Override
    protected void onDestroy() {
        try {
            if (mVideoViewLayout != null) {
                mVideoViewLayout.release();
            }
            if (mLoadingView != null) {
                mLoadingView.hide(true, true);
                mLoadingView.exit();
            }

            if (mMenu != null) {
                mMenu.dismiss();
            }

            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }

            if (mParseHandler != null) {
                mParseHandler.removeCallbacksAndMessages(null);
                mParseHandler.getLooper().quit();
                mParseHandler = null;
            }
            // unbindService throws when the connection was never bound, as after an early finish
            // in onCreate; the surrounding catch absorbs that.
            unbindService(mPluginConnection);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Stops and releases the player before finishing so sound ends at once; onDestroy then calls
     * release again on the same layout.
     */
    @Override
    public void finish() {
        if (mVideoViewLayout != null) {
            mVideoViewLayout.stop();
            mVideoViewLayout.release();
        }
        super.finish();
        LogUtil.info(TAG, "finishing >>>>>> ");
    }

    /**
     * Back finishes; Menu toggles the menu and still reaches super; arrows seek only after prepare
     * and outside ads; volume keys use the custom volume view unless system volume is in use;
     * Enter and center toggle playback.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.info(TAG, "onKeyDown, event = " + event.getAction() + ", keyCode = " + keyCode);
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            finish();
            return true;
        case KeyEvent.KEYCODE_MENU:
            showOrHideMenu();
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            if (!mIsLoading && !mVideoViewLayout.isAdPlaying()) {
                // The center text is updated 50 ms later, after mBottomView.onKeyDown below has
                // moved the seek bar, so getCurrentPosition reads the new progress.
                sendUiMessage(MSG_UPDATE_CENTER_VIEW_SEEK_FORWARD, UPDATE_CENTER_VIEW_DELAY);
                if (mVideoViewLayout.isPaused()) {
                    // When paused, the center view returns to the pause icon after 2 s instead of
                    // hiding, because the pause controls must stay on screen.
                    sendUiMessage(MSG_UPDATE_CENTER_VIEW_PAUSING, UPDATE_CENTER_VIEW_DELAY_2S);
                } else {
                    sendUiMessage(MSG_HIDE_CENTER_VIEW, HIDE_CENTER_VIEW_DELAY);
                }
                setViewVisibility(mTopView, View.VISIBLE);
                setViewVisibility(mBottomView, View.VISIBLE);
                sendUiMessage(MSG_HIDE_TOP_BOTTOM_VIEW, HIDE_TOP_BOTTOM_VIEW_DELAY);
                return mBottomView.onKeyDown(keyCode, event);
            }
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            if (!mIsLoading && !mVideoViewLayout.isAdPlaying()) {
                sendUiMessage(MSG_UPDATE_CENTER_VIEW_SEEK_BACKWARD, UPDATE_CENTER_VIEW_DELAY);
                if (mVideoViewLayout.isPaused()) {
                    sendUiMessage(MSG_UPDATE_CENTER_VIEW_PAUSING, UPDATE_CENTER_VIEW_DELAY_2S);
                } else {
                    sendUiMessage(MSG_HIDE_CENTER_VIEW, HIDE_CENTER_VIEW_DELAY);
                }
                setViewVisibility(mTopView, View.VISIBLE);
                setViewVisibility(mBottomView, View.VISIBLE);
                sendUiMessage(MSG_HIDE_TOP_BOTTOM_VIEW, HIDE_TOP_BOTTOM_VIEW_DELAY);
                return mBottomView.onKeyDown(keyCode, event);
            }
            break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_MUTE:
        case KeyEvent.KEYCODE_VOLUME_MUTE:
            // With system volume in use the key falls through to super, so the platform handles
            // it.
            if (!mVolumeView.isUseSystemVolume()) {
                return mVolumeView.onKeyDown(keyCode, event);
            }
            break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            // playOrPause returns false while loading, so the key is then left unconsumed.
            return playOrPause();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opening the menu also starts its 5 s auto-hide timer; closing it leaves any pending hide
     * message to find the menu already dismissed.
     */
    private void showOrHideMenu() {
        if (mMenu.isShowing()) {
            mMenu.dismiss();
        } else {
            mMenu.showAtCenter(mVideoViewLayout);
            sendUiMessage(MSG_HIDE_MENU, VIEW_AUTO_HIDE_DELAY);
        }
    }

    /**
     * After prepare every key-up goes to the bottom view, which ends the seek started by the
     * matching key-down.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!mIsLoading && mBottomView != null) {
            return mBottomView.onKeyUp(keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Pausing cancels the hide timers and shows all overlays so they stay while paused; resuming
     * hides them and schedules hides 500 ms later. Returns false while the video is still loading.
     */
    private boolean playOrPause() {
        if (!mIsLoading) {
            if (mVideoViewLayout.isPlaying()) {
                removeUiMessage(MSG_HIDE_CENTER_VIEW);
                removeUiMessage(MSG_HIDE_TOP_BOTTOM_VIEW);
                mVideoViewLayout.pause();
                mCenterView.setSeekPosition("");
                mCenterView.setCurrentPlayState(PlayState.PAUSING);
                // Refreshes the seek bar to the exact pause position so the paused overlay shows
                // where playback stopped.
                mBottomView.initVideoProgressSeekBar((int) mVideoViewLayout.getCurrentPosition(), mVideoViewLayout.getDuration());
                setControlUiVisible(View.VISIBLE);
                mIsPaused = true;
            } else {
                mIsPaused = false;
                mCenterView.setCurrentPlayState(PlayState.PLAYING);
                mVideoViewLayout.start();
                setControlUiVisible(View.INVISIBLE);
                sendUiMessage(MSG_HIDE_CENTER_VIEW, DELAY_500MS);
                sendUiMessage(MSG_HIDE_TOP_BOTTOM_VIEW, DELAY_500MS);
            }
            return true;
        }
        return false;
    }

    private void setControlUiVisible(int visibility) {
        setViewVisibility(mTopView, visibility);
        setViewVisibility(mCenterView, visibility);
        setViewVisibility(mBottomView, visibility);
    }

    /**
     * Null-safe and changes visibility only when it differs, so repeated calls cause no extra
     * layout work.
     */
    private void setViewVisibility(View v, int visibility) {
        if (v != null && v.getVisibility() != visibility) {
            v.setVisibility(visibility);
        }
    }

    /**
     * Does nothing while the center view is visible, so the two views never overlap;
     * executeUrlParseTask passes -1 as textId.
     */
    private void showLoading(int textId) {
        if (mLoadingView != null && mCenterView != null && mCenterView.getVisibility() != View.VISIBLE) {
            mLoadingView.show(true, textId, -1, false, 0);
        }
    }

    private void hideLoadingView() {
        if (mLoadingView != null) {
            mLoadingView.hide();
        }
    }

    /**
     * parseUrl calls this from the parse thread; the finish is posted to the main handler with no
     * delay so it runs there after the failure screen has been started. The isFinishing check
     * stops a second failure screen.
     */
    private void showErrorMessage() {
        if (isFinishing()) {
            return;
        }

        Intent intent = new Intent(this, VideoPlayFailActivity.class);
        intent.putExtra("episodeCurrentIndex", "1");
        intent.putExtra("episodeNextIndex", "1");
        intent.putExtra("episodeTotalCount", 1);
        startActivity(intent);
        sendUiMessage(MSG_FINISH_ACTIVITY, 0);
    }

    /**
     * Positions outside 0 to the duration are ignored, so with a 120000 ms video a request for
     * 130000 changes nothing; accepted seeks also move the seek bar.
     */
    private void seekTo(int position) {
        LogUtil.info(TAG, "updatePrevueProgress, position : " + position);
        if (position >= 0 && mVideoViewLayout != null && position <= mVideoViewLayout.getDuration()) {
            mVideoViewLayout.seekTo(position);
            mBottomView.setVideoSeekbarCurrent(position);
            mCurrentPosition = position;
        }
    }

    /**
     * Maps seek bar progress to a time string: duration 600000 ms, progress 250 of max 1000 gives
     * 150000 ms, formatted from 150 s. The 1L keeps a 2-hour video at 7200000 times 1000 from
     * overflowing int. Returns an empty string when the max is 0.
     */
    private String getCurrentPosition() {
        if (mBottomView != null && mBottomView.getSeekbarMax() != 0) {
            int curSeekPosition = (int) (1L * mVideoViewLayout.getDuration() * mBottomView.getProgress()
                    / mBottomView.getSeekbarMax());
            return DateUtils.formatSeconds(curSeekPosition / 1000);
        }
        return "";
    }

    /**
     * Runs on the main thread, both at start and on every retry; this activity is passed to the
     * Sources callbacks as the listener, and the background parse is queued only when Sources asks
     * for it.
     */
    private void executeUrlParseTask() {
        showLoading(-1);

        mSources.onPrepare(this);
        mSources.onParseUrl(this);
        if (mSources.needParseUrl()) {
            // sendParseMessage drops a parse request that is still pending, so repeated retries
            // queue at most one parse.
            sendParseMessage(MSG_PARSE_PLAY_URL, 0);
        }
    }

    /**
     * Runs on the parse thread: builds the parser parameters, collects the non-blank URLs from
     * "playlist", stores "playheaders" and posts the list to the main handler as
     * MSG_SET_VIDEO_URL, or schedules a retry.
     */
    private void parseUrl() {
        LogUtil.info(TAG, "use non plugin parser parse video url >>>>>> ");
        List<String> urlList = new ArrayList<String>();

        String source = mCurrentPlaying;
        try {
            if (source != null) {
                JSONObject params = new JSONObject();
                // The activity itself travels inside the parameter object as "context" so the
                // parser receives a Context.
                params.put("context", this);
                params.put("definition", mSources.alvilin_definition);
                params.put("url", mSources.source);
                params.put("site", mSources.site);
                params.put("id", mPrevue.getPrevueId());
                params.put("category", mPrevue.getCategoryId());

                // Cleared before each parse so headers from an earlier attempt do not stay under
                // an old key.
                mHeaderMap.clear();
                try {
                    JSONObject jso = ParserManager.parseVideo(this, params);

                    if (jso != null) {
                        JSONArray jsa = jso.optJSONArray("playlist");
                        if (jsa != null) {
                            for (int i = 0; i < jsa.length(); i++) {
                                String url = jsa.optString(i);
                                if (!StringUtil.isBlank(url)) {
                                    urlList.add(url);
                                }
                            }
                        }
                    }

                    // A non-empty list implies jso was non-null, so the optJSONObject call cannot
                    // hit null here.
                    if (!urlList.isEmpty()) {
                        JSONObject headers = jso.optJSONObject("playheaders");
                        LogUtil.info(TAG, "get headers :" + headers);

                        if (!urlList.isEmpty() && headers != null) {
                            mHeaderMap.put(mCurrentPlaying, headers);
                        }

                        // mHandler is null after onDestroy, and then the resolved list is dropped.
                        if (mHandler != null) {
                            Message message = mHandler.obtainMessage(MSG_SET_VIDEO_URL, urlList);
                            mHandler.sendMessage(message);
                        }
                    } else {
                        // With MAX_PARSE_TIME 3, empty results at counts 0, 1 and 2 each retry
                        // after 200 ms through MSG_START_PARSE, and the fourth empty result opens
                        // the failure screen.
                        if (mParseTime < MAX_PARSE_TIME) {
                            LogUtil.info(TAG, "parse ERROR!!! mErrorCount = " + mParseTime + ", retry >>>>>> ");
                            mParseTime++;
                            sendUiMessage(MSG_START_PARSE, 200);
                        } else {
                            LogUtil.info(TAG, "parse ERROR!!! mErrorCount = " + mParseTime);
                            showErrorMessage();
                        }
                    }
                } catch (Exception e) {
                    // An exception from the parser is logged and handled like an empty result.
                    e.printStackTrace();
                    if (mParseTime < MAX_PARSE_TIME) {
                        mParseTime++;
                        sendUiMessage(MSG_START_PARSE, 200);
                    } else {
                        showErrorMessage();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the first non-blank URL. Otherwise it schedules a retry while mParseTime is below
     * MAX_PARSE_TIME. This path advances the count on each retry.
     */
    public void putResultInPlayer(List<String> urls, String source) {
        String url = null;
        if (urls != null) {
            for (String opUrl : urls) {
                if (!StringUtil.isBlank(opUrl)) {
                    url = opUrl;
                    break;
                }
            }
        }

        LogUtil.launchVerbose(TAG, "putResultInPlayer result : " + urls);
        // A list with only blank entries leaves url null and takes the retry path like a missing
        // list.
        if (!StringUtil.isBlank(url)) {
            mNoticeView.showNoticeText(getString(R.string.loading_video));
            // From here mCurrentPlaying holds the stream URL, so a decoder change reloads it
            // directly without another parse.
            mCurrentPlaying = url;
            LogUtil.launchVerbose(TAG, "!!!!!!!!!!!!!!!putResultInPlayer currentPlaying : " + mCurrentPlaying);
            play();
        } else {
            LogUtil.info(TAG, "parse failed : mParseTime = " + mParseTime);
            if (mParseTime < MAX_PARSE_TIME) {
                mParseTime++;
                sendUiMessage(MSG_START_PARSE, 200);
            } else {
                mNoticeView.showNoticeText(getString(R.string.parse_failed));
                showErrorMessage();
            }
        }
    }

    /**
     * Loads mCurrentPlaying into the layout at the saved position with the chosen decoder,
     * restores the paused or playing overlay state and marks the start for statistics. The loading
     * view is hidden even when there is no URL to play.
     */
    private void play() {
        if (mCurrentPlaying != null && mCurrentPlaying.length() != 0) {
            mVideoViewLayout.setHistoryPlayPostion(mCurrentPosition);
            mVideoViewLayout.setDecoderType(mDecoder);
            mVideoViewLayout.setVideoUri(mCurrentPlaying, mSources, 0);

            // A reload while paused keeps the paused look: no loading view, the pause icon and
            // both bars visible.
            if (mIsPaused) {
                sendUiMessage(MSG_HIDE_LOADING, 0);
                sendUiMessage(MSG_UPDATE_CENTER_VIEW_PAUSING, 0);
                sendUiMessage(MSG_SHOW_TOP_BOTTOM_VIEW, 0);
            } else {
                // Overlays left visible from before the reload are hidden on the normal timers.
                if (mTopView.getVisibility() == View.VISIBLE || mBottomView.getVisibility() == View.VISIBLE) {
                    sendUiMessage(MSG_HIDE_TOP_BOTTOM_VIEW, HIDE_TOP_BOTTOM_VIEW_DELAY);
                }
                if (mCenterView.getVisibility() == View.VISIBLE) {
                    sendUiMessage(MSG_HIDE_CENTER_VIEW, UPDATE_CENTER_VIEW_DELAY_2S);
                }
            }

            if (mStatistic != null) {
                mStatistic.markStart();
            }
        }
        sendUiMessage(MSG_HIDE_LOADING, 0);
    }

    /**
     * Runs on the main looper and owns every view change; onDestroy clears its queue and sets it
     * to null.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SET_VIDEO_URL:
                @SuppressWarnings("unchecked")
                List<String> urls = (List<String>) msg.obj;
                putResultInPlayer(urls, mCurrentPlaying);
                showLoading(R.string.prevue_loading_video);
                break;
            // arg1 is the target time in milliseconds computed by onProgressChanged.
            case MSG_UPDATE_PREVUE_PROGRESS:
                seekTo(msg.arg1);
                break;
            case MSG_HIDE_TOP_BOTTOM_VIEW:
                mTopView.setVisibility(View.INVISIBLE);
                mBottomView.setVisibility(View.INVISIBLE);
                break;
            case MSG_HIDE_CENTER_VIEW:
                mCenterView.setVisibility(View.INVISIBLE);
                break;
            // Reads the seek bar, not the player, so the text shows the target the user is moving
            // to.
            case MSG_UPDATE_CENTER_VIEW_SEEK_FORWARD: {
                    mCenterView.showCurrentPlayState(PlayState.SEEK_FORWARD);
                    String curSeekPosition = getCurrentPosition();
                    mCenterView.setSeekPosition(getResources().getString(R.string.seek_forward_to_pos, curSeekPosition));
                }
                break;
            case MSG_UPDATE_CENTER_VIEW_SEEK_BACKWARD: {
                    mCenterView.showCurrentPlayState(PlayState.SEEK_BACK);
                    String curSeekPosition = getCurrentPosition();
                    mCenterView.setSeekPosition(getResources().getString(R.string.seek_forward_to_pos, curSeekPosition));
                }
                break;
            // Shown only when the center view is hidden and the video is not paused; it hides
            // itself after VIEW_AUTO_HIDE_DELAY.
            case MSG_SHOW_LOADING:
                if (mLoadingView != null && mCenterView != null && mCenterView.getVisibility() != View.VISIBLE
                        && !mVideoViewLayout.isPaused()) {
                    boolean showNav = !mCachingDownloadFinish && mVideoViewLayout.isInPlaybackState();
                    mLoadingView.show(showNav, R.string.video_pause_message,
                            R.string.video_switch_decode_message, true, VIEW_AUTO_HIDE_DELAY);
                }
                break;
            case MSG_HIDE_LOADING:
                if (mLoadingView != null && mLoadingView.getVisibility() == View.VISIBLE) {
                    mLoadingView.hide(true, true);
                }
                break;
            case MSG_FINISH_ACTIVITY:
                finish();
                break;
            case MSG_HIDE_MENU:
                if (mMenu != null && mMenu.isShowing()) {
                    mMenu.dismiss();
                }
                break;
            case MSG_REFRESH_MENU:
                refreshMenu();
                break;
            // Restarts the whole parse chain on the main thread, which queues the background parse
            // again when Sources asks for it.
            case MSG_START_PARSE:
                executeUrlParseTask();
                break;
            case MSG_HIDE_NAVIGATION:
                showOrHideNavigation(false);
                break;
            case MSG_UPDATE_CENTER_VIEW_PAUSING:
                mCenterView.showCurrentPlayState(PlayState.PAUSING);
                mCenterView.setSeekPosition("");
                break;
            case MSG_SHOW_TOP_BOTTOM_VIEW: {

                    if (mTopView.getVisibility() != View.VISIBLE) {
                        mTopView.setVisibility(View.VISIBLE);
                    }
                    if (mBottomView.getVisibility() != View.VISIBLE) {
                        mBottomView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Accepting sets the flag that stops further warnings on resume and lets later onStart calls
     * parse, then starts parsing now.
     */
    @Override
    public void onOkClick(DialogFragment dialog) {
        mPlayOnMobileNetwork = true;
        executeUrlParseTask();
    }

    @Override
    public void onCancelClick(DialogFragment dialog) {
        finish();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        LogUtil.info(TAG, "onSeekComplete");
        mIsSeeking = false;
    }

    /**
     * A preview plays once, so reaching the end closes the activity.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtil.info(TAG, "onCompletion");
        finish();
    }

    /**
     * Under MediaPlayer's OnErrorListener contract, returning true marks the error handled; false
     * would lead to onCompletion and so to finish.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtil.info(TAG, "onError, error type = " + what + ", extra = " + extra);
        if (mStatistic != null) {
            mStatistic.reportPlayError(mBackendService, what);
        }

        // ERROR_NO_DISPLAY only hides and re-shows the video view. It causes no reparse and leaves
        // mParseTime alone.
        if (what == AbstractVideoPlayer.ERROR_NO_DISPLAY) {
            mVideoViewLayout.setVideoViewVisibility(View.GONE);
            mVideoViewLayout.setVideoViewVisibility(View.VISIBLE);
        } else {
            // The post-increment compares the old count: 0, 1 and 2 restart the parse and become
            // 1, 2 and 3, and a count of 3 opens the failure screen.
            if (mParseTime++ < MAX_ERROR_RETRY_TIMES) {
                sendUiMessage(MSG_START_PARSE, 0);
                mNoticeView.setNoticeText(getString(R.string.reconnecting));
            } else {
                showErrorMessage();
            }
        }

        return true;
    }

    /**
     * Clears mIsLoading so keys work, starts or stays paused according to mIsPaused, and sets up
     * the seek bar, which also sets mDuration for slideSeek.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        LogUtil.info(TAG, "onPrepared");
        if (mStatistic != null && mVideoViewLayout != null) {
            mStatistic.reportPrepared(mBackendService, mSources, (int)mVideoViewLayout.getDuration());
        }

        hideLoadingView();
        mIsLoading = false;

        if (mIsPaused) {
            mVideoViewLayout.pause();
        } else {
            mVideoViewLayout.start();
        }

        initBottomView();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Negative values are signals, not percentages. SHOW_LOADING shows the loading notice after
        // 1 s and HIDE_LOADING cancels it, so a stall shorter than that never shows it.
        if (percent == AbstractVideoPlayer.SHOW_LOADING) {
            Log.i(TAG, "show loading notice in onBufferingUpdate()");
            sendUiMessage(MSG_SHOW_LOADING, 1000);
        } else if (percent == AbstractVideoPlayer.HIDE_LOADING) {
            removeUiMessage(MSG_SHOW_LOADING);
            sendUiMessage(MSG_HIDE_LOADING, 0);
        } else if (percent == AbstractVideoPlayer.HIDE_PROGESS_TEXT) {
            if (!AbsMediaPlayer.isWeboxDevice()) {
                mCenterView.disableLoadText();
            }
        } else if (percent == AbstractVideoPlayer.CALCULATE_DOWNLOAD_SPEED) {
            Log.v(TAG, "calculte download speed from network interface");
            mLoadingView.setCalculateMode(true);
            mCenterView.setCalculateMode(true);
        } else if (percent == AbstractVideoPlayer.NOT_CALCULATE_DOWNLOAD_SPEED) {
            mLoadingView.setCalculateMode(true);
            mCenterView.setCalculateMode(false);
        }
    }

    @Override
    public void onPositionChanged(int position, int duration) {
        LogUtil.info(TAG, "onPositionChanged, position = " + position + ", duration = " + duration);
    }

    /**
     * Only user drags seek. The progress maps to time, for example duration 90000 ms with progress
     * 300 of 1000 gives 27000 ms. Each change cancels the pending seek and queues a new one 500 ms
     * later, so only the last value of a drag is played; the bar label moves at once.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        LogUtil.info(TAG, "onProgressChanged, seekBar.getMax() = " + seekBar.getMax() + ", progress = " + progress
                + ". fromUser = " + fromUser);

        if (fromUser) {
            int curSeekPosition = (int) (1L * mVideoViewLayout.getDuration() * progress / seekBar.getMax());
            if (curSeekPosition >= 0 && mHandler != null) {
                mHandler.removeMessages(MSG_UPDATE_PREVUE_PROGRESS);
                Message msg = mHandler.obtainMessage(MSG_UPDATE_PREVUE_PROGRESS);
                msg.arg1 = curSeekPosition;
                mHandler.sendMessageDelayed(msg, DELAY_500MS);
            }

            mBottomView.setVideoSeekbarCurrent(curSeekPosition);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onCachingPrepared(String uri) {
        LogUtil.info(TAG, "onCachingPrepared, url = " + uri);
    }

    /**
     * Any value below 100 clears the finished flag and tells the center view the download is not
     * finished.
     */
    @Override
    public void onCachingProgressUpdate(int percent) {
        LogUtil.info(TAG, "onCachingProgressUpdate, progress = " + percent);
        if (percent == 100) {
            mCachingDownloadFinish = true;
        } else {
            mCachingDownloadFinish = false;
            mCenterView.setDownloadFinish(false);
        }
    }

    /**
     * The speed goes to whichever view is visible, with the center view taking precedence.
     */
    @Override
    public void onCachingRateUpdate(float speed) {
        LogUtil.info(TAG, "onCachingRateUpdate, rate = " + speed);
        if (mCenterView != null && mCenterView.getVisibility() == View.VISIBLE) {
            mCenterView.setSpeed(speed);
        } else if (mLoadingView != null && mLoadingView.getVisibility() == View.VISIBLE) {
            mLoadingView.setSpeed(speed);
        }
    }

    @Override
    public void onCachingDifferentData() {
        LogUtil.info(TAG, "onCachingDifferentData");
    }

    @Override
    public void onCachingSpaceEmpty() {
        LogUtil.info(TAG, "onCachingSpaceEmpty");
    }

    @Override
    public void onCachingDownloadFinish() {
        LogUtil.info(TAG, "onCachingDownloadFinish");
        mCachingDownloadFinish = true;
    }

    @Override
    public void onCachingStatus(int segNum, int status) {
        LogUtil.info(TAG, "onCachingRateUpdate, segNum = " + segNum + ", status = " + status);
    }

    @Override
    public void sendSdkParseResult(List<String> list, String source, int delay) {
        LogUtil.info(TAG, "sendSdkParseResult, list = " + list + ", source = " + source + ", delay = " + delay);

        // A null list or source, or a handler already cleared by onDestroy, takes the retry path
        // and advances mParseTime.
        if (list == null || source == null || mHandler == null) {
            mNoticeView.setNoticeText(getString(R.string.parse_failed));
            LogUtil.info(TAG, "parse failed : mParseTime = " + mParseTime);
            if (mParseTime < MAX_PARSE_TIME) {
                mParseTime++;
                sendUiMessage(MSG_START_PARSE, 200);
            } else {
                mNoticeView.showNoticeText(getString(R.string.parse_failed));
                showErrorMessage();
            }
        } else {
            // The source is recorded before the list is posted; putResultInPlayer then swaps it
            // for the first playable URL after the given delay.
            mCurrentPlaying = source;
            Message message = mHandler.obtainMessage(MSG_SET_VIDEO_URL);
            message.obj = list;
            mHandler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * Replaces any pending message with the same code, so pressing right twice within 5 s restarts
     * the 5 s hide timer from the second press.
     */
    private void sendUiMessage(int what, int delay) {
        if (mHandler != null) {
            mHandler.removeMessages(what);
            mHandler.sendEmptyMessageDelayed(what, delay);
        }
    }

    private void removeUiMessage(int what) {
        if (mHandler != null) {
            mHandler.removeMessages(what);
        }
    }

    /**
     * Same replace-then-send rule on the parse thread, so at most one MSG_PARSE_PLAY_URL is
     * waiting.
     */
    private void sendParseMessage(int what, int delay) {
        if (mParseHandler != null) {
            mParseHandler.removeMessages(what);
            mParseHandler.sendEmptyMessageDelayed(what, delay);
        }
    }

    @Override
    public void setVideoHeaderAndTailer(int start, int end) {
        mVideoViewLayout.setVideoHeaderAndTailer(start, end);
    }

    /**
     * The ratio takes effect at once on the layout; the menu map picks it up on its next refresh.
     */
    @Override
    public void onRatioChange(int ratio, String ratioInfo) {
        LogUtil.info(TAG, "onRatioChange, ratio = " + ratio + ", ratioInfo = " + ratioInfo);
        mRatio = ratio;
        mVideoViewLayout.setRatio(mRatio);
    }

    /**
     * Restarts the current stream with the new decoder at the same spot: the position is read
     * before stop, then set as the history position before the URI is loaded again. mDecoder and
     * the menu are updated afterwards.
     */
    @Override
    public void onDecoderChange(int decoder) {
        LogUtil.info(TAG, "onDecoderChange, decoder = " + decoder);
        if (decoder == 1) {
            mNoticeView.showNoticeText(getString(R.string.switch_to_hardware_decode));
        } else {
            mNoticeView.showNoticeText(getString(R.string.switch_to_software_decode));
        }

        int position = (int) mVideoViewLayout.getCurrentPosition();
        mVideoViewLayout.stop();
        mVideoViewLayout.setHistoryPlayPostion(position);
        mVideoViewLayout.setDecoderType(decoder);
        mVideoViewLayout.setVideoUri(mCurrentPlaying, mSources, 0);
        mDecoder = decoder;
        sendUiMessage(MSG_REFRESH_MENU, 0);

        setControlUiVisible(View.INVISIBLE);
    }

    /**
     * Saves the position, then opens the source page in a browser or, failing that, in
     * WebActivity. The switch stops the video in onStop, and onStart parses again and resumes from
     * the saved position; the menu's auto-hide is cancelled.
     */
    @Override
    public void onClickSourceUrl() {
        if (mSources == null || mVideoViewLayout == null) {
            return;
        }
        Log.i(TAG, "OnClickSourceUrl : " + mSources.source);
        mCurrentPosition = (int) mVideoViewLayout.getCurrentPosition();
        if (!showSystemBrowser(mSources.source)) {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("intent.extra.source_url", mSources.source);
            startActivity(intent);
        }

        removeUiMessage(MSG_HIDE_MENU);
    }

    /**
     * startActivity throws when no app handles the ACTION_VIEW intent; the catch turns that into
     * false so the caller can fall back to WebActivity.
     */
    public boolean showSystemBrowser(String source) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri contentUrl = Uri.parse(source);
        intent.setData(contentUrl);
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Menu-down closes the menu; every other key, and Menu-up, restarts the 5 s auto-hide timer
     * and returns false so the menu still handles the key.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event != null) {
            LogUtil.info(TAG, "onKey, keyCode = " + keyCode + " event = " + event.toString());
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    mMenu.dismiss();
                    return true;
                }
                break;
            }
        }

        sendUiMessage(MSG_HIDE_MENU, VIEW_AUTO_HIDE_DELAY);
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.middle_play: {
            playOrPause();
        } break;

        case R.id.button_menu: {
            showOrHideMenu();
        }
        break;
        }
    }

    /**
     * Gestures come first; only an event the detector does not consume reaches the default
     * handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = mGestureDetector.onTouchEvent(ev);
        if (!ret) {
            return super.onTouchEvent(ev);
        }
        return ret;
    }

    /**
     * Relies on mDuration, which stays 0 until onPrepared runs initBottomView, so no seek happens
     * before the video is prepared. Returns whether a seek was issued. seekTo updates the field
     * mCurrentPosition.
     */
    public boolean slideSeek(boolean forward) {
        // Steps 10 s, clamped to the video: with duration 60000 and position 55000 a forward slide
        // moves by 5000 to 60000, and a backward slide at 4000 moves by 4000 to 0.
        final long duration = mDuration;
        long currentPosition = mVideoViewLayout == null ? 0 : mVideoViewLayout.getCurrentPosition();

        boolean changed = false;

        if (mBottomView.getSeekbarMax() > 0 && duration > 0) {

            long range = 0;
            if (forward && duration > currentPosition) {
                range = Math.min(10000, duration - currentPosition);

            } else if (!forward && currentPosition > 0) {
                range = -Math.min(10000, currentPosition);
            }
            if (range != 0) {
                long seekPos = currentPosition + range;
                LogUtil.info(TAG, "slideSeek >>>>>>>> " + seekPos);
                seekTo((int) seekPos);
                if (forward) {
                    sendUiMessage(MSG_UPDATE_CENTER_VIEW_SEEK_FORWARD, UPDATE_CENTER_VIEW_DELAY);
                } else {
                    sendUiMessage(MSG_UPDATE_CENTER_VIEW_SEEK_BACKWARD, UPDATE_CENTER_VIEW_DELAY);
                }
                changed = true;
            }
        }
        return changed;
    }

    /**
     * View.VISIBLE is 0, the same value as SYSTEM_UI_FLAG_VISIBLE, so passing it clears the
     * hide-navigation flag.
     */
    private void showOrHideNavigation(boolean show) {
        try {
            if (show) {
                getWindow().getDecorView().setSystemUiVisibility(View.VISIBLE);
                LogUtil.info(TAG, "show navigation");
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                LogUtil.info(TAG, "hide navigation");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Whenever the system bars change, the navigation bar is hidden again after 5 s of quiet.
     */
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        sendUiMessage(MSG_HIDE_NAVIGATION, VIEW_AUTO_HIDE_DELAY);
    }

    /**
     * Horizontal flings seek, vertical scrolls change volume and single taps toggle playback; it
     * keeps an anchor point between scroll events.
     */
    final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * -1 means no anchor; a fling resets both values so the next scroll anchors at its own
         * down point.
         */
        private float lastX = -1;
        private float lastY = -1;

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                lastX = -1;
                lastY = -1;
                int diffX = (int) (e2.getX() - e1.getX());

                int diffY = (int) (e2.getY() - e1.getY());

                // Only clearly horizontal flings longer than 80 px seek: diffX 150 with diffY 40
                // seeks forward, and diffX -60 does nothing.
                if (Math.abs(diffY) < Math.abs(diffX) && Math.abs(diffX) > 80) {
                    slideSeek(diffX > 0);
                    result = true;
                    return result;
                }
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean result = false;

            try {
                // The first scroll event of a gesture anchors at the down point.
                if (lastX == -1 || lastY == -1) {
                    lastX = e1.getX();
                    lastY = e1.getY();
                }

                int diffX = (int) (e2.getX() - lastX);
                int diffY = (int) (e2.getY() - lastY);

                // Each 80 px of vertical travel changes the volume once and moves the anchor to
                // the current point; an upward drag, negative diffY, passes true, so a 200 px drag
                // up gives two steps.
                if (Math.abs(diffY) >= Math.abs(diffX) && Math.abs(diffY) > 80) {
                    mVolumeView.changeVolume(diffY < 0, false);
                    result = true;

                    lastX = e2.getX();
                    lastY = e2.getY();
                }
            } catch (Exception e) {
            }
            return result;
        }

        /**
         * A confirmed single tap, not part of a double tap, toggles playback like the Enter key.
         */
        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            playOrPause();
            return super.onSingleTapConfirmed(e);
        }
    }

    @Override
    public void onStateChange(Map<String, Object> map) {
        if (mStatistic != null) {
            mStatistic.enrichPlayEvent(mBackendService, mSources, map);
        }
    }

    /**
     * Set in onCreate on the parse thread's looper and cleared in onDestroy; sendParseMessage
     * checks it for null.
     */
    private ParseHandler mParseHandler;

    /**
     * Handles only MSG_PARSE_PLAY_URL, which runs parseUrl on the background thread.
     */
    private final class ParseHandler extends Handler {

        public ParseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_PARSE_PLAY_URL:
                parseUrl();
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    }
}
