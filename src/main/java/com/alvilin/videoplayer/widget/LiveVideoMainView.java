/*
 * Full-screen playback view: it wraps a VideoViewLayout player, registers itself for every player,
 * seek bar, caching, ad and popup callback, and drives the overlays around the video (top and
 * bottom bars, center play-state indicator, loading and speed view, resume countdown, ad timer,
 * episode grid, volume view and menu). Most callbacks and key paths post codes to the inner
 * MessageHandler, which serializes UI updates on the thread that created the view. Positions flow
 * onPositionChanged → MSG_PROGRESS_CHANGED → progressChange, which sizes the seek bar, reports
 * positions every 10 s and shows timed chat toasts; seekTo sets mIsSeek so progress is ignored
 * until MSG_SEEK_COMPLETE. The host activity must forward onResume/onPause/onStop/onDestroy, and
 * setVideoUri stores the sources and path that error retries and decoder switches replay.
 */
package com.alvilin.videoplayer.widget;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.SourceGroup;
import com.alvilin.common.api.impl.types.Sources;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.entity.livevideo.VideoQueryParams;
import com.alvilin.common.util.DateUtils;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.LoadingSpeed;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.common.widget.ScrollToast;
import com.alvilin.common.widget.VolumeViewVertical;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.livevideo.VideoActivity;
import com.alvilin.livevideo.widget.EpisodesGridView;
import com.alvilin.livevideo.widget.VideoSourceLayout;
import com.alvilin.livevideo.widget.VideoViewLayout;
import com.alvilin.mediacenter.FrameRateChecker;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.mediacenter.server.MediaCachingServer;
import com.alvilin.plugincenter.livevideo.videoplayer.AbstractVideoPlayer;
import com.alvilin.weixin.data.WeixinChat;
import com.alvilin.weixin.data.WeixinChatDatas;

import java.util.List;

/**
 * The view itself is the listener passed to the player layout, bars, menu and countdown, so most
 * fields below are written both by direct callbacks and by MessageHandler; initVideoViewLayout and
 * onFinishInflate do that wiring.
 */
