/*
 * Plays music from one category's playlists: it loads the playlist list, restores the playlist
 * chosen in an earlier session, picks random songs from it and plays them through the main view. A
 * label-list request goes out through the API controller, and its parsed response is posted to a
 * main-looper handler, which shows the list and starts loading songs for the restored playlist.
 * Song pages come back through the same response callback; they are merged into their playlist and
 * may start playback and chain further page loads. Each chosen song is resolved to a playable URL
 * on a background thread, and only the most recently started thread may hand its URL to the view.
 * Player callbacks, clicks, gestures and plugin events all feed the same play-next and statistics
 * paths, while mRequests tracks outstanding requests by key.
 */
package com.alvilin.music;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.doule.video.R;
import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.NetworkWarmingDialogFragment;
import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.music.db.AlbumDao;
import com.alvilin.music.label.MusicApiController;
import com.alvilin.music.label.MusicJsonParser;
import com.alvilin.music.label.MusicStatistics;
import com.alvilin.music.model.PlayList;
import com.alvilin.music.model.PlaylistGroup;
import com.alvilin.music.model.Song;
import com.alvilin.music.widget.MusicMainView;
import com.alvilin.music.widget.MusicVideoView;
import com.alvilin.plugincenter.livevideo.videoplayer.AbstractVideoPlayer;
import com.alvilin.plugincenter.parsers.AbstractParser;
import com.alvilin.plugincenter.parsers.ParserManager;
import com.alvilin.pluginservice.IPluginService;
import com.alvilin.pluginservice.PluginService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is itself the listener for the player, list, dialog, controller and parser
 * callbacks, so the main view, the API controller and ParserManager all report back to this one
 * instance.
 */
