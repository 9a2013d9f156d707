/*
 * Plays live TV streams on a SurfaceView. It resolves a channel URL through a parser, optionally
 * routes it through a local caching server, and drives an AbsMediaPlayer through prepare, start
 * and release. Work is split across three places: a parse thread that hands each resolve to a
 * thread pool, a video thread that owns player setup, timeouts and the one-second stall check, and
 * handlers on the constructing thread's looper that receive player and caching callbacks and call
 * the registered listeners. mUri is the current channel: parse results whose original URL no
 * longer matches it are dropped, and clearing it stops stall checks and makes reconnects post
 * nothing. Observers get TRUE to show and FALSE to hide a loading indicator.
 */
package com.alvilin.livetv.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcel;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alvilin.account.SslToken;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.util.JsonUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.mediacenter.FrameRateChecker;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.mediacenter.player.AbsMediaPlayer.OnBufferingUpdateListener;
import com.alvilin.mediacenter.player.AbsMediaPlayer.OnCompletionListener;
import com.alvilin.mediacenter.player.AbsMediaPlayer.OnErrorListener;
import com.alvilin.mediacenter.player.AbsMediaPlayer.OnInfoListener;
import com.alvilin.mediacenter.player.AbsMediaPlayer.OnPreparedListener;
import com.alvilin.mediacenter.player.AbsMediaPlayer.OnVideoSizeChangedListener;
import com.alvilin.mediacenter.player.DefMediaPlayer;
import com.alvilin.mediacenter.server.MediaCachingServer;
import com.alvilin.mediacenter.server.MediaCachingServer.OnCachingListener;
import com.alvilin.plugincenter.livevideo.videoplayer.AbstractVideoPlayer;
import com.alvilin.plugincenter.parsers.AbstractParser.BridgeCallback;
import com.alvilin.plugincenter.parsers.ParserManager;
import com.alvilin.pluginservice.IPluginService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The view registers itself as every player and caching listener, so each callback is funnelled
 * through mEventHandler. BridgeCallback delivers parser messages to messageEvent.
 */