public class LiveVideoMainView extends ScaleLayoutParamsRelativeLayout 
implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, 
								MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, View.OnClickListener,
								View.OnKeyListener, View.OnTouchListener, PopupWindow.OnDismissListener, SeekBar.OnSeekBarChangeListener, 
								MediaCachingServer.OnCachingListener, AbstractVideoPlayer.OnAdChangeCallback,
								AbstractVideoPlayer.OnPositionChangeListener, AbstractVideoPlayer.OnPreAdPreparedListener {
	
	private static final String TAG = "LiveVideoMainView";
	
	/**
	 * Message codes for MessageHandler; each must stay distinct because one switch dispatches them
	 * all and removeMessages cancels by code.
	 */
	private static final int MSG_HIDE_MENU = 0x3001;
	private static final int MSG_SHOW_WEIXIN_CHAT = 0x3003;
	private static final int MSG_SHOW_CENTER_VIEW = 0x3004;
	private static final int MSG_HIDE_CENTER_VIEW = 0x3005;
	/** 隐藏上下导航栏 **/
	private static final int MSG_HIDE_TOP_BOTTOM_VIEW = 1;
	/** 进度变化 **/
	private static final int MSG_PROGRESS_CHANGED = 2;
	/** 结束进度滑动, 跳转到指定位置 **/
	private static final int MSG_MOVE_SEEKBAR_SEEKTO = 3;
	/**
	 * Starts the CountdownView countdown; posted by showCountDownView, and MSG_CANCEL_COUNTDOWN
	 * removes it if it is still pending.
	 */
	private static final int MSG_START_COUNTDOWN = 4;
	/** 取消倒计时 **/
	private static final int MSG_CANCEL_COUNTDOWN = 5;
	/** 显示加载(缓存)提示 **/
	private static final int MSG_SHOW_LOADING = 6;
	/** 隐藏加载(缓存)提示 **/
	private static final int MSG_HIDE_LOADING = 7;
	/** seek完成, 重置seek状态 **/
	private static final int MSG_SEEK_COMPLETE = 8;
	/** 回到开头播放 **/
	private static final int MSG_RESTART_VIDEO = 9;
	/** 更新缓冲进度 **/
	private static final int MSG_UPDATE_BUFFERING_PERCENTAGE = 11;
	/** 重置nodisplay 标签 **/
	private static final int MSG_RESET_DISPLAY_ERROR = 12;
	/** 播放错误后自动重试的最大次数 **/
	private static final int MAX_ERROR_TIMES = 3;
	/** 播放状态: 0, 未暂停 **/
	private static final int PLAY_STATE_NOT = 0;
	/** 播放状态: 1, 记录暂停状态 **/
	private static final int PLAY_STATE_PAUSE = 1;
	/** 播放状态: 2, 暂停状态已在onStop时保存 **/
	private static final int PLAY_STATE_SAVE_PAUSE = 2;
	/** seek状态图片的显示时长 **/
	private static final int HIDE_PLAY_STATE_DELAY = 2000;
	/**
	 * Delay before the center play-state indicator appears; also used as the hide delay for
	 * PLAYING, so that indicator appears and disappears in quick succession.
	 */
	private static final int SHOW_PLAY_STAE_DELAY = 50;

	/** 顶部存在的时长 进入页面出现自动消失 **/
	private static final int VIEW_AUTO_HIDE_DELAY = 5000;
	/** 播放中断提示的延迟 **/
	private static final int SHOW_PLAY_INTERRUPT_DELAY = 5000;
	/** 时长边界缓冲 **/
	private static final int BORDER_BUFFER_MILLIS = 1000;
	/** 位置变化回调的间隔 **/
	private static final int UPDATE_POSITION_INTERVAL = 10000;
	/** 回到开头播放的延迟 **/
	private static final int RESTART_VIDEO_DELAY = 1000;
	/** 重置错误标签的时间，防止出现不必要的多次错误回调 **/
	private static final int RESET_DISPLAY_ERROR_DELAY = 3000;
	/** seek延迟发送消息时间 **/
	private static final int SEEK_DELAY = 500;
	/** seek完成的时间 **/
	private static final int SEEK_COMPLETE = 5000;
	/**
	 * Bookmark position in milliseconds (60000, one minute) that setHistoryPosition must exceed
	 * before it resumes from the bookmark and arms the restart countdown.
	 */
	private static final long REPLAY_TIME_INDEX = 60000;
	/**
	 * Created in initEnv on the constructing thread; every MSG_ code is handled here, and
	 * onStop/onDestroy clear its whole queue.
	 */
	private MessageHandler mHandler = null;
	private VideoMenuPopupWindow mMenu;
	/**
	 * Position last sent to mOnPositionChangeListener; progressChange reports again only after
	 * playback moves more than UPDATE_POSITION_INTERVAL past it. Reset to 0 in onPrepared and set
	 * by seekTo.
	 */
	private int mPreviousUpdatedPosition = 0;
	private VideoActivity mContext;
	private VideoViewLayout mVideoLayout;
	private EpisodesGridView mEpisodeGridView;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnErrorListener mErrorCallback;
	private MediaCachingServer.OnCachingListener mOnCachingListener;
	private int mCurrentBufferingPercent = 0;
	/**
	 * Consecutive retries counted by onError; cleared in onPrepared, so only errors between two
	 * successful prepares add up.
	 */
	private int mErrorCount = 0;
	/**
	 * Usable duration in milliseconds, totalTime minus BORDER_BUFFER_MILLIS, set when
	 * progressChange first sizes the seek bar. Zero means not known yet; onPrepared resets it
	 * unless it restores a saved pause.
	 */
	private int mDuration = 0;
	/**
	 * Moves NOT → PAUSE in showPauseLayout, PAUSE → SAVE_PAUSE in onStop; onPrepared re-pauses on
	 * SAVE_PAUSE, and hidePauseLayout and switchDecoder return it to NOT.
	 */
	private int mPlayState = PLAY_STATE_NOT;
	/**
	 * Screen ratio replayed through setVideoUri by onError retries and switchDecoder.
	 */
	private int mScreenMode = AbstractVideoPlayer.SURFACE_AUTO;
	/**
	 * Decoder used when mVideoLayout reports a negative type; see getDecoderType.
	 */
	private int mDecoderSaveInHistory;
	/** ad need a TextView to display remaining time**/
	private TextView mAdView;
	/**
	 * Last remaining-seconds value shown, so adTimeChanged rewrites the label only when the number
	 * changes.
	 */
	private int mLastAdTime;
	
	/** 从历史记录里面获取上次播放位置, 是否需要显示重新播放的倒计时 **/
	private boolean mDoRestartNotice = false;
	/** 倒计时被按键取消后记录, 用于回到开头播放 **/
	private boolean mDismissRecorder = false;
	/** 播放是否已完成 **/ 
	private boolean mIsPlayCompleted = true;
	private CountdownView mCountdownView;
	private TopView mTopView;
	private BottomView mBottomView;
	private CenterView mCenterView;
	private VideoSourceLayout mSourceLayout;
	
	/** 视频加载速度相关 **/
	private NoticeView mNoticeView;
	private LoadingSpeed mLoadingView;
	private boolean mCachingDownloadFinish = false;
	private VolumeViewVertical mVolumeView;
	
	/**
	 * True from a seek request until MSG_SEEK_COMPLETE fires (5 s after onSeekComplete) or the
	 * next onPrepared; progressChange ignores player positions meanwhile so the bar does not jump
	 * back to the old position.
	 */
	private boolean mIsSeek = false;
	/** 是否已经处理过no display错误，只处理一次 **/
	private boolean mIsHandleNoDisplay = false;
	/**
	 * True when up/down keys step through episodes, false when they drive the custom volume view;
	 * decided once in onFinishInflate.
	 */
	private boolean mIsUpDownKeySelectEpisode = false;
	/**
	 * Set by caching callbacks; onBufferingUpdate keeps the load text enabled while it is true.
	 */
	private boolean mIsVideoCaching = false;
	/**
	 * Set in onDestroy; afterwards setVideoUri does nothing, which also ends onError retries.
	 */
	private boolean mIsDestroyed = false;
	
	private FrameRateChecker mFrameRateManager;

	private String mUriPath;
	private Sources mSources;
	/**
	 * Last playback position in milliseconds, from progressChange, seekTo or a bookmark; error
	 * retries and decoder switches restart from here.
	 */
	private int mCurrentPosition;
	/**
	 * System.currentTimeMillis time at which the most recently scheduled chat toast will show;
	 * showWeixinChat spaces new toasts from it.
	 */
	private long mChatTime;
	private String mPId;
	/**
	 * Current position in seconds, matched against chat offsets in addWeixinChats and
	 * progressChange.
	 */
	private int mOffset;
	private WeixinChatDatas mWeixinChats;
	private OnPlayOperateListener mOnPlayOperateListener;
	private AbstractVideoPlayer.OnPositionChangeListener mOnPositionChangeListener;
	private Sources.StatisticsListener mStatisticsListener;
	
	/**
	 * All three constructors end in initEnv, which casts the context to VideoActivity, so the view
	 * can only be created inside that activity.
	 */
	public LiveVideoMainView(Context context) {
		super(context);
		initEnv(context);
	}
	
	public LiveVideoMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initEnv(context);
	}
	
	public LiveVideoMainView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initEnv(context);
	}
	 
	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();
		// Child views are looked up here because they exist only after inflation; most later
		// methods dereference these fields without null checks.
		mLoadingView = (LoadingSpeed) findViewById(R.id.layout_status);
		mLoadingView.setCalculateMode(false);
		mLoadingView.hide();
		mTopView = (TopView) findViewById(R.id.overlay_top);
		mBottomView = (BottomView) findViewById(R.id.overlay_bottom);
		mCenterView = (CenterView) findViewById(R.id.overlay_center);
		mCenterView.setCalculateMode(false);
		mNoticeView = (NoticeView) findViewById(R.id.notice_view);
		mAdView = (TextView) findViewById(R.id.ad_prompt_view);
		mCountdownView = (CountdownView) findViewById(R.id.countdown_view);
		mSourceLayout = (VideoSourceLayout) findViewById(R.id.video_loading_layout);
		mVolumeView = (VolumeViewVertical) findViewById(R.id.volume_view);
		mEpisodeGridView = (EpisodesGridView) findViewById(R.id.episodes); 
		mVideoLayout = (VideoViewLayout) findViewById(R.id.video_layout);
		mVideoLayout.setActivity(mContext);
		mEpisodeGridView.setVerticalSpacing(ViewScaler.scaleHeightPixels(
				mContext.getResources().getDimensionPixelSize(R.dimen.episode_grideView_v_spacing)));
		mBottomView.setListener(this, this);
		mTopView.setListener(this);
		mCenterView.setListener(this);
			
		mFrameRateManager = new FrameRateChecker(getDecoderType(), 
				isSmartDecoder(getContext()));

		// 调节音量/频道 的按键，根据 设置来定
		int upDownKey = LauncherSettings.getUpDownKeySetting(getContext());
		// A setting of 0 means no explicit choice: with the custom volume view up/down keep
		// adjusting volume, with system volume they switch to episode selection and 1 is written
		// back to the settings. Any other value selects episodes.
		if (upDownKey == 0) {
			if (!mVolumeView.isUseSystemVolume()) {
				// 不使用系统音量并且没有设置up down 键的时候则需要调整音量
				mIsUpDownKeySelectEpisode = false;
			} else {
				// 当使用系统音量并且没有设置up down 键的时候则需要调整频道
				LauncherSettings.setUpDownKeySetting(getContext(), 1);
				mIsUpDownKeySelectEpisode = true;
			}
		} else {
			mIsUpDownKeySelectEpisode = true;
		}

		// Listeners are attached last, after every child field is assigned, because the callbacks
		// read those fields.
		initVideoViewLayout();
	}
	
	private void initEnv(Context context) {
		// Fails with ClassCastException outside VideoActivity; mContext later supplies strings and
		// request headers.
		mContext = (VideoActivity) context;
		mHandler = new MessageHandler();
		mMenu = new VideoMenuPopupWindow(mContext);
		// The menu reports its keys and dismissal here: onKey restarts the auto-hide timer and
		// onDismiss clears the loading view's menu flag.
		mMenu.setOnKeyListener(this);
		mMenu.setOnDismissListener(this);
		mIsVideoCaching = false;
	}
	
	public void setOnSkipVideoHeaderAndTailerListener(AbstractVideoPlayer.OnSkipVideoHeaderAndTailerListener listener) {
		mVideoLayout.setOnSkipVideoHeaderAndTailerListener(listener);
	}
	
	public void setOnVideoSizeListener(MediaPlayer.OnVideoSizeChangedListener listener) {
		mVideoLayout.setOnVideoSizeChangedListener(listener);
	}
	
	/**
	 * 播放界面显示前的一些准备工作: 刷新UI等
	 * @param listener the callback that will be run when prepared
	 */
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {	
		mOnPreparedListener = listener;
	}
	
	/**
	 * 视频播放完成的回调，通知外部
	 * @param listener
	 */
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}
	
	/**
	 * 播放过程中视频播放位置变化监听 通过监听progress的变化
	 * 
	 * @param listener
	 */
	public void setOnPositionChangeListener(
			AbstractVideoPlayer.OnPositionChangeListener listener) {
		mOnPositionChangeListener = listener;
	}

	/**
	 * 设置下载状态改变监听
	 * @param listener
	 */
	public void setOnCachingListener(MediaCachingServer.OnCachingListener listener) {
		mOnCachingListener = listener;
		
	}
	
	public void setErrorCallback(MediaPlayer.OnErrorListener listener) {
		mErrorCallback = listener;
	}
	
	 public void setOnPlayOperateListener(OnPlayOperateListener listener) {
		 mOnPlayOperateListener = listener;
	 }
	
	public void setStatisticsListener(Sources.StatisticsListener listener) {
		mStatisticsListener = listener;
		if (mStatisticsListener != null) {
			// Calls onSetDataSource(null) as soon as a listener is set, ahead of the prepare,
			// start, buffering, stop and release events this view forwards later.
			mStatisticsListener.onSetDataSource(null);
		}
	}
	 
	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mStatisticsListener != null) {
			mStatisticsListener.onPrepared();
		}
		LogUtil.i(TAG, "onPrepared --------");
		// A successful prepare ends a failure streak, so the next error gets MAX_ERROR_TIMES fresh
		// retries.
		mErrorCount = 0;
		mPreviousUpdatedPosition = 0;
		mIsPlayCompleted = false;
		mIsSeek = false;
		mLoadingView.show();
		// A fully cached file has nothing left to buffer, so the bar starts at 100 instead of 0.
		if(mCachingDownloadFinish) {
			mCurrentBufferingPercent = 100;
		} else {
			mCurrentBufferingPercent = 0;
		}
		// Playback starts before any listener runs; the external prepared listener receives null
		// rather than the player.
		start();
		
		if(mOnPreparedListener != null) {
			mOnPreparedListener.onPrepared(null);
		}
		
		// show notice when video first prepared
		if (!isAdPlaying()) {
			showCountDownView();
		}
		
		// After onStop saved a pause, the new player is paused again through showPauseLayout,
		// which returns mPlayState to PAUSE; otherwise duration and bar are cleared so
		// progressChange re-initializes them from the new stream.
		if(mPlayState == PLAY_STATE_SAVE_PAUSE) {
			showPauseLayout();
		} else {
			mDuration = 0;
			mBottomView.reset();
		}
	}
	
	@Override
	public void onPreAdPrepared(Object params) {
		
		Log.v(TAG, "pre ad prepared");
		// A pre-roll ad is ready, so the source/loading layout is dismissed to uncover it.
		hideSourceLayout();
	}
	
	private void showCountDownView() {
		// Runs once per armed bookmark because doRestartNotice clears the flag; it hides the bars
		// after 6 s and starts the countdown, during which a key press or a touch on the countdown
		// view restarts from the beginning.
		if(doRestartNotice()) {
			mCountdownView.setOnTouchListener(this);
			mHandler.sendEmptyMessageDelayed(MSG_HIDE_TOP_BOTTOM_VIEW, 6000L);
			mHandler.sendEmptyMessage(MSG_START_COUNTDOWN);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion is recorded first so progressChange and onResume stop acting on the finished
		// video before the external listener runs.
		mIsPlayCompleted = true;
		if(mOnCompletionListener != null) {
			mOnCompletionListener.onCompletion(mp);
		}
		if (mCenterView != null) {
			mCenterView.setVisibility(View.GONE);
			LogUtil.d(TAG, "play completion, hide center view");
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "onError: what = " + what 
				+ " extra = " + extra
				+ "  errorcount : " + mErrorCount);
		try {
			// A missing display is answered by hiding and re-showing the video view;
			// mIsHandleNoDisplay blocks repeats until MSG_RESET_DISPLAY_ERROR clears it 3 s later.
			if (what == AbstractVideoPlayer.ERROR_NO_DISPLAY) {
				if (!mIsHandleNoDisplay) {
					Log.v(TAG, "receive ERROR_NO_DISPLAY, set display again");
					mVideoLayout.setVideoViewVisibility(View.GONE);
					mVideoLayout.setVideoViewVisibility(View.VISIBLE);
					mIsHandleNoDisplay = true;
					mHandler.sendEmptyMessageDelayed(MSG_RESET_DISPLAY_ERROR, RESET_DISPLAY_ERROR_DELAY);
				}
			// -2005 is not retried
			} else if (mContext != null && mErrorCount++ < MAX_ERROR_TIMES
					 && what != -2005) {
				// not do call listener
				showNoticeInfo(mContext.getString(R.string.reconnecting), true);
				// Retries replay the stored sources, path and last position with the current
				// decoder and screen mode. mErrorCount++ is post-increment: counts 0, 1 and 2
				// retry, so the fourth error in a row (count 3) reaches mErrorCallback.
				setVideoUri(mSources, mUriPath, mCurrentPosition, getDecoderType(),
						mScreenMode);
			} else {
				if(mErrorCallback != null) {
					mErrorCallback.onError(mp, what, extra);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns true in every branch, including after a caught exception.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.middle_play:
			changePlayOrPause();
			break;
		case R.id.button_menu:
			showOrHideMenu();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 处理键盘事件
	 * @param event
	 * @return
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		int keyCode = event.getKeyCode();
		// While the source layout shows, every key but MENU goes to the default dispatch; MENU
		// falls into the switch below.
		if(mSourceLayout == null) {
			handled = super.dispatchKeyEvent(event);
		} else if(mSourceLayout.isShown() && keyCode != KeyEvent.KEYCODE_MENU) {
			handled = super.dispatchKeyEvent(event);
		} else {
			Log.v(TAG, "KeyCode:" + keyCode);
			if(!event.isCanceled()) {
				// Any key arriving while the resume countdown runs cancels it; recorderState
				// remembers that so ENTER/CENTER can turn the cancelling press into a restart from
				// the beginning.
				boolean recorderState = false;
				if (mCountdownView.isCounting()) {
					mHandler.sendEmptyMessage(MSG_CANCEL_COUNTDOWN);
					recorderState = true;
				}
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK: {
					// Back closes the episode grid first, then the bars if the center indicator is
					// not up; otherwise it is reported unhandled.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// 优先于键盘与seek bar的键盘事件
						if (mEpisodeGridView.isShown()) {
							mEpisodeGridView.setVisibility(View.INVISIBLE);
						} else if (mBottomView.isShown() && !mCenterView.isShown()) {
							//当按键盘时，且seekbar显示，忽略进度条
							showTopAndBottom(false);
						} else {
							handled = false;
						}
					} else {
						handled = false;
					}
					break;
				}
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT: {
					//广告播放时不做任何事,过多的按键广告有DEFAULT的事件处理
					if(isAdPlaying()) {
					    return super.dispatchKeyEvent(event);
					}
					//优先于键盘与seek bar的键盘事件
					//when episode view is shown, Left/Right function as select
					if(mEpisodeGridView.isShown()) {
						return mEpisodeGridView.dispatchKeyEvent(event);
					}
					handled = false;
					break;
				}
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN: {
					//广告播放时不做任何事,过多的按键广告有DEFAULT的事件处理
					if(isAdPlaying()) {
					    return super.dispatchKeyEvent(event);
					}
					// With up/down set to episode selection the grid gets the key whether or not
					// it is shown; the volume view is hidden first so the two never overlap.
					if(mIsUpDownKeySelectEpisode){
						if(mVolumeView.getVisibility()==View.VISIBLE){
							mVolumeView.setVisibility(View.GONE);
						}
						return mEpisodeGridView.dispatchKeyEvent(event);
					}
					handled = false;
					break;
				}
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER: {
					//广告播放时不做任何事,过多的按键广告有DEFAULT的事件处理
					if(isAdPlaying()) {
					    return super.dispatchKeyEvent(event);
					}
					if(mEpisodeGridView.isShown()) {
						return mEpisodeGridView.dispatchKeyEvent(event);
					}

					// Press after a cancelled countdown: DOWN schedules MSG_RESTART_VIDEO after 1
					// s and UP only clears mDismissRecorder, so that press never toggles
					// play/pause. Example: countdown running, ENTER down cancels it, sets the flag
					// and schedules the restart; ENTER up clears the flag.
					if(recorderState) {
						mDismissRecorder = true;
					}
					if (mDismissRecorder && event.getAction() == KeyEvent.ACTION_DOWN) {
						Log.v(TAG, "state: restart video");
						mHandler.removeMessages(MSG_RESTART_VIDEO);
						mHandler.sendEmptyMessageDelayed(MSG_RESTART_VIDEO, RESTART_VIDEO_DELAY);
						break;
					} else if (mDismissRecorder && event.getAction() == KeyEvent.ACTION_UP) {
						mDismissRecorder = false;
						break;
					}
					// otherwise acts as play/pause
				}
				// Key down only hides the volume view; the toggle happens on any other action, so
				// one press toggles once.
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:{
					if(!isAdPlaying()) {
						if(event.getAction() == KeyEvent.ACTION_DOWN) {
							hideVolumeView();
						} else {
							changePlayOrPause();
						}
					} 
					break;
				}
				case KeyEvent.KEYCODE_MEDIA_STOP: {
					// Acts on key down only; mediaStopKeyEvent does nothing unless the video is
					// playing.
					if(event.getAction() == KeyEvent.ACTION_DOWN) {
						mediaStopKeyEvent();
					}
					break;
				}
				default:
					handled = false;
					break;
				}
			}
		}
		return handled;
	}
	
	public void dealShowPlayStateMessage(CenterView.PlayState playState) {
		// Runs from MSG_SHOW_CENTER_VIEW and is skipped during ads. The seek text is cleared first
		// so non-seek states never show a stale position.
		if(mCenterView != null && playState != null && mBottomView != null && !isAdPlaying()) {
			mCenterView.setSeekPosition("");
			mCenterView.showCurrentPlayState(playState);
			switch (playState) {
			case SEEK_BACK:
				updateSeekPositionState(playState, R.string.seek_back_to_pos);
				break;
			case SEEK_FORWARD:
				updateSeekPositionState(playState, R.string.seek_forward_to_pos);
				break;
			default:
				break;
			}
		}
	}

	private void updateSeekPositionState(CenterView.PlayState playState, int resId) {
		// A state label, when present, is used instead of the position computed from the seek bar;
		// the resource string then formats it.
		String state = playState.getLabel();
		if(TextUtils.isEmpty(state)) {
			state = getCurrentPositionAfterFormat();
		}
		if (!TextUtils.isEmpty(state)) {
			mCenterView.setSeekPosition(getResources().getString(resId, state));
		}
	}

	private String getCurrentPositionAfterFormat() {
		String currentPosition = "";
		if(mBottomView != null && mBottomView.getSeekbarMax() != 0) {
			int totalTime = mDuration;
			// Maps seek bar progress to time in long to avoid int overflow: 119000 ms × 500 / 1000
			// = 59500 ms, then /1000 gives 59 s. A zero max leaves the string empty.
			int time = (int)((long)totalTime * mBottomView.getProgress()
					/ mBottomView.getSeekbarMax()) / 1000;
			currentPosition = DateUtils.formatSeconds(time);
		}
		return currentPosition;
	}

	public void dealHidePlayStateMessage() {
		if(mCenterView != null) {
			mCenterView.setVisibility(View.GONE);
			// Hiding while paused re-posts PAUSING, so the pause indicator returns after a brief
			// seek or play indicator.
			if(mVideoLayout != null && mVideoLayout.isPaused() && !isAdPlaying()) {
				sendShowPlayStateMessage(CenterView.PlayState.PAUSING);
			}
		}
	}
	
	public void sendHidePlayStateMessage(int delay) {
		// Only one hide is pending at a time; a new request replaces the earlier delay.
		mHandler.removeMessages(MSG_HIDE_CENTER_VIEW);
		Message message = mHandler.obtainMessage(MSG_HIDE_CENTER_VIEW);
		mHandler.sendMessageDelayed(message, delay);
	}
	
	public void sendShowPlayStateMessage(CenterView.PlayState playState) {
		// Pending show and hide are both dropped so the newest state wins. Seek indicators hide 2
		// s later, PLAYING hides right after it appears (both 50 ms, hide queued second), and
		// PAUSING stays until something else hides it.
		mHandler.removeMessages(MSG_HIDE_CENTER_VIEW);
		mHandler.removeMessages(MSG_SHOW_CENTER_VIEW);
		Message message = mHandler.obtainMessage(MSG_SHOW_CENTER_VIEW);
		message.obj = playState;
		mHandler.sendMessageDelayed(message, SHOW_PLAY_STAE_DELAY);
		if(playState == CenterView.PlayState.SEEK_BACK || playState == CenterView.PlayState.SEEK_FORWARD) {
			sendHidePlayStateMessage(HIDE_PLAY_STATE_DELAY);
		} else if(playState == CenterView.PlayState.PLAYING) {
			sendHidePlayStateMessage(SHOW_PLAY_STAE_DELAY);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if(mSourceLayout == null) {
			handled = super.onKeyDown(keyCode, event);
		} else if(mSourceLayout.isShown() && mSourceLayout.onKeyDown(keyCode, event)) {
			handled = true;
		} else if(isAdPlaying() 
				&& (keyCode != KeyEvent.KEYCODE_VOLUME_UP) 
				&& (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
				&& (keyCode != KeyEvent.KEYCODE_MUTE)
				&& (keyCode != KeyEvent.KEYCODE_VOLUME_MUTE)){
			// During an ad every key except volume and mute is reported unhandled; those four
			// still reach the volume routing below.
			handled = false;
		} else {
			boolean loadState = isLoadedState();
			boolean seekEvent = false;
			// Seek keys work only once playback is loaded and the bar initialized. The center
			// indicator is posted before the bar sees the key, even if the bar then declines it.
			if (loadState) {
				if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					sendShowPlayStateMessage(CenterView.PlayState.SEEK_BACK);
				} else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
					sendShowPlayStateMessage(CenterView.PlayState.SEEK_FORWARD);
				}
				seekEvent = mBottomView.onKeyDown(keyCode, event);
			}
			// A key the bar consumed brings up the bars if hidden and hides the volume view.
			if (loadState && seekEvent) {
				if(!mBottomView.isShown()) {
					showTopAndBottom(true);
				}
				mVolumeView.hide();
			} else {
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN:{
					if(mIsUpDownKeySelectEpisode){
						if(mEpisodeGridView.onKeyDown(keyCode, event)){
						} else {
							handled = false;
						}
					} else {
						// Without episode selection, up/down adjust the custom volume view; with
						// system volume they are left unhandled.
						if (!mVolumeView.isUseSystemVolume() && mVolumeView.onKeyDown(keyCode, event)){
						} else {
							handled = false;
						}
					}
					break;
				}
				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_VOLUME_DOWN:
				case KeyEvent.KEYCODE_MUTE:
				case KeyEvent.KEYCODE_VOLUME_MUTE: {
					if (!mVolumeView.isUseSystemVolume() && mVolumeView.onKeyDown(keyCode, event)){
						// Changing volume closes the episode grid so the volume view shows alone.
						if(mEpisodeGridView.getVisibility() == View.VISIBLE) {
							mEpisodeGridView.setVisibility(View.GONE);
						}
					} else {
						handled = false;
					}
					break;
				}
				default:
					handled = false; 
					break;
				}
			}
		}
		return handled;
	}

	/**
	 * 处理按键抬起事件
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		if(mSourceLayout == null) {
			handled = super.onKeyUp(keyCode, event);
		}else if(mSourceLayout.isShown() && mSourceLayout.onKeyUp(keyCode, event)){
			handled = true;
		} else if (!isLoadedState() || !mBottomView.onKeyUp(keyCode, event)) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:{
				if(mIsUpDownKeySelectEpisode){
					if (!mEpisodeGridView.onKeyUp(keyCode, event)) {
						handled = false;
					}
				} else {
					if (!mVolumeView.isUseSystemVolume() && mVolumeView.onKeyUp(keyCode, event)) {
					} else {
						handled = false;
					}
				}
				break;
			}
			case KeyEvent.KEYCODE_MUTE:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:{
				if (!mVolumeView.isUseSystemVolume() && mVolumeView.onKeyUp(keyCode, event)) {
				} else {
					handled = false;
				}
				break;
			}
			default:
				handled = false;
				break;
			}
		}
		return handled;
	}

	/**
	 * 页面源同步位置
	 */
	public void syncSourceLocation(int ratio) {
		// Forwards only while the source layout is visible.
		if (mSourceLayout.getVisibility() == View.VISIBLE) {
			mSourceLayout.syncSourceLocation(ratio);
		}
	}
	
	public void setSourceLayoutTitle(String title) {
	    mSourceLayout.setTitle(title);
	}
	
	public void setOptionMenuDataChangeListener(LiveVideoMenuLayout.MenuChangeListener listener) {
		mMenu.setDataChangeListener(listener);
	}
 	
	public void setOnStateChangeCallback(OnStateChangeCallback callback) {
		mVideoLayout.setOnStateChangeCallback(callback);
	}
	
	/** activity调用 onresume() **/
	public void onResume() {
		// Restarts only a prepared, unfinished video; after onStop mIsPlayCompleted is true, so
		// playback waits for a new prepare instead.
		if (!mIsPlayCompleted && !isPlaying()) {
			if(mCenterView.getVisibility() == View.VISIBLE) {
				mCenterView.setVisibility(View.GONE);
			}
			if (mBottomView.isShown()) {
				showTopAndBottom(false);
			}
			start();
		}
		// An open menu gets a fresh 5 s auto-hide, since a pending one may have been cleared by
		// onStop.
		if(mMenu.isShowing()) {
			handleMessage(MSG_HIDE_MENU, VIEW_AUTO_HIDE_DELAY);
		}
	}
	
	/** activity调用 onpause() **/
	public void onPause() {
		pause();
	}
	
	/** activity调用 onstop() **/
	public void onStop() {
		// mIsPlayCompleted is set first so progress handling stops and onResume cannot restart the
		// stopped player. Pending messages are dropped before stopping, then a pause is promoted
		// to SAVE_PAUSE for the next onPrepared.
		mIsPlayCompleted = true;
		showTopAndBottom(false);
		mHandler.removeCallbacksAndMessages(null);
		stopPlayback();
		mCenterView.setVisibility(View.GONE);
		savePlayState();
		if (mStatisticsListener != null) {
			mStatisticsListener.onPlayStop();
		}
	}
	
	private void savePlayState() {
		if(mPlayState == PLAY_STATE_PAUSE) {
			mPlayState = PLAY_STATE_SAVE_PAUSE;
		}
	}
	
	/** activity调用 onDestroy() **/
	public void onDestroy() {
		// The flag is set first so setVideoUri calls arriving during teardown are ignored; the
		// player is released before the handler queue is cleared.
		mIsDestroyed = true;
		if (mVideoLayout != null) {
			mVideoLayout.release();
		}
		mHandler.removeCallbacksAndMessages(null);
		if(mLoadingView != null) {
			mLoadingView.hide(true, true);
			mLoadingView.exit();
		}
		if(mEpisodeGridView != null) {
			mEpisodeGridView.onDestroy();
		}
		
		if (mMenu != null) {
		    hideMenu();
		    mMenu.destroy();
		}
		
		if (mStatisticsListener != null) {
			mStatisticsListener.onRelease();
		}
	}
	
	/**
	 * error callback url play error, need call this method to re-add global
	 * headers
	 * 
	 * @param videoPath
	 */
	public void setVideoUri(Sources sources, String videoPath, int offset, int decoder, int screenMode) {	
		// Null sources or a destroyed view leave everything unchanged. The loading notice is
		// posted before the path is checked, so an empty path still shows it.
		if(sources != null && !mIsDestroyed) {
			Log.v(TAG, "setVideoUri : screenMode = " + screenMode);
			showLoadingNotice(0);
			setScreenMode(screenMode);
			mAdView.setVisibility(View.GONE);//hide ad view
			if (videoPath != null && videoPath.length() > 0) {
				mBottomView.setBufferingPercentage(0);
				mTopView.setVisibility(View.GONE);
				mCenterView.setVisibility(View.GONE);
				mCenterView.reset();
				mBottomView.setVisibility(View.GONE);
				mVolumeView.setVisibility(View.GONE);

                int offLinePlay = 0;
                if (sources.cacheUrl != null) {

                    LogUtil.webboxLoge("LiveVideoMainView", "url : " + videoPath + "; cacheUrl : " + sources.cacheUrl);
                    // offLinePlay is passed to the layout as 1 only when the path equals the
                    // cached copy's URL.
                    offLinePlay = StringUtil.isEqual(videoPath, sources.cacheUrl) ? 1 : 0;
				}
				
				LogUtil.i(TAG, "setVideoUri  offsect >>>>> :" + offset);
				// The start offset is in milliseconds; the notice below shows it in seconds, e.g.
				// 125000 → 125.
				mVideoLayout.setHistoryPlayPostion(offset);

				mVideoLayout.setVideoUri(videoPath, sources, offLinePlay);
				mVideoLayout.setDecoderType(decoder);
				mVideoLayout.setHeaders(mContext.getHeaders(sources.source));
				// A new URI re-enables one ERROR_NO_DISPLAY recovery.
				mIsHandleNoDisplay = false;
				if (offset > 0 && !sources.haveAd()) {
					mNoticeView.showNoticeText(mContext.getString(R.string.seek_to_last_pos, DateUtils.formatSeconds(offset / 1000)));
				}

				// Stored so onError and switchDecoder can replay this exact request.
				mUriPath = videoPath;
				mSources = sources;
				LogUtil.webboxLoge(TAG, "in setVideoUri, url: " + sources.source + "; mUriPath : " + mUriPath);
			}
		} else if(mIsDestroyed) {
			LogUtil.i(TAG, "parent Activity is destroyed need do nothing >>>>>");
		}
	}
	
	public void stopPlayback() {
		mVideoLayout.stop();
	}
	
	public long getDuration() {
		return mVideoLayout.getDuration();
	}
	
	public void seekTo(int offset, String message) {
		// mIsSeek is set first so progress callbacks racing the seek are ignored. Targets within
		// the last 10 s are pulled back when the duration exceeds 10 s: with mDuration 119000,
		// 115000 becomes 109000. The listener, stored positions and bar all receive the adjusted
		// value.
		mIsSeek = true;
		if(mDuration>10000 && offset >= mDuration - 10000){
			//seek的位置不能大于duration，否则会出现错误
			offset = mDuration - 10000;
		}
		mVideoLayout.seekTo(offset);

		if (mOnPositionChangeListener != null) {
			mOnPositionChangeListener.onPositionChanged(offset, mDuration);
		}
		mPreviousUpdatedPosition = offset;
		mCurrentPosition = offset;
		
		if (!StringUtil.isBlank(message)) {
			LogUtil.d(TAG, "seekTo :" + message);
		}
		mBottomView.setVideoSeekbarCurrent(offset);
	}
	
	public void resetCurrentPosition() {
		// Also disarms the restart countdown, as no remembered position remains.
		mCurrentPosition = 0;
		mDoRestartNotice = false;
		mBottomView.setVideoSeekbarCurrent(0);
	}
	
	public int getCurrentPosition() {
		return mCurrentPosition;
	}
	
	public void showNoticeInfo(String text, boolean formatString) {
		// The source layout shows the text when it can; the notice view is used only when showInfo
		// returns false.
		if (!mSourceLayout.showInfo(text, formatString)) {
			mNoticeView.showNoticeText(text);
		}
	}
	
	public void hideSourceLayout() {
		mSourceLayout.hide();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags on an unfinished video count. Each change replaces the pending
		// MSG_MOVE_SEEKBAR_SEEKTO, so a drag seeks once, 500 ms after the last movement, carrying
		// progress and bar max rather than a time.
		if (fromUser && !mIsPlayCompleted) {
			mIsSeek = true;
			hideTopAndBottomDelayed();
			mHandler.removeMessages(MSG_MOVE_SEEKBAR_SEEKTO);
			Message message = mHandler.obtainMessage(MSG_MOVE_SEEKBAR_SEEKTO,
					progress, seekBar.getMax());
			mHandler.sendMessageDelayed(message, SEEK_DELAY);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	public void setDecoder(int def) {
		// Needs mFrameRateManager, which exists only after onFinishInflate.
		mDecoderSaveInHistory = def;
		mFrameRateManager.setDecoderType(mDecoderSaveInHistory);
	}
	
	private int getDecoderType() {
		// A negative type from the layout means none is set yet, so the saved decoder is used.
		int decoder = mVideoLayout.getDecoderType();
		if (decoder < 0) {
			decoder = mDecoderSaveInHistory;
		}
		return decoder;
	}
	
	public void switchDecoder(int decoder, int message) {
		// Restarts the same source from the current position with the new decoder. A positive
		// message resource wins; otherwise decoder 1 shows the hardware notice and any other value
		// the software notice. mPlayState is cleared so onPrepared does not re-pause the restarted
		// video.
		int currentPosition = getCurrentPosition();
		stopPlayback();
		setVideoUri(mSources, mUriPath, currentPosition, decoder, mScreenMode);
		if(message > 0) {
			showNotice(message);
		} else if(decoder == 1) {
			showNotice(R.string.switch_to_hardware_decode);
		} else {
			showNotice(R.string.switch_to_software_decode);
		}
		mDecoderSaveInHistory = decoder;
		mFrameRateManager.setDecoderType(decoder);
		mPlayState = PLAY_STATE_NOT;
	}
	
	public boolean isSourceLayoutVisible() {
		return mSourceLayout.getVisibility() == View.VISIBLE;
	}
	
	public boolean isProviderSwitchByUser() {
		if(mMenu != null) {
			return mMenu.isProviderSwitchedByUser();
		}
		return false;
	}
	
	public void setTitleName(String text, String resolution, String quality) {
		if (mTopView != null) {
			mTopView.setTitleName(text);
			mTopView.setExtInfo(resolution);
			mTopView.setSource(quality);
		}
	}
	
	
	public void setHistoryPosition(Bookmark bookmark, int decoder) {
		// Resumes only when the bookmark is past one minute and its episodeIndex equals the given
		// value: lastPosition 90000 with a match arms the countdown and sets the position to
		// 90000, while 45000 only disarms it. The stored position is otherwise kept.
		if (bookmark != null 
				&& bookmark.lastPosition > REPLAY_TIME_INDEX 
				&& decoder == bookmark.episodeIndex) {
			mDoRestartNotice = true;
			mCurrentPosition = (int) bookmark.lastPosition;
		} else {
			mDoRestartNotice = false;
		}
	}
	
	public void showNotice(String message) {
		mNoticeView.showNoticeText(message);
	}
	
	public void showNotice(int resId) {
		mNoticeView.showNoticeText(resId);
	}
	
	/** 隐藏暂停提示 **/
	public void hidePlayInterrupt() {
		mLoadingView.hide(false, true);
	}
	
	/**
	 * 显示/隐藏 上下导航栏
	 * 
	 * @param show
	 *            true:显示 false:隐藏
	 * @return 总是返回true
	 */
	public boolean showTopAndBottom(boolean show) {
		// Scrolling chat toasts are hidden while bars show. Showing arms a 5 s auto-hide; hiding
		// also cancels any countdown.
		ScrollToast.setVisible(!show);
		mHandler.removeMessages(MSG_HIDE_TOP_BOTTOM_VIEW);
		if (show) {
			mBottomView.setVisibility(View.VISIBLE);
			mTopView.setVisibility(View.VISIBLE);
			mHandler.sendEmptyMessageDelayed(MSG_HIDE_TOP_BOTTOM_VIEW, VIEW_AUTO_HIDE_DELAY);
		} else {
			mBottomView.setVisibility(View.INVISIBLE);
			mTopView.setVisibility(View.INVISIBLE);
			mHandler.sendEmptyMessage(MSG_CANCEL_COUNTDOWN);
		}
		return true;
	}
	
	private boolean isPlaying() {
		return mVideoLayout.isPlaying();
	}
	
	private void start() {
		LogUtil.i(TAG, "mVideoView.start()");
		mVideoLayout.start();
		// Each start, including resumes, is reported to the statistics listener when one is set.
		if (mStatisticsListener != null) {
			mStatisticsListener.onPlayStart();
		}

	}
	
	private void pause() {
		// Cancels pending loading notices and hides the visible one; MSG_SHOW_LOADING also refuses
		// to show while paused.
		hideLoadingNotice();
		mVideoLayout.pause();
	}
	
	private void sendBufferingPercent(int delay) {
		// Keeps a single refresh pending; each refresh re-posts itself every BORDER_BUFFER_MILLIS
		// (1 s) until the queue is cleared.
		mHandler.removeMessages(MSG_UPDATE_BUFFERING_PERCENTAGE);
		mHandler.sendEmptyMessageDelayed(MSG_UPDATE_BUFFERING_PERCENTAGE, delay);
	}
	
	private void changePlayOrPause() {
		mHandler.removeMessages(MSG_HIDE_TOP_BOTTOM_VIEW);
		LogUtil.i(TAG, "changePlayOrPause ==== isplaying : " + isPlaying() + "  isadPlaying :" + isAdPlaying());
		// Ignored during ads. Plays through hidePauseLayout or pauses through showPauseLayout,
		// then sends 1 for play or 2 for pause to mOnPlayOperateListener.
		if(!isAdPlaying()) {
			if (!isPlaying()) {
				hidePauseLayout();
				if (mOnPlayOperateListener != null) {
					// 1: play
					mOnPlayOperateListener.onOperate(1);
				}
			} else {
				showPauseLayout();
				if (mOnPlayOperateListener != null) {
					// 2: pause
					mOnPlayOperateListener.onOperate(2);
				}
			}
		}
	}

	/**
	 * 强制暂停
	 */
	public void changePause() {
		
			// Unlike changePlayOrPause it never resumes and has no ad check; a video that is not
			// playing is left alone.
			try {
				mHandler.removeMessages(MSG_HIDE_TOP_BOTTOM_VIEW);
				if (isPlaying()) {
					showPauseLayout();
					if (mOnPlayOperateListener != null) {
				        mOnPlayOperateListener.onOperate(2);
				    }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	
	}
	
	private void hidePauseLayout() {
		// Posts the PLAYING indicator and hides the bars before start(), then clears mPlayState so
		// a later onStop saves no pause.
		sendShowPlayStateMessage(CenterView.PlayState.PLAYING);
		if (mBottomView.isShown()) { // 隐藏topbottom
			showTopAndBottom(false); // before start() 
		}
		start();
		LogUtil.d(TAG, "show notice in log:" + getResources().getString(R.string.play));
		mPlayState = PLAY_STATE_NOT;
		Log.v(TAG, "state: play");
	}
	
	private void showPauseLayout() {
		LogUtil.d(TAG, "show notice in log:" + getResources().getString(R.string.pause));
		pause(); //before showTopAndBottom(true);
		sendShowPlayStateMessage(CenterView.PlayState.PAUSING);
		updateLoadProgressPrompt();
		if(!mBottomView.isShown()) {
			showTopAndBottom(true);
		}
		// showTopAndBottom armed a 5 s hide; removing it keeps the bars up for the whole pause.
		mHandler.removeMessages(MSG_HIDE_TOP_BOTTOM_VIEW);
		mPlayState = PLAY_STATE_PAUSE;
		Log.v(TAG, "state: pause");
	}

	private void updateLoadProgressPrompt() {
		if (mCenterView.isShown()) {
			// Load duration goes from milliseconds to whole minutes, e.g. 150000 → 2; negatives
			// show as 0.
			int progress = (int) (mBottomView.getLoadDuration() / 1000 / 60); 
			progress = (progress < 0 ? 0 : progress);
			mCenterView.setLoadProgress(progress);
		}
	}

	private void changePlayStatusIcon(boolean start){
	}
	
	/**
	 * 显示指定微信聊过记录
	 * @param pId
	 * @param weixinChats
	 */
	public void setWeixinChats(String pId, WeixinChatDatas weixinChats) {
		mPId = pId;
		mWeixinChats = weixinChats;
	}
	
	/**
	 *	推送最新微信聊天数据
	 * @param weixinChat
	 */
	public void addWeixinChats(String pId, WeixinChat weixinChat) {
		mPId = pId;
		if (mWeixinChats == null) {
			mWeixinChats = new WeixinChatDatas();
		}
		int weixin_time_offset = 60;
		
		//当前offset和新增聊天记录offset相差小于weixin_time_offset时立即显示
		//将服务端的offest转换为当前播放区间的offset
		if (Math.abs(weixinChat.offset - mOffset) < weixin_time_offset) {
			// Both offsets are in seconds: with mOffset 300, a chat at 250 shows now and is
			// re-stamped 300, while one at 200 is only stored.
			showWeixinChat(weixinChat);
			weixinChat.offset = mOffset;
		} else {
			Log.e("WeixinManager", "PushChat CurrOffset = "+mOffset+"weixinOffset = "+weixinChat.offset);
		}
		
		//无论offset大小都保存 随后取的时候会进行offset筛选
		mWeixinChats.addChat(weixinChat);
	}
	
	private void showWeixinChat(WeixinChat weixinChat) {
		
		// Spaces toasts at least 10 s apart: with the last at t=0, one arriving at 3000 waits 7000
		// ms and moves mChatTime to 10000; another at 4000 gets span -6000, waits 16000 ms and
		// shows at 20000.
		long currentTime = System.currentTimeMillis();
		long timeSpan = currentTime - mChatTime;
		long delay_millis = 10000;
		if (timeSpan > delay_millis) {
			mChatTime = currentTime;
			mHandler.sendMessage(SystemUtil.obtainMessage(MSG_SHOW_WEIXIN_CHAT, weixinChat, 0));
		} else {
			delay_millis = delay_millis - timeSpan;
			mChatTime = currentTime + delay_millis;
			mHandler.sendMessageDelayed(SystemUtil.obtainMessage(MSG_SHOW_WEIXIN_CHAT, weixinChat, 0), delay_millis);
		}
	}
	
	/**
	 * 播放器监听播放位置变化
	 * 
	 * @param currentOffset
	 * @param totalTime
	 */
	private void progressChange(int currentOffset, int totalTime) {
		// Ignored while seeking, after completion or stop, during ads, or when the position
		// exceeds the total.
		if(mIsSeek || mIsPlayCompleted || currentOffset > totalTime || isAdPlaying()){
			LogUtil.i(TAG, "progressChange mIsSeek : " + mIsSeek
					+ "; position : " + currentOffset
					+ "; duration : " + totalTime);
			return;
		}
		
		// update weixin 
		if (mWeixinChats == null) {
			mWeixinChats = new WeixinChatDatas();
		}
		// Chats are matched by seconds; each found chat goes through the 10 s toast spacing.
		this.mOffset = currentOffset / 1000;
		List<WeixinChat> list = mWeixinChats.findChats(mPId, mOffset);
		if (list != null) {
			// 设置 每10秒浮动一次
			for (int i = 0; i < list.size(); i++) {
				showWeixinChat(list.get(i));
			}
		}

		// onStart fires on updates that arrive while mDuration is still 0 or less and the player
		// reports a total.
		if (mDuration <= 0 && totalTime > 0) {
			mOnPlayOperateListener.onStart(currentOffset, totalTime);
		}
		// 更新进度和总时长
		if (mBottomView.isInit()) {
			// 接近结尾时回退1000毫秒
			currentOffset = (currentOffset >= 1000 && ((currentOffset + 1000 >= mDuration))) ? currentOffset - 1000 : currentOffset;
			// With mDuration 119000, position 118500 is shown as 117500; positions below 1000 ms
			// are never adjusted.
			mBottomView.setVideoSeekbarCurrent(currentOffset);
			// An unchanged position returns early, skipping the position report and the frame-rate
			// sample.
			if (mCurrentPosition == currentOffset) {
				return;
			}
			//判定是否达到每10s的更新位置
			if(currentOffset - mPreviousUpdatedPosition > UPDATE_POSITION_INTERVAL) {
				Log.v(TAG, "in progressChange(), position change: " + currentOffset);
				if (mOnPositionChangeListener != null) {
					mOnPositionChangeListener.onPositionChanged(currentOffset, mDuration);
				}
				// Example: last report at 20000, position 30500 is more than 10000 past it, so it
				// is reported and becomes the new base.
				mPreviousUpdatedPosition = currentOffset;
			}
		} else {
			// First update after prepare sizes the bar: totalTime 120000 gives mDuration 119000. A
			// total of 1000 or less leaves the bar uninitialized, so this branch runs again on the
			// next update.
			mDuration = totalTime - BORDER_BUFFER_MILLIS;
			if(mDuration > 0) {
				mBottomView.initVideoProgressSeekBar(currentOffset, mDuration);
			}
		}
		mCurrentPosition = currentOffset;
		// Each accepted position is paired with the layout's current frame rate for the checker.
		mFrameRateManager.recordFrameRate(currentOffset, mVideoLayout.getFrameRate());
	}
	
	/** 双击处理 **/
	public void onDoubleTap() {
		hideVolumeView();
	}
	
	/**
	 * 单击
	 */
	public void onSingleTapConfirmed() {
		// In touch mode a tap toggles play/pause; otherwise it toggles the bars unless the center
		// indicator is up.
		if (mBottomView.isInTouchMode()) {
			changePlayOrPause();
		} else if(!mCenterView.isShown()) {
			if (!mBottomView.isShown()) {
				showTopAndBottom(true);
			} else {
				showTopAndBottom(false);
			}
		}
		hideVolumeView();
	}
	
	/**
	 * 按方向滑动最多10秒, 无法滑动(滑动时间为0)时返回false
	 * @param isForward
	 * @return 是发生正常滑动并回调seek接口返回true,否则返回false
	 */
	public boolean slideSeek(boolean isForward){
		hideVolumeView();
		long seekTime = 0;
		long totalTime = mDuration;
		long currentPosition = getCurrentPosition();
		// Steps at most 10 s without crossing 0 or the duration: at 30000 of 119000 forward
		// targets 40000; at 4000 backward targets 0. Returns false with no bar or duration, or no
		// room to move.
		if (mBottomView.getSeekbarMax() > 0 && totalTime > 0) {
			int maxTimeOneStep = 10 * 1000;
			if (isForward && totalTime > currentPosition) {
				seekTime = Math.min(maxTimeOneStep, totalTime - currentPosition);
			} else if(!isForward && currentPosition > 0){
				seekTime = -Math.min(maxTimeOneStep, currentPosition);
			}
			long targetTime;
			if(seekTime != 0){
				targetTime = currentPosition + seekTime;
			} else {
				return false;
			}
			int descResource = seekTime > 0 ? R.string.seek_forward : R.string.seek_rewind;
			// The message shows the step in whole seconds, without sign.
			String message = mContext.getString(descResource, Math.abs(seekTime / 1000));
			LogUtil.i(TAG, "slideSeek >>>>>>>> " + targetTime);
			seekTo((int)targetTime, message);
			
			if (isForward) {
				sendShowPlayStateMessage(CenterView.PlayState.SEEK_FORWARD);
			} else {
				sendShowPlayStateMessage(CenterView.PlayState.SEEK_BACK);
			}
		} else {
			return false;
		}
		return true;
	}
	
	private void hideVolumeView() {
		if(mVolumeView != null && mVolumeView.getVisibility() == View.VISIBLE) {
			mVolumeView.setVisibility(View.GONE);
		}
	}
	
	private void setSeekBarCurrent(int progress, int maxProgress) {
		int totalTime = mDuration;
		if(totalTime != 0 && maxProgress > 0) {
			// Converts progress to time in long: duration 119000, progress 250 of 1000 gives 29750
			// ms, then seekTo applies its end clamp. Does nothing when duration or max is zero.
			int currentPosition = (int)(((long)totalTime * progress) / maxProgress);
			String message = mContext.getString(R.string.seek_to, DateUtils.formatSeconds(currentPosition / 1000));
			LogUtil.i(TAG, "setSeekBarCurrent >>>>>>> " + currentPosition);
			seekTo(currentPosition, message);
		} 
	}
	
	public void changeVolume(boolean isAdd, boolean useToolbar) {
		if (mVolumeView != null) {
			mVolumeView.changeVolume(isAdd, useToolbar);
		}
	}
	
	private void mediaStopKeyEvent() {
		// Pauses without touching mPlayState and forces the center view visible with the bars
		// hidden.
		if (isPlaying()) {
			mNoticeView.showNoticeText(R.string.pause);
			pause();
			showTopAndBottom(false);
			mCenterView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 区分是否是第一次进来，看是否需要从上一次的历史位置继续播放
	 */
	private boolean doRestartNotice() {
		// One-shot: a true flag is cleared when read, so the countdown appears only on the first
		// prepare after setHistoryPosition.
		boolean restart = false;

		if (mDoRestartNotice) {
			mDoRestartNotice = false;
			restart = true;
		}

		return restart;
	}
	
	private void hideTopAndBottomDelayed() {
		mHandler.removeMessages(MSG_HIDE_TOP_BOTTOM_VIEW);
		mHandler.sendEmptyMessageDelayed(MSG_HIDE_TOP_BOTTOM_VIEW, VIEW_AUTO_HIDE_DELAY);
	}
	
	private void hideAllView() {
		// Clears grid, bars and volume view before the menu opens.
		if(mEpisodeGridView.getVisibility() == View.VISIBLE) {
		    mEpisodeGridView.setVisibility(View.GONE);
		}
		if (mBottomView.getVisibility() == View.VISIBLE) {
			showTopAndBottom(false);
		}
		mVolumeView.hide();
	}

	public boolean isLoadedState() {
		// Loaded means the player is playing or paused and the bar has been sized by
		// progressChange.
		return (isPlaying() || mVideoLayout.isPaused()) && mBottomView.isInit();
	}
	
	/**
	 * 显示加载提示
	 */
	public void showLoadingNotice(int delay) {
		// Reposting replaces an earlier pending show, so only the latest delay counts.
		mHandler.removeMessages(MSG_SHOW_LOADING);
		mHandler.sendEmptyMessageDelayed(MSG_SHOW_LOADING, delay);
	}
	
	/**
	 * 隐藏加载提示
	 */
	public void hideLoadingNotice() {
		// Cancels a pending show before posting the hide, so a delayed show cannot reappear after
		// it.
		mHandler.removeMessages(MSG_SHOW_LOADING);
		mHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, 0);
	}
	
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		LogUtil.i(TAG, "onSeekComplete -----");
		// mIsSeek stays set another 5 s after the player finishes seeking; a second completion
		// restarts that wait.
		mHandler.removeMessages(MSG_SEEK_COMPLETE);
		mHandler.sendEmptyMessageDelayed(MSG_SEEK_COMPLETE, SEEK_COMPLETE);
	}
	
	private void initVideoViewLayout() {
		mVideoLayout.setOnPreparedListener(this);
		mVideoLayout.setOnPreAdPreparedListener(this);
		mVideoLayout.setOnCompletionListener(this);
		mVideoLayout.setOnSeekCompleteListener(this);
		mVideoLayout.setOnAdChangeCallback(this);
		mVideoLayout.setOnPositionChangeListener(this);
		mVideoLayout.setOnBufferingUpdateListener(this);
		mVideoLayout.setOnErrorListener(this);
		mVideoLayout.setOnCachingListener(this);
	}
	
	public void changeRatio(int ratio) {
		// The ratio is also recorded so retries and decoder switches keep it.
		mVideoLayout.setRatio(ratio);
		setScreenMode(ratio);
	}
	
	private void setScreenMode(int ratio) {
		mScreenMode = ratio;
	}

	
	@Override
	public void onCachingPrepared(String url) {
		mIsVideoCaching = true;
	}

	@Override
	public void onCachingStatus(int what, int extra) {
	}

	@Override
	public void onCachingProgressUpdate(int progress) {
		try {
			if(mCenterView != null) {
				mIsVideoCaching = true;
				// The buffering percent only moves forward past the bar's current value; 100 marks
				// the cache complete, anything less clears that flag.
				if(mBottomView.getCurrentProgress() < progress) {
					mCurrentBufferingPercent = progress;
					sendBufferingPercent(0);
				}
				if (progress == 100) {
					mCachingDownloadFinish = true;
					mCenterView.setDownloadFinish(true);
				} else {
					mCachingDownloadFinish = false;
					mCenterView.setDownloadFinish(false);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onCachingRateUpdate(float kbPerSecond) {
		Log.v(TAG, "set download speed: " + kbPerSecond);
		
		// Speed goes to the center view when visible, else to the loading view if that is visible;
		// otherwise it is dropped.
		if (mCenterView != null) {
			try {
				if (mCenterView.getVisibility() == View.VISIBLE) {
					mCenterView.setSpeed(kbPerSecond);
				} else if(mLoadingView.getVisibility() == View.VISIBLE){
					mLoadingView.setSpeed(kbPerSecond);
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onCachingDifferentData() {
		if(mOnCachingListener != null) {
			mOnCachingListener.onCachingDifferentData();
		}
	}

	@Override
	public void onCachingSpaceEmpty() {
		if(mOnCachingListener != null) {
			mOnCachingListener.onCachingSpaceEmpty();
		}
	}
	
	public void setVideoHeaderAndTailer(long headertime, long trailertime) {
		mVideoLayout.setVideoHeaderAndTailer(headertime, trailertime);
	}
	
	public long getVideoTailer() {
		return mVideoLayout.getVideoTailer();
	}
	
	public void resetVideoHeaderAndTailer(){
		mVideoLayout.setVideoHeaderAndTailer(0, 0);
	}
	
	public void setIsSkipHeaderAndTailer(boolean skip) {
		mVideoLayout.setIsSkipHeaderAndTailer(skip);
	}

	@Override
	public void onCachingDownloadFinish() {
		mIsVideoCaching = true;
		// Forces buffering to 100 and marks the file cached, so a later onPrepared starts the bar
		// full and MSG_SHOW_LOADING passes feasible as false.
		mCurrentBufferingPercent = 100;
		sendBufferingPercent(0);
		mCachingDownloadFinish = true;
		if(mCenterView != null) {
			mCenterView.setDownloadFinish(true);
		}
		if(mOnCachingListener != null) {
			mOnCachingListener.onCachingDownloadFinish();
		}
	}

	
	public void setOnDecoderCallback(FrameRateChecker.FrameRateListener callback) {
		mFrameRateManager.setListener(callback);
	}
	
	private boolean isSmartDecoder(Context context) {
		// A setting value of 0 means smart decoding.
		int decoder_mode = LauncherSettings.getVideoSmartDecoder(context);
		return (decoder_mode == 0);
	}
	
	public void setEpisodes(ItemList<SourceGroup> episodes, int index, boolean refresh) {
		mEpisodeGridView.setEpisodes(episodes, index, refresh);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mEpisodeGridView.setOnItemClickListener(listener);
	}
	
	public void setCurrentPlayIndex(int index) {
		mEpisodeGridView.setCurrentPlayIndex(index);
	}
	
	/**
	 * handler to process callback message.
	 * 
	 */
	final class MessageHandler extends Handler {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			
			case MSG_HIDE_TOP_BOTTOM_VIEW:
				showTopAndBottom(false);
				break;

			case MSG_PROGRESS_CHANGED:
				try {
					// Runs progressChange here, so position callbacks are processed on the
					// handler's thread.
					progressChange(msg.arg1, msg.arg2);
				} catch(NullPointerException e) {
					e.printStackTrace();
				}
				break;
				
			case MSG_MOVE_SEEKBAR_SEEKTO: {
				// arg1/arg2 carry seek bar progress and its max, not times; setSeekBarCurrent
				// converts them.
				mOnPlayOperateListener.onSeek(msg.arg1, msg.arg2);
				setSeekBarCurrent(msg.arg1, msg.arg2);
				break;
			}

			case MSG_START_COUNTDOWN:
				mCountdownView.countDown();
				break;
			case MSG_CANCEL_COUNTDOWN:
				removeMessages(MSG_START_COUNTDOWN);
				mCountdownView.cancelCountDown();
				break;
			case MSG_SHOW_LOADING:
				// Shows only while the source layout and center view are hidden and the video is
				// not paused.
				if( mLoadingView != null && mSourceLayout != null && 
						mSourceLayout.getVisibility() != View.VISIBLE && 
						mCenterView != null && mCenterView.getVisibility() != View.VISIBLE &&
						!mVideoLayout.isPaused()){
					int text = AbsMediaPlayer.isSupportSoftDecode() ? 
							R.string.video_switch_decode_message
							: R.string.video_switch_decode_message_no_decode;
					// feasible is false once fully cached, outside the playback state, or with the
					// menu open; it goes to the loading view with the interruption texts and a 5 s
					// delay.
					boolean feasible = !mCachingDownloadFinish && mVideoLayout.isInPlaybackState()
						&& !mMenu.isShowing();
					mLoadingView.show(feasible, R.string.video_pause_message,
							text, true, SHOW_PLAY_INTERRUPT_DELAY);
					if (mStatisticsListener != null) {
						mStatisticsListener.onBufferingBegin();
					}
					
				}
				break;
			case MSG_HIDE_LOADING:
				// End of buffering is reported only when the loading view was actually visible.
				if (mLoadingView != null && mLoadingView.getVisibility() == View.VISIBLE) {
					mLoadingView.hide(true, true);
					if (mStatisticsListener != null) {
						mStatisticsListener.onBufferingEnd();
					}
				}
				break;
			case MSG_SEEK_COMPLETE:
				mIsSeek = false;
				break;
			case MSG_RESTART_VIDEO:
				// The restart waits until progressChange has set a duration, retrying every
				// second.
				if (mDuration <= 0) {
					mHandler.removeMessages(MSG_RESTART_VIDEO);
					mHandler.sendEmptyMessageDelayed(MSG_RESTART_VIDEO, RESTART_VIDEO_DELAY);
					Log.v(TAG, "duration is less than 0s, retry one time");
				} else {
					seekTo(0, mContext.getString(R.string.seek_to_head));
				}
				break;
				
			case MSG_SHOW_WEIXIN_CHAT : {
				WeixinChat weixinChat = (WeixinChat) msg.obj;
				if (weixinChat != null) {
					// Toast text is nickname and content; the head image URL is passed along for
					// the toast.
					String text = weixinChat.nickname + " : " + weixinChat.content;
					String imageUrl = weixinChat.headImgUrl;
					ScrollToast.show(LiveVideoMainView.this,text, imageUrl);
				}
				break;
			}
			case MSG_SHOW_CENTER_VIEW : {
				CenterView.PlayState playState = (CenterView.PlayState) msg.obj;
				dealShowPlayStateMessage(playState);
				// A state indicator replaces the loading view.
				if (mLoadingView != null && mLoadingView.getVisibility() == View.VISIBLE) {
					mHandler.removeMessages(MSG_HIDE_LOADING);
					mHandler.sendEmptyMessage(MSG_HIDE_LOADING);
				}
				break;
			}
				
			case MSG_HIDE_CENTER_VIEW: {
				dealHidePlayStateMessage();
				break;
			}
				
			case MSG_UPDATE_BUFFERING_PERCENTAGE:
				if(mBottomView != null) {
					mBottomView.setBufferingPercentage(mCurrentBufferingPercent);
					updateLoadProgressPrompt();
				}
				// Reposts itself, so the bar keeps refreshing every second until the queue is
				// cleared.
				sendBufferingPercent(BORDER_BUFFER_MILLIS);
				break;
			case MSG_HIDE_MENU:
				hideMenu();
				break;
			case MSG_RESET_DISPLAY_ERROR:
				mIsHandleNoDisplay = false;
				break;
			}
		}
	}
	
	public void setVideoSource(List<Sources> sourcesList, int position) {
		mSourceLayout.setVideoSource(sourcesList , position);
	}
	
	public void showNotSourceTip() {
		mSourceLayout.showNotSourceTip();
	}
	
	public void showOrHideMenu() {
		// Opening starts a 5 s auto-hide, tells the loading view a menu is up, clears other
		// overlays and hides the interruption prompt; onKey restarts the timer on menu keys.
		try {
			if (mMenu.isShowing()) {
				mMenu.dismiss();
			} else {
				mMenu.show(this);
				mLoadingView.setIsShowMenu(true);
				handleMessage(MSG_HIDE_MENU, VIEW_AUTO_HIDE_DELAY);
				hideAllView();
				hidePlayInterrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void hideMenu(){
		try {
			if (mMenu.isShowing()) {
				mMenu.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setEpisodeHoldData(VideoQueryParams param) {
		mMenu.setData(param);
	}

	
	public void setOnMoveItemSelectedListener(VideoSourceLayout.OnItemMoveListener listener){
		mSourceLayout.setOnMoveItemSelectedListener(listener);
	}
	
	public void showSourceLayout(){
	    mSourceLayout.show();
	}
	
	private void handleMessage(int message, long millis) {
		// Unlike MessageHandler.handleMessage this schedules a code instead of processing one,
		// replacing any pending message with the same code.
		if (mHandler != null) {
			mHandler.removeMessages(message);
			mHandler.sendEmptyMessageDelayed(message, millis);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Keys from the menu: volume keys go to the custom volume view when it is used and return
		// before the timer restarts; MENU down closes the menu. Other events, and a null event,
		// restart the 5 s auto-hide.
		boolean result = false;
		if(event == null) {
			handleMessage(MSG_HIDE_MENU, VIEW_AUTO_HIDE_DELAY);
		} else {
			int code = event.getKeyCode();
			int action =  event.getAction();
			switch (code) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_MUTE:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				if(action == KeyEvent.ACTION_DOWN){
					if(!mVolumeView.isUseSystemVolume()) {
						return mVolumeView.onKeyDown(code, event);
					}	
				} else if (action == KeyEvent.ACTION_UP) {
					if(!mVolumeView.isUseSystemVolume()) {
						return mVolumeView.onKeyUp(code, event);
					}	
				}
				break;
			case KeyEvent.KEYCODE_MENU:
				if(action == KeyEvent.ACTION_DOWN){
					hideMenu();
					return true;
				}
				break;
			default:
				break;
			}
			handleMessage(MSG_HIDE_MENU, VIEW_AUTO_HIDE_DELAY);
		}
		return result;
	}

	@Override
	public void onDismiss() {
		mLoadingView.setIsShowMenu(false);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Attached only to the countdown view. A touch cancels the countdown and, on ACTION_DOWN,
		// schedules the restart from the beginning 1 s later.
		if (mCountdownView.isCounting()) {
			mHandler.sendEmptyMessage(MSG_CANCEL_COUNTDOWN);
		}
			
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Log.v(TAG, "state: restart video");
				mHandler.removeMessages(MSG_RESTART_VIDEO);
				mHandler.sendEmptyMessageDelayed(MSG_RESTART_VIDEO, RESTART_VIDEO_DELAY);
				mDismissRecorder = false;
				return true;
			}
		return false;
	}

	/**
	 * 视频缓冲进度变化回调，负值为播放器的状态通知
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int progress) {
		// Status codes from AbstractVideoPlayer are checked first; any other value is taken as a
		// buffering percent and posted to the bar.
		if (progress == AbstractVideoPlayer.SHOW_LOADING) {
			Log.v(TAG, "show loading notice in onBufferingUpdate()");
			showLoadingNotice(0);
		} else if (progress == AbstractVideoPlayer.HIDE_LOADING) {
			hideLoadingNotice();
		} else if (progress == AbstractVideoPlayer.CALCULATE_DOWNLOAD_SPEED) {
			// speed calculated from the network interface
			Log.v(TAG, "calculte download speed from network interface");
			mLoadingView.setCalculateMode(true);
			mCenterView.setCalculateMode(true);
		} else if (progress == AbstractVideoPlayer.NOT_CALCULATE_DOWNLOAD_SPEED) {
			mLoadingView.setCalculateMode(true);
			mCenterView.setCalculateMode(false);
		} else if (progress == AbstractVideoPlayer.HIDE_PROGESS_TEXT) {
			// Load text is disabled only when nothing is caching and the device check in
			// AbsMediaPlayer is false.
			if (!mIsVideoCaching && !AbsMediaPlayer.isWeboxDevice()) {
				mCenterView.disableLoadText();
			}
		}  else {
			mCurrentBufferingPercent = progress;
			sendBufferingPercent(0);
		}
	}

	@Override
	public void onPositionChanged(int position, int duration) {
		// Posting defers progressChange to the handler's thread, whatever thread calls this.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_PROGRESS_CHANGED, position, duration));
	}

	@Override
	public void adTimeChanged(int remainingTime) {
		// Non-negative values are seconds left: the label updates only when the number changes,
		// and a visible center view is cleared by resuming. A negative value ends the ad: the
		// label is hidden and the loading notice posted after 1 s.
		if(remainingTime >= 0) {
			if(mLastAdTime != remainingTime){
				mLastAdTime = remainingTime;
				if(mAdView.getVisibility() != View.VISIBLE) {
					mAdView.setVisibility(View.VISIBLE);
				}
				String text = "广告剩余 <font color='#f35343'>" + remainingTime + "</font> 秒";
                mAdView.setText(Html.fromHtml(text));
			}

			if(mCenterView.getVisibility() == View.VISIBLE) {
				hidePauseLayout();
			}
		} else {
			mAdView.setVisibility(View.GONE);
			showLoadingNotice(BORDER_BUFFER_MILLIS);
		}
	}

	
	public void onActivityResume(Activity activity) {
		if (mVideoLayout != null) {
			mVideoLayout.onActivityResume(activity);
		}
	}

	public void onActivityStop(Activity activity) {
		if (mVideoLayout != null) {
			mVideoLayout.onActivityStop(activity);
		}
	}

	public boolean isAdPlaying() {
		return mVideoLayout.isAdPlaying();
	}
	
	/**
	 * onStart comes from progressChange before the duration is known, onOperate from play/pause
	 * with 1 or 2, and onSeek from a finished seek-bar drag with progress and bar max.
	 */
	public interface OnPlayOperateListener {
		void onStart(int currOffset, int totalTime);
		void onOperate(int operate);
		void onSeek(int currOffset, int totalTime);
	}
	
}