public class MusicActivity extends AlvilinActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        View.OnClickListener, AdapterView.OnItemClickListener, NetworkWarmingDialogFragment.NetworkWarmingListener,
        OnStateChangeCallback, MusicApiController.ResponseCallback, MusicMainView.PlayPauseCallback,
        MusicVideoView.SurfaceCreatedCallback, AbstractParser.BridgeCallback {
    private static final String TAG = "MusicActivity";
    /**
     * Message codes for the main-looper handler. sendTaskMessage removes any pending message with
     * the same code before sending, so each code has at most one pending message.
     */
    private static final int MSG_PLAY_SONG = 0x04;
    private static final int MSG_PLAY_NEXT_SONG = 0x05;
    private static final int MSG_SHOW_NO_FAV = 0x06;
    private static final int MSG_HIDE_LOADING = 0x07;
    private static final int MSG_SET_LABEL_LIST = 0x03;
    private static final int MSG_HIDE_NAVIGATION = 0x08; // 隐藏底部导航栏
    private static final int MSG_SHOW_NAVIGATION = 0x09; // 显示底部导航栏
    /**
     * Delay in milliseconds before MSG_HIDE_LOADING calls stopAnimations on the start-up load
     * animation. The no-favourites paths remove that message so the pending stopAnimations call
     * does not run after they start their own animation.
     */
    private static final int SHOW_LOADING_TIME = 4000;
    /**
     * Used when the launching intent has no non-empty category extra.
     */
    private static final String DEFAULT_CATEGORY = "8";
    private MusicMainView mMainView;
    private UrlParseThread mUrlParseThread;
    private Handler mHandler;
    private MusicApiController mController;
    private PlayList mCurrentLabel;
    private Song mCurrentSong;
    /**
     * Outstanding requests keyed by Request.key, which is either the label-list key or an album
     * id. An entry is removed when its response arrives, and loadSongs reuses an existing entry
     * instead of sending a second request for the same id.
     */
    private HashMap<String, Request> mRequests = new HashMap<String, Request>();
    private MusicStatistics mStatistic;
    /**
     * Set after the first ERROR_NO_DISPLAY so the video view is toggled only once, until
     * onSurfaceCreated clears it.
     */
    private boolean mIsNoDisplay = false;
    private IPluginService mPluginService;
    private String mCategory = DEFAULT_CATEGORY;
    private GestureDetector mGestureDetector;// 点击手势探测器
    /**
     * Gates the navigation-bar hiding and showing in GestureListener; mHideDelayDuration is the
     * delay in milliseconds for the hide that a fling schedules.
     */
    private boolean mHideNavigation = false;
    private int mHideDelayDuration = 3000;
    // 手动设置是否播放移动网络视频
    private boolean mPlayOnMobileNetwork = false;


    /**
     * The statistics session starts before super.onCreate. The album list is requested here only
     * off mobile data; on mobile data, onResume shows the warning dialog and onOkClick sends the
     * request instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mStatistic = new MusicStatistics(this);
        mStatistic.startModuleSession();
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            String category = intent.getStringExtra("intent.extra.MUSIC_CATEGORY");
            if (!TextUtils.isEmpty(category)) {
                mCategory = category;
            }
        }
        initView();
        // On a new instance mPlayOnMobileNetwork is still false here, so on mobile data this
        // request waits for onOkClick.
        if (!SystemUtil.isMobileNetwork(MusicActivity.this) || mPlayOnMobileNetwork) {
            loadAlbumList(new Request(mCategory));
        }
        bindPluginService();
        mGestureDetector = new GestureDetector(new GestureListener());
    }

    /**
     * Runs on every return to the foreground. It shows the mobile-data dialog until the user
     * accepts it, and once a playlist has been chosen it starts a new random song, because onStop
     * stopped the view.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!mPlayOnMobileNetwork && SystemUtil.isMobileNetwork(this)) {
            showOnMobileNetworkWarming();
        }
        if (mCurrentLabel != null) {
            playNextSong();
        }

    }

    /**
     * Stops playback, marks the label focused (as onPlayOrPause does on pause) and closes the
     * report for the current song.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mMainView.stop();
        if (mStatistic != null) {
            mStatistic.onLabelFocused(mCurrentLabel);
        }
        if (mStatistic != null) {
            mStatistic.reportVideoEnd(mBackendService, mCurrentSong);
        }
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public void finish() {
        release();
        super.finish();
    }

    /**
     * The dialog is not cancelable, so the user must choose either OK (onOkClick) or cancel
     * (onCancelClick, which finishes the activity).
     */
    private void showOnMobileNetworkWarming() {
        NetworkWarmingDialogFragment dialogFragment = new NetworkWarmingDialogFragment();
        dialogFragment.setCancelable(false);
        dialogFragment.show(getFragmentManager(), TAG);
    }

    /**
     * Called from both finish and onDestroy. Each released field is nulled, so the second call
     * skips the steps the first call already did. Any Throwable is printed.
     */
    private void release() {
        try {
            if (mHandler != null) {
                // Drops pending play, loading and navigation messages so none of them runs after
                // teardown. A later getHandler call would build a new handler.
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
            if (mController != null) {
                mController.release();
                mController = null;
            }

            if (mStatistic != null) {
                // The label duration is reported before mCurrentLabel is cleared below, so it
                // still refers to the last playlist.
                mStatistic.reportLabelDuration(mBackendService, mCurrentLabel);
                mStatistic = null;
            }
            mCurrentLabel = null;
            mCurrentSong = null;
            // Nulling this field makes a running parse thread discard its URL, because run
            // compares itself to this field.
            mUrlParseThread = null;
            mMainView.destroy();
            if (mPluginConnection != null) {
                unbindService(mPluginConnection);
                mPluginConnection = null;
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Back first leaves full-screen video; only a press made outside full screen reaches the
     * default handling.
     */
    @Override
    public void onBackPressed() {
        if (mMainView.isFullScreen()) {
            mMainView.originVideoLayout();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Keys go to the main view first; the activity handles only the keys the view declines.
     * onKeyUp follows the same rule.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mMainView != null && mMainView.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mMainView != null && mMainView.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Wires the main view's player, click, list, surface and play/pause callbacks to this activity
     * and registers it as the ParserManager bridge callback. It then starts the load animation and
     * schedules MSG_HIDE_LOADING to stop it after SHOW_LOADING_TIME.
     */
    private void initView() {
        setContentView(R.layout.music_layout);
        mMainView = (MusicMainView) findViewById(R.id.music_main_view);
        mMainView.setOnItemClickListener(this);
        mMainView.setOnClickListenerForChilds(this);
        mMainView.setOnPreparedListener(this);
        mMainView.setOnErrorListener(this);
        mMainView.setOnCompletionListener(this);
        mMainView.setOnSeekCompleteListener(this);
        mMainView.setOnStateChangeCallback(this);
        mMainView.setOnSurfaceCreatedCallback(this);
        mMainView.setOnPlayPauseCallback(this);
        ParserManager.setVideoBridgeCallback(this);
        mMainView.startLoadAnimation();
        sendTaskMessage(MSG_HIDE_LOADING, null, SHOW_LOADING_TIME);

    }

    /**
     * The request is registered under its key before it is sent. onRequestResponse handles a
     * label-list response only while its key is still in mRequests.
     */
    private void loadAlbumList(Request request) {
        if (request != null) {
            mRequests.put(request.key, request);
            getController().requestLabel(request);
        }
    }

    /**
     * Synchronized with onRequestResponse, which calls it to fetch the next page. A null or
     * invalid label is ignored.
     */
    private synchronized void loadSongs(PlayList label, boolean fromClick) {
        if (label != null && label.isValid()) {
            Request request = null;
            // While a request for this id is still outstanding, it is reused rather than
            // replaced, so the autoPlay flag set when it was first created is kept.
            if (mRequests.containsKey(label.id)) { // 翻页未请求完毕 ，不再重复请求
                request = mRequests.get(label.id);
            } else {
                request = new Request(label, fromClick);
                mRequests.put(label.id, request);
            }
            // An entry found under the label-list key has no album. So for a playlist whose id is
            // "label_list", nothing is sent.
            if (request != null && request.album != null) {
                getController().requestLabelPage(request);
            }
        }
    }

    /**
     * Handles both kinds of request. For an album page, the entry is removed first, so the
     * next-page loadSongs call below builds a fresh Request with autoPlay false. The page is
     * parsed against the album and merged into it, playback is posted to the main thread, and
     * further pages chain until hasMorePages is false. For the label list, a parse failure falls
     * back to a single favourites playlist. Any exception is printed and dropped.
     */
    @Override
    public synchronized void onRequestResponse(Object request, Object response) {
        try {
            if (request instanceof Request) {
                Request req = (Request) request;
                if (!req.isLabelList()) {
                    mRequests.remove(req.key);
                    if (response instanceof String) {
                        String resp = (String) response;
                        PlayList newAlbum = MusicJsonParser.parseLabelPage(resp, req.album);
                        if (newAlbum != null && req.album != null) {
                            req.album.merge(newAlbum);
                            // Only a request created with autoPlay true starts a song. Chained
                            // page requests are created with false, so a three-page playlist posts
                            // MSG_PLAY_SONG once, after page one.
                            if (req.autoPlay) {
                                sendTaskMessage(MSG_PLAY_SONG, req.album, 0);
                            }
                            if (req.album.hasMorePages()) {
                                Log.i(TAG, "has next page start load next page : " + req.key);
                                loadSongs(req.album, false);
                            } else {
                                Log.i(TAG, "load finished >>> " + req.key);
                            }
                        }
                    }
                } else {
                    // Only the first response for an outstanding label-list request is used.
                    if (mRequests.containsKey(req.key)) {
                        mRequests.remove(req.key);
                        PlaylistGroup group = MusicJsonParser.parseCategory((String) response);
                        if (group != null) {
                            sendTaskMessage(MSG_SET_LABEL_LIST, group, 0);
                        } else {
                            sendTaskMessage(MSG_SET_LABEL_LIST, createDefaultAlbumList(), 0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the fallback group shown when the category response does not parse: one playlist with
     * action "like" and the favourites title.
     */
    private PlaylistGroup createDefaultAlbumList() {
        PlaylistGroup group = new PlaylistGroup();
        group.name = getString(R.string.music_title);
        group.playLists = new ArrayList<PlayList>();
        PlayList like = new PlayList();
        like.title = getString(R.string.music_action_like);
        like.action = "like";
        // This id equals the key of the label-list request. A Request built from this entry
        // would pass isLabelList(), so its songs come from getFavSongs() and not from loadSongs.
        like.id = "label_list";
        group.playLists.add(like);
        return group;
    }

    /**
     * Created lazily, and again after release nulls it; each new controller gets this activity as
     * its response listener.
     */
    private MusicApiController getController() {
        if (mController == null) {
            mController = new MusicApiController();
            mController.setResponseListener(this);
        }
        return mController;
    }

    /**
     * Lazily creates a handler on the main looper, so messages posted from request and parse
     * threads update the view on the UI thread. Each message is handled inside one catch, so an
     * exception is printed and later messages still run.
     */
    private Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public final void handleMessage(Message msg) {
                    try {
                        switch (msg.what) {
                            case MSG_SET_LABEL_LIST: {
                                if (msg.obj instanceof PlaylistGroup) {
                                    mMainView.setAlbumList((PlaylistGroup) msg.obj);
                                    // Restores the label selected in an earlier session, using the
                                    // id stored by onItemClick. The lookup and selection use
                                    // whatever position getAlbumPosition returns for that id.
                                    String marked = Settings.System.getString(getContentResolver(), "doule_music_last_label");
                                    int lastPos = mMainView.getAlbumPosition(marked);
                                    PlayList lastAlbum = mMainView.getAlbum(lastPos);
                                    mMainView.selectAlbum(lastPos);
                                    // A liked playlist takes its songs from the local favourites
                                    // store instead of loadSongs. An empty store shows the
                                    // no-favourites animation and removes the pending
                                    // MSG_HIDE_LOADING, whose handler would call stopAnimations.
                                    if (lastAlbum != null) {
                                        if (mStatistic != null) {
                                            mStatistic.reportLabelClick(mBackendService, lastAlbum);
                                        }
                                        mCurrentLabel = lastAlbum;
                                        if (!lastAlbum.isLiked()) {
                                            // autoPlay is true, so the first page that loads posts
                                            // MSG_PLAY_SONG.
                                            loadSongs(lastAlbum, true);
                                            break;
                                        }
                                        ArrayList<Song> songs = getFavSongs();
                                        if (songs == null || songs.isEmpty()) {
                                            mMainView.startNoFavAnimation();
                                            getHandler().removeMessages(MSG_HIDE_LOADING);
                                        } else {
                                            lastAlbum.setSongs(songs);
                                            Song song = lastAlbum.pickRandomSong();
                                            executeParseTask(song);
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                            case MSG_PLAY_SONG: {
                                // A song is picked only if the page's playlist is still the
                                // current one, compared with PlayList.equals. If the user switched
                                // playlists while the page was loading, no song from the old
                                // playlist starts.
                                if (mCurrentLabel != null && mCurrentLabel.equals(msg.obj)) {
                                    Song s = mCurrentLabel.pickRandomSong();
                                    executeParseTask(s);
                                }
                            }
                            break;
                            case MSG_PLAY_NEXT_SONG:
                                playNextSong();
                                break;
                            case MSG_SHOW_NO_FAV:
                                mMainView.startNoFavAnimation();
                                break;
                            case MSG_HIDE_LOADING:
                                mMainView.stopAnimations();
                                break;
                            case MSG_HIDE_NAVIGATION: {
                                showOrHideNavigation(false);
                                break;
                            }
                            case MSG_SHOW_NAVIGATION: {
                                showOrHideNavigation(true);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        return mHandler;
    }

    /**
     * Replaces any pending message with the same code, so repeated sends within the delay collapse
     * into the last one. Example: two MSG_HIDE_NAVIGATION sends 1000 ms apart with a 3000 ms delay
     * hide the bar once, 3000 ms after the second send.
     */
    private void sendTaskMessage(int msgType, Object obj, int delay) {
        getHandler().removeMessages(msgType);
        Message message = getHandler().obtainMessage(msgType, obj);
        getHandler().sendMessageDelayed(message, delay);
        LogUtil.info(TAG, "send message : " + getMessage(msgType) + " delay :" + delay);
    }

    /**
     * Maps a message code to its constant name, used only for the log line; an unknown code gives
     * MSG_UNKNOWN.
     */
    private String getMessage(int msgType) {
        String msg = "MSG_UNKNOWN";
        switch (msgType) {
            case MSG_PLAY_SONG:
                msg = "MSG_PLAY_SONG";
                break;
            case MSG_PLAY_NEXT_SONG:
                msg = "MSG_PLAY_NEXT_SONG";
                break;
            case MSG_SHOW_NO_FAV:
                msg = "MSG_SHOW_NO_FAV";
                break;
            case MSG_HIDE_LOADING:
                msg = "MSG_HIDE_LOADING";
                break;
            case MSG_SET_LABEL_LIST:
                msg = "MSG_SET_LABEL_LIST";
                break;
            case MSG_HIDE_NAVIGATION:
                msg = "MSG_HIDE_NAVIGATION";
                break;
            case MSG_SHOW_NAVIGATION:
                msg = "MSG_SHOW_NAVIGATION";
                break;
        }
        return msg;
    }

    /**
     * Picks a random song from the current playlist and starts its URL parse. When no song is
     * picked and the playlist is the favourites one, it stops playback, clears the title and posts
     * the no-favourites animation. For any other playlist, a null pick does nothing.
     */
    private void playNextSong() {
        if (mCurrentLabel != null) {
            Song s = mCurrentLabel.pickRandomSong();
            if (s != null) {
                executeParseTask(s);
            } else {
                if (mCurrentLabel.isLiked()) {
                    mMainView.stop();
                    mMainView.clearSongTitle();
                    // Nulling the field makes a parse thread that is still running discard its
                    // URL.
                    mUrlParseThread = null;
                    sendTaskMessage(MSG_SHOW_NO_FAV, null, 0);
                }
            }
        }
    }

    /**
     * Has the same effect as the direct assignments elsewhere: the running thread is not
     * interrupted, but its result is dropped.
     */
    private void cancelParseTask() {
        mUrlParseThread = null;
    }

    /**
     * Accepting the mobile-data warning allows playback for this activity instance and sends the
     * label-list request that onCreate held back.
     */
    @Override
    public void onOkClick(DialogFragment dialogFragment) {
        mPlayOnMobileNetwork = true;
        loadAlbumList(new Request(mCategory));
    }

    @Override
    public void onCancelClick(DialogFragment dialogFragment) {
        finish();
    }

    /**
     * Does nothing when the clicked playlist equals the current one. Otherwise it reports the old
     * label's duration, stores the new id in system settings so it can be restored on the next
     * launch, and stops playback. Favourites are then loaded from the local store. Any other
     * playlist plays a random loaded song at once while further pages load in the background, or
     * loads a page with autoPlay true if no song is loaded yet.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mMainView.onItemClicked(position);
        PlayList album = mMainView.getAlbum(position);
        if (album != null && !album.equals(mCurrentLabel)) {
            if (mStatistic != null) {
                mStatistic.reportLabelDuration(mBackendService, mCurrentLabel);
            }
            String labelId = album.id;
            if (!StringUtil.isBlank(labelId)) {
                Settings.System.putString(getContentResolver(), "doule_music_last_label", labelId);
            } else {
                // A blank id is stored as "" so the previous selection is not restored next
                // time.
                Settings.System.putString(getContentResolver(), "doule_music_last_label", "");
            }
            mCurrentLabel = album;
            mMainView.stop();
            if (album.isLiked()) {
                ArrayList<Song> songs = getFavSongs();
                if (songs != null && !songs.isEmpty()) {
                    album.setSongs(songs);
                    Song song = album.pickRandomSong();
                    executeParseTask(song);
                } else {
                    getHandler().removeMessages(MSG_HIDE_LOADING);
                    mUrlParseThread = null;
                    mMainView.clearSongTitle();
                    mMainView.startNoFavAnimation();
                }
            } else {
                mMainView.stopAnimations();
                Song song = album.pickRandomSong();
                if (song != null) {
                    executeParseTask(song);
                    if (album.hasMorePages()) {
                        loadSongs(album, false);
                    }
                } else {
                    loadSongs(album, true);
                }

            }
            if (mBackendService != null) {
                mStatistic.reportLabelClick(mBackendService, album);
            }
        }
    }

    /**
     * Returns every stored favourite, or null when no store instance is available. Callers treat
     * null and empty the same way.
     */
    private ArrayList<Song> getFavSongs() {
        AlbumDao dao = AlbumDao.getInstance(this);
        return dao != null ? dao.loadAll() : null;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.pause_play_icon:
                    mMainView.playOrPause();
                    break;
                case R.id.next_icon:
                    playNextSong();
                    break;
                // Toggles the current song in the local store. A stored song is deleted, and if
                // the current playlist is the favourites one it is also removed there so random
                // picks skip it. Otherwise the song is inserted with state 1 and the server time
                // as its update time. In both cases the button state and the like statistic
                // follow.
                case R.id.fav_icon:
                    if (mCurrentLabel != null && mCurrentSong != null) {
                        AlbumDao dao = AlbumDao.getInstance(this);
                        if (dao != null) {
                            if (dao.hasSong(mCurrentSong.songId)) {
                                dao.deleteBySongId(mCurrentSong.songId);
                                mCurrentSong.state = 0;
                                mMainView.setFavViewState(false);
                                if (mCurrentLabel.isLiked()) {
                                    mCurrentLabel.removeSong(mCurrentSong.songId);
                                }
                            } else {
                                mCurrentSong.state = 1;
                                mCurrentSong.updateTime = SystemUtil.getServerTimeMillis();
                                dao.insert(mCurrentSong);
                                mMainView.setFavViewState(true);
                            }
                            if (mStatistic != null) {
                                mStatistic.reportLike(mBackendService, mCurrentSong);
                            }
                        }
                    }
                    break;
                // Tapping the video enters full screen; onBackPressed is what leaves it.
                case R.id.music_videoview:
                    if (!mMainView.isFullScreen()) {
                        mMainView.fullOfVideoLayout();
                    }
                    break;
            }
        }
    }

    /**
     * Playback starts as soon as the data source set by UrlParseThread is prepared. The prepared
     * song is reported with its duration, and the label is marked unfocused to match the playing
     * state that onPlayOrPause tracks.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mMainView.setIsSeeking(false);
        mMainView.start();
        if (mStatistic != null) {
            mStatistic.onLabelEntered(mCurrentLabel);
            mStatistic.onLabelUnfocused(mCurrentLabel);
            mStatistic.reportPrepared(mBackendService, mCurrentSong, mMainView.getDuration());
        }
    }

    /**
     * Always returns true, so the player treats the error as handled and the completion listener
     * is not also called. ERROR_NO_DISPLAY hides and reshows the video view once, guarded by
     * mIsNoDisplay until onSurfaceCreated resets it. Any other error is reported, and a new random
     * song from the current playlist is started.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "onError: what = " + what + " extra = " + extra + "  errorcount : ");
        try {
            if (what == AbstractVideoPlayer.ERROR_NO_DISPLAY) {
                if (!mIsNoDisplay) {
                    Log.v(TAG, "receive ERROR_NO_DISPLAY, set display again");
                    mMainView.setVideoViewVisibility(View.GONE);
                    mMainView.setVideoViewVisibility(View.VISIBLE);
                    mIsNoDisplay = true;
                }
            } else {
                if (mStatistic != null) {
                    mStatistic.reportPlayError(mBackendService, mCurrentSong, what);
                }
                if (mCurrentLabel != null) {
                    Song s = mCurrentLabel.pickRandomSong();
                    executeParseTask(s);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Each finished song is followed by another random pick from the same playlist.
        playNextSong();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        mMainView.setIsSeeking(false);
    }

    /**
     * Dispatches parser bridge events by their message_type value. parse_statistic and unknown
     * types are ignored, and any Throwable is printed.
     */
    @Override
    public void messageEvent(Map<String, Object> values) {
        if (values != null) {
            try {
                Object type = values.get("message_type");
                if ("parse_statistic".equals(type)) {
                    // parse statistics are not handled here
                } else if ("plugin_load_error".equals(type)) {
                    onPluginErrorEvent(values);
                } else if ("need_kill_process".equals(type)) {
                    onKillProcessEvent(values);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the static SystemUtil.soFileUpdating flag to true only when kill_process is the String
     * "true". Any other value clears it, including a missing key or a Boolean true.
     */
    private void onKillProcessEvent(Map<String, Object> values) {
        try {
            Object killProcess = values.get("kill_process");
            if ("true".equals(killProcess)) {
                SystemUtil.soFileUpdating = true;
            } else {
                SystemUtil.soFileUpdating = false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Uninstalls the plugin named by plugin_tag through the bound service. If the tag is not a
     * String or the service is not connected, the event is dropped.
     */
    private void onPluginErrorEvent(Map<String, Object> values) {
        try {
            Object pluginTag = values.get("plugin_tag");
            if (pluginTag instanceof String) {
                if (mPluginService != null) {
                    mPluginService.uninstall((String) pluginTag);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the player's state values to the statistics for the current song.
     */
    @Override
    public void onStateChange(Map<String, Object> stateMap) {
        if (mStatistic != null) {
            mStatistic.appendVideoParams(mBackendService, mCurrentSong, stateMap);
        }
    }

    /**
     * The plugin service proxy exists only while the service is bound. A disconnect clears it, so
     * onPluginErrorEvent then skips the uninstall, and release unbinds and nulls this connection.
     */
    private ServiceConnection mPluginConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            mPluginService = null;
        }

        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            mPluginService = IPluginService.Stub.asInterface(service);
        }
    };

    /**
     * BIND_AUTO_CREATE starts the service if it is not running; the proxy arrives later in
     * onServiceConnected.
     */
    private void bindPluginService() {
        Intent intent = new Intent(this, PluginService.class);
        bindService(intent, mPluginConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Closes the previous song's report and opens one for the new song before mCurrentSong
     * changes, so both reports go to the right song. It then stops the view, resets it to position
     * 0, syncs the favourite button, and puts a new UrlParseThread in the field. An older thread
     * still running then discards its result. A null song is only logged.
     */
    private void executeParseTask(Song s) {
        if (s != null) {
            if (mStatistic != null) {
                mStatistic.reportVideoEnd(mBackendService, mCurrentSong);
                mStatistic.reportVideoStart(mBackendService, s, mMainView.getDecoder());
            }
            mCurrentSong = s;
            mMainView.setSongInfo(s);
            mMainView.stop();
            mMainView.resetProgress();
            mMainView.setHistoryPlayPostion(0);
            checkIsFavSong(s);
            mUrlParseThread = new UrlParseThread(s);
            mUrlParseThread.start();
        } else {
            Log.i(TAG, "executeParseTask s is null  do nothing >>>>>> ");
        }

    }

    /**
     * Syncs the favourite button with the local store for the given song.
     */
    private void checkIsFavSong(Song s) {
        if (s != null) {
            AlbumDao dao = AlbumDao.getInstance(this);
            if (dao != null) {
                mMainView.setFavViewState(dao.hasSong(s.songId));
            }
        }
    }


    /**
     * Resolves a song's playable URL off the UI thread. Only the thread currently held in
     * mUrlParseThread applies its result, so after quick skips only the last song's URL reaches
     * the view.
     */
    final class UrlParseThread extends Thread {

        private Song song;

        public UrlParseThread(Song song) {
            this.song = song;
        }

        @Override
        public final void run() {
            try {
                String songUrl = parseSongUrl();
                // An empty URL posts MSG_PLAY_NEXT_SONG to the main thread, where another random
                // song is picked.
                if (this.equals(mUrlParseThread)) {
                    if (!TextUtils.isEmpty(songUrl)) {
                        mMainView.setDataSource(songUrl);
                        mMainView.setBackground(song.poster);
                    } else {
                        sendTaskMessage(MSG_PLAY_NEXT_SONG, null, 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds the parser parameters from the song, replacing a definition of 0 or less with 1,
         * and returns the first non-empty entry of the result's playlist array. It returns "" when
         * the song is null, when the parser returns null, when no entry is non-empty, or on any
         * exception.
         */
        private String parseSongUrl() {
            String ret = "";
            try {
                if (song != null) {
                    JSONObject params = new JSONObject();
                    params.put("context", MusicActivity.this);
                    params.put("definition", song.definition <= 0 ? 1 : song.definition);
                    params.put("url", song.source);
                    params.put("site", song.site);
                    params.put("id", song.songId);
                    params.put("category", song.category);
                    JSONObject result = ParserManager.parseVideo(MusicActivity.this, params);
                    if (result != null) {
                        JSONArray array = result.optJSONArray("playlist");
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                ret = array.optString(i);
                                if (!TextUtils.isEmpty(ret)) {
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }
    }

    @Override
    public void onSurfaceCreated() {
        // A new surface re-arms the one-time ERROR_NO_DISPLAY recovery in onError.
        mIsNoDisplay = false;
    }

    /**
     * Receives the touches that onTouchEvent forwards to the gesture detector.
     */
    final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (mHideNavigation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (getWindow().getDecorView().getSystemUiVisibility() != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
                        sendTaskMessage(MSG_HIDE_NAVIGATION, null, mHideDelayDuration);
                    }
                }

                int offsetX = (int) (e2.getX() - e1.getX());
                int offsetY = (int) (e2.getY() - e1.getY());
                boolean notScrollV = Math.abs(offsetY) >= Math.abs(offsetX);
                if (mMainView.isFullScreen() && !notScrollV && Math.abs(offsetX) > 80) {
                    boolean forwardOrRewind = offsetX > 0 ? true : false;
                    mMainView.slideSeek(forwardOrRewind);
                    return true;
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public final boolean onDoubleTap(MotionEvent e) {
            try {
                if (mHideNavigation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (getWindow().getDecorView().getSystemUiVisibility() != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
                        sendTaskMessage(MSG_HIDE_NAVIGATION, null, 0);
                        return true;
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return super.onDoubleTap(e);
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            try {
                if (mMainView.isFullScreen()) {
                    mMainView.onSingleTapConfirmed();
                }
                if (mHideNavigation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (getWindow().getDecorView().getSystemUiVisibility() != View.SYSTEM_UI_FLAG_VISIBLE) {
                        sendTaskMessage(MSG_SHOW_NAVIGATION, null, 0);
                        return true;
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return super.onSingleTapConfirmed(e);
        }
    }

    /**
     * The activity receives only touches that no view consumed; these go to the gesture detector
     * first.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Replaces the decor view's system UI flags with a single value. It is called only from the
     * handler, so these changes run on the main thread.
     */
    private void showOrHideNavigation(boolean show) {
        try {
            if (show) {
                getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                LogUtil.debug(TAG, "show navigation");
            } else {
                getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                LogUtil.debug(TAG, "hide navigation");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flushes the statistics session through mBackendService when this hook runs. After release,
     * mStatistic is null and nothing is sent.
     */
    @Override
    protected void onBindBackendService() {
        if (mStatistic != null) {
            mStatistic.flushSession(mBackendService);
        }
    }


    /**
     * A key of "label_list" marks the category list request. Album requests use the album id as
     * their key and as their entry in mRequests.
     */
    public final class Request {
        public Context context;
        public String key;
        public PlayList album;
        /**
         * Only the album constructor sets autoPlay, so label-list requests keep false.
         */
        boolean autoPlay;
        public String category;

        /**
         * A label-list request for a category; album stays null, so the album branches skip it.
         */
        Request(String category) {
            key = "label_list";
            this.category = category;
            context = MusicActivity.this;
        }

        Request(PlayList album, boolean autoPlay) {
            // album must not be null; its id becomes the key.
            this.key = album.id;
            this.album = album;
            this.autoPlay = autoPlay;
            context = MusicActivity.this;
        }

        public final boolean isLabelList() {
            return "label_list".equals(key);
        }

    }

    /**
     * Keeps the statistics focus state in step with playback: playing marks the label unfocused
     * and pausing marks it focused, matching onPrepared and onStop.
     */
    @Override
    public void onPlayOrPause(boolean playing) {
        if (mStatistic != null) {
            if (playing) {
                mStatistic.onLabelUnfocused(mCurrentLabel);
            } else {
                mStatistic.onLabelFocused(mCurrentLabel);
            }
        }
    }
}