public class VideoView extends SurfaceView implements
		OnBufferingUpdateListener, OnCompletionListener, OnErrorListener,
		OnInfoListener, OnPreparedListener, OnVideoSizeChangedListener,
		OnCachingListener,BridgeCallback {
	/*player event type from server*/
	public static final String KEY_EVENT_TYPE = "event_type";
	/**
	 * Integer paired with KEY_EVENT_TYPE. For a run-status event it is the new status; for an
	 * error event it is forwarded as the error extra.
	 */
	public static final String KEY_EVENT_INT_EXTRA1 = "event_int_extra1";
	public static final String KEY_EVENT_FLOAT_EXTRA1 = "event_float_extra1";
	public static final String KEY_EVENT_STRING_EXTRA1 = "event_string_extra1";
	// child thread event
	private static final int ACTION_SET_URI = 0;
	/**
	 * Codes handled by mVideoHandler on the video thread. ACTION_PARSE_URL is the exception: it is
	 * only ever sent to mUrlParseHandler.
	 */
	private static final int ACTION_START_PLAY = 1;
	private static final int ACTION_STOP = 2;
	private static final int ACTION_CHECK_CONNECT = 3;
	private static final int ACTION_NOTIFY_ERROR = 4;
	private static final int ACTION_INIT_ENEV = 5;
	private static final int ACTION_PREPARE = 6;
	private static final int ACTION_RECONNECT = 7;
	private static final int ACTION_PARSE_URL = 8;
	private static final int ACTION_LOW_BANDWIDTH = 9;
	// main thread event
    private static final int MAIN_ACTION_UPDATE_VIDEO_SIZE = 0x5001;
    /**
     * Queued after a software-decoded player is released, so the surface is rebuilt by toggling
     * visibility.
     */
    private static final int MAIN_ACTION_RESET_SURFACE = 0x5002;

	/**
	 * Display modes, persisted in the system setting "doule_screen_proportion". changeRatio
	 * returns without change for any other value.
	 */
	public static final int SCREEN_NORMAL = 0;
	public static final int SCREEN_ORIGINAL = 1;
	public static final int SCREEN_4_3 = 2;
	public static final int SCREEN_FULLSCREEN = 3;
	/**
	 * Values passed to setVideoRatioForHisi after convert2HisiVideoRatio maps a SCREEN_ mode onto
	 * them.
	 */
	private static final int HI_ASPECT_RATIO_FULLSCREEN = 0;
	private static final int HI_ASPECT_RATIO_4TO3 = 1;
	private static final int HI_ASPECT_RATIO_SQUARE = 3;
	/**
	 * Values of mCurrState. Only PREPARED and PLAYING count as playback in isInPlaybackState.
	 * COMPLETE makes checkPosition reconnect on the next frozen reading that differs from the
	 * initial position.
	 */
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_COMPLETE = 4;

	/**
	 * Error extra sent with ERROR_TIME_OUT by both the prepare timeout and the low-bandwidth
	 * check.
	 */
	private static final int STAT_PREPARE_TIMEOUT = 5;

	/**
	 * Codes for mEventHandler, which turns player and caching callbacks into calls on its own
	 * looper.
	 */
	private static final int MSG_PREPARED = 0x4001;
	private static final int MSG_ERROR = 0x4002;
	private static final int MSG_INFO = 0x4003;
	private static final int MSG_COMPLETION = 0x4004;
	private static final int MSG_BUFFERING_UPDATE = 0x4005;
	private static final int MSG_VIDEO_SIZE_CHANGED = 0x4006;
	private static final int MSG_CACHING_PREPARED = 0x4007;
	private static final int MSG_CACHING_RATE_UPDATE = 0x4008;
	/**
	 * Bridge event types and P2P run statuses. Type 0 is an error and type 7 carries a run status;
	 * statuses 0, 1 and 2 pick the timeout codes -3000, -3001 and -3002 in handleError.
	 */
	public static final int ON_ALVILIN_P2P_ERROR = 0;
	public static final int ON_ALVILIN_P2P_RUN_STATUS = 7;
	public static final int ON_ALVILIN_P2P_RUN_STATUS_0 = 0;
	public static final int ON_ALVILIN_P2P_RUN_STATUS_1 = 1;
	public static final int ON_ALVILIN_P2P_RUN_STATUS_2 = 2;

	private static final String TAG = "VideoView";
	/**
	 * Default prepare timeout of 15 s. initEnv replaces it with a remotely configured value when
	 * one is available.
	 */
	private static final int PREPARE_TIMEOUT = 15000;
	/**
	 * Sentinel meaning no initial position is pinned. Software decoding starts with it, so stall
	 * counting begins on the first frozen reading.
	 */
	private static final int IMPOSSIBLE_POSITION = -1;
	/**
	 * Gap between stall checks. With the default block count of 12, a stream frozen away from its
	 * initial position reconnects on the 13th unchanged reading, about 13 s in.
	 */
	private static final int CHECK_INTERVAL = 1000;
	private static final int MAX_BLOCK_COUNT = 12;
	/* Play list refresh timeout */
	private static final int M3U8_LIST_REFRESH_TIMEOUT = 60000;
	/**
	 * Delay before reconnecting once the caching server reports a failed segment fetch (status >
	 * 0).
	 */
	private static final int CACHING_TIMEOUT = 20000;
	/**
	 * Delay before the view thread reapplies the display mode after the player reports a new video
	 * size.
	 */
	private static final long UPDATE_VIDEO_SIZE_DELAYED = 100;
	/**
	 * Content type passed to the caching server when preparing a live stream.
	 */
	private static final int LIVE_TV_TYPE = 100;

	/* 播放状态 */
	private int mCurrState = STATE_IDLE;
	/**
	 * Number of consecutive stall checks with an unchanged position. It is reset when the position
	 * moves and when a new player starts.
	 */
	private int mBlockCount = 0;
	/**
	 * Last position read by checkPosition; getCurrentPosition returns it.
	 */
	private int mPosition = 0;
	/**
	 * For hardware decoding, the position seen at the first check. A stream frozen there is not
	 * counted as blocked until it first moves away.
	 */
	private int mInitialPosition = 0;
	/**
	 * Screen size read in initEnv; changeRatio uses it as the bound for the surface layout.
	 */
	private int mDisplayWidth = 0;
	private int mDisplayHeight = 0;
	private int mCurrentMode = 0;

	/** Prepare timeout */
	private int mPrepareTimeout = PREPARE_TIMEOUT;
	/** Max block count before reconnecting */
	private int mMaxBlockCount = MAX_BLOCK_COUNT;
	/** Show loading icon if block count greater than this value */
	private int mShowBufferingThreshold = 3;
	/** Playlist refresh timeout */
	private int mPlaylistRefreshTimeout = M3U8_LIST_REFRESH_TIMEOUT;
	
	/**
	 * Last run status reported by the P2P bridge. It is read only when a P2P timeout is mapped to
	 * an error code.
	 */
	private int mP2pRunState=ON_ALVILIN_P2P_RUN_STATUS_0;

	/**
	 * True while observers have been told TRUE by the stall check and not yet told FALSE by it.
	 */
	private boolean mIsBuffering = false;
	/**
	 * Combined with decoder type 1, this sends the aspect mode to the player through invoke as
	 * well as through layout.
	 */
	private boolean mIsHisiPlatform = false;
	private boolean mIs1080PResolution = false;
	/** support caching live tv */
	private boolean mIsSupportTvCaching = true;
	/** first check current position when player prepared */
	private boolean mFirstCheckCurrentPosition = true;
	
	/** is handling error, when error occurs, don't handle it agin. */
	private boolean mIsErrorHandling = false;

	/**
	 * Channel URL as the caller passed it, compared against each parse result. mRealUri below is
	 * the URL actually handed to the player, which can be a local caching address.
	 */
	private String mUri = null;
	private String mRealUri = null;
	/** 绑定的播放器 */
	private AbsMediaPlayer mPlayer = null;
	/** 直播电视缓存分发器 */
	private MediaCachingServer mMediaCachingServer = null;
	private SurfaceHolder mSurfaceHolder = null;
	/** 当前播放视频地址的Header信息 */
	private JSONObject mCurrentPlayHeaders = null;

	/**
	 * Guards writes to mCurrState made from the video and event threads.
	 */
	private Object mCurrStateLock = new Object();

	private OnPreparedListener mOnPreparedListener = null;
	private OnErrorListener mOnErrorListener = null;
	private OnInfoListener mOnInfoListener = null;
	private OnCompletionListener mOnCompletionListener = null;
	private OnBufferingUpdateListener mOnBufferingUpdateListener = null;
	private OnVideoSizeChangedListener mOnVideoSizeChangedListener = null;
	
	/**
	 * A Handler built without a looper binds to the thread that constructs the view. Layout and
	 * visibility changes are queued here from the video thread.
	 */
	private Handler mMainHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
                case MAIN_ACTION_UPDATE_VIDEO_SIZE:{
                	changeRatio(mCurrentMode);
                }break;
                case MAIN_ACTION_RESET_SURFACE:{
                	resetSurface();
                }break;
			}
		}
	};

	/**
	 * Also bound to the constructing thread's looper. Every player and caching callback is
	 * re-posted here before listeners run.
	 */
	private Handler mEventHandler = new EventHandler();
	private Context mContext;
	private boolean mIsAlvilinP2p=false;
	
	/**
	 * Static, so one video thread is shared by every VideoView instance and started once when the
	 * class loads.
	 */
	private static HandlerThread mVideoThread = new HandlerThread("VideoThread");
	static{
		//此线程中放与时间相关的任务
		mVideoThread.start();
	}
	/**
	 * Shared by all instances like the video thread. It only dispatches parse requests to the
	 * pool, so delayed reconnects can be queued and cancelled here.
	 */
	private static HandlerThread mUrlParseThread =new HandlerThread("UrlParseThread");
	static{
		mUrlParseThread.start();
	}
	
	//子线程线程池，长任务接口的响应线程池，此线程池不对外
    private ExecutorService mCachedThreadPool = Executors.newCachedThreadPool();

	private static final int CACHED_ACTION_NULL = -1;
	private static final int CACHED_ACTION_PARSE_URL = 1;
	
	/**
	 * Carries one URL to parseUriActionExecute. Its only constructor sets the action to
	 * CACHED_ACTION_PARSE_URL, so the default branch is not reached through it.
	 */
	private final class ParseUrlTask  implements Runnable{
		private Object url=null;
		private int action=CACHED_ACTION_NULL;
		public ParseUrlTask(Object params) {
			action=CACHED_ACTION_PARSE_URL;
			url=params;
		}
		@Override
		public void run() {
		   switch (action) {
			  case CACHED_ACTION_PARSE_URL:
				  parseUriActionExecute((String) url);
				 break;
			  default:
				  Log.w(TAG, "unhandled msg in cached thread pool when run. id=:"+action);
				 break;
			}
		}
	}

	/**
	 * Runs on a pool thread. It asks ParserManager.parseTv for the playable URL and falls back to
	 * the input URL when the parser throws, returns null or returns a blank playUrl. It then posts
	 * a UriHolder to the video thread. The statistic events parse_start and load_start bracket the
	 * parser call.
	 */
	private void parseUriActionExecute(final String url) {
		String uri=null;
		String realUri = null;
		JSONObject headers = null;
		boolean isP2p = false;
		// A null URL comes from a reconnect after mUri was cleared, so nothing is posted and
		// playback stays stopped.
		if (url == null) {
                        Log.e(TAG, "cached Uri is null!!");
		} else {
	        uri=url;
			Log.d(TAG, "get in parse uri thread id=" + Thread.currentThread().getId());
			onStateChanged("parse_start");
			try {
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("context", mContext);
				jsonParams.put("url", uri);
				jsonParams.put("access_token", SslToken.getToken());
				JSONObject videoInfo = ParserManager.parseTv(mContext,jsonParams);
				// A null result leaves realUri null; the blank check below then replaces it with
				// the input URL.
				if (videoInfo != null) {
					realUri = videoInfo.getString("playUrl");
					// Headers and the P2P flag travel with the parse result and are applied on the
					// video thread only if that result is still current. startPlayer_ reads them
					// when it decides whether to use the caching server.
					headers = videoInfo.optJSONObject("playheaders");
					isP2p = videoInfo.optBoolean("alvilin_p2p", false);
					LogUtil.launchVerbose(TAG, "proxy url :" + realUri + "  is alvilin p2p :" + isP2p);
					if (StringUtil.isBlank(realUri)) {
						realUri = url;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				realUri = url;
			}
			onStateChanged("load_start");
			if (StringUtil.isBlank(realUri)) {
				realUri = uri;
			}
			UriHolder holder = new UriHolder();
			holder.originalUrl = uri;
			holder.playUrl = realUri;
			holder.playHeaders = headers;
			holder.isAlvilinP2p = isP2p;
			// The holder keeps the input URL so the video thread can tell whether the channel is
			// still current when the result arrives.
			mVideoHandler.obtainMessage(ACTION_SET_URI,
					holder).sendToTarget();
		}
	};
	
	private Handler mUrlParseHandler = new Handler(mUrlParseThread.getLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ACTION_PARSE_URL: {
				   //此处切入线程池线程进行处理
				   Log.d(TAG, "add ACTION_PARSE_URL to the thread pool");
		           // The message leaves the queue as soon as it is dispatched. checkPosition's
		           // hasMessages test therefore sees only queued or delayed parses, not ones
		           // already running in the pool.
		           mCachedThreadPool.execute(new ParseUrlTask(msg.obj));
				}break;
				}
		}
	};
	
	/**
	 * Serialises player creation, release, timeouts and stall checks on the shared video thread,
	 * so these steps never overlap for the views that use it.
	 */
	private Handler mVideoHandler = new Handler(mVideoThread.getLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_START_PLAY: {
				start_();
			}
				break;
			case ACTION_STOP: {
				stopPlayback_();
			}
				break;
			case ACTION_SET_URI: {
				UriHolder holder = (UriHolder) msg.obj;
				// Drops results for a channel already left. For example, after switching from A to
				// B, A's late result has originalUrl A while mUri is B. A cleared mUri drops every
				// result. Headers and the P2P flag are stored before setVideoUri_ because the
				// start path reads them.
				if (holder != null && StringUtil.isEqual(holder.originalUrl, mUri)) {
					LogUtil.verbose(TAG, "handle ACTION_SET_URI message -- " + holder.playUrl);
					mCurrentPlayHeaders = holder.playHeaders;
					mIsAlvilinP2p = holder.isAlvilinP2p;
					// Takes a fresh traffic sample at the moment the play URL is applied,
					// replacing any sample taken earlier.
					triggerLowBandwidthTimeoutEvent();
					setVideoUri_(holder.playUrl);
				}
			}
				break;
			case ACTION_CHECK_CONNECT: {
				checkConnect();
			}
				break;
			case ACTION_NOTIFY_ERROR: {
				Log.w(TAG, "************** prepare timeout *************");
                // Clearing mUri makes later parse results drop, stops checkPosition and makes
                // reconnects post nothing. handleError then re-posts itself to the event thread,
                // where a prepared player makes it ignore the timeout.
                mVideoHandler.removeMessages(ACTION_LOW_BANDWIDTH);
                mUri=null;
                handleError(mPlayer, AbstractVideoPlayer.ERROR_TIME_OUT, STAT_PREPARE_TIMEOUT);
			}
				break;
			case ACTION_INIT_ENEV: {
				initEnv(mContext);
			}
				break;
			case ACTION_PREPARE:
				if (msg.obj != null) {
					prepareVideo((String) msg.obj);
				}
				break;

			case ACTION_RECONNECT: {
				// Caching timeouts show the loading indicator, then re-parse the channel after 200
				// ms with fresh timeouts.
				mVideoHandler.removeMessages(ACTION_RECONNECT);
				mStatusObserable.notifyObservers(Boolean.TRUE);
				reconnectDelayed(200);
				Log.v(TAG, "do reconnect because caching timeout");
			}
				break;
			case ACTION_LOW_BANDWIDTH:{
				if(msg.obj==null){
					Log.e(TAG, "error msg obj for ACTION_LOW_BANDWIDTH!!");
				}else{
					long lastRxBytes=(Long)msg.obj;
					long currentRxBytes=TrafficStats.getTotalRxBytes();
					// Bytes per second over the window, divided by whole seconds. For example, a
					// 5000 ms window with 200000 bytes received gives 200000/5 = 40000 B/s; a 2500
					// ms window divides by 2.
					long speed=(currentRxBytes-lastRxBytes)/(getLowBandwidthTimeout()/1000);
					Log.d(TAG, "bandwidth current rx byte = "+currentRxBytes+", speed ="+speed/1024+"KBps");
					// The speed limit is in KB/s. With a limit of 50, the 40000 B/s above is below
					// 51200 and triggers the error path.
					if(speed<getLowBandwidthTimeoutSpeed()*1024){
						Log.w(TAG, "*** low bandwidth timeout. change source ***");
	                    // Cancelling the prepare timeout makes this the only timeout error for
	                    // this attempt. It then follows the same steps as ACTION_NOTIFY_ERROR.
	                    mVideoHandler.removeMessages(ACTION_NOTIFY_ERROR);
	                    mUri=null;
	                    handleError(mPlayer, AbstractVideoPlayer.ERROR_TIME_OUT, STAT_PREPARE_TIMEOUT);
					}else{
						Log.w(TAG, " bandwidth is good ");
					}
				}
			}break;

			default:
				Log.w(TAG, "unknown action: " + msg.what);
				break;
			}
		}
	};

	/**
	 * setChanged is called on every notify, so repeated TRUE or FALSE values still reach the
	 * observers.
	 */
	private Observable mStatusObserable = new Observable() {
		@Override
		public void notifyObservers(Object buffering) {
			setChanged();
			super.notifyObservers(buffering);
		}
	};

	/**
	 * Each constructor sets up the surface on the calling thread and defers initEnv to the video
	 * thread. Display size, timeouts, mode and the caching server are unset until that message
	 * runs. It runs before any video-thread message queued later.
	 */
	public VideoView(Context context) {
		super(context);
		mContext = context;
		initView(context);
		mVideoHandler.sendEmptyMessage(ACTION_INIT_ENEV);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView(context);
		mVideoHandler.sendEmptyMessage(ACTION_INIT_ENEV);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView(context);
		mVideoHandler.sendEmptyMessage(ACTION_INIT_ENEV);
	}
   
	/**
	 * Releases the parser's server side through a static call on ParserManager, not anything owned
	 * by this view.
	 */
	public void exit(){
		//退出解析serverParser
		ParserManager.releaseServerParser();
	}
	
	@Override
	public void setVisibility(int visibility) {
		// Exceptions from the framework call are printed and swallowed. resetSurface calls this
		// twice in a row.
		try {
			super.setVisibility(visibility);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private IPluginService mPluginService;

	public void setPluginService(IPluginService ps) {
		mPluginService = ps;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Runs on the video thread. It reads the screen size, loads remotely configured timeouts with
	 * their defaults, restores the saved display mode and decides whether the caching server is
	 * used.
	 */
	private void initEnv(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;

		//当屏幕高度大于等于672但小于720的时候将其高度设定为720
		if (mDisplayHeight >= 672 && mDisplayHeight < 720) {
		    mDisplayHeight = 720;
		}
		
		// Set only for screens of at least 1920x1080. setSurfaceToMediaPlayer uses it to pick
		// RGBX_8888 for software decoding on NEON devices.
		if (mDisplayWidth >=1920 && mDisplayHeight >= 1080 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		    mIs1080PResolution = true;
		}
		
		Log.v(TAG, "width: " + mDisplayWidth + ", height: " + mDisplayHeight);
		
		mPrepareTimeout = AbsMediaPlayer.getPlayerTimeoutFromUmeng("livetv_prepare_timeout", PREPARE_TIMEOUT);
		mMaxBlockCount = AbsMediaPlayer.getPlayerTimeoutFromUmeng("livetv_block_count", MAX_BLOCK_COUNT);
		mShowBufferingThreshold = AbsMediaPlayer.getPlayerTimeoutFromUmeng("show_buffering_threshold", 3);
		mPlaylistRefreshTimeout = AbsMediaPlayer.getPlayerTimeoutFromUmeng("livetv_playlist_refresh_timeout", M3U8_LIST_REFRESH_TIMEOUT);
		Log.v(TAG, "prepare timeout: "+mPrepareTimeout+", max block count: "+mMaxBlockCount+", playlist refresh timeout: "+mPlaylistRefreshTimeout);
		
		mCurrentMode = Settings.System.getInt(context.getContentResolver(), "doule_screen_proportion",
				SCREEN_NORMAL);
		mIsHisiPlatform = AbsMediaPlayer.isHisiPlatform();
		// Caching needs both device support and the user setting to be on. Without it,
		// startPlayer_ always prepares the player directly.
		mIsSupportTvCaching = AbsMediaPlayer.isSupportTvCaching(context)
				&& AbsMediaPlayer.isOpenTvCaching(context);
		if (mIsSupportTvCaching) {
			mMediaCachingServer = MediaCachingServer.getInstance();
		}
		// Routes parser bridge messages to messageEvent on this view.
		ParserManager.setServerBridgeCallback(this);
	}

	private void initView(Context context) {
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		getHolder().addCallback(mSHCallback);
		setClickable(false);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		// Decoder type comes from the launcher setting. Type 0 falls back to 1 when software
		// decoding is unsupported.
		mDecoderType = LauncherSettings.getTvDecoder(context);
		if(mDecoderType == 0){
			if(!AbsMediaPlayer.isSupportSoftDecode()){
			    mDecoderType = 1;
			}
		}
		
		// The checker is fed frame rates from checkPosition and reports through the listener set
		// in setOnDecoderCallback.
		mDecoderManager = new FrameRateChecker(mDecoderType, isSmartDecoder(context));
	}

	/**
	 * Decides how stalls are detected: by polling player position (true) or by caching-server
	 * status callbacks (false). Decoder type 0 always polls.
	 */
	private boolean isCurrentPositionSupport() {
		if (mDecoderType == 0) {
			return true;
		}
		return AbsMediaPlayer.isSupportCurrentPosition();
	}

	private OnStateChangeCallback mStatisticCallback;

	public void setOnStateChangeCallback(OnStateChangeCallback callback) {
		mStatisticCallback = callback;
	}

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

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
		mOnVideoSizeChangedListener = l;
	}
	
	/**
	 * Writes the system setting only when the mode changes, then applies it at once. changeRatio
	 * does nothing unless the player is prepared or playing; handlePrepared reapplies the mode
	 * later.
	 */
	public void setDisplayMode(int mode) {
	      
	        if (mode != mCurrentMode) {
			Settings.System.putInt(getContext().getContentResolver(), "doule_screen_proportion", mode);
		}
	
		mCurrentMode = mode;
		changeRatio(mCurrentMode);
	}

	public int getDisplayMode() {
		return mCurrentMode;
	}

	/**
	 * True only with a live player in PREPARED or PLAYING. The read of mCurrState is not taken
	 * under mCurrStateLock.
	 */
	private boolean isInPlaybackState() {
		Log.v(TAG, "state: " + mCurrState);
		return (mPlayer != null && (mCurrState == STATE_PLAYING || mCurrState == STATE_PREPARED));
	}

	/**
	 * Hiding and showing the view destroys and recreates its surface, which runs mSHCallback and
	 * reattaches the display.
	 */
	private void resetSurface() {
		setVisibility(View.GONE);
		setVisibility(View.VISIBLE);
	}

	/**
	 * Sizes the view to the chosen mode within the screen. The video's own ratio is used for
	 * NORMAL and ORIGINAL, 4:3 for SCREEN_4_3, and the whole parent for FULLSCREEN. Zero or
	 * negative video sizes leave the layout as it is.
	 */
	private void changeRatio(int mode) {
		if (!isInPlaybackState()) {
			return;
		}

		try {
			int mVideoWidth = mPlayer.getVideoWidth();
			int mVideoHeight = mPlayer.getVideoHeight();

			Log.d(TAG, "====================  changeSurfaceSize: ar= " + mode + " " + mVideoWidth
					+ "x" + mVideoHeight);
			if (mVideoWidth <= 0 || mVideoHeight <= 0) {
				return;
			}
			int destWidth = 0;
			int destHeight = 0;
			double displayRatio = (double) mDisplayWidth / (double) mDisplayHeight;
			switch (mode) {
			case SCREEN_FULLSCREEN: // fullscreen
				// A width of -1 takes the else branch below (display size), but the layout is set
				// to MATCH_PARENT anyway.
				mVideoWidth = -1;
				mVideoHeight = 0;
				break;
			case SCREEN_NORMAL:
			case SCREEN_ORIGINAL:
				break;
			case SCREEN_4_3:
				mVideoWidth = 4;
				mVideoHeight = 3;
				break;
			default:
				return;
			}

			if (mVideoWidth > 0 && mVideoHeight > 0) {
				// On a 1920x1080 screen (ratio about 1.78), SCREEN_4_3 gives 1080 high and 1440
				// wide. A 1920x800 video (ratio 2.4) goes to the else branch: 1920 wide and
				// 1920*800/1920 = 800 high.
				if (displayRatio > (double) mVideoWidth / (double) mVideoHeight) {
					destHeight = mDisplayHeight;
					// NORMAL keeps full height and stretches to the full screen width. For
					// example, a 720x576 video becomes 1920x1080, while ORIGINAL would give
					// 1350x1080.
					if (mode != SCREEN_NORMAL) {
						destWidth = destHeight * mVideoWidth / mVideoHeight;
					} else {
						destWidth = mDisplayWidth;
					}
				} else {
					destWidth = mDisplayWidth;
					destHeight = destWidth * mVideoHeight / mVideoWidth;
				}
			} else {
				destWidth = mDisplayWidth;
				destHeight = mDisplayHeight;
			}
			Log.d(TAG, "====================  changeSurfaceParams: " + destWidth + "x" + destHeight);
			ViewGroup.LayoutParams lp = getLayoutParams();
			if (mode == SCREEN_FULLSCREEN){
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			}else {
				lp.width = destWidth;
				lp.height = destHeight;
			}
			setLayoutParams(lp);
			invalidate();
				// Decoder type 1 reattaches the display after the layout change so the player
				// follows the new surface size.
				if (mDecoderType == 1) {
					mPlayer.setDisplay(mSurfaceHolder);
				}

				if (mIsHisiPlatform && mDecoderType == 1) {
					Log.v(TAG, "set video ratio on hisi platform");
					int hi_mode = convert2HisiVideoRatio(mode);
					setVideoRatioForHisi(hi_mode);
					invalidate();
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int convert2HisiVideoRatio(int mode) {
		int hi_ratio = HI_ASPECT_RATIO_FULLSCREEN;
		if (mode == SCREEN_ORIGINAL || mode == SCREEN_NORMAL) {
			hi_ratio = HI_ASPECT_RATIO_SQUARE;
		} else if (mode == SCREEN_4_3) {
			hi_ratio = HI_ASPECT_RATIO_4TO3;
		}
		return hi_ratio;
	}

	/**
	 * Sends the aspect mode to the native player through invoke, using the media player interface
	 * token, a command code and the mode. Error is caught as well as Exception so a platform
	 * without this call does not crash. Both parcels are recycled in every case.
	 */
	private void setVideoRatioForHisi(int mode) {
		Parcel obj = Parcel.obtain();
		Parcel obj2 = Parcel.obtain();
		try {
			obj.writeInterfaceToken("android.media.IMediaPlayer");
			obj.writeInt(26);
			obj.writeInt(mode);

			mPlayer.invoke(obj, obj2);
		} catch (Error e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			obj.recycle();
			obj2.recycle();
		}
	}

	/**
	 * Starts on the calling thread, whereas handlePrepared starts the player through
	 * ACTION_START_PLAY on the video thread.
	 */
	public void start() {
		start_();
	}

	/**
	 * Returns the position last sampled by checkPosition, not a live player query. It is 0 until
	 * the first check after each start.
	 */
	public int getCurrentPosition() {
		return mPosition;
	}

	public boolean isPlaying() {
		try {
			return isInPlaybackState() && mPlayer.isPlaying();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {

		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			Log.v(TAG, "surface change, W = " + w + " H = " + h + " format = " + format);
			try {
				// Reattaches the player only when the holder object changes. Size-only changes
				// fall through to the fixed-size update.
				if (mSurfaceHolder != holder) {
					Log.v(TAG, "set display when surface changed");
					mSurfaceHolder = holder;
					setSurfaceToMediaPlayer();
				}
				
				// For decoder types other than 1, the surface buffer matches the video size once
				// it is known; otherwise it matches the view's w x h.
				if (mPlayer != null && mDecoderType != 1 && 
					mPlayer.getVideoWidth() > 0 && mPlayer.getVideoHeight() > 0) {
					holder.setFixedSize(mPlayer.getVideoWidth(), mPlayer.getVideoHeight());
				} else {
					holder.setFixedSize(w, h);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void surfaceCreated(SurfaceHolder holder) {
			Log.v(TAG, "SurfaceHolder.Callback:surfaceCreated!");
			mSurfaceHolder = holder;
			Log.v(TAG, "set display when surface created");
			setSurfaceToMediaPlayer();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.v(TAG, "SurfaceHolder.Callback:surfaceDestroyed!");
			// The display is detached from the player, which stays alive; a later surfaceCreated
			// attaches the new holder.
			mSurfaceHolder = null;
			try {
				if (mPlayer != null) {
					Log.v(TAG, "reset display when surface destroyed");
					mPlayer.setDisplay(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Player callbacks can arrive on other threads, so each one only posts to mEventHandler; the
	 * handle* methods do the work.
	 */
	public void onBufferingUpdate(AbsMediaPlayer mp, int percent) {
		Message msg = Message.obtain();
		msg.obj = mp;
		msg.what = MSG_BUFFERING_UPDATE;
		msg.arg1 = percent;
		mEventHandler.sendMessage(msg);
	}

	public void onCompletion(AbsMediaPlayer mp) {
		Message msg = Message.obtain();
		msg.obj = mp;
		msg.what = MSG_COMPLETION;
		mEventHandler.sendMessage(msg);
	}

	/**
	 * Errors are dropped while one is being handled, until prepareVideo clears the flag. Removing
	 * any queued MSG_ERROR first leaves only the newest error pending. It always reports the error
	 * as consumed.
	 */
	public boolean onError(AbsMediaPlayer mp, int what, int extra) {
		if (!mIsErrorHandling) {
			Message msg = Message.obtain();
			msg.obj = mp;
			msg.what = MSG_ERROR;
			msg.arg1 = what;
			msg.arg2 = extra;
			mEventHandler.removeMessages(MSG_ERROR);
			mEventHandler.sendMessage(msg);
		} else {
			Log.v(TAG, "error already handle, ignore it");
		}
		return true;
	}

	public boolean onInfo(AbsMediaPlayer mp, int what, int extra) {
		Message msg = Message.obtain();
		msg.obj = mp;
		msg.what = MSG_INFO;
		msg.arg1 = what;
		msg.arg2 = extra;
		mEventHandler.sendMessage(msg);
		return true;
	}

	public void onPrepared(AbsMediaPlayer mp) {
		Message msg = Message.obtain();
		msg.obj = mp;
		msg.what = MSG_PREPARED;
		mEventHandler.sendMessage(msg);
	}

	public void onVideoSizeChangedListener(AbsMediaPlayer mp, int width, int height) {
		Message msg = Message.obtain();
		msg.obj = mp;
		msg.what = MSG_VIDEO_SIZE_CHANGED;
		msg.arg1 = width;
		msg.arg2 = height;
		mEventHandler.sendMessage(msg);
	}

	@Override
	public void onCachingPrepared(String path) {
		Message msg = Message.obtain();
		msg.obj = path;
		msg.what = MSG_CACHING_PREPARED;
		mEventHandler.sendMessage(msg);
	}

    @Override
    public void onCachingStatus(int segmentNumber, int status) {
        if(!isCurrentPositionSupport()){
            Log.v(TAG, "segment num: "+segmentNumber+", status: "+status);
            if(status > 0){
                if(!mVideoHandler.hasMessages(ACTION_RECONNECT)){
                    Log.v(TAG, "segment fetch timeout, do reconnect after 20s");
                    mVideoHandler.sendEmptyMessageDelayed(ACTION_RECONNECT,
                            CACHING_TIMEOUT);
                }
            }else if(segmentNumber < 0){
                if(!mVideoHandler.hasMessages(ACTION_RECONNECT)){
                    Log.v(TAG, "m3u8 list refresh timeout, do reconnect after "+mPlaylistRefreshTimeout/1000+"s");
                    mVideoHandler.sendEmptyMessageDelayed(ACTION_RECONNECT,
                            mPlaylistRefreshTimeout);
                }
            }else{
                mVideoHandler.removeMessages(ACTION_RECONNECT);
            }
        }
    }
    
    /**
     * Progress, space, data-mismatch and finish reports from the caching server are accepted and
     * ignored.
     */
    @Override
    public void onCachingProgressUpdate(int percent) {
    }
	
	@Override
	public void onCachingRateUpdate(float rate) {
		Message msg = Message.obtain();
		msg.obj = rate;
		msg.what = MSG_CACHING_RATE_UPDATE;
		mEventHandler.sendMessage(msg);
	}

    @Override
    public void onCachingSpaceEmpty() {
    }
    
    @Override
    public void onCachingDifferentData() {
        
    }
    
    @Override
    public void onCachingDownloadFinish() {
        
    }
    
	/**
	 * Schedules a traffic sample check after the configured window. With the defaults (speed limit
	 * 0), it does nothing. It also does nothing when the window is under 2000 ms or not shorter
	 * than the prepare timeout, so the prepare timeout would fire first.
	 */
	private void triggerLowBandwidthTimeoutEvent(){
		final int time=getLowBandwidthTimeout();
		if(getLowBandwidthTimeoutSpeed()<=0 || time<2000 || time>=mPrepareTimeout){
			return;
		}
		mVideoHandler.removeMessages(ACTION_LOW_BANDWIDTH);
		Message msg=mVideoHandler.obtainMessage(ACTION_LOW_BANDWIDTH, Long.valueOf(TrafficStats.getTotalRxBytes()));
        mVideoHandler.sendMessageDelayed(msg, time);
	}
	
	/**
	 * Keys read from AppSettings.lowBandwidthTimeoutJson; missing keys fall back to the defaults
	 * below.
	 */
	public static String LOW_BANDWIDTH_TIMEOUT_MILLISECOND = "time_set";
	public static String LOW_BANDWIDTH_TIMEOUT_SPEED_LIMIT = "speed_limit";
	public static int LOW_BANDWIDTH_TIMEOUT_DEFAULT=5000;
	public static int LOW_BANDWIDTH_TIMEOUT_SPEED_DEFAULT=0;
	private static final int LOW_BANDWIDTH_TIMEOUT_LIMIT = 2000;
	
	public static int getLowBandwidthTimeout(){
		Integer time = JsonUtil.getJsonInt(AppSettings.lowBandwidthTimeoutJson,
				LOW_BANDWIDTH_TIMEOUT_MILLISECOND);
		return time==null?LOW_BANDWIDTH_TIMEOUT_DEFAULT:time;
	}
	
	public static int getLowBandwidthTimeoutSpeed(){
		Integer speedLimit = JsonUtil.getJsonInt(AppSettings.lowBandwidthTimeoutJson,
				LOW_BANDWIDTH_TIMEOUT_SPEED_LIMIT);
		return speedLimit==null?LOW_BANDWIDTH_TIMEOUT_SPEED_DEFAULT:speedLimit;
	}

	/**
	 * Restarts the prepare timeout for a reconnect. A pending timeout is replaced, not added to.
	 */
	private void triggerWaitStartPlayTimeoutEvent() {
        mVideoHandler.removeMessages(ACTION_NOTIFY_ERROR);
        mVideoHandler.sendEmptyMessageDelayed(ACTION_NOTIFY_ERROR,
                mPrepareTimeout);
    }

	public void addStatusObserable(Observer observer) {
		mStatusObserable.addObserver(observer);
	}

	private int mDecoderType;

	/**
	 * Takes effect when the next player is created. startPlayer_ can still override it to 1 when
	 * it gets a DefMediaPlayer.
	 */
	public void setDecoderType(int type) {
		mDecoderType = type;
		mDecoderManager.setDecoderType(type);
	}
	
	/**
	 * Returns the stored launcher setting, which can differ from the type in use after a fallback
	 * in initView or startPlayer_.
	 */
	public int getDecoderType() {
		return LauncherSettings.getTvDecoder(getContext());
	}

	/**
	 * Queues release of the current player, starts the prepare timeout, then hands the URL to the
	 * parse thread. mUri is set before the parse is queued so the parse result matches it.
	 */
	public void setVideoUri(String url) {
		mVideoHandler.removeMessages(ACTION_STOP);
		// stop the previous video first
		mVideoHandler.sendEmptyMessage(ACTION_STOP);
		mVideoHandler.removeMessages(ACTION_NOTIFY_ERROR);
		mVideoHandler.sendEmptyMessageDelayed(ACTION_NOTIFY_ERROR,
				mPrepareTimeout);
		mUri=url;
		Message msg=mUrlParseHandler.obtainMessage(ACTION_PARSE_URL, url);
		mUrlParseHandler.sendMessage(msg);
		Log.v(TAG, "send ACTION_PARSE_URL message, url: "+url);
		
	}

	/**
	 * Clearing every pending video and view-thread message also removes timeouts, stall checks and
	 * any ACTION_SET_URI already queued. A parse still running in the pool later posts a result
	 * that fails the mUri check.
	 */
	public void stopPlayback() {
	    mUri = null;
	    mVideoHandler.removeCallbacksAndMessages(null);
	    mMainHandler.removeCallbacksAndMessages(null);
		if (mPlayer != null) {
			Log.v(TAG, "************* stop playback async");
			mVideoHandler.sendEmptyMessage(ACTION_STOP);
		}
	}

	/**
	 * Runs on the video thread. Any Throwable from releasing, creating or preparing is reported as
	 * ERROR_UNKNOWN through handleError, which re-posts to the event thread.
	 */
	private void setVideoUri_(String url) {
		try {
			Log.v(TAG, "exec setVideoUri_()");
			stopPlayback_();
			startPlayer_(url);
			onEventSetPlayUrl(url);
		} catch (Throwable e) {
			e.printStackTrace();
			handleError(mPlayer, AbstractVideoPlayer.ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * Ignored unless prepared or playing. The state becomes PLAYING even if the player's start
	 * throws.
	 */
	private void start_() {
		if (isInPlaybackState()) {
			try {
				mPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			setCurrState(STATE_PLAYING);
		}
	}

	/**
	 * Detaches and releases the player and stops the caching server. The software-decoding branch
	 * also asks the view thread to rebuild the surface.
	 */
	private void stopPlayback_() {
		Log.v(TAG, "enter stopPlayback_()");
		try {
			if (mPlayer != null) {
				Log.v(TAG, "stop video play");
				mPlayer.setDisplay(null);
				mPlayer.release();
				mPlayer = null;
				setCurrState(STATE_IDLE);
				if(mDecoderType==0){
					Log.v(TAG, "software decode mode, reset surface");
					mMainHandler.removeMessages(MAIN_ACTION_RESET_SURFACE);
					mMainHandler.sendEmptyMessage(MAIN_ACTION_RESET_SURFACE);
				}
				Log.v(TAG, "release media player success");
			}

			if (mIsSupportTvCaching) {
				if (mMediaCachingServer != null) {
					Log.v(TAG, "stop video caching");
					mMediaCachingServer.stopSync();
					Log.v(TAG, "stop video caching success");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets stall tracking and stops pending checks and reconnects before creating a player for
	 * the new URL. With caching, preparation is deferred until the server calls onCachingPrepared;
	 * otherwise it happens here.
	 */
	private void startPlayer_(String url) throws IllegalArgumentException,
			SecurityException, IllegalStateException, IOException {
		mPosition = 0;
		mBlockCount = 0;
		mInitialPosition = 0;
		mFirstCheckCurrentPosition = true;
		mIsBuffering = false;
		setCurrState(STATE_PREPARING);
		mVideoHandler.removeMessages(ACTION_CHECK_CONNECT);
		mVideoHandler.removeMessages(ACTION_RECONNECT);
		try {
			mPlayer = AbsMediaPlayer.getMediaPlayer(mDecoderType);
			// A DefMediaPlayer is handled as decoder type 1 from here on, which also changes how
			// stalls are detected.
			if(mPlayer instanceof DefMediaPlayer){
				mDecoderType = 1;
			}
			if (mPlayer != null) {
				// Only plain http URLs that are not P2P are routed through the caching server,
				// which receives the parse headers with the URL.
				if (mIsSupportTvCaching && mMediaCachingServer != null
	                    && url.startsWith("http://") && !mIsAlvilinP2p) {
					mMediaCachingServer.setOnCachingListener(this);
					int port = mMediaCachingServer.mediaCachingPrepareAsync(url,mDecoderType,"",LIVE_TV_TYPE, mCurrentPlayHeaders);
					// A negative port means caching could not start; the error is re-posted to the
					// event thread.
					if (port < 0) {
						handleError(mPlayer, AbstractVideoPlayer.ERROR_UNKNOWN, 0);
					}
				} else {
					prepareVideo(url);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers this view for player callbacks, sets the source, attaches the surface if one
	 * exists and starts an async prepare. Clearing the error flag and any queued error afterwards
	 * lets this attempt report a fresh failure.
	 */
	private void prepareVideo(String url) {
		try {
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.setOnInfoListener(this);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnVideoSizeChangedListener(this);

			mRealUri = url;
			if (AbsMediaPlayer.isDelayVideoOutput()) {
				mPlayer.setDataSource(url, -1, 1000);
			} else {
				mPlayer.setDataSource(url, -1);
			}
			if (mSurfaceHolder != null) {
				setSurfaceToMediaPlayer();
			} else {
				Log.v(TAG, "surface holder is null, don't set display");
			}
			mPlayer.setScreenOnWhilePlaying(true);
			mPlayer.prepareAsync();
			mIsErrorHandling = false;
			mEventHandler.removeMessages(MSG_ERROR);
			LogUtil.launchVerbose(TAG, "set url: " + url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setCurrState(int state) {
		synchronized (mCurrStateLock) {
			mCurrState = state;
		}
	}
	
	/**
	 * Runs on the video thread every second after prepare. Without position support, it only hides
	 * the loading indicator.
	 */
	private void checkConnect() {
		mVideoHandler.removeMessages(ACTION_CHECK_CONNECT);
		    if(!isCurrentPositionSupport()){
		        mStatusObserable.notifyObservers(Boolean.FALSE);
		    }else{
		        checkPosition();
		    }
	}
	
	/**
	 * Compares the player position with the last reading to detect a frozen stream. It counts
	 * frozen readings, shows loading past the threshold, and reconnects past the block limit. The
	 * first reading only pins the starting point. For example, with a threshold of 3 the 4th
	 * frozen reading shows loading; with a limit of 12 the 13th reconnects.
	 */
	private void checkPosition() {
		if (mPlayer != null && mUri != null) {
			int position = 0;
			try {
				position = mPlayer.getCurrentPosition();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mFirstCheckCurrentPosition) {
				mFirstCheckCurrentPosition = false;
				if (mDecoderType == 0) {
					mInitialPosition = IMPOSSIBLE_POSITION;
				} else {
					mInitialPosition = position;
				}
				mPosition = position;
				mVideoHandler.sendEmptyMessageDelayed(ACTION_CHECK_CONNECT,
						CHECK_INTERVAL);
			} else {
				boolean doReconnect = false;
				if (mPosition == position) {
					if (!mIsStuck) {
						onStateChanged("stuck_start");
						mIsStuck = true;
					}
					if (position != mInitialPosition) {
							// Post-increment: the comparison uses the count before this reading,
							// so the limit is reached on reading limit + 1.
							if (mBlockCount++ >= mMaxBlockCount
									|| mCurrState == STATE_COMPLETE) {
							doReconnect = true;
						}
					}
					if (!mIsBuffering) {
						if (mBlockCount > mShowBufferingThreshold) {
							Log.v(TAG, "show loading icon, mBlockCount: "
									+ mBlockCount);
							mStatusObserable.notifyObservers(Boolean.TRUE);
							mIsBuffering = true;
						}
					}
				} else {
					if (mIsStuck) {
						onStateChanged("continue");
						mIsStuck = false;
					}
					mBlockCount = 0;
					mPosition = position;
					// The first movement after a pinned initial position only releases the pin.
					// Loading is hidden only on movements after that.
					if (mInitialPosition != IMPOSSIBLE_POSITION) {
						mInitialPosition = IMPOSSIBLE_POSITION;
					} else {
						if (mIsBuffering) {
							mStatusObserable.notifyObservers(Boolean.FALSE);
							mIsBuffering = false;
						}
					}
					if (mRealUri != null && mRealUri.startsWith("http")) {
						mDecoderManager.recordFrameRate(position,
								mPlayer.getFrameRate());
					}
				}
				
				// Reconnects only if no parse is already queued. The check loop stops here and
				// restarts when handlePrepared runs for the new player.
				if (doReconnect
						&& !mUrlParseHandler.hasMessages(ACTION_PARSE_URL)) {
					LogUtil.launchVerbose(TAG, "reconnect to: " + mUri);
					reconnectDelayed(200);
					mVideoHandler.removeMessages(ACTION_CHECK_CONNECT);
				} else {
					mVideoHandler.sendEmptyMessageDelayed(
							ACTION_CHECK_CONNECT, CHECK_INTERVAL);
				}
			}
		}
	}

	/**
	 * Attaches the surface with a pixel format chosen by decoder type. Software decoding uses
	 * RGBX_8888 on 1080p NEON devices, the default format on other NEON devices, and RGB_565
	 * without NEON.
	 */
	private void setSurfaceToMediaPlayer() {
		try {
			if (mPlayer != null) {
				Log.v(TAG, "set surface to media player");
				if (mDecoderType == 0) {
					if (AbsMediaPlayer.hasNEON()) {
						if (mIs1080PResolution) {
							mPlayer.setDisplay(mSurfaceHolder, PixelFormat.RGBX_8888);
							LogUtil.launchVerbose(TAG, "Is1080PResolution set rgb RGBX_8888 ");
						} else {
							mPlayer.setDisplay(mSurfaceHolder);
						}
					} else {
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

	/**
	 * Reports a tv_play statistic event with server time, if a callback is set.
	 */
	private void onStateChanged(String event) {
		if (mStatisticCallback != null) {
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put("session_type", "tv_play");
			values.put("event_type", event);
			values.put("time_stamp", SystemUtil.getServerTimeMillis());
			mStatisticCallback.onStateChange(values);
		}
	}

	private void onEventSetPlayUrl(String playUrl) {
		if (mStatisticCallback != null) {
			HashMap<String, Object> values = new HashMap<String, Object>();
			values.put("session_type", "tv_play");
			values.put("event_type", "set_play_url");
			values.put("time_stamp", SystemUtil.getServerTimeMillis());
			values.put("real_play_url", playUrl);
			mStatisticCallback.onStateChange(values);
		}
	}

	/**
	 * True between reporting stuck_start and continue, so each stall is reported once.
	 */
	private boolean mIsStuck = false;

	/**
	 * Dispatches queued player and caching callbacks to their handlers on this handler's looper.
	 */
	private final class EventHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "==================== handle event: " + msg.what);
			switch (msg.what) {
			case MSG_PREPARED:
				handlePrepared((AbsMediaPlayer) msg.obj);
				break;
			case MSG_ERROR:
				handleError((AbsMediaPlayer) msg.obj, msg.arg1, msg.arg2);
				break;
			case MSG_INFO:
				handleInfo((AbsMediaPlayer) msg.obj, msg.arg1, msg.arg2);
				break;
			case MSG_COMPLETION:
				handleCompletion((AbsMediaPlayer) msg.obj);
				break;
			case MSG_BUFFERING_UPDATE:
				handleBufferingUpdate((AbsMediaPlayer) msg.obj, msg.arg1);
				break;
			case MSG_VIDEO_SIZE_CHANGED:
				handleVideoSizeChanged((AbsMediaPlayer) msg.obj, msg.arg1,
						msg.arg2);
				break;
			case MSG_CACHING_PREPARED:
				handleCachingPrepared((String) msg.obj);
				break;
			case MSG_CACHING_RATE_UPDATE:
				handleCachingRateUpdate(((Float) msg.obj).floatValue());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * called from EventHandler (see EventHandler class above)
	 */
	private void handleBufferingUpdate(AbsMediaPlayer mp, int percent) {
		Log.v(TAG, "player buffering update: " + percent);
		if (mp != null) {
			try {
				// Callbacks from a player that has since been released or replaced are dropped. An
				// exception from equals is printed and the event still goes through.
				if (!mp.equals(mPlayer)) {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mOnBufferingUpdateListener != null) {
				mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
			}			
		}
	}

	/**
	 * called from EventHandler (see EventHandler class above)
	 */
	private void handleCompletion(AbsMediaPlayer mp) {
		Log.v(TAG, "player completion");
		if (mp != null) {
			try {
				if (!mp.equals(mPlayer)) {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

				// Decoder type 0 treats completion as a dropped live stream and re-parses at once.
				// Other types mark COMPLETE and let checkPosition reconnect once the position
				// freezes.
				if (mDecoderType == 0) {
					Log.v(TAG, "reconnet again because live tv never complete");
					reconnectDelayed(0);
				} else {
					setCurrState(STATE_COMPLETE);
					if (mOnCompletionListener != null) {
						mOnCompletionListener.onCompletion(mp);
					}
				}
		}
	}

	/**
	 * Re-arms both timeouts and replaces any queued parse with a re-parse of mUri after the given
	 * delay. If mUri is null, the parse task posts nothing.
	 */
	private void reconnectDelayed(int time) {
	    triggerWaitStartPlayTimeoutEvent();
        triggerLowBandwidthTimeoutEvent();
        mUrlParseHandler.removeMessages(ACTION_PARSE_URL);
        Message msg22=mUrlParseHandler.obtainMessage(ACTION_PARSE_URL, mUri);
        mUrlParseHandler.sendMessageDelayed(msg22,time);	
	}

	/**
	 * called from EventHandler (see EventHandler class above)
	 */
	private void handlePrepared(AbsMediaPlayer mp) {
		Log.v(TAG, "player prepared");
		if (mp != null) {
			try {
				if (!mp.equals(mPlayer)) {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A prepared player cancels the timeouts, low-bandwidth check and pending reconnect
			// from the attempt that led here.
			mVideoHandler.removeMessages(ACTION_NOTIFY_ERROR);
			mVideoHandler.removeMessages(ACTION_LOW_BANDWIDTH);
			// check connect at next position checking
			mVideoHandler.removeMessages(ACTION_CHECK_CONNECT);
            mVideoHandler.removeMessages(ACTION_RECONNECT);
			// mMainHandler shares this looper, so posting at the front applies the display mode
			// before any events already queued on it.
			mMainHandler.postAtFrontOfQueue(new Runnable() {

				@Override
				public void run() {
					setDisplayMode(mCurrentMode);
				}
			});

			setCurrState(STATE_PREPARED);
			mStatusObserable.notifyObservers(Boolean.FALSE);

			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(mp);
			}
			// Start runs on the video thread, after listeners have seen the prepared player.
			mVideoHandler.sendEmptyMessage(ACTION_START_PLAY);

			// Position support restarts the one-second stall check. Otherwise stalls are left to
			// onCachingStatus when caching is on, or not watched at all.
			if (isCurrentPositionSupport()) {
				mVideoHandler.sendEmptyMessageDelayed(ACTION_CHECK_CONNECT,
						CHECK_INTERVAL);
				Log.v(TAG, "get current position is support");
			} else {
				if (mIsSupportTvCaching) {
					Log.v(TAG, "get caching rate is support");
				} else {
					mVideoHandler.removeMessages(ACTION_CHECK_CONNECT);
					Log.v(TAG, "get current position is not support");
				}
			}
		}
	}

	/**
	 * On a new non-zero size, resizes the surface buffer and reapplies the display mode 100 ms
	 * later on the view thread. The listener receives the width and height from the callback.
	 */
	private void handleVideoSizeChanged(AbsMediaPlayer mp, int width, int height) {
		try {
	    	        if (mp != null && mp.equals(mPlayer)) {
	    		    int mVideoWidth = mp.getVideoWidth();
	    		    int mVideoHeight = mp.getVideoHeight();
	    			Log.v(TAG, "video size change: "+mp+mVideoWidth+" "+mVideoHeight);
	    			if (mVideoWidth != 0 && mVideoHeight != 0) {
	    				getHolder().setFixedSize(mVideoWidth, mVideoHeight);
	    				mMainHandler.sendEmptyMessageDelayed(MAIN_ACTION_UPDATE_VIDEO_SIZE, UPDATE_VIDEO_SIZE_DELAYED);
	    			}
	    			if (mOnVideoSizeChangedListener != null) {
	    				mOnVideoSizeChangedListener.onVideoSizeChangedListener(mp, width, height);
	    			}
	    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * called from EventHandler (see EventHandler class above).
	 * Maps the player error to the error type reported to the listener.
	 */
	private void handleError(AbsMediaPlayer mp, int what, int extra) {	
		// The video thread's time-outs report here too: the listener is told on the view's thread.
		if (!mEventHandler.getLooper().isCurrentThread()) {
			mEventHandler.obtainMessage(MSG_ERROR, what, extra, mp).sendToTarget();
			return;
		}
	        // For example, a P2P timeout with run status 1 that arrives before prepareVideo set
	        // mRealUri is reported as -3001.
	        int errorType=what;
		Log.d(TAG, "player error: " + what + ", " + extra );
		// A timeout that arrives after prepare completed is dropped without changing state or
		// calling the listener.
		if (AbstractVideoPlayer.ERROR_TIME_OUT == what && isInPlaybackState()) {
			Log.v(TAG, "video already playing, ignore timeout error!!!");
			return;
		}
	      	// Set before mapping, so onError drops later player errors until a new prepare starts.
	      	mIsErrorHandling = true;
		// End current play and notify the listener
		setCurrState(STATE_ERROR);
		// P2P streams map every error except ERROR_NO_DISPLAY to -3003. This branch is tested before
		// the timeout branch, so a P2P timeout that reaches here with mRealUri set is also reported as
		// -3003.
		if(AbstractVideoPlayer.ERROR_NO_DISPLAY != what && mRealUri != null && mIsAlvilinP2p){
		    errorType=-3003;
		}else if (AbstractVideoPlayer.ERROR_TIME_OUT == what) {
		        // For P2P, a timeout is reported as -3000, -3001 or -3002 depending on the last
		        // run status from the bridge. Any other status leaves ERROR_TIME_OUT.
		        if(mIsAlvilinP2p){
		                switch (mP2pRunState) {
                		case ON_ALVILIN_P2P_RUN_STATUS_0:{
                    		    errorType=-3000;
                		}break;
                		case ON_ALVILIN_P2P_RUN_STATUS_1:{
                    		   errorType=-3001;
                		}break;
                		case ON_ALVILIN_P2P_RUN_STATUS_2:{
                    			errorType=-3002;
                		}break;
            		}
		        }
		}else if (AbstractVideoPlayer.ERROR_URL_NOT_AVAILABLE != what && AbstractVideoPlayer.ERROR_NO_DISPLAY != what){
			// Only ERROR_URL_NOT_AVAILABLE, ERROR_TIME_OUT and ERROR_NO_DISPLAY keep their own
			// code. Every other player error is reported to the listener as ERROR_UNKNOWN.
			errorType=AbstractVideoPlayer.ERROR_UNKNOWN;
		}
		LogUtil.info(TAG,"error type >>>>>>>>>>>>>>>>> "+errorType);
		if (mOnErrorListener != null) {
			// The listener receives the current player rather than mp, and the original extra
			// value.
			mOnErrorListener.onError(mPlayer, errorType, extra);
		}
	}

	/**
	 * called from EventHandler (see EventHandler class above)
	 */
	private void handleInfo(AbsMediaPlayer mp, int what, int extra) {
		Log.d(TAG, "player info: " + what + ", " + extra);
		if (mp != null) {
			try {
				if (!mp.equals(mPlayer)) {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (mOnInfoListener != null) {
				mOnInfoListener.onInfo(mp, what, extra);
			}
		}
	}

	/**
	 * Runs on the event thread. A valid local URL is prepared on the video thread, replacing any
	 * earlier pending prepare; a blank one is reported as a timeout.
	 */
	private void handleCachingPrepared(String url) {
		if (!StringUtil.isBlank(url)) {
			mVideoHandler.removeMessages(ACTION_PREPARE);
			Message msg = mVideoHandler.obtainMessage(ACTION_PREPARE, url);
			mVideoHandler.sendMessage(msg);
		} else {
			handleError(mPlayer, AbstractVideoPlayer.ERROR_TIME_OUT, 0);
		}
	}

	private void handleCachingRateUpdate(float rate) {
		Log.v(TAG, "live tv caching rate: " + rate);
	}

	private FrameRateChecker mDecoderManager;

	public void setOnDecoderCallback(FrameRateChecker.FrameRateListener listener) {
		mDecoderManager.setListener(listener);
	}

	private boolean isSmartDecoder(Context context) {
		return LauncherSettings.getTvSmartDecoder(context) == 0;
	}

	/**
	 * For a plugin load error carrying a String plugin_tag, asks the plugin service to uninstall
	 * that plugin, if a service was set.
	 */
	private void onPluginErrorEvent(Map<String, Object> values){
		try {
			Object tag = values.get("plugin_tag");
			if(tag instanceof String && mPluginService != null){
				mPluginService.uninstall((String)tag);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A run-status event only updates the stored status. An error event goes through onError, so
	 * it is dropped while another error is being handled, and its event type is passed as the
	 * error code.
	 */
	private void onP2pEvent(Map<String, Object> values){
		if(values == null || !values.containsKey(KEY_EVENT_TYPE) || !values.containsKey(KEY_EVENT_INT_EXTRA1)){
			return;
		}
		try {
			int type = (Integer)values.get(KEY_EVENT_TYPE);
			int intExtra = (Integer)values.get(KEY_EVENT_INT_EXTRA1);
			LogUtil.info(TAG, "on notify type ::: "+type+"  intExtra : "+intExtra);
	   		if(type == ON_ALVILIN_P2P_RUN_STATUS){
   			    mP2pRunState = intExtra;
	   		}else if (type == ON_ALVILIN_P2P_ERROR) {
		   		onError(mPlayer, type, intExtra);
	   		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parse result passed from a pool thread to the video thread, keeping the input URL for the
	 * staleness check.
	 */
	final class UriHolder{
		public String originalUrl;
		public String playUrl;
		public JSONObject playHeaders;
		public boolean isAlvilinP2p;
	}

	/**
	 * Routes bridge messages by message_type. Unknown types are ignored, and any Throwable is
	 * printed so the bridge caller never sees it.
	 */
	@Override
	public void messageEvent(Map<String, Object> values) {
		if(values == null){
			return;
		}
		try {
			Object type = values.get("message_type");
			if("alvilin_p2p_event".equals(type)){
				onP2pEvent(values);
			}else if("plugin_load_error".equals(type)){
				onPluginErrorEvent(values);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
