/*
 * Wraps a MediaPlayer in a SurfaceView and exposes it through the MediaController control
 * interface. The public control calls (setVideoURI, start, pause, seekTo, stopPlayback) only post
 * messages to a handler on one static background thread shared by every instance, where the
 * underscored methods drive the player in queue order. The current state sits behind
 * mCurrStateLock, and each change is also posted to the main thread, which shows or hides the
 * attached controller. Player callbacks update that state and forward to listeners set through the
 * public setters. changeRatio resizes the view's own layout params to fit the video to a chosen
 * aspect.
 */
package com.alvilin.launcher.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.MediaController.MediaPlayerControl;

import com.alvilin.common.util.LogUtil;

import java.io.IOException;

public class VideoView extends SurfaceView implements MediaPlayerControl {

    private static final String TAG = "VideoView";

    /**
     * 目前包含的控件内部状态: <br>
     * STATE_IDLE -- 表示VideoView内部没有MediaPlayer在被绑定使用 <br>
     * STATE_PREPARING -- 已创建MediaPlayer并开始异步prepare <br>
     * STATE_PREPARED -- MediaPlayer已经prepared <br>
     * STATE_PLAYING  -- MediaPlayer正在播放 <br>
     * STATE_PAUSED,  -- MediaPlayer暂停中 <br>
     * STATE_COMPLETE -- MediaPlayer播放完毕 <br>
     * STATE_ERROR -- 发生错误 <br>
     * STATE_SET_URI -- 已请求设置视频链接，等待延迟加载 <br>
     * VideoView 常见状态流程: <br>
     * STATE_SET_URI --> STATE_IDLE --> STATE_PREPARING --> STATE_PREPARED --> STATE_PLAYING <br>
     * --> STATE_COMPLETE … <br>
     */
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_SUSPEND = 5;
    public static final int STATE_RESUME = 6;
    public static final int STATE_COMPLETE = 7;
    public static final int STATE_SET_URI = 10;

    // all possible actions
    private static final int ACTION_UPDATE_POSITION = 0x1001;
    private static final int ACTION_UPDATE_DURATION = 0x1002;
    /**
     * Commands posted by the public control methods; each maps to one case in mVideoHandler's
     * switch, and the what values are distinct from the two update codes above.
     */
    private static final int ACTION_SET_URI = 0x01;
    private static final int ACTION_STOP = 0x02;
    private static final int ACTION_START = 0x03;
    private static final int ACTION_PAUSE = 0x04;
    private static final int ACTION_SEEK = 0x05;

    /**
     * Aspect modes accepted by changeRatio; SURFACE_MAX has no case in its switch, so passing it
     * returns without resizing.
     */
    public static final int SURFACE_FILL = 0;
    public static final int SURFACE_NONE = 1;
    public static final int SURFACE_ORIG = 2;
    public static final int SURFACE_4_3 = 3;
    public static final int SURFACE_16_9 = 4;
    public static final int SURFACE_16_10 = 5;
    public static final int SURFACE_MAX = 6;

    /**
     * One looper thread for all VideoView instances, started in the static block when the class
     * loads; every instance's player commands run serially on it.
     */
    private static HandlerThread sVideoThread;

    static {
        sVideoThread = new HandlerThread("VideoThread");
        sVideoThread.start();
    }

    /**
     * media info callback
     */
    public interface PlaybackCallback {
    }

