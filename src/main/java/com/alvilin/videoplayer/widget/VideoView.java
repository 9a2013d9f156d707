/*
 * Plays a video source on a SurfaceView through an AbsMediaPlayer, and can route the stream
 * through the shared MediaCachingServer first. Public calls such as setDataSource, start, pause,
 * seek, setRatio and stop mostly update fields and post ACTION_* messages to mHandler. That
 * handler runs on a HandlerThread shared by every instance and does the player work there, while
 * delayed releases go to a second shared thread through mVideoStopHandler. Player and caching
 * callbacks are packed into MSG_* messages for mEventHandler on the constructing thread, which
 * drops messages from a replaced player and forwards the rest to the listeners set on the view.
 * After prepare, an ACTION_GET_POSITION poll runs every GET_POSITION_INTERVAL ms: it keeps
 * mPosition, mDuration and mCurrState current, detects stalls, shows loading, reconnects at
 * mHistoryOffset and skips the header. The flags, counters and state fields are read and written
 * both from the calling thread and from the video thread.
 */
package com.alvilin.videoplayer.widget;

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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.doule.video.R;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.mediacenter.server.MediaCachingServer;
import com.alvilin.plugincenter.livevideo.videoplayer.AbstractVideoPlayer;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * VideoView.
 */
public class VideoView extends SurfaceView implements AbsMediaPlayer.OnBufferingUpdateListener,
        AbsMediaPlayer.OnCompletionListener, AbsMediaPlayer.OnErrorListener, AbsMediaPlayer.OnInfoListener,
        AbsMediaPlayer.OnPreparedListener, AbsMediaPlayer.OnProgressUpdateListener,
        AbsMediaPlayer.OnVideoSizeChangedListener, MediaCachingServer.OnCachingListener {
    /**
     * Kept so that initEnv, which runs later on the video thread through ACTION_INIT_ENV, can read
     * the settings that decide whether caching is enabled.
     */
    private Context mContext;
    public static final int CACHE_CHECK_URL = 0;
    public static final int CACHE_NOT_CHECK_URL = 1;
    private static final String TAG = "VideoView";
    /** send message. */
    private static final int MSG_BUFFERING_UPDATE = 0x4001;
    /** send message. */
    private static final int MSG_COMPLETION = 0x4002;
    /** send message. */
    private static final int MSG_ERROR = 0x4003;
    /** send message. */
    private static final int MSG_INFO = 0x4004;
    /** send message. */
    private static final int MSG_PREPARED = 0x4005;
    /** send message. */
    private static final int MSG_PROGRESS_UPDATE = 0x4006;
    /** send message. */
    private static final int MSG_VIDEO_SIZE_CHANGED = 0x4007;
    /** send message. */
    private static final int MSG_UPDATE_VIDEO_SIZE = 0x4008;
    /** send message. */
    private static final int MSG_CACHING_PREPARED = 0x4009;
    /** send message. */
    private static final int MSG_CACHING_RATE_UPDATE = 0x400A;
    /** send message. */
    private static final int MSG_CACHING_PROGRESS_UPDATE = 0x400B;
    /** send message. */
    private static final int MSG_UPDATE_RATIO = 0x400C;
    /** send message. */
    private static final int MSG_CACHING_DIFFERENT_DATA = 0x400D;
    /** send message. */
    private static final int MSG_DESTROY = 0x400E;
    /** send message. */
    private static final int MSG_CACHING_SPACE_EMPTY = 0x400F;
    /** send message. */
    private static final int MSG_CACHING_DOWNLOAD_FINISH = 0x4010;
    /** set player's uri. */
    private static final int ACTION_SET_URI = 0;
    /** start play. */
    private static final int ACTION_START = 1;
    /** pause play. */
    private static final int ACTION_PAUSE = 2;
    /** seek. */
    private static final int ACTION_SEEK = 3;
    /** get current position. */
    private static final int ACTION_GET_POSITION = 4;
    /** stop playback. */
    private static final int ACTION_STOP = 5;
    /** prepare video timeout. */
    private static final int ACTION_TIME_OUT = 6;
    /** show loading icon. */
    private static final int ACTION_SHOW_LOADING = 7;
    /** update ratio. */
    private static final int ACTION_RATIO = 8;
    /** init env. */
    private static final int ACTION_INIT_ENV = 9;
    /** parse method of PPTV sources, not played through the caching server. */
    private static final int VIDEO_PARSE_METHODS_PPTV = 300;

    /** valid play count. */
    private static final int VALID_PLAY_COUNT = 5;
    /** valid seek interval. */
    private static final long SEEK_INTERVAL = 3000;
    /** get current position interval. */
    private static final long GET_POSITION_INTERVAL = 1000;
    /** reconnect threshold. */
    private static final long RECONNECT_THRESHOLD = 90000;
    /** update video size delay. */
    private static final long UPDATE_VIDEO_SIZE_DELAYED = 100;
    /** destroy delay. */
    private static final int DELAY_DESTROY = 2000;
    /** is support video caching. */
    private boolean mIsSupportVideoCaching = true;
    /** is 1080p resolution. */
    private boolean mIs1080PResolution = false;
    /** video header. */
    private long mVideoHeader;
    /** video tailer. */
    private long mVideoTailer;
    /** extra headers. */
    private JSONObject mHeaders;
    /** the flag whether show loading toast. */
    private boolean mShowLoading = false;
    /** seek flag. */
    private boolean mIsSeeking = false;
    /** pause flag. */
    private boolean mIsPause = false;
    /** video uri(maybe url but not necessarily play url). */
    private String mUri = null;
    /** cache path. */
    private String mCachePath = null;
    /** is need check cache path. */
    private int mIsCheckUrl = 0;
    /** source info. */
    private JSONObject mSource;
    /** previous state. */
    private int mPreviousState = AbstractVideoPlayer.STATE_IDLE;
    /** the flag of player status. */
    private int mCurrState = AbstractVideoPlayer.STATE_IDLE;
    /** before error state. */
    private int mBeforeErrorState = AbstractVideoPlayer.STATE_IDLE;
    /** display width. */
    private int mDisplayWidth = 0;
    /** display height. */
    private int mDisplayHeight = 0;
    /** the value of buffer percentage. */
    private int mBuffPercentage = 0;
    /** video duration. */
    private int mDuration = 0;
    /** video current position. */
    private int mPosition = 0;
    /** history offset. */
    private int mHistoryOffset = 0;
    /** the counter of block because of buffering. */
    private int mBlockCount = 0;
    /** the counter of valid play. */
    private int mPlayCount = 0;
    /** player ratio. */
    private int mCurrentMode = AbstractVideoPlayer.SURFACE_AUTO;
    /** prepare timeout. */
    private int mPrepareTimeout = 15000;
    /** max block count. */
    private int mMaxBlockCount = 12;
    /** show loading threshold. */
    private int mShowBufferingThreshold = 3;
    /** the listener of buffering update. */
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = null;
    /** the listener of prepared. */
    private MediaPlayer.OnPreparedListener mOnPreparedListener = null;
    /** the listener of error. */
    private MediaPlayer.OnErrorListener mOnErrorListener = null;
    /** the listener of info. */
    private MediaPlayer.OnInfoListener mOnInfoListener = null;
    /** the listener of completion. */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = null;
    /** the listener of video size change. */
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = null;
    /** the listener of position change. */
    private AbstractVideoPlayer.OnPositionChangeListener mOnPositionChangeListener = null;
    /** the listener of seek completed. */
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = null;
    /** the listener of caching. */
    private MediaCachingServer.OnCachingListener mOnCachingListener;
    /** media caching server. */
    private MediaCachingServer mMediaCachingServer = null;
    /** MediaPlayer. */
    private AbsMediaPlayer mPlayer = null;
    /** SurfaceHolder. */
    private SurfaceHolder mSurfaceHolder = null;
    /** EventMessageHandler. */
    private Handler mEventHandler = new EventMessageHandler();

    /**
     * EventMessageHandler.
     */
    private final class EventMessageHandler extends Handler {
        /**
         * EventMessageHandler.
         */
        private EventMessageHandler() {}

        /**
         * Uses the looper of the thread that constructs the view. Player and caching callbacks
         * and errors from any thread are posted here, so their listeners are called on that
         * thread. The loading signals and positions that the video thread works out itself reach
         * their listeners on that thread, and the listeners post them on.
         */
        @Override
        public final void handleMessage(final Message msg) {
            Log.d(TAG, "==================== handle event: " + msg.what);
            // Each case casts msg.obj or msg.arg1/arg2 back to the type its sender stored: a
            // player for the player callbacks, a String path, a boxed Float or Integer for the
            // caching callbacks, and plain ints for the ratio size.
            switch (msg.what) {
            case MSG_UPDATE_VIDEO_SIZE:
                // Arrives 100 ms after a video size change and goes back through setRatio, so the
                // layout size is recomputed on the video thread with the ratio mode that was last
                // chosen.
                setRatio(mCurrentMode);
                break;
            case MSG_BUFFERING_UPDATE:
                handleBufferingUpdate((AbsMediaPlayer) msg.obj, msg.arg1);
                break;
            case MSG_COMPLETION:
                handleCompletion((AbsMediaPlayer) msg.obj);
                break;
            case MSG_ERROR:
                // Sent by onError and by handleTimeout. In both cases obj is the player that was
                // current when the message was built, and it may be null.
                handleError((AbsMediaPlayer) msg.obj, msg.arg1, msg.arg2);
                break;
            case MSG_INFO:
                handleInfo((AbsMediaPlayer) msg.obj, msg.arg1, msg.arg2);
                break;
            case MSG_PREPARED:
                handlePrepared((AbsMediaPlayer) msg.obj);
                break;
            case MSG_PROGRESS_UPDATE:
                handleProgressUpdate((AbsMediaPlayer) msg.obj, msg.arg1, msg.arg2);
                break;
            case MSG_VIDEO_SIZE_CHANGED:
                handleVideoSizeChanged((AbsMediaPlayer) msg.obj, msg.arg1, msg.arg2);
                break;
            case MSG_CACHING_PREPARED:
                // Carries the path that the caching server returned. A blank path becomes an
                // ERROR_TIME_OUT in handleCachingPrepared.
                handleCachingPrepared((String) msg.obj);
                break;
            case MSG_CACHING_RATE_UPDATE:
                handleCachingRateUpdate((Float) msg.obj);
                break;
            case MSG_CACHING_PROGRESS_UPDATE:
                handleCachingProgressUpdate((Integer) msg.obj);
                break;
            case MSG_UPDATE_RATIO:
                // Carries the width and height computed by setRatio_. Either may be
                // ViewGroup.LayoutParams.MATCH_PARENT, so the layout params are changed on this
                // thread rather than on the video thread.
                handleUpdateRatio(msg.arg1, msg.arg2);
                break;
            case MSG_CACHING_DIFFERENT_DATA:
                handleCachingDifferentData();
                break;
            case MSG_CACHING_SPACE_EMPTY:
                handleCachingSpaceEmpty();
                break;
            case MSG_CACHING_DOWNLOAD_FINISH:
                handleCachingDownloadFinish();
                break;
            default:
                break;
            }
        }
    }

    /** releases players on the stop thread. */
    private Handler mVideoStopHandler = new Handler(sVideoStopThread.getLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_DESTROY: {
                // Releases the player captured in msg.obj when onDestroy was called. It acts only
                // while mPlayer is still non-null at handling time, so nothing is released here
                // after stopPlayback_ has already cleared mPlayer.
                if (mPlayer != null && msg.obj != null && msg.obj instanceof AbsMediaPlayer) {
                    try {
                        AbsMediaPlayer player = (AbsMediaPlayer) msg.obj;
                        if (player != null) {
                            Log.v(TAG, "VideoStopThread start stoping playback");

                            // The display is detached before release, so the player no longer
                            // holds the surface while it shuts down.
                            player.setDisplay(null);
                            player.release();
                            Log.v(TAG, "VideoStopThread finish stoping playback");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } 
                break;
            default: 
                break;
            }
        }
    };

    /** HandlerThread. */
    private Handler mHandler = new Handler(sVideoThread.getLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {

            // Acts only while a surface exists, because the new player is given mSurfaceHolder as
            // its display. Otherwise the message is consumed, and mUri, mCachePath and mIsCheckUrl
            // stay set for a later ACTION_SET_URI.
            case ACTION_SET_URI:
                Log.v(TAG, "handle ACTION_SET_URI");
                if (mSurfaceHolder != null) {
                    setVideoUri_(mUri, mCachePath, mIsCheckUrl);
                }
                break;
            case ACTION_START:
                start_();
                break;
            case ACTION_PAUSE:
                pause_();
                break;
            case ACTION_SHOW_LOADING:
                // Called on the video thread with the SHOW_LOADING code in place of a percentage.
                // A buffering listener must already be set, because this call has no null check.
                mOnBufferingUpdateListener.onBufferingUpdate(null, AbstractVideoPlayer.SHOW_LOADING);
                break;
            case ACTION_GET_POSITION:
                // One step of the polling loop. getCurrentPosition_ re-posts this message itself
                // while playback lasts.
                getCurrentPosition_();
                break;
            case ACTION_STOP: 
                // Pending delayed releases on the stop thread are dropped, because stopPlayback_
                // releases the current player itself on this thread.
                mVideoStopHandler.removeCallbacksAndMessages(null);
                stopPlayback_();
                break;
            case ACTION_RATIO:
                setRatio_(mCurrentMode);
                break;
            case ACTION_TIME_OUT:
                Log.v(TAG, "handle ACTION_TIME_OUT");
                // Posted by resetTimeout mPrepareTimeout ms after prepareAsync. onPrepared and
                // onError remove it before it fires.
                handleTimeout();
                break;

            case ACTION_SEEK:
                // arg1 holds the target in milliseconds, as passed to seek().
                seek_(msg.arg1);
                break;
            case ACTION_INIT_ENV:
                // Each constructor posts this first. setDataSource and stop clear this queue, so
                // if either runs before this message is handled, initEnv is skipped and the field
                // defaults stay in effect.
                initEnv(mContext);
                break;
            default:
                Log.w(TAG, "unknown action: " + msg.what);
                break;
            }
        }
    };

    /** stop thread. */
    private static HandlerThread sVideoStopThread = new HandlerThread("VidewStopThread");
    static {
        // Both worker threads are started once, when the class is initialised, which happens
        // before any instance exists. The instance handlers can therefore take their loopers at
        // construction. All VideoView instances share the two threads and their queues, and
        // nothing shown quits them.
        sVideoStopThread.start();
    }

    /** HandlerThread. */
    private static HandlerThread sVideoThread = new HandlerThread("VideoThread");
    static {
        sVideoThread.start();
    }

    /** SU_CALLBACK. */
    private SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        // Decoder type 1 and an unknown video size use the surface size. Otherwise the buffer is
        // fixed at the video's own size; a 1280x720 video on a 1920x1080 surface gets a 1280x720
        // buffer, which the system scales to the view.
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            Log.i(TAG, "surface change, holder: " + holder + " W:" + w + " H:" + h + " format:" + format);
            if (null == mPlayer || mDecoderType == 1 
                    || mPlayer.getVideoWidth() <= 0 || mPlayer.getVideoHeight() <= 0) {
                holder.setFixedSize(w, h);
            } else {
                holder.setFixedSize(mPlayer.getVideoWidth(), mPlayer.getVideoHeight());
            }
        }

        public void surfaceCreated(SurfaceHolder holder) {
            Log.v(TAG, "surface create, holder: " + holder);
            // Stored so that ACTION_SET_URI, prepareVideo and setRatio_ can attach the player
            // later. A player that already exists is attached now, with the same pixel-format
            // choice that prepareVideo makes.
            mSurfaceHolder = holder;
            try {
                if (null != mPlayer) {
                    Log.v(TAG, "set display when surface created");
                    // For decoder type 0 the format passed depends on NEON support and on the
                    // 1080P flag computed in initView. Other decoder types use the holder's own
                    // format.
                    if (mDecoderType == 0) {
                        if (AbsMediaPlayer.hasNEON()) {
                            if (mIs1080PResolution) {
                                // 1080P resolution and RGBX format
                                mPlayer.setDisplay(mSurfaceHolder, PixelFormat.RGBX_8888);
                                LogUtil.launchVerbose(TAG, "Is1080PResolution set rgb RGBX_8888 ");
                            } else {
                                // other resolution and RGB format
                                mPlayer.setDisplay(mSurfaceHolder);
                            }

                        } else {
                            // no NEON support, use RGB_565
                            mPlayer.setDisplay(mSurfaceHolder, PixelFormat.RGB_565);
                            LogUtil.launchVerbose(TAG, "not has neon set rgb RGB_565 ");
                        }
                    } else {
                        mPlayer.setDisplay(mSurfaceHolder);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.v(TAG, "surface destroy, holder: " + holder);
            // With no holder, ACTION_SET_URI does nothing and prepareVideo skips setDisplay until
            // surfaceCreated runs again.
            mSurfaceHolder = null;
        }
    };

    /** whether header and tailer should be skipped. */
    private boolean mDoSkipHeaderAndTailer = false;
    /** whether skip titles or not. */
    private boolean mIsSkipedHeader = false;
    /** skip listener. */
    private AbstractVideoPlayer.OnSkipVideoHeaderAndTailerListener mSkipListener;
    /** the flag whether in the buffering state or not. */
    private boolean mIsBuffering;
    /** statistics listener. */
    private OnStateChangeCallback mStateCallback;
    /** video play time. */
    private long mPlayTime;
    /** decoder type. */
    private int mDecoderType;

    /**
     * Constructor VideoView.
     * @param context context
     * @param attrs attrs
     * @param defStyle defStyle
     */
    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // initView fixes the surface pixel format and registers the surface callback before the
        // surface is created. The slower setup is then left to ACTION_INIT_ENV on the video
        // thread.
        initView(context);
        mHandler.sendEmptyMessage(ACTION_INIT_ENV);
    }

    /**
     * Constructor VideoView.
     * @param context context
     * @param attrs attrs
     */
    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Same steps as the three-argument constructor.
        initView(context);
        mHandler.sendEmptyMessage(ACTION_INIT_ENV);
    }

    /**
     * Constructor VideoView.
     * @param context context
     */
    public VideoView(Context context) {
        super(context);
        mContext = context;
        // Same steps as the three-argument constructor.
        initView(context);
        mHandler.sendEmptyMessage(ACTION_INIT_ENV);
    }

    /**
     * Looks up three tunables by key, passing each field's initial value as the default. The
     * prepare timeout feeds resetTimeout, and the block count and buffering threshold drive stall
     * handling in getCurrentPosition_.
     */
    private void initEnv(Context context) {
        mPrepareTimeout = AbsMediaPlayer.getPlayerTimeoutFromUmeng("livevideo_prepare_timeout", 15000);
        mMaxBlockCount = AbsMediaPlayer.getPlayerTimeoutFromUmeng("livevideo_block_count", 12);
        mShowBufferingThreshold = AbsMediaPlayer.getPlayerTimeoutFromUmeng("show_buffering_threshold", 3);
        Log.v(TAG, "prepare timeout: " + mPrepareTimeout + ", max block count: " + mMaxBlockCount);
        // proxy server start caching
        mIsSupportVideoCaching = AbsMediaPlayer.isSupportVideoCaching(context) 
                && AbsMediaPlayer.isOpenVideoCaching(context);
        // Without caching support mMediaCachingServer stays null. Every caching branch tests both
        // the flag and the reference before using the server.
        if (mIsSupportVideoCaching) {
            mMediaCachingServer = MediaCachingServer.getInstance();
        }
    }

    /**
     * checkCachingState.
     */
    public void checkCachingState() {
        // proxy server start caching
        try {
            boolean isSupportVC = AbsMediaPlayer.isSupportVideoCaching(getContext()) 
                    && AbsMediaPlayer.isOpenVideoCaching(getContext());
            // Only a change in the support check is acted on. When caching is switched off, the
            // old server reference stays, but the false flag keeps every caching branch from using
            // it.
            if (mIsSupportVideoCaching != isSupportVC) {
                mIsSupportVideoCaching = isSupportVC;
                if (mIsSupportVideoCaching) {
                    mMediaCachingServer = MediaCachingServer.getInstance();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * initView.
     * @param context context
     */
    private void initView(Context context) {
        // Takes the size of the whole default display, not the view's size. setRatio_ later fits
        // the video inside this size.
        setBackgroundColor(getResources().getColor(R.color.video_view_bg));
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        mDisplayWidth = dm.widthPixels;
        mDisplayHeight = dm.heightPixels;
        // A height from 672 to 719 is treated as 720; for example 696 becomes 720. The 1080P check
        // and setRatio_ both use the adjusted value.
        if (mDisplayHeight >= 672 && mDisplayHeight < 720) {
            mDisplayHeight = 720;
        }
        // 1080P resolution check
        if (mDisplayWidth >= 1920 && mDisplayHeight >= 1080 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mIs1080PResolution = true;
        }
        Log.v(TAG, "width: " + mDisplayWidth + ", height: " + mDisplayHeight);
        // Read from the launcher settings at construction. setDecoderType can override it before
        // the next startPlayer_.
        mDecoderType = LauncherSettings.getVideoDecoder(context);
        // Decoder types 1 and 2 always use RGB_565. The other branches choose by soft-decode
        // support, the 1080P flag and NEON.
        if (mDecoderType == 1 || mDecoderType == 2) {
            getHolder().setFormat(PixelFormat.RGB_565);
        } else {
            if (AbsMediaPlayer.isSupportSoftDecode()) {
                if (mIs1080PResolution) {
                    if (AbsMediaPlayer.hasNEON()) {
                        getHolder().setFormat(PixelFormat.RGBX_8888);
                        LogUtil.launchVerbose(TAG, "set rgb RGBX_8888");
                    } else {
                        // no NEON support, set RGB_565
                        getHolder().setFormat(PixelFormat.RGB_565);
                        LogUtil.launchVerbose(TAG, "set rgb RGB_565");
                    }
                } else if (AbsMediaPlayer.hasNEON()) {
                    getHolder().setFormat(PixelFormat.RGBA_8888);
                    LogUtil.launchVerbose(TAG, "set rgb RGBA_8888");
                } else {
                    // no NEON support, set RGB_565
                    getHolder().setFormat(PixelFormat.RGB_565);
                    LogUtil.launchVerbose(TAG, "set rgb RGB_565");
                } 
            } else {
                getHolder().setFormat(PixelFormat.RGB_565);
            }
        }
        // This surface type is deprecated and ignored from API level 11, where the system picks it
        // when needed. It matters only on older releases.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        getHolder().addCallback(mSHCallback);
        // Being clickable lets the view take key focus paths, even though touch and trackball
        // events are declined below.
        setClickable(true);
    }

    /**
     * onTouchEvent.
     * @param ev ev
     * @return boolean;
     */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Returning false leaves every touch event unconsumed, so the parent or the activity
        // handles it.
        return false;
    }

    /**
     * onTrackballEvent.
     * @param ev ev
     * @return boolean;
     */
    @Override
    public boolean onTrackballEvent(final MotionEvent ev) {
        // Trackball events are declined in the same way.
        return false;
    }

    /**
     * onKeyDown.
     * @param keyCode keyCode
     * @param event event
     * @return boolean;
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back, volume, menu, call and end-call keys skip the media handling and go straight to
        // the default handling.
        boolean isNonIgnorableKey = keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_MENU
                && keyCode != KeyEvent.KEYCODE_CALL && keyCode != KeyEvent.KEYCODE_ENDCALL;
        // System keys are left to the default handling.
        if (isNonIgnorableKey) {
            // Handle some of the key events.
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                // The headset hook and play/pause keys toggle on the cached state, so a player
                // that is still preparing counts as not playing and gets start().
                if (isPlaying()) {
                    pause();
                } else {
                    start();
                }
                // The toggle is consumed here and not passed to super.
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP && isPlaying()) {
                // The stop key only pauses, and the event still goes on to super.
                pause();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * onMeasure.
     * @param widthMeasureSpec widthMeasureSpec
     * @param heightMeasureSpec heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps the default measurement. The displayed size is set through the layout params in
        // handleUpdateRatio instead.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * getVideoHeader.
     * @return long;
     */
    public long getVideoHeader() {
        return mVideoHeader;
    }

    /**
     * getVideoTailer.
     * @return long;
     */
    public long getVideoTailer() {
        // A negative tailer counts back from the end. With a tailer of -120,000 and a duration of
        // 2,700,000 the result is 2,580,000. Before the duration is known (0) the same tailer
        // stays negative and is clamped to 0, which means no tail.
        long time = mVideoTailer;
        if (time < 0) {
            time += mDuration;
        }
        if (time < 0) {
            time = 0;
        }
        return time;
    }

    /**
     * setVideoHeaderAndTailer.
     * @param videoHeader videoHeader
     * @param videoTailer videoTailer
     */
    public void setVideoHeaderAndTailer(final long videoHeader, final long videoTailer) {
        // Setting both values to zero re-arms the header skip, so the next source with a header is
        // skipped again. Other values leave mIsSkipedHeader as it is.
        if (videoHeader == 0L && videoTailer == 0L) {
            mIsSkipedHeader = false;
        }
        this.mVideoHeader = videoHeader;
        this.mVideoTailer = videoTailer;
    }

    /**
     * setIsSkipHeaderAndTailer.
     * @param isSkip isSkip
     * @return void;
     */
    public void setIsSkipHeaderAndTailer(final boolean isSkip) {
        // Stored only. checkSkipHeaderTailer, which does the skipping, does not read this flag.
        this.mDoSkipHeaderAndTailer = isSkip;
    }

    /**
     * setOnSkipVideoHeaderAndTailerListener.
     * @param skipListener skipListener
     * @return void;
     */
    public void setOnSkipVideoHeaderAndTailerListener(
            final AbstractVideoPlayer.OnSkipVideoHeaderAndTailerListener skipListener) {
        // Called from the video thread during polling, through onSeekToHeader and onPlayToTailer.
        this.mSkipListener = skipListener;
    }

    /**
     * setOnBufferingUpdateListener.
     * @param listener listener
     * @return void;
     */
    public void setOnBufferingUpdateListener(final MediaPlayer.OnBufferingUpdateListener listener) {
        // Must be set before playback starts. pause_, ACTION_SHOW_LOADING, getCurrentPosition_,
        // prepareVideo and reconnectVideo call it without a null check, and it also receives
        // control codes such as SHOW_LOADING and HIDE_LOADING in place of percentages.
        mOnBufferingUpdateListener = listener;
    }

    /**
     * setOnPreparedListener.
     * @param listener listener
     * @return void;
     */
    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
        // This listener and the other MediaPlayer-typed listeners below are called with null in
        // place of the MediaPlayer argument, because the real player is an AbsMediaPlayer.
        mOnPreparedListener = listener;
    }

    /**
     * setOnErrorListener.
     * @param listener listener
     * @return void;
     */
    public void setOnErrorListener(final MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * setOnInfoListener.
     * @param listener listener
     * @return void;
     */
    public void setOnInfoListener(final MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /**
     * setOnCompletionListener.
     * @param listener listener
     * @return void;
     */
    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /**
     * setOnVideoSizeChangedListener.
     * @param listener listener
     * @return void;
     */
    public void setOnVideoSizeChangedListener(final MediaPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    /**
     * setOnCachingListener.
     * @param listener listener
     * @return void;
     */
    public void setOnCachingListener(MediaCachingServer.OnCachingListener listener) {
        // Receives the caching server's callbacks on the event thread, after they have passed
        // through the MSG_CACHING_* messages.
        mOnCachingListener = listener;
    }

    /**
     * setOnPositionChangeListener.
     * @param listener listener
     * @return void;
     */
    public void setOnPositionChangeListener(AbstractVideoPlayer.OnPositionChangeListener listener) {
        // Called on the video thread from progressChange, about once per poll while the position
        // advances.
        mOnPositionChangeListener = listener;
    }

    /**
     * setOnSeekCompleteListener.
     * @param listener listener
     * @return void;
     */
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        // Called directly from the player's seek-complete callback, not through the event handler,
        // so it runs on whatever thread the player uses.
        mOnSeekCompleteListener = listener;
    }

    /**
     * setDataSource.
     * @param source source.
     * @return void;
     */
    public void setDataSource(JSONObject source) {
        // A blank or missing play_url makes the whole call do nothing, and the previous source and
        // state stay in place.
        String url = source.optString("play_url");
        if (!StringUtil.isBlank(url)) {
            mUri = url;
            mSource = source;
            mCachePath = source.optString("cache_path");
            // Defaults to 0 when is_check_cache is missing. The value is passed unchanged to the
            // caching server's prepare.
            mIsCheckUrl = source.optInt("is_check_cache", 0);
            // Clearing both queues drops pending actions and callbacks of the previous source,
            // including the poll, a queued seek and the prepare timeout.
            mHandler.removeCallbacksAndMessages(null);
            mEventHandler.removeCallbacksAndMessages(null);
            // The 500 ms delay together with the clearing above means only the last source counts
            // when calls come in quick succession. Two calls 200 ms apart start only the second
            // source.
            mHandler.sendEmptyMessageDelayed(ACTION_SET_URI, 500);
        }
    }

    /**
     * setDecoderType.
     * @param decoderType decoderType.
     * @return void;
     */
    public void setDecoderType(int decoderType) {
        // Takes effect at the next startPlayer_, which turns type 2 into 0 through this same
        // method.
        mDecoderType = decoderType;
        Log.v(TAG, "***************** setDecoderType: " + decoderType);
    }

    /**
     * getDecoderType.
     * @return mDecoderType.
     */
    public int getDecoderType() {
        return mDecoderType;
    }


    /**
     * isInPlaybackState.
     * @return boolean
     */
    public boolean isInPlaybackState() {
        // Prepared, playing, paused and completed count; error, idle (stopped) and preparing do
        // not.
        return (mPlayer != null && mCurrState != AbstractVideoPlayer.STATE_ERROR
                && mCurrState != AbstractVideoPlayer.STATE_IDLE
                && mCurrState != AbstractVideoPlayer.STATE_PREPARING);
    }

    /**
     * start.
     */
    public void start() {
        // The flag is set right away on the calling thread. The poll then re-applies the intent
        // even if ACTION_START arrives before the player is prepared, when start_ does nothing.
        mIsPause = false;
        mHandler.sendEmptyMessage(ACTION_START);
    }

    /**
     * pause.
     */
    public void pause() {
        // While mIsPause is true, the poll calls pause_ again whenever it finds the player
        // playing, so a pause requested during prepare still takes effect.
        mIsPause = true;
        mHandler.sendEmptyMessage(ACTION_PAUSE);
    }

    /**
     * getDuration.
     * @return mDuration
     */
    public int getDuration() {
        // Filled in by handlePrepared or by the poll. stopPlayback_ resets it to 0.
        return mDuration;
    }

    /**
     * getCurrentPosition.
     * @return mPosition
     */
    public int getCurrentPosition() {
        // The last position seen to advance by the poll, not a fresh player query. It is 0 after
        // prepare and after stopPlayback_.
        return mPosition;
    }

    /**
     * seek.
     * @param msec msec
     */
    public void seek(final int msec) {
        // Only the newest pending seek is kept. seek(1000) followed at once by seek(5000) performs
        // only the seek to 5000.
        mHandler.removeMessages(ACTION_SEEK);
        mHandler.obtainMessage(ACTION_SEEK, msec, 0).sendToTarget();
    }

    /**
     * isPlaying.
     * @return boolean
     */
    public boolean isPlaying() {
        // Reads the cached state that start_, pause_ and the poll keep up to date, not the player
        // itself.
        return getCurrState() == AbstractVideoPlayer.STATE_PLAYING;
    }

    /**
     * isPaused.
     * @return boolean
     */
    public boolean isPaused() {
        return getCurrState() == AbstractVideoPlayer.STATE_PAUSED;
    }

    /**
     * getBufferPercentage.
     * @return mBuffPercentage
     */
    public int getBufferPercentage() {
        // Last percentage from a current-player buffering callback. It is stored even when it is
        // not forwarded.
        return mBuffPercentage;
    }

    // broadcast the buffering status
    /**
     * onBufferingUpdate.
     * @param mp mp
     * @param percent percent
     */
    @Override
    public void onBufferingUpdate(final AbsMediaPlayer mp, final int percent) {
        // Player callbacks can come on any thread. Each one is packed with the reporting player in
        // obj, so the event handler can drop callbacks from a player that has since been replaced.
        Message msg = Message.obtain();
        msg.obj = mp;
        msg.what = MSG_BUFFERING_UPDATE;
        msg.arg1 = percent;
        mEventHandler.sendMessage(msg);
    }

    /**
     * onCompletion.
     * @param mp mp
     */
    @Override
    public void onCompletion(final AbsMediaPlayer mp) {
        Message msg = Message.obtain();
        msg.obj = mp;
        msg.what = MSG_COMPLETION;
        mEventHandler.sendMessage(msg);
    }

    /**
     * onError.
     * @param mp mp
     * @param what what
     * @param extra extra
     * @return boolean
     */
    @Override
    public boolean onError(final AbsMediaPlayer mp, final int what, final int extra) {
        Log.v(TAG, "onError send MSG_ERROR, what: " + what + ", extra: " + extra);
        Message msg = Message.obtain();
        msg.obj = mp;
        msg.what = MSG_ERROR;
        msg.arg1 = what;
        msg.arg2 = extra;
        // Also reached from setVideoUri_, startPlayer_ and prepareVideo when they fail, with
        // ERROR_UNKNOWN and the current mPlayer.
        mEventHandler.sendMessage(msg);
        // The prepare timeout is cancelled, so an error is not followed by a second report as
        // ERROR_TIME_OUT.
        removeTimeout();
        return true;
    }

    /**
     * onInfo.
     * @param mp mp
     * @param what what
     * @param extra extra
     * @return boolean
     */
    @Override
    public boolean onInfo(final AbsMediaPlayer mp, final int what, final int extra) {
        Message msg = Message.obtain();
        msg.obj = mp;
        msg.what = MSG_INFO;
        msg.arg1 = what;
        msg.arg2 = extra;
        mEventHandler.sendMessage(msg);
        return true;
    }

    /**
     * onPrepared.
     * @param mp mp
     */
    @Override
    public void onPrepared(final AbsMediaPlayer mp) {
        // The player starts as soon as it is prepared, before the event thread sees MSG_PREPARED
        // and whether or not start() was called. A start() request that came earlier has already
        // been dropped by start_.
        mp.start();
        Message msg = Message.obtain();
        msg.obj = mp;
        msg.what = MSG_PREPARED;
        mEventHandler.sendMessage(msg);
        // Cancels the prepare timeout from resetTimeout. The player being prepared counts as
        // success even if the event thread later finds that it was replaced.
        removeTimeout();
    }

    /**
     * onProgressUpdate.
     * @param mp mp
     * @param position position
     * @param duration duration
     */
    @Override
    public void onProgressUpdate(final AbsMediaPlayer mp, final int position, final int duration) {
        Message msg = Message.obtain();
        msg.obj = mp;
        msg.what = MSG_PROGRESS_UPDATE;
        msg.arg1 = position;
        msg.arg2 = duration;
        mEventHandler.sendMessage(msg);
    }

    /**
     * onVideoSizeChangedListener.
     * @param mp mp
     * @param width width
     * @param height height
     */
    @Override
    public void onVideoSizeChangedListener(final AbsMediaPlayer mp, final int width, final int height) {
        Message msg = Message.obtain();
        msg.obj = mp;
        msg.what = MSG_VIDEO_SIZE_CHANGED;
        msg.arg1 = width;
        msg.arg2 = height;
        mEventHandler.sendMessage(msg);
    }

    /**
     * onCachingPrepared.
     * @param uri uri
     */
    @Override
    public void onCachingPrepared(final String uri) {
        Message msg = Message.obtain();
        msg.obj = uri;
        msg.what = MSG_CACHING_PREPARED;
        mEventHandler.sendMessage(msg);
    }

    /**
     * onCachingRateUpdate.
     * @param percent percent
     */
    @Override
    public void onCachingRateUpdate(final float percent) {
        Message msg = Message.obtain();
        // The float is boxed to Float, which matches the cast in the event handler.
        msg.obj = percent;
        msg.what = MSG_CACHING_RATE_UPDATE;
        mEventHandler.sendMessage(msg);
    }

    /**
     * onCachingProgressUpdate.
     * @param second second
     */
    @Override
    public void onCachingProgressUpdate(final int second) {
        Message msg = Message.obtain();
        msg.what = MSG_CACHING_PROGRESS_UPDATE;
        // The int is boxed to Integer, which matches the cast in the event handler.
        msg.obj = second;
        mEventHandler.sendMessage(msg);
    }

    /**
     * onCachingDifferentData.
     */
    @Override
    public void onCachingDifferentData() {
        Message msg = Message.obtain();
        msg.what = MSG_CACHING_DIFFERENT_DATA;
        mEventHandler.sendMessage(msg);
    }

    /**
     * onCachingSpaceEmpty.
     */
    @Override
    public void onCachingSpaceEmpty() {
        Message msg = Message.obtain();
        msg.what = MSG_CACHING_SPACE_EMPTY;
        mEventHandler.sendMessage(msg);
    }

    /**
     * onCachingDownloadFinish.
     */
    @Override
    public void onCachingDownloadFinish() {
        Message msg = Message.obtain();
        msg.what = MSG_CACHING_DOWNLOAD_FINISH;
        mEventHandler.sendMessage(msg);
    }
    /**
     * onCachingStatus.
     * @param what what
     * @param extra extra
     */
    @Override
    public void onCachingStatus(int what, int extra) {
    }

    /**
     * setVideoUri_.
     * @param uri uri
     * @param cachePath cachePath
     * @param isCheckUrl isCheckUrl
     */
    private void setVideoUri_(final String uri, final String cachePath, int isCheckUrl) {
        try {
            Log.v(TAG, "exec setVideoUri_()");
            // The previous player is released and the caching server stopped before a new player
            // is created, so each view holds at most one player.
            stopPlayback_();
            startPlayer_(uri, cachePath, isCheckUrl);
            // The return skips the error report below when both steps finish without one of the
            // listed exceptions.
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
        // Reached only when stopping or starting threw one of the listed exceptions; it is
        // reported as ERROR_UNKNOWN.
        onError(mPlayer, AbstractVideoPlayer.ERROR_UNKNOWN, 0);
    }

    /**
     * start_.
     */
    private void start_() {
        // Before prepare this does nothing, because onPrepared starts the player itself.
        if (isInPlaybackState()) {
            try {
                Log.v(TAG, "exec start_");
                mPlayer.start();
                // Reports a "continue" event with the server time to the statistics callback.
                onStateChanged("continue", SystemUtil.getServerTimeMillis());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The state moves to STATE_PLAYING even when the player's start threw.
            mCurrState = AbstractVideoPlayer.STATE_PLAYING;
            // proxy server start caching
            if (mIsSupportVideoCaching && mMediaCachingServer != null) {
                // Status 0 goes to the caching server with the history offset in seconds; for
                // example 125,400 ms becomes 125.
                mMediaCachingServer.setPlayStatus(0, mHistoryOffset / 1000);
            }
        }
    }

    /**
     * pause_.
     */
    private void pause_() {
        // Acts only while the player itself reports playing. A pause requested in any other state
        // is applied later by the poll through mIsPause.
        if (isInPlaybackState() && mPlayer.isPlaying()) {
            try {
                Log.v(TAG, "exec pause_");
                onStateChanged("pause", SystemUtil.getServerTimeMillis());
                // The stall counters and the seek tracking are reset, so time spent paused never
                // counts toward showing loading or toward a reconnect after resume.
                mShowLoading = false;
                mBlockCount = 0;
                mIsSeeking = false;
                mPlayCount = 0; // reset play count
                mPlayer.pause();
                // Hides any loading indicator shown for a stall before the pause.
                mOnBufferingUpdateListener.onBufferingUpdate(null, AbstractVideoPlayer.HIDE_LOADING);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCurrState = AbstractVideoPlayer.STATE_PAUSED;
            // proxy server start caching
            if (mIsSupportVideoCaching && mMediaCachingServer != null) {
                // Status 1 goes to the caching server with the history offset in seconds.
                mMediaCachingServer.setPlayStatus(1, mHistoryOffset / 1000);
            }
        }
    }

    /**
     * seek.
     * @param since since
     */
    private void seek_(final int since) {
        int seektime = since;
        if (seektime == 0) {
            // A target of 0 is sent to the player as 10 ms.
            seektime = 10;
        }
        boolean inValidState = isInPlaybackState();
        // Seeking needs a playback state, except when AbsMediaPlayer.isWeboxDevice() is true,
        // where any existing player is seeked even while it prepares.
        if (inValidState || (AbsMediaPlayer.isWeboxDevice() && mPlayer != null)) {
            try {
                mPlayer.seekTo(seektime);
                Log.v(TAG, "mPlayer.seekTo : " + seektime);
                // With mIsSeeking set, the next stall is reported as "pause" and not as
                // "stuck_start". The flag clears after more than VALID_PLAY_COUNT advancing polls.
                mIsSeeking = true;
                mPlayCount = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            mBlockCount = 0;
            // proxy server start caching
            if (mIsSupportVideoCaching && mMediaCachingServer != null) {
                // Status 2 goes to the caching server with the target in seconds; 65,000 ms is
                // sent as 65.
                mMediaCachingServer.setPlayStatus(2, seektime / 1000);
            }

        }
        // The offset is stored even when no seek happened. The next prepare then starts at this
        // target, because prepareVideo passes mHistoryOffset to setDataSource.
        mHistoryOffset = seektime;
        Log.v(TAG, "in seek_(), set history offset to: " + mHistoryOffset);
    }

    /**
     * getCurrentPosition_.
     */
    private void getCurrentPosition_() {
        int newPos = 0;
        boolean needReconnect = false;
        // Outside a playback state nothing runs and the poll is not re-posted. The loop stays
        // stopped until handlePrepared posts ACTION_GET_POSITION again.
        boolean isValid = isInPlaybackState();
        try {
            if (isValid) {
                newPos = mPlayer.getCurrentPosition();
                Log.v(TAG, "in getCurrentPosition_(), curPos: " + newPos);
                if (mDuration <= 0) {
                    // If prepare reported no duration, it is fetched again on each poll until it
                    // is positive.
                    mDuration = mPlayer.getDuration();
                }
                // A position of 0 leaves the state and the offset as they were, so a player that
                // has not produced a frame is not yet called playing.
                if (newPos > 0) {
                    // The offset only moves forward here. A backward jump is set only by seek_,
                    // and reconnectVideo resumes from this value.
                    if (newPos > mHistoryOffset) {
                        mHistoryOffset = newPos;
                        Log.v(TAG, "in getCurrentPosition_(), set history offset to: " + mHistoryOffset);
                    }
                    if (mPlayer.isPlaying()) {
                        // The player can be playing even though pause was requested, for example
                        // after onPrepared started it. It is paused again here.
                        if (mIsPause) {
                            pause_();
                        } else {
                            setCurrState(AbstractVideoPlayer.STATE_PLAYING);
                        }
                    } else {
                        setCurrState(AbstractVideoPlayer.STATE_PAUSED);
                    }
                }
                // Stall detection is skipped while paused, so a paused video never shows loading
                // and never reconnects.
                if (getCurrState() != AbstractVideoPlayer.STATE_PAUSED) {
                    // An unchanged position across two polls, about one second apart, counts as
                    // one stalled poll.
                    if (mPosition == newPos) {
                        // stuck
                        mPlayCount = 0; // reset play count
                        if (!mIsBuffering) {
                            mIsBuffering = true;
                            // The first stalled poll of a stall sends "stuck_start" during normal
                            // playback, and "pause" while a seek is settling or before any frame
                            // has played.
                            if (!mIsSeeking && newPos > 0) {
                                onStateChanged("stuck_start", SystemUtil.getServerTimeMillis());
                            } else {
                                onStateChanged("pause", SystemUtil.getServerTimeMillis());
                            }
                        }
                        // The old count is compared before the increment. With the default maximum
                        // of 12, the 13th stalled poll in a row asks for a reconnect, and only
                        // when more than 90,000 ms of the video remain.
                        if (mBlockCount++ >= mMaxBlockCount && mDuration - mPosition > RECONNECT_THRESHOLD) {
                            needReconnect = true;
                        }
                        // Loading is shown once per stall, when the count after the increment
                        // passes the threshold, which is the 4th stalled poll with the default of
                        // 3. Like the reconnect, it is skipped within the last 90,000 ms.
                        if (!mShowLoading && mBlockCount > mShowBufferingThreshold && mDuration 
                                - mPosition > RECONNECT_THRESHOLD) {
                            mShowLoading = true;

                            // Removing before sending keeps at most one pending show request. The
                            // listener then runs in a later step of this same thread.
                            mHandler.removeMessages(ACTION_SHOW_LOADING);
                            mHandler.sendEmptyMessage(ACTION_SHOW_LOADING);
                            Log.v(TAG, "show loading icon, mBlockCount: " + mBlockCount);
                        }
                    } else {
                        // Any progress ends the stall. The counter goes back to 0, and the new
                        // position becomes the reference for the next poll.
                        mBlockCount = 0;
                        mPosition = newPos;
                        if (mShowLoading) {
                            mShowLoading = false;
                        }
                        if (mIsBuffering) {
                            // The time of the first advancing poll after a stall is kept, and
                            // "continue" is reported with that time only once more than five polls
                            // have advanced. With polls at 10 s, 11 s and so on, the event is sent
                            // at the sixth advancing poll, carrying the 10 s time.
                            if (mPlayCount == 0) {
                                mPlayTime = SystemUtil.getServerTimeMillis();
                            }
                            mPlayCount++;
                            if (mPlayCount > VALID_PLAY_COUNT) {
                                if (mIsSeeking) {
                                    mIsSeeking = false;
                                }

                                // playback continues
                                onStateChanged("continue", mPlayTime);
                                mIsBuffering = false;

                            }
                        } else if (mIsSeeking) {
                            // After a seek with no stall, the seek-settling flag clears on the
                            // sixth advancing poll.
                            mPlayCount++;
                            if (mPlayCount > VALID_PLAY_COUNT) {
                                mIsSeeking = false;
                            }
                        }

                        mHandler.removeMessages(ACTION_SHOW_LOADING);
                        // Every advancing poll hides loading, whether or not it was shown.
                        mOnBufferingUpdateListener.onBufferingUpdate(null, AbstractVideoPlayer.HIDE_LOADING);
                        progressChange(mPosition, mDuration);
                        // skip the header
                        checkSkipHeaderTailer(newPos, mDuration);
                    }
                }
                // When the state turns from playing to paused, the position listener gets one more
                // report, because paused polls skip the progress branch.
                if (mPreviousState == AbstractVideoPlayer.STATE_PLAYING
                        && mCurrState == AbstractVideoPlayer.STATE_PAUSED) {
                    LogUtil.verbose(TAG, "previous state is playing, current state is paused");
                    progressChange(mPosition, mDuration);
                }
                // A reconnect replaces the usual re-post. reconnectVideo posts ACTION_SET_URI, and
                // the prepare that follows starts polling again.
                if (needReconnect && !StringUtil.isBlank(mUri)) {
                    LogUtil.launchVerbose(TAG, "buffering timeout, reconnect to: " + mUri);
                    mIsBuffering = false;
                    reconnectVideo();
                } else {
                    // Removing before sending keeps exactly one pending poll.
                    mHandler.removeMessages(ACTION_GET_POSITION);
                    mHandler.sendEmptyMessageDelayed(ACTION_GET_POSITION, GET_POSITION_INTERVAL);
                }
                mPreviousState = mCurrState;
            }
        } catch (Exception e) {
            // An exception also ends the loop, because the re-post is inside the try.
            e.printStackTrace();
        }
    }
    
    /**
     * porgress change.
     * @param pos pos.
     * @param duration duration.
     */
    private void progressChange(int pos, int duration) {
        if (null != mOnPositionChangeListener) {
            // Called on the video thread with the cached position and duration in milliseconds.
            mOnPositionChangeListener.onPositionChanged(pos, duration);
        }
    }

    /**
     * setRatio_.
     * @param ar ar.
     */
    private void setRatio_(final int ar) {
        // Ratio modes: SURFACE_FULL fills the parent, SURFACE_AUTO keeps the video's own ratio,
        // SURFACE_ORIG uses the video's pixel size, and SURFACE_4_3 and SURFACE_16_9 force those
        // ratios. Any other value changes nothing.
        if (isInPlaybackState()) {
            try {
                // The video's own pixel size. While either side is unknown (0), the layout is left
                // unchanged.
                int videoWidth = mPlayer.getVideoWidth();
                int videoHeight = mPlayer.getVideoHeight();
                Log.d(TAG, "====================  changeSurfaceSize: ar=" + ar + " " + videoWidth + "x" + videoHeight);
                if (videoWidth > 0 && videoHeight > 0) {
                    // start get surface size;
                    int width = mDisplayWidth;
                    int height = mDisplayHeight;
                    int surfaceWidth = width;
                    int surfaceHeight = height;

                    int sarNum, sarDen;
                    switch (ar) {
                    case AbstractVideoPlayer.SURFACE_FULL:
                        sarNum = -1;
                        sarDen = 0;
                        break;
                    case AbstractVideoPlayer.SURFACE_AUTO:
                        sarNum = videoWidth;
                        sarDen = videoHeight;
                        break;
                    case AbstractVideoPlayer.SURFACE_ORIG:
                        sarNum = -1;
                        sarDen = 0;
                        surfaceWidth = videoWidth;
                        surfaceHeight = videoHeight;

                        break;
                    case AbstractVideoPlayer.SURFACE_4_3:
                        sarNum = 4;
                        sarDen = 3;

                        break;
                    case AbstractVideoPlayer.SURFACE_16_9:
                        sarNum = 16;
                        sarDen = 9;

                        break;
                    default: 
                        return;
                    }

                    // Fits the ratio inside the display box with integer arithmetic. For 4:3 on
                    // 1920x1080, 1920/1080 is greater than 4/3, so the width becomes 1080*4/3 =
                    // 1440. For a 720x576 video in SURFACE_AUTO the width becomes 1080*720/576 =
                    // 1350. For 16:9 the ratios are equal, so the else branch keeps 1920x1080.
                    if (sarNum > 0 && sarDen > 0) {
                        if ((double) width / surfaceHeight > (double) sarNum / sarDen) {
                            surfaceWidth = surfaceHeight * sarNum / sarDen;
                        } else {
                            surfaceHeight = surfaceWidth * sarDen / sarNum;
                        }
                    }

                    Log.d(TAG, "====================  changeSurfaceParams: " + surfaceWidth + "x" + surfaceHeight);

                    // SURFACE_FULL fills the parent whatever sizes were computed above.
                    if (ar == AbstractVideoPlayer.SURFACE_FULL) {
                        // MATCH_PARENT is -1, which handleUpdateRatio puts straight into the
                        // layout params.
                        surfaceWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                        surfaceHeight = ViewGroup.LayoutParams.MATCH_PARENT;
                    }

                    // Layout params are applied on the event thread, because the view's layout has
                    // to be changed from its own thread.
                    mEventHandler.sendMessage(mEventHandler.obtainMessage(MSG_UPDATE_RATIO, 
                            surfaceWidth, surfaceHeight));

                    if (mDecoderType == 1) {
                        // Decoder type 1 gets the display attached again after each ratio change.
                        mPlayer.setDisplay(mSurfaceHolder);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * stopPlayback_.
     */
    private void stopPlayback_() {
        Log.v(TAG, "enter stopPlayback_()");        
        try {
            // stop the media and release the surface
            if (null != mPlayer) {
                Log.v(TAG, "stop video play");
                // The display is detached before release, as on the stop thread. mPlayer is then
                // cleared, so callbacks still queued from this player fail the equals checks in
                // the event handler.
                mPlayer.setDisplay(null);
                mPlayer.release();
                mPlayer = null;
                Log.v(TAG, "finish release media player");
            } else {
                Log.v(TAG, "mPlayer is null, already stopped");
            }
            // proxy server start caching
            if (mIsSupportVideoCaching && mMediaCachingServer != null) {
                // Stops the caching server's current work synchronously on this thread before any
                // new prepare.
                mMediaCachingServer.stopSync();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Position and duration restart at 0, but mHistoryOffset is kept, so the next prepare of
        // the same source resumes there.
        mDuration = 0;
        mPosition = 0;
        removeTimeout();
        // STATE_IDLE stops the poll and lets handleCachingPrepared accept a path for the next
        // prepare.
        mCurrState = AbstractVideoPlayer.STATE_IDLE;
    }

    /**
     * startPlayer_.
     * @param uri uri
     * @param cachePath cachePath
     * @param isCheckUrl isCheckUrl
     * @throws IllegalArgumentException IllegalArgumentException
     * @throws SecurityException SecurityException
     * @throws IllegalStateException IllegalStateException
     * @throws IOException IOException
     */
    private void startPlayer_(final String uri, final String cachePath, final int isCheckUrl)
            throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        // STATE_PREPARING keeps isInPlaybackState false until handlePrepared, so start_, pause_
        // and the poll wait. handleCachingPrepared, which needs that state to be false, also
        // accepts the path.
        mCurrState = AbstractVideoPlayer.STATE_PREPARING;
        try {
            if (mDecoderType == 2) {
                // Decoder type 2 becomes type 0 for this prepare and for every later one.
                setDecoderType(0);
            }
            // When no player is returned for the decoder type, nothing else happens: the state
            // stays STATE_PREPARING, and no timeout is armed.
            mPlayer = AbsMediaPlayer.getMediaPlayer(mDecoderType);
            if (null != mPlayer) {
                String usePath = cachePath;
                if (null == cachePath) {
                    LogUtil.info(TAG, "cachePath is null");
                    usePath = "";
                } else {
                    LogUtil.info(TAG, "cachePath is : " + cachePath);
                }

                // Reads mSource, which setDataSource sets. Sources with parse method 300 bypass
                // the caching server and are prepared directly from mUri.
                int parse_method = mSource.optInt("parse_method");
                Log.v(TAG, "video parse method is: " + parse_method);
                // proxy server start caching
                if (mIsSupportVideoCaching && null != mMediaCachingServer 
                        && parse_method != VIDEO_PARSE_METHODS_PPTV) {
                    mMediaCachingServer.setOnCachingListener(this);
                    // The server answers through onCachingPrepared with the path to play, and
                    // handleCachingPrepared then calls prepareVideo with it. No prepare timeout is
                    // armed until then.
                    int ret = mMediaCachingServer.mediaCachingPrepareAsync(uri, mDecoderType, usePath, isCheckUrl, mHeaders);
                    // A negative return from the caching server is reported as ERROR_UNKNOWN.
                    if (ret < 0) {
                        onError(mPlayer, AbstractVideoPlayer.ERROR_UNKNOWN, 0);
                    }
                } else {
                    prepareVideo(mUri);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * prepareVideo.
     * @param url url
     */
    private void prepareVideo(final String url) {
        try {
            // This view becomes every player listener, so each callback goes through the event
            // handler and its current-player check.
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnInfoListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnVideoSizeChangedListener(this);
            mPlayer.setOnBufferingUpdateListener(this);
            mPlayer.setOnSeekCompleteListener(new AbsMediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(final AbsMediaPlayer mp) {
                    if (mOnSeekCompleteListener != null) {
                        mOnSeekCompleteListener.onSeekComplete(null);
                    }
                }
            });
            // An exact match with mUri means the source is played directly. A different url comes
            // from the caching server. The buffering listener gets control codes that tell it
            // whether to calculate download speed.
            if (url.equals(mUri)) {
                if (mDecoderType == 1) {
                    mOnBufferingUpdateListener.onBufferingUpdate(null, AbstractVideoPlayer.HIDE_PROGESS_TEXT);
                }
                mOnBufferingUpdateListener.onBufferingUpdate(null, AbstractVideoPlayer.CALCULATE_DOWNLOAD_SPEED);
            } else {
                if (null != mMediaCachingServer && mMediaCachingServer.getPlayListType() 
                        == 1 && mDecoderType == 1) {
                    mOnBufferingUpdateListener.onBufferingUpdate(null, AbstractVideoPlayer.HIDE_PROGESS_TEXT);
                }
                LogUtil.launchVerbose(TAG, "real url: " + url);
                mOnBufferingUpdateListener.onBufferingUpdate(null, AbstractVideoPlayer.NOT_CALCULATE_DOWNLOAD_SPEED);
            }
            // The player starts from the history offset. After a reconnect this is the furthest
            // position reached.
            mPlayer.setDataSource(url, mHistoryOffset);
            if (null != mSurfaceHolder) {
                if (mDecoderType == 0) {
                    if (AbsMediaPlayer.hasNEON()) {
                        if (mIs1080PResolution) {
                            // 1080P resolution and RGBX format
                            mPlayer.setDisplay(mSurfaceHolder, PixelFormat.RGBX_8888);
                            LogUtil.launchVerbose(TAG, "Is1080PResolution set rgb RGBX_8888 ");
                        } else {
                            // other resolution and RGB format
                            mPlayer.setDisplay(mSurfaceHolder);
                        }
                    } else {
                        // no NEON support, use RGB_565
                        mPlayer.setDisplay(mSurfaceHolder, PixelFormat.RGB_565);
                        LogUtil.launchVerbose(TAG, "not has neon set rgb RGB_565 ");
                    }
                } else {
                    // Decoder types other than 0 attach the holder without forcing a pixel format.
                    mPlayer.setDisplay(mSurfaceHolder);
                }
            } else {
                Log.v(TAG, "surface holder is null, don't set display");
            }
            // Asks the player to keep the screen on during playback.
            mPlayer.setScreenOnWhilePlaying(true);
            // Preparation finishes through onPrepared or onError on the player's callback path.
            mPlayer.prepareAsync();
            // Starts the prepare timeout, which onPrepared and onError cancel. Otherwise
            // handleTimeout reports ERROR_TIME_OUT after mPrepareTimeout ms, 15,000 by default.
            resetTimeout();

            LogUtil.launchVerbose(TAG, "set url: " + url);

        } catch (Exception e) {
            e.printStackTrace();
            // A source the player can't take is reported as ERROR_UNKNOWN, like a player error.
            onError(mPlayer, AbstractVideoPlayer.ERROR_UNKNOWN, 0);
        }
    }

    /**
     * checkSkipHeaderTailer.
     * @param curPos curPos.
     * @param duration duration.
     */
    private void checkSkipHeaderTailer(final long curPos, final long duration) {
        LogUtil.info(TAG, "currentPos = " + curPos + "; duration = " + duration 
                + "; startTime = " + mVideoHeader + "; endTime = " + mVideoTailer  + "; mDoSkip = " 
                + mDoSkipHeaderAndTailer + "; mSkipedTitles = " + mIsSkipedHeader);
        // skip title
        long tailStart = getVideoTailer();
        // The header is skipped at most once until it is re-armed. It is skipped only while both
        // the current position and the history offset are still before the header, and the
        // position is before the tail start, if there is one.
        if (mVideoHeader > 0 && curPos < mVideoHeader && (tailStart <= 0 || curPos < tailStart) && !mIsSkipedHeader 
                && mHistoryOffset < mVideoHeader) {
            // The flag is set before the seek, so later polls cannot skip again. The seek runs in
            // a later message on this thread and also moves mHistoryOffset to the header. With a
            // header of 90,000, a position of 2,000 and an offset of 0, playback jumps to 90,000.
            mIsSkipedHeader = true;
            seek((int) mVideoHeader);

            if (mSkipListener != null) {
                mSkipListener.onSeekToHeader(mVideoHeader);
            }
            LogUtil.info(TAG, "skip titles ###################");
        }

        // Reported on every poll past the tail start, not once. With a tail start of 2,580,000
        // inside a 2,700,000 duration, a position of 2,590,000 calls onPlayToTailer(2,580,000)
        // each second.
        if (tailStart > 0 && tailStart < duration && curPos > tailStart) {
            if (mSkipListener != null) {
                mSkipListener.onPlayToTailer(tailStart);
            }
        }
    }

    /**
     * reconnectVideo.
     */
    private void reconnectVideo() {
        // Skipped when the state is STATE_IDLE or a stop is already queued, so a reconnect never restarts a
        // stream that is being stopped.
        if (getCurrState() != AbstractVideoPlayer.STATE_IDLE && !mHandler.hasMessages(ACTION_STOP)) {
            Log.v(TAG, "reconnect video previous position: " + mPosition + ", history offset: " + mHistoryOffset);
            // Resumes from whichever is further, the last polled position or the offset.
            if (mPosition > mHistoryOffset) {
                mHistoryOffset = mPosition;
            }
            // STATE_IDLE makes isInPlaybackState false, so polls and other actions queued before
            // the restart do nothing.
            setCurrState(AbstractVideoPlayer.STATE_IDLE);
            mOnBufferingUpdateListener.onBufferingUpdate(null, AbstractVideoPlayer.SHOW_LOADING);
            // ACTION_SET_URI stops the current player and prepares the same source again, starting
            // at mHistoryOffset.
            mHandler.sendEmptyMessage(ACTION_SET_URI);
            // The pending poll is removed; handlePrepared starts a new one after the restart.
            mHandler.removeMessages(ACTION_GET_POSITION);
        }
    }

    /**
     * getCurrState.
     * @return mCurrState
     */
    // Get the status of the player
    private int getCurrState() {
        return mCurrState;
    }

    /**
     * setCurrState.
     * @param state state
     */
    // Set the status of the player
    private void setCurrState(final int state) {
        this.mCurrState = state;
    }

    /**
     * handleCachingPrepared.
     * @param result result
     */
    // proxy server start caching
    private void handleCachingPrepared(String result) {
        // The caching path is used only while no player is in a playback state, so a late result
        // is ignored. A blank path is reported as ERROR_TIME_OUT.
        if (!isInPlaybackState()) {
            if (mOnCachingListener != null) {
                mOnCachingListener.onCachingPrepared(result);
            }
            // A non-blank path is prepared on the event thread, so the player is created on the
            // video thread and prepared from this one.
            if (!StringUtil.isBlank(result)) {
                prepareVideo(result);
            } else {
                Log.v(TAG, "handleCachingPrepared get null path");
                // handleError ignores a null player, so when no player exists this reports
                // nothing.
                handleError(mPlayer, AbstractVideoPlayer.ERROR_TIME_OUT, 0);
            }
        }
    }

    /**
     * handleCachingRateUpdate.
     * @param rate rate
     */
    private void handleCachingRateUpdate(float rate) {
        // The caching forwarders below run on the event thread and do nothing while no caching
        // listener is set.
        if (mOnCachingListener != null) {
            mOnCachingListener.onCachingRateUpdate(rate);
        }
    }

    /**
     * handleCachingProgressUpdate.
     * @param second second
     */
    private void handleCachingProgressUpdate(int second) {
        if (mOnCachingListener != null) {
            mOnCachingListener.onCachingProgressUpdate(second);
        }
    }

    /**
     * handleCachingDifferentData.
     */
    private void handleCachingDifferentData() {
        if (mOnCachingListener != null) {
            mOnCachingListener.onCachingDifferentData();
        }
    }

    /**
     * handleCachingSpaceEmpty.
     */
    private void handleCachingSpaceEmpty() {
        if (mOnCachingListener != null) {
            mOnCachingListener.onCachingSpaceEmpty();
        }
    }

    /**
     * handleCachingDownloadFinish.
     */
    private void handleCachingDownloadFinish() {
        if (mOnCachingListener != null) {
            mOnCachingListener.onCachingDownloadFinish();
        }
    }
    // proxy server end caching
    /**
     * handleUpdateRatio.
     * @param surfaceWidth surfaceWidth
     * @param surfaceHeight surfaceHeight
     */
    private void handleUpdateRatio(final int surfaceWidth, final int surfaceHeight) {
        // Needs existing layout params, which a view added to a parent has. The sizes are pixels,
        // or MATCH_PARENT for SURFACE_FULL.
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = surfaceWidth;
        lp.height = surfaceHeight;
        setLayoutParams(lp);
        invalidate();
    }

    /**
     * handleBufferingUpdate.
     * @param player player
     * @param percent percent
     */
    private void handleBufferingUpdate(final AbsMediaPlayer player, final int percent) {
        try {
            // Callbacks from a player that stopPlayback_ has replaced or cleared are dropped here.
            if (!player.equals(mPlayer)) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mBuffPercentage = percent;
        // The percentage is stored in every case, but forwarded only when
        // AbsMediaPlayer.isWeboxDevice() is false.
        if (!AbsMediaPlayer.isWeboxDevice() && mOnBufferingUpdateListener != null) {
            mOnBufferingUpdateListener.onBufferingUpdate(null, percent);
        }
    }

    /**
     * handleCompletion.
     * @param player player
     */
    private void handleCompletion(final AbsMediaPlayer player) {
        Log.v(TAG, "player completion");
        try {
            if (!player.equals(mPlayer)) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An end with more than 300,000 ms played and more than 300,000 ms left is treated as a
        // dropped stream and reconnected. Position 1,200,000 of 3,000,000 reconnects, while
        // position 200,000 completes normally.
        if (mPosition > 300000 && mDuration - mPosition > 300000 && !StringUtil.isBlank(mUri)) {
            Log.v(TAG, "current position: " + mPosition
                    + ", duration: " + mDuration + ", playback not finish reconnect again instead of exit");
            LogUtil.launchVerbose(TAG, "playback not completed, reconnect to: " + mUri);
            reconnectVideo();
        } else {
            Log.v(TAG, "end position: " + mPosition + ", duration: " + mDuration);
            // STATE_COMPLETE stays a playback state, so start() can still reach the player
            // afterwards.
            setCurrState(AbstractVideoPlayer.STATE_COMPLETE);
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(null);
            }
        }
    }

    /**
     * handlePrepared.
     * @param player player
     */
    private void handlePrepared(final AbsMediaPlayer player) {
        Log.v(TAG, "player prepared");
        long delay = GET_POSITION_INTERVAL;
        try {
            // A stale prepare returns before the poll is posted, so only the current player starts
            // polling.
            if (!player.equals(mPlayer)) {
                return;
            }
            // onPrepared has already started the player, and polling moves the state on to
            // STATE_PLAYING or STATE_PAUSED.
            mCurrState = AbstractVideoPlayer.STATE_PREPARED;
            mShowLoading = false;
            mPosition = 0;
            mBlockCount = 0;
            mIsSeeking = false;
            mIsPause = false;
            mPlayCount = 0;// reset play count
            // May be 0 or less for some sources; the poll then keeps asking the player.
            mDuration = player.getDuration();
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(null);
            }
            LogUtil.info(TAG, "prepared >>>>>> decorder : " + mDecoderType + "  historyposition : " + mHistoryOffset);

            // Decoder type 1 seeks to the history offset after prepare. The first poll is then
            // delayed by SEEK_INTERVAL (3,000 ms), and the stall caused by the seek is reported as
            // "pause".
            if (mDecoderType == 1 && mHistoryOffset > 0) {
                Log.v(TAG, "seek to history offset: " + mHistoryOffset);
                player.seekTo(mHistoryOffset);
                delay = SEEK_INTERVAL;
                mIsSeeking = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts the polling loop, normally one second after prepare.
        mHandler.sendEmptyMessageDelayed(ACTION_GET_POSITION, delay);
    }

    /**
     * handleVideoSizeChanged.
     * @param player player
     * @param width width
     * @param height height
     */
    private void handleVideoSizeChanged(final AbsMediaPlayer player, final int width, final int height) {
        try {
            if (player.equals(mPlayer)) {
                int videoWidth = player.getVideoWidth();
                int videoHeight = player.getVideoHeight();
                Log.v(TAG, "video size change: " + videoWidth + " x " + videoHeight);
                if (videoWidth != 0 && videoHeight != 0) {
                    // Fixes the surface buffer at the video's size, as surfaceChanged does.
                    getHolder().setFixedSize(videoWidth, videoHeight);
                    // The ratio is recomputed 100 ms later through setRatio, once the player
                    // reports the new size.
                    mEventHandler.sendEmptyMessageDelayed(MSG_UPDATE_VIDEO_SIZE, UPDATE_VIDEO_SIZE_DELAYED);
                }
                if (mOnVideoSizeChangedListener != null) {
                    // Forwarded even when a side is 0; the ratio update above is skipped in that
                    // case.
                    mOnVideoSizeChangedListener.onVideoSizeChanged(null, videoWidth, videoHeight);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * handleProgressUpdate.
     * @param player player
     * @param position position
     * @param duration duration
     */
    private void handleProgressUpdate(final AbsMediaPlayer player, final int position, final int duration) {
        try {
            player.equals(mPlayer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * handleError.
     * @param player player
     * @param what what
     * @param extra extra
     */
    private void handleError(AbsMediaPlayer player, int what, int extra) {
        Log.v(TAG, "player error: " + what + " " + extra);
        // An error with no player behind it is dropped, and so is one from a replaced player.
        if (null != player) {
            try {
                if (!player.equals(mPlayer)) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // The state before the error is saved, and setVisibility restores it.
            mBeforeErrorState = mCurrState;
            setCurrState(AbstractVideoPlayer.STATE_ERROR);
            // Codes other than the four ERROR_* codes are all reported as ERROR_UNKNOWN.
            switch (what) {
            case AbstractVideoPlayer.ERROR_UNKNOWN:
            case AbstractVideoPlayer.ERROR_URL_NOT_AVAILABLE:
            case AbstractVideoPlayer.ERROR_TIME_OUT:
            case AbstractVideoPlayer.ERROR_NO_DISPLAY:
                break;
            default:
                what = AbstractVideoPlayer.ERROR_UNKNOWN;
                break;
            }
            if (mOnErrorListener != null) {
                // Always reports one of the four ERROR_* codes.
                mOnErrorListener.onError(null, what, extra);
            }
        }
    }

    /**
     * handleInfo.
     * @param player player
     * @param what what
     * @param extra extra
     */
    private void handleInfo(AbsMediaPlayer player, int what, int extra) {
        Log.d(TAG, "player info: " + what + " " + extra);
        try {
            if (!player.equals(mPlayer)) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Info codes are forwarded unchanged, only for the current player.
        if (mOnInfoListener != null) {
            mOnInfoListener.onInfo(null, what, extra);
        }
    }

    /**
     * resetTimeout.
     */
    private void resetTimeout() {
        // Only one timeout is pending at a time. Each prepare restarts the full mPrepareTimeout.
        removeTimeout();
        mHandler.sendEmptyMessageDelayed(ACTION_TIME_OUT, mPrepareTimeout);
    }

    /**
     * removeTimeout.
     */
    private void removeTimeout() {
        // Called from the player's callback threads as well as from the video thread.
        mHandler.removeMessages(ACTION_TIME_OUT);
    }

    /**
     * handleTimeout.
     * @return boolean
     */
    public boolean handleTimeout() {
        // Runs on the video thread through ACTION_TIME_OUT. It returns true when a timeout error
        // was sent.
        boolean isTimeout = false;
        removeTimeout();
        // A timeout that arrives once playback has started is ignored. Otherwise it is sent to the
        // event thread as ERROR_TIME_OUT, like a player error.
        if (isInPlaybackState()) {
            Log.v(TAG, "video already playing, receive timeout message, ignore!!!");
        } else {
            // process timeout directly
            Message msg = Message.obtain();
            // Built directly, not through onError. mPlayer may be null, and handleError then drops
            // the message.
            msg.obj = mPlayer;
            msg.what = MSG_ERROR;
            msg.arg1 = AbstractVideoPlayer.ERROR_TIME_OUT;
            msg.arg2 = 0;
            mEventHandler.sendMessage(msg);
            isTimeout = true;
        }
        return isTimeout;
    }

    /**
     * stop.
     */
    public void stop() {
        Log.v(TAG, "************* stop playback async");
        // Clearing mUri makes the isBlank checks before a stall reconnect or a
        // premature-completion reconnect fail, and a later ACTION_SET_URI would have no source.
        mUri = null;
        mCachePath = null;
        mIsCheckUrl = 0;
        // Pending actions and callbacks are dropped, so no queued prepare, seek or poll runs after
        // the stop.
        mHandler.removeCallbacksAndMessages(null);
        mEventHandler.removeCallbacksAndMessages(null);
        // The player is released and the caching server stopped on the video thread, after any
        // action already running there has finished.
        mHandler.sendEmptyMessage(ACTION_STOP);
    }

    /**
     * setRatio.
     * @param ar ar
     */
    public void setRatio(final int ar) {
        // The mode is kept for later video size changes, which reapply it through
        // MSG_UPDATE_VIDEO_SIZE.
        mCurrentMode = ar;
        // Keeps at most one pending ratio update, with the newest mode.
        mHandler.removeMessages(ACTION_RATIO);
        mHandler.sendEmptyMessageDelayed(ACTION_RATIO, 0);
    }

    /**
     * setHistoryPlayPostion.
     * @param lesPosition lesPosition
     */
    public void setHistoryPlayPostion(final int lesPosition) {
        // Used as the start position by the next prepare. Polls that move past it, seeks and
        // reconnects overwrite it.
        mHistoryOffset = lesPosition;
        Log.v(TAG, "in setHistoryOffset(), set history offset to: " + mHistoryOffset);
    }

    /**
     * onDestroy.
     * @param release whether the player is released on the stop thread
     */
    public void onDestroy(boolean release) {
        Log.v(TAG, "onDestroy ---");
        if (release) {
            Log.v(TAG, "send MSG_DESTROY to VideoStopHandler");
            // Captures the player current at this call. It is released on the stop thread after
            // 2,000 ms, unless an ACTION_STOP run before then drops the message.
            Message msg = mVideoStopHandler.obtainMessage(MSG_DESTROY, mPlayer);
            mVideoStopHandler.sendMessageDelayed(msg, DELAY_DESTROY);
        }
        // A pending stop is kept and moved to the front of a cleared queue. Otherwise every
        // pending action is dropped and the player is not stopped on the video thread.
        if (mHandler.hasMessages(ACTION_STOP)) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessage(ACTION_STOP);

        } else {
            mHandler.removeCallbacksAndMessages(null);
        }
        mEventHandler.removeCallbacksAndMessages(null);

       
        // Each of these listeners is null-checked before use, so callbacks that arrive later reach
        // nobody.
        mOnPositionChangeListener = null;
        mOnPreparedListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnCompletionListener = null;
        mOnVideoSizeChangedListener = null;
        mOnSeekCompleteListener = null;
        mOnCachingListener = null;
    }

    /**
     * getVideoFrameRate.
     * @return float.
     */
    public float getFrameRate() {
        if (mPlayer != null) {
            // Returns 0 when no player exists.
            return  mPlayer.getFrameRate();
        }
        return 0;
    }

    /**
     * isAdPlaying.
     * @return boolean.
     */
    public boolean isAdPlaying() {
        // Always false for this view.
        return false;
    }
    /**
     * setOnStateChangeCallback.
     * @param callback OnStateChangeCallback.
     */
    public void setOnStateChangeCallback(OnStateChangeCallback callback) {
        mStateCallback = callback;
    }
    /**
     * onStateChanged.
     * @param state event type.
     * @param timeStamp time stamp.
     */
    private void onStateChanged(String state, long timeStamp) {
        // Sends a map with a fixed "video_play" session type, the event name ("continue", "pause"
        // or "stuck_start") and the time stamp passed in.
        if (mStateCallback != null) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("session_type", "video_play");
            data.put("event_type", state);
            data.put("time_stamp", timeStamp);
            mStateCallback.onStateChange(data);
        }
    }
    /**
     * setOnAdChangeCallback.
     * @param callback OnAdChangeCallback.
     */
    public void setOnAdChangeCallback(AbstractVideoPlayer.OnAdChangeCallback callback) {
    }
    
    /**
     * setHeaders.
     * @param jsonObject extra headers
     */
    public void setHeaders(JSONObject jsonObject) {
        // Used only when a source is prepared through the caching server, which receives them in
        // mediaCachingPrepareAsync.
        mHeaders = jsonObject;
    }
    
    @Override
    public void setVisibility(int visibility) {
        // The view's visibility changes first; the player state is handled afterwards.
        super.setVisibility(visibility);
        // Any visibility change leaves the error state. E.g. an error during playback turns
        // STATE_PLAYING into STATE_ERROR, and this turns it back into STATE_PLAYING.
        if (mCurrState == AbstractVideoPlayer.STATE_ERROR) {
            mCurrState = mBeforeErrorState;
        }
    }
}
