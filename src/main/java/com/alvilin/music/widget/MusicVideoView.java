/*
 * A video surface that plays one address at a time through AbsMediaPlayer. Public calls only post
 * action messages to mHandler, which runs the player work (load, start, pause, seek, position
 * poll, stop, ratio) on one background looper. The player's callbacks are posted to mEventHandler,
 * which runs on the thread that built the view and reaches the client listeners and layout. After
 * preparation, a one-second position poll updates progress, detects stalls, toggles the loading
 * indicator, reports play-state events and reloads the address after a long stall. mPlayer,
 * mCurrState and the position counters are read and written from both threads; mPlayerLock guards
 * only the release and the prepared check.
 */
package com.alvilin.music.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.mediacenter.FrameRateChecker;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.plugincenter.livevideo.videoplayer.AbstractVideoPlayer;

import java.io.IOException;
import java.util.HashMap;

/**
 * @ des:底层视频播放器
 */
public class MusicVideoView extends SurfaceView implements FrameRateChecker.FrameRateListener,
        AbsMediaPlayer.OnBufferingUpdateListener, AbsMediaPlayer.OnCompletionListener,
        AbsMediaPlayer.OnErrorListener, AbsMediaPlayer.OnPreparedListener,
        AbsMediaPlayer.OnSeekCompleteListener, AbsMediaPlayer.OnVideoSizeChangedListener {

    private static final String TAG = "MusicVideoView";

    /**
     * Set in initView when the display is at least 1920x1080 on ICE_CREAM_SANDWICH or later; it
     * picks the 32-bit format used for software decoding (RGBX_8888 instead of RGBA_8888 /
     * default).
     */
    private boolean mIs1080PResolution = false;

    // 是否处于seek过程中，seek后的心跳间隔为SEEK_INTERVAL
    private boolean mIsSeeking = false;
    /**
     * Delay before the first position poll when handlePrepared seeks to the history offset, so the
     * asynchronous seek can settle before stalls are counted.
     */
    private static final long SEEK_INTERVAL = 3000;
    // 播放地址
    private String mUri = null;
    // 当前状态
    private int mCurrState = AbstractVideoPlayer.STATE_IDLE;
    // 发生错误之前的状态
    private int mBeforeErrorState = AbstractVideoPlayer.STATE_IDLE;
    // 视频长度
    private int mDuration = 0;
    // 当前播放的时间点
    private int mPosition = 0;
    // 外部设置的历史播放点（时移点播，路线播放，历史播放等）
    private int mHistoryOffset = 0;
    // 播放位置不动次数
    private int mBlockCount = 0;
    //用来统计播放连贯次数，seek或卡顿后连续播放超过VALID_PLAY_COUNT次才认为恢复正常
    private int mPlayCount = 0;
    //用来记录上次卡顿的起止时间
    private long mPlayTime;
    /**
     * checkIsStuck needs more than this many consecutive advancing polls (six, about six seconds
     * at the one-second poll) before it ends a stall or a seek.
     */
    private static final int VALID_PLAY_COUNT = 5;
    /**
     * Becomes true on the first unchanged poll and stays true until VALID_PLAY_COUNT is exceeded,
     * so each stall sends exactly one start event and one "continue" event.
     */
    private boolean mIsBuffering;
    // 使用哪个解码器
    private int mDecoderType = LauncherSettings.getTvDecoder(getContext());
    /**
     * Armed by resetTimeout after prepareAsync; onPrepared and onError remove it, otherwise
     * MSG_TIME_OUT reports ERROR_TIME_OUT.
     */
    private int mPrepareTimeout = 15 * 1000;

    // 用来确定播放地址是否有问题
    private static final long RECONNECT_THRESHOLD = 90 * 1000;
    //能容忍的状态不动的最大次数 重连
    private int mMaxBlockCount = 12;
    //能容忍的状态不动的最大次数 loading
    private int mShowBufferingThreshold = 3 ;

    /* 事件回调监听 */
    private MediaPlayer.OnPreparedListener mOnPreparedListener = null;
    /**
     * Client listeners always receive null in place of the player. Prepared, error and completion
     * go through PlayerEventHandler; seek-complete is called directly from onSeekComplete on
     * whatever thread the player calls back.
     */
    private MediaPlayer.OnErrorListener mOnErrorListener = null;
    private MediaPlayer.OnCompletionListener mOnCompletionListener = null;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = null;

    /**
     * Created and released only on the video thread; event-thread handlers compare the callback's
     * player to it to drop events from a player that has already been replaced.
     */
    private AbsMediaPlayer mPlayer = null;
    /**
     * Held while nulling mPlayer in stopPlayback_ and while handlePrepared checks identity and
     * resets counters, so those two steps do not interleave.
     */
    private final Object mPlayerLock = new Object();
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; a queued load is skipped while it is
     * null, and prepareVideo attaches no display without it.
     */
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * A Handler built without a looper binds to the constructing thread's looper, so every MSG_*
     * below runs there.
     */
    private Handler mEventHandler = new PlayerEventHandler();

    // 播放模式。 0--全屏  1--按视频比例  2--视频原始尺寸  3--4:3  4--16:9
    private int mCurrentMode = AbstractVideoPlayer.SURFACE_FULL;
    /**
     * Screen pixel size from initView; setRatio_ fits the video into this area.
     */
    private int mDisplayWidth = 0;
    private int mDisplayHeight = 0;
    /**
     * When true, touch and trackball events are reported as unhandled.
     */
    private boolean mIsFullScreen = false;

    private PositionChangeCallback mPositionChangeCallback;
    private SurfaceCreatedCallback mSurfaceCallback;
    private OnStateChangeCallback mStateCallback;

    /**
     * Delay between a video size change and the ratio recomputation on the video thread.
     */
    private static final long UPDATE_VIDEO_SIZE_DELAYED = 100;

    /**
     * ACTION_* codes are handled by mHandler on the video thread; the 0x4xxx MSG_* codes by
     * PlayerEventHandler.
     */
    private static final int ACTION_SET_URI = 0x0;
    private static final int ACTION_START = 0x1;
    private static final int ACTION_PAUSE = 0x2;
    private static final int ACTION_SEEK = 0x3;
    private static final int ACTION_GET_POSITION = 0x4;
    private static final int ACTION_STOP = 0x5;
    private static final int ACTION_RATIO = 0x6;
    /**
     * arg1 carries the position and arg2 the duration, both in milliseconds.
     */
    private static final int MSG_PROSITION_CHANGE = 0x4001;
    private static final int MSG_COMPLETION = 0x4002;
    private static final int MSG_ERROR = 0x4003;     // 错误事件
    private static final int MSG_BUFFERING_STATE_CHANGE = 0x4004; // opt: 1--show loading  2--hide loading
    private static final int MSG_PREPARED = 0x4005;
    private static final int MSG_TIME_OUT = 0x4006;  // MediaPlayer切换超时
    private static final int MSG_VIDEO_SIZE_CHANGED = 0x4007; //视频宽高改变
    private static final int MSG_CHANGE_RATIO = 0x4008; // 事件通知切换播放比例

    public static final int BUFFERING_STATE_SHOW_LOADING = 0x1;
    public static final int BUFFERING_STATE_HIDE_LOADING = 0x2;

    /**
     * Poll interval in milliseconds, also the unit of handleCompletion's five-minute test.
     */
    private static final long ONE_SECOND = 1000;
    /**
     * Static, so the player work of every instance is serialized on one looper.
     */
    private static HandlerThread sVideoThread = new HandlerThread("VideoThread");

    static {
        // Started during class initialization so the instance field below can take its looper.
        sVideoThread.start();
    }

    /**
     * Each action runs its underscore method on the video thread; the public methods only queue
     * these.
     */
    private Handler mHandler = new Handler(sVideoThread.getLooper()) {
        @SuppressLint ("HandlerLeak")
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_SET_URI:
                    Log.v(TAG, "handle ACTION_SET_URI");
                    // Without a surface the load request is consumed without loading; mUri keeps
                    // the address.
                    if (mSurfaceHolder != null) {
                        setVideoUri_(mUri);
                    }
                    break;
                case ACTION_START:
                    start_();
                    break;
                case ACTION_PAUSE:
                    pause_();
                    break;
                case ACTION_SEEK:
                    // arg1 carries the seek target in milliseconds.
                    seek_(msg.arg1);
                    break;
                case ACTION_GET_POSITION:
                    getCurrentPosition_();
                    break;
                case ACTION_STOP:
                    stopPlayback_();
                    break;
                case ACTION_RATIO:
                    setRatio_();
                    break;
                default:
                    Log.w(TAG, "unknown action: " + msg.what);
            }
        }
    };

    public MusicVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initView runs first because it reads mDecoderType to choose the surface format; initEnv then
     * builds the frame-rate checker.
     */
    public MusicVideoView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initView(context);
        initEnv();
    }

    public MusicVideoView(Context context) {
        this(context, null);
    }

    /**
     * Replaces the prepare timeout, reconnect count and loading threshold with values looked up by
     * key, keeping 15000 ms, 12 and 3 as the defaults; the checker reports back through
     * onVideoFrameRateTooLow.
     */
    private void initEnv() {
        mPrepareTimeout = AbsMediaPlayer.getPlayerTimeoutFromUmeng("livevideo_prepare_timeout", 15000);
        mMaxBlockCount = AbsMediaPlayer.getPlayerTimeoutFromUmeng("livevideo_block_count", 12);
        mShowBufferingThreshold = AbsMediaPlayer.getPlayerTimeoutFromUmeng("show_buffering_threshold", 3);
        Log.v(TAG, "prepare timeout: " + mPrepareTimeout + ", max block count: " + mMaxBlockCount);
        mDecoderManager = new FrameRateChecker(mDecoderType, true);
        mDecoderManager.setListener(this);
    }

    // 帧率检测器引用
    private FrameRateChecker mDecoderManager;

    /**
     * Reads the screen size, treats heights from 672 to 719 as 720 (for example 1280x700 becomes
     * 1280x720), sets the 1080p flag, and picks the surface pixel format from the decoder type,
     * soft-decode support and NEON.
     */
    private void initView(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        mDisplayWidth = metrics.widthPixels;
        mDisplayHeight = metrics.heightPixels;

        if(mDisplayHeight >= 672
           && metrics.heightPixels < 720) {
            // 高度略小于720的屏幕按720处理
            mDisplayHeight = 720;
        }
        if (mDisplayWidth >= 1920 &&
                mDisplayHeight >= 1080 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mIs1080PResolution = true;
        }

        // Decoder types 1 and 2 use RGB_565; only the soft-decode branch may choose a 32-bit
        // format, and only when NEON is present.
        if (mDecoderType == 1
                || mDecoderType == 2) {
            getHolder().setFormat(PixelFormat.RGB_565);
        } else if (AbsMediaPlayer.isSupportSoftDecode()) {
            if (mIs1080PResolution) {
                if (AbsMediaPlayer.hasNEON()) {
                    getHolder().setFormat(PixelFormat.RGBX_8888);
                } else {
                    getHolder().setFormat(PixelFormat.RGB_565);
                }
            } else {
                if (AbsMediaPlayer.hasNEON()) {
                    getHolder().setFormat(PixelFormat.RGBA_8888);
                } else {
                    getHolder().setFormat(PixelFormat.RGB_565);
                }
            }
        } else {
            getHolder().setFormat(PixelFormat.RGB_565);
        }
        // Registers mSHCallback, which supplies mSurfaceHolder that the load path depends on.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        getHolder().addCallback(mSHCallback);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
    }

    public void setOnPositionChangeCallback(PositionChangeCallback callback) {
        this.mPositionChangeCallback = callback;
    }

    public void setOnSurfaceCreatedCallback(SurfaceCreatedCallback callback) {
        this.mSurfaceCallback = callback;
    }

    /**
     * Blank addresses are ignored. Otherwise all pending actions and events on both handlers are
     * dropped, including a queued stop, poll or timeout, and the load runs 500 ms later. Two calls
     * 200 ms apart therefore load only the second address.
     */
    public void setDataSource(String uri) {
        if (!StringUtil.isBlank(uri)) {
            mUri = uri;
            mHandler.removeCallbacksAndMessages(null);
            mEventHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessageDelayed(ACTION_SET_URI, 500);
        }
    }

    /**
     * Updates the field and the frame-rate checker; the new type is used when startPlayer_ next
     * creates a player.
     */
    public void setDecoderType(int decode) {
        mDecoderType = decode;
        Log.v(TAG, "***************** setDecoderType: " + decode);
        mDecoderManager.setDecoderType(decode);
    }

    public int getDecoderType() {
        return mDecoderType;
    }

    public void setIsFullScreen(boolean isFullScreen) {
        mIsFullScreen = isFullScreen;
    }

    /**
     * STATE_ERROR, STATE_IDLE and STATE_PREPARING are the states set by handleError, stopPlayback_
     * and startPlayer_.
     */
    public boolean isInPlaybackState() {
        // With a player present, any state other than these three counts as playback, including
        // paused and complete.
        return (mPlayer != null) && (mCurrState != AbstractVideoPlayer.STATE_ERROR)
                && (mCurrState != AbstractVideoPlayer.STATE_IDLE)
                && (mCurrState != AbstractVideoPlayer.STATE_PREPARING);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // In full screen, touches are reported as unhandled instead of being passed to
        // SurfaceView.
        return mIsFullScreen ? false : super.onTouchEvent(ev);
    }

    public boolean onTrackballEvent(MotionEvent ev) {
        return mIsFullScreen ? false : super.onTrackballEvent(ev);
    }

    /**
     * start_ also schedules a poll, so two may be pending; the first poll to run removes the other
     * before rescheduling.
     */
    public void start() {
        mHandler.sendEmptyMessage(ACTION_START);
        mHandler.sendEmptyMessageDelayed(ACTION_GET_POSITION, ONE_SECOND);
    }

    /**
     * The poll is removed before the pause is queued, so no poll runs between them.
     */
    public void pause() {
        mHandler.removeMessages(ACTION_GET_POSITION);
        mHandler.sendEmptyMessage(ACTION_PAUSE);
    }

    /**
     * Cached value from preparation or the poll; it is 0 after stopPlayback_.
     */
    public int getDuration() {
        return mDuration;
    }

    public int getCurrentPosition() {
        return mPosition;
    }

    /**
     * 视频是否正在播放
     *
     * @return true--正在播放
     */
    public boolean isPlaying() {
        // Reflects the tracked state, not a query to the player.
        return (getCurrState() == AbstractVideoPlayer.STATE_PLAYING);
    }

    /**
     * 播放是否暂停状态
     *
     * @return true--暂停状态
     */
    public boolean isPaused() {
        return (getCurrState() == AbstractVideoPlayer.STATE_PAUSED);
    }

    // [start] AbsMediaPlayer.OnBufferingUpdateListener
    @Override
    public void onBufferingUpdate(AbsMediaPlayer mp, int percent) {
        Log.i(TAG, "onBufferingUpdate >>>> percent >>>>>> " + percent);
    }
    // [end] AbsMediaPlayer.OnBufferingUpdateListener

    // [start] AbsMediaPlayer.OnCompletionListener
    @Override
    public void onCompletion(AbsMediaPlayer mp) {
        // The player travels with the message so handleCompletion can ignore a player that has
        // since been replaced.
        Message msg = Message.obtain();
        msg.obj = mp;
        msg.what = MSG_COMPLETION;
        mEventHandler.sendMessage(msg);
    }
    // [end] AbsMediaPlayer.OnCompletionListener

    // [start] AbsMediaPlayer.OnErrorListener
    @Override
    public boolean onError(AbsMediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled; the timeout is removed at once on the
        // callback thread.
        Log.v(TAG, "onError send MSG_ERROR, what: " + what + ", extra: " + extra);
        Message msg = Message.obtain();
        msg.obj = mp;
        msg.what = MSG_ERROR;
        msg.arg1 = what;
        msg.arg2 = extra;
        mEventHandler.sendMessage(msg);

        removeTimeout();
        return true;
    }
    // [end] AbsMediaPlayer.OnErrorListener

    // [start] AbsMediaPlayer.OnPreparedListener
    @Override
    public void onPrepared(AbsMediaPlayer mp) {
        // Playback starts on the player's callback thread before MSG_PREPARED is handled. The
        // state only becomes STATE_PREPARED there, so isPlaying() stays false until start_ sets
        // STATE_PLAYING.
        mp.start();
        Message msg = Message.obtain();
        msg.obj = mp;
        msg.what = MSG_PREPARED;
        mEventHandler.sendMessage(msg);

        // Stops the prepare timeout from reporting a player that has already prepared.
        removeTimeout();
    }
    // [end] AbsMediaPlayer.OnPreparedListener

    @Override
    public void onVideoSizeChangedListener(AbsMediaPlayer mp, int width, int height) {
        // The sizes are sent along, but handleVideoSizeChanged reads the size from the player
        // again.
        Message msg = Message.obtain();
        msg.obj = mp;
        msg.what = MSG_VIDEO_SIZE_CHANGED;
        msg.arg1 = width;
        msg.arg2 = height;
        mEventHandler.sendMessage(msg);
    }

    /**
     * 设置播放资源并尝试播放
     *
     * @param uri 资源路径
     */
    private void setVideoUri_(String uri) {
        try {
            Log.v(TAG, "exec setVideoUri_()");
            // The previous player is released first, so only one player exists; stopPlayback_ also
            // resets duration, position, timeout and state.
            stopPlayback_();
            startPlayer_(uri);
        } catch (Exception e) {
            e.printStackTrace();
            // Reported on the view's thread, like the player's own errors.
            mEventHandler.obtainMessage(MSG_ERROR, AbstractVideoPlayer.ERROR_UNKNOWN, 0, mPlayer).sendToTarget();
        }
    }

    /**
     * Acts only in playback state; the state becomes STATE_PLAYING even if start throws.
     */
    private void start_() {
        if (isInPlaybackState()) {
            try {
                Log.v(TAG, "exec start_");
                mPlayer.start();
                onStateChanged("continue", SystemUtil.getServerTimeMillis());
                // Restarts the one-second poll that pause_ removed.
                mHandler.sendEmptyMessageDelayed(ACTION_GET_POSITION, ONE_SECOND);
            } catch (Exception e) {
                e.printStackTrace();
            }
            setCurrState(AbstractVideoPlayer.STATE_PLAYING);
        }
    }

    /**
     * Acts only when the player is really playing. Stall counters and the seeking flag are cleared
     * so a later resume does not count paused polls as a stall, and the loading indicator is
     * hidden.
     */
    private void pause_() {
        if (isInPlaybackState()) {
            if (mPlayer.isPlaying()) {
                try {
                    Log.v(TAG, "exec pause_");
                    onStateChanged("pause", SystemUtil.getServerTimeMillis());
                    mBlockCount = 0;
                    mIsSeeking = false;
                    mPlayCount=0;

                    mPlayer.pause();
                    mHandler.removeMessages(ACTION_GET_POSITION);
                    sendPositionStateMessage(MSG_BUFFERING_STATE_CHANGE, BUFFERING_STATE_HIDE_LOADING, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setCurrState(AbstractVideoPlayer.STATE_PAUSED);
            }
        }
    }

    /**
     * A target of 0 becomes 10 ms. The seek runs in playback state, or on a Webox device whenever
     * a player exists. mHistoryOffset is set in every case, so a seek before preparation becomes
     * the start point of the next load.
     */
    private void seek_(int msec) {
        if (msec == 0) {
            msec = 10;
        }

        if (isInPlaybackState()
                || AbsMediaPlayer.isWeboxDevice() && mPlayer != null) {
            try {
                mPlayer.seekTo(msec);
                Log.v(TAG, "mPlayer.seekTo : " + msec);
                // Suppresses the stall event in checkIsStuck until six advancing polls follow the
                // seek.
                mIsSeeking = true;
                mPlayCount=0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            mBlockCount = 0;
        }
        mHistoryOffset = msec;
        Log.v(TAG, "in seek_(), set history offset to: " + mHistoryOffset);
    }

    /**
     * The periodic poll. It reads the position, fills in the duration if still unknown, raises
     * mHistoryOffset, runs stall tracking, and then either reconnects or schedules itself again
     * one second later. mPosition is updated last, so both checks compare the new reading with the
     * previous poll.
     */
    private void getCurrentPosition_() {
        int curPos;
        try {
            if (isInPlaybackState()) {
                curPos = mPlayer.getCurrentPosition();
                Log.v(TAG, "in getCurrentPosition_(), curPos: " + curPos);
                if (mDuration <= 0) {
                    mDuration = mPlayer.getDuration();
                }
                // The offset only grows, so a reconnect resumes at the farthest point reached.
                if (curPos > mHistoryOffset) {
                    // 记录播放点
                    mHistoryOffset = curPos;
                }

                // 判断是否处于缓冲等待状态
                checkIsStuck(curPos);

                // checkIsStuck runs before isNeedConnect; both rely on mPosition still holding the
                // previous reading.
                if (isNeedConnect(curPos) && !StringUtil.isBlank(mUri)) {
                    // 长时间不动视为链接错误，进行断线重连
                    LogUtil.launchVerbose(TAG, "buffering timeout, reconnect to: " + mUri);
                    mIsBuffering = false;
                    reconnectVideo();
                } else {
                	// Removing first leaves exactly one poll pending, which also absorbs the extra
                	// poll queued by start.
                	mHandler.removeMessages(ACTION_GET_POSITION);
                    mHandler.sendEmptyMessageDelayed(ACTION_GET_POSITION, ONE_SECOND);
                }
                mPosition = curPos;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否需要断线重连
     */
    private boolean isNeedConnect(int curPos) {
        // 播放位置长时间不动视为链接错误，进行断线重连
        if (mPosition == curPos) {
            // With the defaults (12 and 3) the counter is compared before it is incremented. On
            // the 4th unchanged poll the counter reaches 4 > 3 and loading is shown; on the 13th
            // the comparison 12 >= 12 triggers a reconnect. Both need more than 90 s left, so with
            // a duration of 0 or near the end neither fires.
            if (mBlockCount++ >= mMaxBlockCount && mDuration - mPosition > RECONNECT_THRESHOLD) {
                //卡住的总次数超过mMaxBlockCount次认为连接出现问题，重新连接
                return true;
            } else if (mBlockCount > mShowBufferingThreshold && mDuration - mPosition > RECONNECT_THRESHOLD) {
                //在mShowBufferingThreshold次和mMaxBlockCount次中间这段范围会一直调用这句，告诉前端去显示loading
                sendPositionStateMessage(MSG_BUFFERING_STATE_CHANGE, BUFFERING_STATE_SHOW_LOADING, 0);
                Log.v(TAG, "show loading icon, mBlockCount: " + mBlockCount);
            }
        } else {
            // Movement resets the stall count, hides loading and publishes progress; each message
            // replaces any pending one of its type.
            mBlockCount = 0;
            sendPositionStateMessage(MSG_BUFFERING_STATE_CHANGE, BUFFERING_STATE_HIDE_LOADING, 0);
            sendPositionStateMessage(MSG_PROSITION_CHANGE, curPos, mDuration);
        }
        return false;
    }

    /**
     * 判断是否处于停顿状态，缓冲后的播放状态还算停顿状态
     *
     * @param curPos: 当前播放点
     */
    private void checkIsStuck(int curPos) {
        // Tracks stall and recovery for the state callback, independent of the loading counter in
        // isNeedConnect.
        if (mPosition == curPos) {
            mPlayCount=0;
            // Only the first unchanged poll of a stall reports. It sends "pause" while seeking or
            // at a position of 0 or less, and "stuck_start" otherwise.
            if (!mIsBuffering) {
                mIsBuffering = true;
                if (mIsSeeking) {
                    onStateChanged("pause", SystemUtil.getServerTimeMillis());
                } else if (curPos > 0) {
                    onStateChanged("stuck_start", SystemUtil.getServerTimeMillis());
                } else { // curPos <= 0
                    onStateChanged("pause", SystemUtil.getServerTimeMillis());
                }
            }
        } else {
            // The time of the first advancing poll is kept. After six consecutive advancing polls,
            // "continue" is sent stamped with that earlier time and the stall ends. For example,
            // if play resumes at poll t, the event is sent at t+5 carrying t's time.
            if (mIsBuffering) {
                //记录下恢复播放的时间点
                if(mPlayCount==0){
                    mPlayTime = SystemUtil.getServerTimeMillis();
                }
                //累计连续播放次数
                mPlayCount++;
                if(mPlayCount >VALID_PLAY_COUNT) {
                    if(mIsSeeking){
                        //Seek连贯播放次数符合要求解除Seek状态
                        mIsSeeking=false;
                    }
                    //播放统计跟随连贯播放状态
                    onStateChanged("continue", mPlayTime);
                    //播放状态解除
                    mIsBuffering = false;
                }
            }else if(mIsSeeking){
                //累计seek后的连续播放次数
                mPlayCount++;
                //播放状态跟随连贯播放状态
                if(mPlayCount >VALID_PLAY_COUNT){
                    mIsSeeking=false;
                }
            }
            //网络视频记录播放帧率，用于检测帧率是否过低
            if (mUri != null && mUri.startsWith("http") && mPlayer != null) {
                mDecoderManager.recordFrameRate(curPos, mPlayer.getFrameRate());
            }
        }
    }

    /** 停止当前播放视频资源，释放播放资源 */
    private void stopPlayback_() {
        // Detaches the surface before releasing, nulls the player under the lock, and sets
        // STATE_IDLE directly, leaving mHistoryOffset for the next load.
        Log.v(TAG, "enter stopPlayback_()");
        try {
            if (mPlayer != null) {
                Log.v(TAG, "stop video play");
                mPlayer.setDisplay(null);
                mPlayer.release();
                synchronized (mPlayerLock) {
                    mPlayer = null;
                }
                Log.v(TAG, "finish release media player");
            } else {
                Log.v(TAG, "mPlayer is null, already stopped");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mDuration = 0;
        mPosition = 0;
        removeTimeout();
        mCurrState = AbstractVideoPlayer.STATE_IDLE;
    }

    /**
     * 实例化播放器，并设置要播放的视频地址
     *
     * @param uri 播放器需要的视频地址
     * @throws IllegalArgumentException
     * @throws SecurityException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void startPlayer_(String uri) throws IllegalArgumentException, SecurityException,
            IllegalStateException, IOException {
        // STATE_PREPARING keeps isInPlaybackState false until handlePrepared. Decoder type 2 is
        // rewritten to 0 through setDecoderType, so the change persists. Every failure is rethrown
        // as IllegalStateException for setVideoUri_ to report.
        setCurrState(AbstractVideoPlayer.STATE_PREPARING);
        try {
            if(mDecoderType == 2){
                // 解码类型2切换为软解
                setDecoderType(0);
            }
            // A null player means no implementation for this decoder type, which is treated as a
            // load failure.
            mPlayer = AbsMediaPlayer.getMediaPlayer(mDecoderType);
            if(mPlayer != null){
                prepareVideo(mUri);
            } else {
                throw new IllegalStateException("no media player for decoder " + mDecoderType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registers this view for every player callback, sets the address with mHistoryOffset as the
     * start point, attaches the surface if one exists, starts asynchronous preparation, and arms
     * the prepare timeout.
     */
    private void prepareVideo(String uri) {
        try {
            //设置播放监听器
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnVideoSizeChangedListener(this);
            mPlayer.setOnBufferingUpdateListener(this);
            mPlayer.setOnSeekCompleteListener(this);

            mPlayer.setDataSource(uri, mHistoryOffset);
            //设置视频画面
            if (mSurfaceHolder != null) {
                // Same format rule as surfaceCreated: for software decoding, RGBX_8888 at 1080p
                // with NEON, the player's default without 1080p, and RGB_565 without NEON.
                if (mDecoderType == 0) {
                    if (AbsMediaPlayer.hasNEON()) {
                        if (mIs1080PResolution) {
                            mPlayer.setDisplay(mSurfaceHolder, PixelFormat.RGBX_8888);
                        } else {
                            mPlayer.setDisplay(mSurfaceHolder);
                        }
                    } else {
                        mPlayer.setDisplay(mSurfaceHolder, PixelFormat.RGB_565);
                    }
                } else {
                    mPlayer.setDisplay(mSurfaceHolder);
                }
            } else {
                Log.v(TAG, "surface holder is null, don't set display");
            }
            mPlayer.setScreenOnWhilePlaying(true);
            mPlayer.prepareAsync();
            resetTimeout();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    // 重新连接视频
    private void reconnectVideo() {
        // Skipped when already idle or when a stop is queued, so a stop in progress is not undone.
        // This is called from the poll on the video thread and from handleCompletion on the event
        // thread.
        if ((getCurrState() != AbstractVideoPlayer.STATE_IDLE) &&
              !mHandler.hasMessages(ACTION_STOP)) {
        Log.v(TAG, "reconnect video previous position: " + mPosition + ", history offset: " + mHistoryOffset);
        // For example, with mPosition 120000 and offset 100000, the reload starts at 120000 ms.
        if (mPosition > mHistoryOffset) {
        // 记录断线重连的播放点
            mHistoryOffset = mPosition;
        }
        // STATE_IDLE keeps isInPlaybackState false until the new player is prepared. Unlike
        // setDataSource, this load is posted without the 500 ms delay.
        setCurrState(AbstractVideoPlayer.STATE_IDLE);
        sendPositionStateMessage(MSG_BUFFERING_STATE_CHANGE, BUFFERING_STATE_SHOW_LOADING, 0);
        mHandler.sendEmptyMessage(ACTION_SET_URI);
        // 停止播放位置的监听
        mHandler.removeMessages(ACTION_GET_POSITION);
        }
    }

    /**
     * 获取当前播放状态
     * @return 返回当前的播放状态
     */
    private int getCurrState() {
        return mCurrState;
    }

    /**
     * 设置播放状态
     */
    private void setCurrState(int nState) {
        mCurrState = nState;
    }

    /**
     * 处理播放结束事件
     */
    private void handleCompletion(AbsMediaPlayer mp) {
        // Compares the last polled position, not the player's final position.
        Log.v(TAG, "player completion");
        if (mp != null && mp.equals(mPlayer)) {
            try {
                // 5*60*ONE_SECOND is 300000 ms. A completion at 600000 of 3600000 ms reloads the
                // address, while one at 200000 or within five minutes of the end completes
                // normally.
                if (mPosition > ONE_SECOND*5*60 && mDuration - mPosition > ONE_SECOND*5*60 && !StringUtil.isBlank(mUri)) {
                    // 用于视频播放结束，但是没到点就结束连接错误处理
                    Log.v(TAG, "current position: " + mPosition
                            + ", duration: " + mDuration + ", playback not finish reconnect again instead of exit");
                    LogUtil.launchVerbose(TAG, "playback not completed, reconnect to: " + mUri);
                    reconnectVideo();
                } else {
                    Log.v(TAG, "end position: " + mPosition + ", duration: " + mDuration);
                    setCurrState(AbstractVideoPlayer.STATE_COMPLETE);
                    if (mOnCompletionListener != null) {
                        // Listener receives null in place of the player.
                        mOnCompletionListener.onCompletion(null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理播放器已经初始化完成事件
     */
    private void handlePrepared(AbsMediaPlayer mp) {
        // Playback was already started in onPrepared. Here the current player's counters are reset
        // and its duration read, the client is told, and decoder type 1 seeks to the history
        // offset; other decoder types received it through setDataSource. Polling then starts after
        // 1 s, or after 3 s following that seek.
        Log.v(TAG, "player prepared");
        long delay = ONE_SECOND;   // 默认1秒更新一次进度，当发生seek操作时在3秒后才更新进度
        try {
            synchronized (mPlayerLock) {
                if (!mp.equals(mPlayer)) {
                    // 取消回调的播放器不是当前播放器
                    return;
                }

                setCurrState(AbstractVideoPlayer.STATE_PREPARED);
                mPosition = 0;
                mBlockCount = 0;
                mIsSeeking = false;
                mPlayCount = 0;

                mDuration = mp.getDuration();
            }

            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(null);
            }
            LogUtil.info(TAG,"prepared >>>>>> decorder : " + mDecoderType + "  historyposition : " + mHistoryOffset);

            if (mDecoderType == 1) {
                //准备完成后seek到历史播放点
                if (mHistoryOffset > 0) {
                    Log.v(TAG, "seek to history offset: " + mHistoryOffset);
                    mp.seekTo(mHistoryOffset);
                    delay = SEEK_INTERVAL; // seek后的心跳间隔
                    /* mp.seekTo()为异步方法，获取播放点需等待回调
                     * 设置该标志避免checkIsStuck误报卡顿
                     */
                    mIsSeeking = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // A stale player returns inside the lock and schedules no poll; an exception after the
        // check still schedules one.
        mHandler.sendEmptyMessageDelayed(ACTION_GET_POSITION, delay);
    }

    /**
     * Fixes the surface buffer to the video's size and recomputes the layout 100 ms later on the
     * video thread; zero sizes are ignored.
     */
    private void handleVideoSizeChanged(AbsMediaPlayer mp, int width, int height) {
        try {
            if(mp == null || !mp.equals(mPlayer)){
                // 取消回调的播放器不是当前播放器
                return;
            }

            int videoWidth = mp.getVideoWidth();
            int videoHeight = mp.getVideoHeight();
            Log.v(TAG, "video size change: " + videoWidth + " x " + videoHeight);

            if (videoWidth > 0 && videoHeight > 0) {
                // 按视频尺寸设置surface大小并更新显示比例
                getHolder().setFixedSize(videoWidth, videoHeight);
                mHandler.sendEmptyMessageDelayed(ACTION_RATIO, UPDATE_VIDEO_SIZE_DELAYED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 处理播放错误事件
     *
     * @param mp Media player对象
     * @param what 错误类型
     * @param extra 额外参数
     */
    private void handleError(AbsMediaPlayer mp, int what, int extra) {
        Log.v(TAG, "player error: " + what + " " + extra);

        // Errors from a replaced player are dropped without notifying the listener; a failure
        // while no player exists is still reported.
        if (mp == mPlayer || mp != null && mp.equals(mPlayer)) {
            try {
                // 先把当前状态记录下来
                mBeforeErrorState = mCurrState;
                // 设置播放状态
                setCurrState(AbstractVideoPlayer.STATE_ERROR);
                // 未知错误码统一按ERROR_UNKNOWN上报
                if (AbstractVideoPlayer.ERROR_UNKNOWN != what &&
                        AbstractVideoPlayer.ERROR_URL_NOT_AVAILABLE != what &&
                        AbstractVideoPlayer.ERROR_TIME_OUT != what &&
                        AbstractVideoPlayer.ERROR_NO_DISPLAY != what) {
                    // Codes other than the four ERROR_* codes are reported as ERROR_UNKNOWN.
                    // ERROR_UNKNOWN also comes from setVideoUri_ failures, and ERROR_TIME_OUT from
                    // the prepare timeout.
                    what = AbstractVideoPlayer.ERROR_UNKNOWN;
                }
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(null, what, extra);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removing before sending keeps one pending timeout per load.
     */
    private void resetTimeout() {
        removeTimeout();
        mEventHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, mPrepareTimeout);
    }

    private void removeTimeout() {
        mEventHandler.removeMessages(MSG_TIME_OUT);
    }

    /**
     * Reports ERROR_TIME_OUT for the current player, even when it is null, and returns whether an
     * error was reported.
     */
    private boolean handleTimeout() {
        removeTimeout();
        // A timeout after preparation (STATE_PREPARED or later) is ignored.
        if (isInPlaybackState()) {
            Log.v(TAG, "video already playing, receive timeout message, ignore!!!");
            return false;
        }
        handleError(mPlayer, AbstractVideoPlayer.ERROR_TIME_OUT, 0);
        return true;
    }

    /**
     * 回调 loading progress bar状态
     * @param state：1--显示loading  2--隐藏loading
     * @param para: 附加参数
     */
    private void handleBufferingEvent(int state, int para) {
        // Runs on the event thread, as does handlePositionChangeEvent.
        if (null != mPositionChangeCallback) {
            mPositionChangeCallback.onBufferingStateChanged(state, para);
        }
    }

    /**
     * 回调 刷新当前播放进度
     * @param nCurrentPlayPosition
     * @param nTotalDuration
     */
    private void handlePositionChangeEvent(int nCurrentPlayPosition, int nTotalDuration) {
        if (null != mPositionChangeCallback) {
            mPositionChangeCallback.onPositionChanged(nCurrentPlayPosition, nTotalDuration);
        }
    }

    /**
     * 通知view层Player状态发生变化
     * @param what: MSG_PROSITION_CHANGE or MSG_BUFFERING_STATE_CHANGE
     * @param arg1: curPos or progressState
     * @param arg2: duration or offset
     */
    private void sendPositionStateMessage(int what, int arg1, int arg2) {
        // Replaces a pending message of the same type, so rapid updates collapse to the latest.
        // Position and buffering messages use different codes and do not cancel each other.
        mEventHandler.removeMessages(what);
        Message msg = mEventHandler.obtainMessage(what, arg1, arg2);
        mEventHandler.sendMessageDelayed(msg,0);
    }

    /**
     * 监听surface创建/销毁回调
     */
    private SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {

        // Decoder types other than 1 get a buffer fixed to the known video size; otherwise the
        // size passed in is kept. The surface callback fires on every change as well as on
        // creation.
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.i(TAG, "surface change, holder: " + holder + " W:" + width + " H:" + height + " format:"
                    + format);
            if (mPlayer != null && mDecoderType != 1
                    && mPlayer.getVideoWidth() > 0 && mPlayer.getVideoHeight() > 0) {
                holder.setFixedSize(mPlayer.getVideoWidth(), mPlayer.getVideoHeight());
            } else {
                holder.setFixedSize(width, height);
            }
            if (mSurfaceCallback != null) {
                mSurfaceCallback.onSurfaceCreated();
            }
        }

        // Stores the holder and attaches it to a player that was created before the surface, using
        // the same format rule as prepareVideo.
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.v(TAG, "surface create, holder: " + holder);
        	mSurfaceHolder = holder;
            try {
                if(mPlayer != null){
                    Log.v(TAG, "set display when surface created");
                    if (mDecoderType == 0) {
                        if (AbsMediaPlayer.hasNEON()) {
                            if (mIs1080PResolution) {
                                mPlayer.setDisplay(mSurfaceHolder, PixelFormat.RGBX_8888);
                            } else {
                                mPlayer.setDisplay(mSurfaceHolder);
                            }
                        } else {
                            mPlayer.setDisplay(mSurfaceHolder, PixelFormat.RGB_565);
                        }
                    }else{
                        mPlayer.setDisplay(mSurfaceHolder);
                    }
                }
                if (mSurfaceCallback != null) {
                    mSurfaceCallback.onSurfaceCreated();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // After this, a queued load is skipped until a new surface is created.
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.v(TAG, "surface destroy, holder: " + holder);
            mSurfaceHolder = null;
        }
    };

    /**
     * 设置seek播放点
     * @param seek 播放点
     */
    public void seek(int seek) {
        // Only the latest pending seek is kept; seeks to 10000 then 20000 before the first runs
        // perform only 20000.
        mHandler.removeMessages(ACTION_SEEK);
        mHandler.obtainMessage(ACTION_SEEK, seek, 0).sendToTarget();
    }

    /** 停止播放 */
    public void stop() {
        // Clears the address and every pending action and event on both handlers, then queues the
        // release.
        Log.v(TAG, "************* stop playback async");
        mUri = null;
        mHandler.removeCallbacksAndMessages(null);
        mEventHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessage(ACTION_STOP);
    }

    /**
     * 设置播放历史点
     * @param: historyPlayPostion: 历史播放点
     */
    public void setHistoryPlayPostion(int historyPlayPostion) {
        // Only stores the start point for the next load or decoder-1 seek; the poll later raises
        // it as playback advances.
        mHistoryOffset = historyPlayPostion;
        Log.v(TAG, "in setHistoryOffset(), set history offset to: " + mHistoryOffset);
    }

    /**
     * A queued stop is kept so the player still gets released; if none was queued, all pending
     * work is dropped and no release is queued.
     */
    public void onDestroy() {
        Log.v(TAG, "onDestroy ---");
        if (mHandler.hasMessages(ACTION_STOP)) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessage(ACTION_STOP);
        } else {
            mHandler.removeCallbacksAndMessages(null);
        }
        mEventHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 设置监听播放状态变化接口
     * @param callback: 回调接口
     */
    public void setOnStateChangeCallback(OnStateChangeCallback callback) {
        mStateCallback = callback;
    }

    /**
     * Builds a four-key map for the state callback; nothing is built without a callback. It is
     * called from the video thread.
     */
    private void onStateChanged(String eventType, long timeStamp) {
        if (mStateCallback != null) {
            HashMap<String, Object> hashtable = new HashMap<String, Object>();
            hashtable.put("session_type", "video_play");
            hashtable.put("event_type", eventType);
            hashtable.put("time_stamp", timeStamp);
            hashtable.put("decoder", mDecoderType);
            mStateCallback.onStateChange(hashtable);
        }
    }

    /**
     * Any visibility change while in error restores the earlier state, so isInPlaybackState can
     * become true again for the same player.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (mCurrState == AbstractVideoPlayer.STATE_ERROR) {
            // 处于错误状态时，将播放状态恢复为错误前的状态
            mCurrState = mBeforeErrorState;
        }
    }

    // [start] AbsMediaPlayer.OnSeekCompleteListener
    @Override
    public void onSeekComplete(AbsMediaPlayer mp) {
        // Called directly, not through mEventHandler, with null in place of the player.
        if (mOnSeekCompleteListener != null) {
            mOnSeekCompleteListener.onSeekComplete(null);
        }
    }
    // [end] AbsMediaPlayer.OnSeekCompleteListener

    // [start] FrameRateListener
    @Override
    public void onVideoFrameRateTooLow() {
        // Switches to decoder type 1 and reloads the same address. The address is copied because
        // stop clears mUri. setDataSource then removes stop's queued ACTION_STOP, but the delayed
        // load releases the old player through stopPlayback_.
        Log.i(TAG, "onVideoFrameRateTooLow switch to hard decoder #############");
        // 切换到硬解
        String uri = mUri;
        setDecoderType(1);
        // 停止播放
        stop();
        // 重新播放视频
        setDataSource(uri);
    }
    // [end] FrameRateListener

    /**
     * 设置当前播放视频模式
     *
     * @param mode 0--全屏  1--按视频比例  2--视频原始尺寸  3--4:3  4--16:9
     */
    public void setRatio(int mode) {
        // Stores the mode and queues one recomputation, replacing any pending one.
        mCurrentMode = mode;
        mHandler.removeMessages(ACTION_RATIO);
        mHandler.sendEmptyMessageDelayed(ACTION_RATIO, 0);
    }

    private void setRatio_() {

        // Needs a prepared player with a known video size; otherwise the layout is left as it is.
        if (isInPlaybackState()) {
            try {
                int videoWidth = mPlayer.getVideoWidth();
                int videoHeight = mPlayer.getVideoHeight();
                Log.d(TAG, "setRatio_() video width " + videoWidth+ "  video height " + videoHeight);

                if (videoWidth > 0 && videoHeight > 0) {
                    // Starts from the display size; SURFACE_ORIG replaces it with the video size.
                    int newWidth = mDisplayWidth;
                    int newHeight = mDisplayHeight;

                    int ratioWidth;
                    int ratioHeight;
                    switch (mCurrentMode) {
                        case AbstractVideoPlayer.SURFACE_FULL:
                            // A ratio of -1:0 means no fitting; the size is used as it stands.
                            ratioWidth = -1;
                            ratioHeight = 0;
                            break;
                        case AbstractVideoPlayer.SURFACE_AUTO:
                            // 保持视频宽高比
                            ratioWidth = videoWidth;
                            ratioHeight = videoHeight;
                            break;
                        case AbstractVideoPlayer.SURFACE_ORIG:
                            newWidth = videoWidth;
                            newHeight = videoHeight;
                            ratioWidth = -1;
                            ratioHeight = 0;
                            break;
                        case AbstractVideoPlayer.SURFACE_4_3:
                            ratioWidth = 4;
                            ratioHeight = 3;
                            break;
                        case AbstractVideoPlayer.SURFACE_16_9:
                            ratioWidth = 16;
                            ratioHeight = 9;
                            break;
                        default:
                            // An unknown mode leaves the layout untouched.
                            return;
                    }

                    if (ratioWidth > 0 && ratioHeight > 0) {
                        // Fits the target ratio inside the display. A 1920x1080 display in
                        // SURFACE_4_3 gives 1.78 > 1.33, so width = 1080*4/3 = 1440 and height
                        // stays 1080. SURFACE_AUTO with a 720x576 video gives 1080*720/576 = 1350 x
                        // 1080. Integer division truncates.
                        double displayRatio = (double) newWidth / newHeight;
                        double targetRatio = (double) ratioWidth / ratioHeight;
                        if (displayRatio > targetRatio) { // 显示区域比目标比例更宽
                            newWidth = newHeight * ratioWidth / ratioHeight;
                        } else {
                            newHeight = newWidth * ratioHeight / ratioWidth;
                        }
                    }

                    Log.d(TAG, "setRatio_() :  " + newWidth + " x " + newHeight);

                    int layoutHeight;
                    // SURFACE_FULL fills the parent in both directions; SURFACE_ORIG uses the raw video size.
                    if (mCurrentMode == AbstractVideoPlayer.SURFACE_FULL) {
                        newWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                        layoutHeight = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else {
                        layoutHeight = newHeight;
                    }

                    // The new layout size is applied on the event thread, not on the video thread
                    // where it was computed.
                    mEventHandler.sendMessage(mEventHandler.obtainMessage(MSG_CHANGE_RATIO,
                            newWidth, layoutHeight));
                    // Decoder type 1 reattaches the surface after each ratio change.
                    if (mDecoderType == 1) {
                        mPlayer.setDisplay(mSurfaceHolder);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleUpdateRatio(int width, int height) {
        // Requires the view to already have layout params, as it does once added to a parent; the
        // view is then invalidated so it redraws at the new size.
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = width;
        lp.height = height;
        setLayoutParams(lp);
        invalidate();
    }

    /**
     * Runs on the view's constructing thread and dispatches each MSG_* to its handler method.
     */
    private final class PlayerEventHandler extends Handler {
        public final void handleMessage(Message msg) {
            Log.d(TAG, "==================== handle event: " + msg.what);
            switch (msg.what) {
                case MSG_PROSITION_CHANGE:
                    handlePositionChangeEvent(msg.arg1, msg.arg2);
                    break;
                case MSG_COMPLETION:
                    handleCompletion((AbsMediaPlayer) msg.obj);
                    break;
                case MSG_ERROR:
                    handleError((AbsMediaPlayer) msg.obj, msg.arg1, msg.arg2);
                    break;
                case MSG_BUFFERING_STATE_CHANGE:
                    handleBufferingEvent(msg.arg1, msg.arg2);
                    break;
                case MSG_PREPARED:
                    handlePrepared((AbsMediaPlayer) msg.obj);
                    break;
                case MSG_TIME_OUT:
                    Log.v(TAG, "handle ACTION_TIME_OUT");
                    handleTimeout();
                    break;
                case MSG_VIDEO_SIZE_CHANGED:
                    handleVideoSizeChanged((AbsMediaPlayer) msg.obj, msg.arg1, msg.arg2);
                    break;
                case MSG_CHANGE_RATIO:
                    handleUpdateRatio(msg.arg1, msg.arg2);
                default:
            }
        }
    }

    /**
     * Called on the event thread; positions and durations are in milliseconds, and buffering
     * states are BUFFERING_STATE_SHOW_LOADING or BUFFERING_STATE_HIDE_LOADING with 0 as the second
     * argument.
     */
    public interface PositionChangeCallback {
        /**
         * 当前播放进度回调
         * @param nCurrentPlayPosition 当前播放位置
         * @param nTotalDuration
         */
        void onPositionChanged(int nCurrentPlayPosition, int nTotalDuration);

        /**
         * 回调 当前缓冲状态
         * @param nState
         * @param nType
         */
        void onBufferingStateChanged(int nState, int nType);
    }

    /**
     * Invoked from surfaceCreated and also from every surfaceChanged.
     */
    public interface SurfaceCreatedCallback {
        /**
         * 监听View创建，回调至前端通知播放器设置播放surface
         */
        void onSurfaceCreated();
    }
}