    // used as a worker thread to do all actions sync!
    private Handler mVideoHandler = new Handler(sVideoThread.getLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            // Messages are handled in due-time order, not posting order: setVideoURI followed at
            // once by start() runs ACTION_START first, because the set-URI message is delayed 1.5
            // s.
            switch (msg.what) {
            case ACTION_SET_URI:
                // obj is the URL to be set
                setVideoURI_((Uri) msg.obj);
                break;
            case ACTION_SEEK:
                // arg1 is the position to seek to
                seek_(msg.arg1);
                break;
            case ACTION_STOP:
                stopPlayback_();
                break;
            case ACTION_START:
                start_();
                break;
            case ACTION_PAUSE:
                pause_();
                break;
            case ACTION_UPDATE_POSITION:
                updatePosition_();
                break;
            case ACTION_UPDATE_DURATION:
                updateDuration_();
                break;
            default:
                LogUtil.warn(TAG, "unknown action: " + msg.what);
                break;
            }
        }
    };

    // used to post runnable on MAIN UI thread
    private Handler mMainHandler = new Handler();

    // user callbacks
    private OnPreparedListener mOnPreparedListener = null;
    private OnErrorListener mOnErrorListener = null;
    private OnInfoListener mOnInfoListener = null;
    private OnCompletionListener mOnCompletionListener = null;

    private PlaybackCallback mCallback = null;

    private MediaPlayer mPlayer = null;
    private MediaController mMediaController = null;

    /**
     * Cleared only after startPlayer_ returns without throwing and set again by stopPlayback_, so
     * info from a player that is being torn down or failed setup is only logged.
     */
    private boolean mBlockInfo = true; // 为true时不向外回调info事件

    // 第一部分，会被handler线程访问的，与播放器状态修改等相关参数的锁
    private Object mCurrStateLock = new Object();
    /**
     * Holds one of the STATE_ constants; written only through setCurrState, which also notifies
     * the UI thread.
     */
    private int mCurrState = STATE_IDLE;

    // 第二部分，后台和handler线程同时会访问的控制参数(player内核的)
    private Object mPauseSeekLock = new Object();
    /**
     * Written only by initPauseSeekState, and both of its callers here pass all false, so canPause
     * and both seek checks report false.
     */
    private boolean mCanPause, mCanSeekBack, mCanSeekForward;

    /**
     * Set by startPlayer_ when loading begins and cleared by stopPlayback_.
     */
    private Uri  mUri = null;
    /**
     * Cached values returned to callers without touching the player: mDuration is refreshed by
     * updateDuration_, mPosition by updatePosition_ and seek_, and both go back to 0 on stop.
     */
    private int  mDuration = 0;
    private int  mPosition = 0;

    // handlers of media player
    private OnPreparedListener mPreparedListener = new OnPreparedListener() {
        @Override
        public final void onPrepared(MediaPlayer mp) {
            LogUtil.debug(TAG, "media player prepared !");
            // MediaPlayer delivers events on the Looper of the thread that created it, here
            // sVideoThread, so this runs on the same thread as the queued commands.
            handlerPrepared(mp);
        }
    };

    private OnErrorListener mErrorListener = new OnErrorListener() {
        @Override
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            LogUtil.debug(TAG, "media player error ! -- " + what + " " + extra);
            handleError(mp, what, extra);
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        }
    };

    private OnInfoListener mInfoListener = new OnInfoListener() {
        @Override
        public final boolean onInfo(MediaPlayer mp, int what, int extra) {
            LogUtil.debug(TAG, "media player info ! -- " + what + " " + extra);
            handleInfo(mp, what, extra);
            return true;
        }
    };

    private OnCompletionListener mCompletionListener = new OnCompletionListener() {
        @Override
        public final void onCompletion(MediaPlayer mp) {
            LogUtil.debug(TAG, "media player completion !");
            handleCompletion(mp);
        }
    };

    private OnVideoSizeChangedListener mSizeListener = new OnVideoSizeChangedListener() {
        @Override
        public final void onVideoSizeChanged(
                MediaPlayer mp, final int width, final int height) {
            LogUtil.verbose(TAG, "video size change : " + width + " " + height
                    + " " + mp.getVideoWidth() + " " + mp.getVideoHeight());

            // run on UI thread
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // A zero dimension means the size is not known yet, so the holder keeps its
                    // current size; the resize runs on the main thread because this callback
                    // arrives on the player thread.
                    if( width != 0 && height != 0 ) {
                        getHolder().setFixedSize(width, height);
                    }
                }
            }, 0);
        }
    };

    private SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public final void surfaceChanged(
                SurfaceHolder holder, int format, int width, int height) {
            LogUtil.verbose(TAG, "surface change, W = " + width + " H = " + height + " format = " + format);
        }

        // setDisplay skips the call while no player exists; players created later bind the holder
        // themselves in startPlayer_.
        @Override
        public final void surfaceCreated(SurfaceHolder holder) {
            // this region happens in MAIN THREAD always
            LogUtil.verbose(TAG, "surface create, W = " + holder);

            // important! set the dispaly again everytime when surface created
            setDisplay(mPlayer, holder);
        }

        @Override
        public final void surfaceDestroyed(SurfaceHolder holder) {
            LogUtil.verbose(TAG, "surface destroy, W = " + holder);
        }
    };

    /**
     * All three constructors share initView, so the surface callback is registered however the
     * view is built.
     */
    public VideoView(Context context) {
        super(context);
        initView(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    @Override
    public void setVisibility(int visibility) {
        // Any exception thrown while changing visibility is printed and dropped, so the caller
        // never sees it.
        try {
            super.setVisibility(visibility);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches toggle the controller only while playing, and false is returned so the event is
        // never consumed here.
        if( mMediaController != null && isPlaying() ) {
            toggleMediaControlsVisiblity();
        }

        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if( mMediaController != null && isPlaying() ) {
            toggleMediaControlsVisiblity();
        }

        return false;
    }

    // intercept any key event for my own use
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, volume, menu and call keys skip the handling below and go straight to the
        // superclass, as does every key when no controller is set.
        boolean ret = true;

        // 当controller时候可用的keys
        if( mMediaController != null
         && keyCode != KeyEvent.KEYCODE_BACK
         && keyCode != KeyEvent.KEYCODE_VOLUME_UP
         && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
         && keyCode != KeyEvent.KEYCODE_MENU
         && keyCode != KeyEvent.KEYCODE_CALL
         && keyCode != KeyEvent.KEYCODE_ENDCALL
            ) {
            // intercept those keys
            if( keyCode == KeyEvent.KEYCODE_HEADSETHOOK
             || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ) {
                // toggle play status
                if( isPlaying() )
                    pause();
                else
                    start();
                // These keys toggle play or pause and are consumed here. The superclass does
                // not see them.
                return ret;
            }
            else if( keyCode == KeyEvent.KEYCODE_MEDIA_STOP && isPlaying() ) {
                // Media-stop only pauses, so start can resume; when nothing is playing, stop falls
                // to the else branch and toggles the controller instead.
                pause();
            } else {
                toggleMediaControlsVisiblity();
            }

            // 也同时给究系统去做其他播放控制处理
            ret = super.onKeyDown(keyCode, event);
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    // initialize
    private void initView(Context context) {
        // The push-buffers type is needed for video output on older platform releases and is
        // ignored on newer ones.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        getHolder().addCallback(mSHCallback);

        // make sure its not clickable
        setClickable(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    /**
     * user can add PlaybackCallback here to get all the Callback
     * @param pc
     */
    public void setCallback(PlaybackCallback pc) {
        // user callbacks
        mCallback = pc;
    }

    public void setMediaController(MediaController controller) {
        // The outgoing controller is hidden first so it does not stay on screen after being
        // replaced; attach then points the new one at this view's control methods.
        hideMediaController(true, 0);
        mMediaController = controller;
        attachMediaController();
    }

    public void clear() {
        // Pending main-thread state updates and resize runnables are dropped before the stop is
        // queued, so stale UI work does not run after clearing.
        mMainHandler.removeCallbacksAndMessages(null);
        stopPlayback();
    }

    /**
     * set Uri to player, 延迟1.5秒后加载
     *
     * @param uri
     */
    public void setVideoURI(Uri uri) {
        // The state changes at once, but queued commands are discarded and loading waits 1.5 s; a
        // second call within that window cancels the first, e.g. calls at 0 s and 1 s load only
        // the second URI, at 2.5 s.
        setCurrState(STATE_SET_URI);
        mVideoHandler.removeCallbacksAndMessages(null);
        mVideoHandler.sendMessageDelayed(mVideoHandler.obtainMessage(ACTION_SET_URI, uri), 1500);
    }

    public void stopPlayback() {
        // Removing queued messages also drops a pending set-URI, so a stop shortly after
        // setVideoURI prevents the load.
        mVideoHandler.removeCallbacksAndMessages(null);
        mVideoHandler.sendEmptyMessageDelayed(ACTION_STOP, 0);
    }

    @Override
    public void start() {
        // Queued behind earlier immediate commands such as a stop or seek, but ahead of a delayed
        // set-URI, which is due later.
        mVideoHandler.sendEmptyMessageDelayed(ACTION_START, 0);
    }

    @Override
    public void pause() {
        mVideoHandler.sendEmptyMessageDelayed(ACTION_PAUSE, 0);
    }

    @Override
    public void seekTo(int msec) {
        mVideoHandler.sendMessageDelayed(mVideoHandler.obtainMessage(ACTION_SEEK, msec, 0), 0);
    }

    @Override
    public int getDuration() {
        // Returns the cached value, which stays 0 until updateDuration_ has read the player on the
        // video thread.
        return mDuration;
    }

    @Override
    public int getCurrentPosition() {
        // Only requests a refresh and returns the previous cached value; the new position lands on
        // the video thread after this returns, so callers see it on their next call.
        mVideoHandler.sendEmptyMessage(ACTION_UPDATE_POSITION);
        return mPosition;
    }

    @Override
    public boolean isPlaying() {
        // The state check runs first, so isPlaying is reached only while a player exists
        // and has finished preparing.
        MediaPlayer player = mPlayer;
        if( player == null || !isInPlaybackState() ) {
            return false;
        }
        try {
            return player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public boolean isPaused() {
        return ( getCurrState() == STATE_PAUSED );
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        synchronized(mPauseSeekLock) {
            return mCanPause;
        }
    }

    @Override
    public boolean canSeekBackward() {
        synchronized(mPauseSeekLock) {
            return mCanSeekBack;
        }
    }

    @Override
    public boolean canSeekForward() {
        synchronized(mPauseSeekLock) {
            return mCanSeekForward;
        }
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * -------------- PRIVATE Operations---------------------
     */

    private void attachMediaController() {
        mMediaController.setMediaPlayer(this);
        // Anchors the controller to the parent when the parent is a View, otherwise to this view
        // itself.
        View anchorView = this.getParent() instanceof View ? (View)this.getParent() : this;
        mMediaController.setAnchorView(anchorView);
        mMediaController.setEnabled(true);
    }

    private void toggleMediaControlsVisiblity() {
        if( mMediaController.isShowing() &&
                (getCurrState() != STATE_PLAYING
              || getCurrState() != STATE_PAUSED ) ) {
            hideMediaController(true, 0);
        } else {
            // Shows the controller only for the states from PREPARED to PAUSED, values 2 to 4,
            // which also covers PLAYING.
            if( getCurrState() >= STATE_PREPARED
             && getCurrState() <= STATE_PAUSED ) {
                hideMediaController(false, 0);
            }
        }
    }

    /**
     * Does nothing without a controller; hide true hides it and false shows it.
     */
    private void hideMediaController(boolean hide, int timeout) {
        if( mMediaController != null ) {
            if( hide ) {
                mMediaController.hide();
            } else {
                mMediaController.show();
            }
        }
    }

    private void setVideoURI_(Uri uri) {
        try {
            // Any current player is released first, so each load starts from a fresh player; on
            // success info is unblocked and the method returns, while any of the caught exceptions
            // falls through to a single error report.
            stopPlayback_();
            startPlayer_(uri);
            mBlockInfo = false;

            // exit anyway
            return;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reported with the fixed code -2001, the same one start_, pause_ and seek_ use when the
        // player throws IllegalStateException.
        handleError(mPlayer, -2001, 0);
    }

    private void stopPlayback_() {
        // Cached values are reset and the player released before the state returns to IDLE, which
        // hides the controller on the UI thread.
        mUri = null;
        mBlockInfo = true;
        mDuration = 0;
        mPosition = 0;

        if( mPlayer != null ) {
            // The reference is nulled after release so later commands find no player and skip
            // their work.
            mPlayer.release();
            mPlayer = null;
        }

        setCurrState(STATE_IDLE);
        initPauseSeekState(false, false, false);
    }

    private void start_() {
        if( mPlayer != null ) {
            try {
                // Only PAUSED or PREPARED start playback; PLAYING, PREPARING, COMPLETE and ERROR
                // do nothing here, and IDLE only reloads when a URI is remembered.
                int state = getCurrState();
                if( state == STATE_PAUSED ||
                    state == STATE_PREPARED ) {
                    mPlayer.start();
                    setCurrState(STATE_PLAYING);
                }
                else if( state == STATE_IDLE
                      && mUri != null ) {
                    // restart, maybe user want to play the url again
                    if( !mVideoHandler.hasMessages(ACTION_SET_URI) ) {
                        // setVideoURI posts rather than loads, so the reload still waits 1.5 s;
                        // the hasMessages check keeps a load already queued from being reset,
                        // since setVideoURI clears the queue.
                        setVideoURI(mUri);
                    }
                }
            } catch (IllegalStateException e) {
                handleError(mPlayer, -2001, 0);
            }
        }
    }

    private void pause_() {
        if( mPlayer != null ) {
            try {
                // Pause is attempted in any state; when the player rejects it with
                // IllegalStateException the view moves to ERROR.
                mPlayer.pause();
                setCurrState(STATE_PAUSED);
            } catch (IllegalStateException e) {
                handleError(mPlayer, -2001, 0);
            }
        }
    }

    private void seek_(int msec) {
        if( mPlayer != null ) {
            try {
                mPlayer.seekTo(msec);
                // The target is cached at once because seekTo completes asynchronously, so
                // getCurrentPosition reports the target before the player reaches it.
                mPosition = msec;
            } catch (IllegalStateException e) {
                handleError(mPlayer, -2001, 0);
            }
        }
    }

    private void startPlayer_(Uri uri) throws IllegalArgumentException,
            SecurityException, IllegalStateException, IOException {
        // ready to Record to all uris
        mUri = uri;
        setCurrState(STATE_PREPARING);

        // The new player is stored in mPlayer before setup, so if a later step throws, handleError
        // receives it and the next stopPlayback_ can still release it.
        MediaPlayer mediaPlayer = new MediaPlayer();
        mPlayer = mediaPlayer;
        mediaPlayer.setOnPreparedListener(mPreparedListener);
        mediaPlayer.setOnErrorListener(mErrorListener);
        mediaPlayer.setOnInfoListener(mInfoListener);
        mediaPlayer.setOnCompletionListener(mCompletionListener);
        mediaPlayer.setOnVideoSizeChangedListener(mSizeListener);
        mediaPlayer.setDataSource(getContext(), uri);

        // set display first!
        setDisplay(mediaPlayer, getHolder());
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setScreenOnWhilePlaying(true);
        // Preparation runs asynchronously; handlerPrepared continues the sequence once the player
        // reports it is ready.
        mediaPlayer.prepareAsync();
    }

    // not thread safe, only call in handler thread
    private void updatePosition_() {
        if( mPlayer != null ) {
            mPosition = mPlayer.getCurrentPosition();
        }
    }

    // not thread safe, only call in handler thread
    private void updateDuration_() {
        if( mPlayer != null ) {
            mDuration = mPlayer.getDuration();
            // Retries every 50 ms while the player reports 0, until a nonzero value arrives, the
            // player is gone, or a stop clears the queue; e.g. a duration known only after 120 ms
            // is read by the third retry, at 150 ms.
            if( 0 == mDuration ) {
                // wait a moment to check the video again...
                mVideoHandler.sendEmptyMessageDelayed(ACTION_UPDATE_DURATION, 50);
            }
        }
    }

    private void setDisplay(MediaPlayer mp, SurfaceHolder holder) {
        // Skips a missing player or holder and prints any exception from binding instead of
        // passing it on.
        if( mp != null && holder != null ) {
            try {
                mp.setDisplay(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * -------public function list for outsiders---------------------------------
     */

    public void setOnPreparedListener(OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public int getCurrState() {
        synchronized (mCurrStateLock) {
            return mCurrState;
        }
    }

    public boolean isInPlaybackState() {
        // Every state except ERROR, IDLE and PREPARING counts, including COMPLETE and SET_URI, as
        // long as a player exists.
        return (mPlayer != null
                && mCurrState != STATE_ERROR
                && mCurrState != STATE_IDLE
                && mCurrState != STATE_PREPARING);
    }

    /**
     * 通过修改自身布局参数尺寸调整视频的显示比例
     *
     * @param type 缩放类型
     */
    public void changeRatio(int type) {
        final boolean bLog = true;
        // Video dimensions are read from the player, so nothing changes unless it is past
        // preparation.
        if (isInPlaybackState()) {
            int videoW = 0, videoH = 0;
            try {
                videoW = mPlayer.getVideoWidth(); // 视频原始宽
                videoH = mPlayer.getVideoHeight(); // 视频原始高
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            if (bLog)
                Log.d(TAG, "====================  changeSurfaceSize: ar="
                        + type + " " + videoW + "x" + videoH);

            // A video whose size is not known yet (0x0) leaves the layout untouched.
            if (videoW <= 0 || videoH <= 0)
                return;

            int viewW = getWidth();// 目前自己的实际宽
            int viewH = getHeight();// 目前自己的实际高

            int ratioW = -1, ratioH = -1; // 要缩放的目标尺寸
            switch (type) {
                case SURFACE_FILL:
                    // 保持当前尺寸
                    break;

                // NONE uses the video's own aspect as the target ratio, so the view is fitted to
                // that aspect within its current box.
                case SURFACE_NONE:
                    ratioW = videoW;
                    ratioH = videoH;
                    break;

                // ORIG takes the video's pixel size directly and leaves the ratios at -1, so the
                // fitting step below is skipped.
                case SURFACE_ORIG:
                    viewW = videoW;
                    viewH = videoH;
                    break;

                case SURFACE_4_3:
                    ratioW = 4;
                    ratioH = 3;
                    break;

                case SURFACE_16_9:
                    ratioW = 16;
                    ratioH = 9;
                    break;

                case SURFACE_16_10:
                    ratioW = 16;
                    ratioH = 10;
                    break;

                default:
                    return;
            }

            // 要缩放了
            if (ratioW > 0 && ratioH > 0 ) {
                // Fits the ratio inside the current box by shrinking one side: a 1920x1080 view at
                // 4:3 has 1.78 > 1.33, so the width becomes 1080*4/3 = 1440; an 800x800 view at
                // 16:9 keeps the width and gets a height of 800*9/16 = 450.
                double realRatio = (double) viewW / viewH;
                double newRatio = (double) ratioW / ratioH;
                if (realRatio > newRatio) {
                    // Multiplying before dividing keeps integer precision; dividing first would
                    // give 4/3 = 1 and a 1080-pixel width.
                    viewW = viewH * ratioW / ratioH;
                } else {
                    viewH = viewW * ratioH / ratioW;
                }
            }

            if (bLog)
                Log.d(TAG, "====================  changeSurfaceParams: " + viewW + "x" + viewH);


            // 更新自身
            ViewGroup.LayoutParams curParams = getLayoutParams();
            // The result replaces this view's own layout size; with FILL it is the current
            // measured size, so the view is pinned to that pixel size.
            curParams.width = viewW;
            curParams.height = viewH;
            setLayoutParams(curParams);
            invalidate();
        }
    }

    // set current state
    private void setCurrState(final int state) {
        // can be called from different thread, put this sync
        // thread details into it carefully
        synchronized(mCurrStateLock) {
            mCurrState = state;
        }

        // The change is posted even when this already runs on the main thread, so updateState runs
        // after the current message; zero-delay posts keep UI updates in the order the states were
        // set.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                updateState(state);
            }
        }, 0);
    }

    // show/hide mediacontroller
    private void updateState(int state) {
        // checkout the window token. If != null, VideoView is still
        // working!
        if( getWindowToken() == null ) {
            // A missing window token means the view is detached, so only the controller update is
            // skipped; the state itself is already stored.
            LogUtil.warn(TAG, "Is your activity visibled ?");

            // don't update the UI element here
            return;
        }

        switch (state) {
            case STATE_IDLE:
                hideMediaController(true, 0);
                break;
            case STATE_PREPARED:
                // The controller is rebound on every PREPARED, refreshing its anchor and enabled
                // flag for the new player.
                if( mMediaController != null )
                    attachMediaController();
                break;
            case STATE_PLAYING:
                hideMediaController(false, 0);
                if( mCallback != null ) {
                }
                break;
            case STATE_SET_URI:
                hideMediaController(true, 0);
                break;
            case STATE_PAUSED:
                hideMediaController(false, 0);
                if( mCallback != null ) {
                }
                break;
            case STATE_COMPLETE:
                hideMediaController(true, 0);
                break;
            case STATE_ERROR:
                hideMediaController(true, 0);
                break;
        default:
            break;
        }
    }

    /**
     * MediaPlayercallbacks
     */
    private void handlerPrepared(MediaPlayer mp) {
        // Order matters: capabilities reset, duration and position are read, the state moves to
        // PREPARED, and start_ then sees PREPARED and starts playback before the user listener
        // runs, so each prepare auto-plays.
        initPauseSeekState(false, false, false);
        updateDuration_();
        updatePosition_();
        setCurrState(STATE_PREPARED);
        start_();

        // public callback
        if( mOnPreparedListener != null ) {
            mOnPreparedListener.onPrepared(mp);
        }
    }

    private void handleError(MediaPlayer mp, int what, int extra) {
        // Listeners receive what -2001 and extra 0 along with the current mPlayer, whatever values
        // the caller passed.
        setCurrState(STATE_ERROR);
        if( mOnErrorListener != null ) {
            mOnErrorListener.onError(mPlayer,
                    -2001, // what
                    0); // extra, 0 is nothing
        }
    }

    private void handleInfo(MediaPlayer mp, int what, int extra) {
        // Info arriving while mBlockInfo is true, before the current player finished setup or
        // after a stop, is logged and not forwarded.
        LogUtil.debug(TAG, "media player info ! -- " + what + " " + extra);

        // mBlockInfo为true时不回调
        if( mOnInfoListener != null && !mBlockInfo) {
            mOnInfoListener.onInfo(mp, what, extra);
        }
    }

    private void handleCompletion(MediaPlayer mp) {
        // COMPLETE hides the controller, and start_ does not restart from COMPLETE, so replaying
        // needs a new setVideoURI.
        setCurrState(STATE_COMPLETE);

        // public
        if( mOnCompletionListener != null ) {
            mOnCompletionListener.onCompletion(mp);
        }
    }

    // misc
    private void initPauseSeekState(boolean canPause, boolean canBack, boolean canForward) {
        // Writes all three flags under the lock so canPause and the seek checks never see a
        // half-updated set.
        synchronized (mPauseSeekLock) {
            mCanPause = canPause;
            mCanSeekBack = canBack;
            mCanSeekForward = canForward;
        }
    }
}
