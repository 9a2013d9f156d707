/*
 * Builds the music playback screen as a scaled RelativeLayout: a small video area sits beside a
 * grid of playlists and play/pause, favorite and next buttons, and it can be expanded to fill the
 * view and shrunk back. Playback is handed to MusicVideoView, which reports position and buffering
 * back through onPositionChanged and onBufferingStateChanged. Those reports feed the thin progress
 * bar and the bottom seek bar unless a seek is pending, as tracked by mIsSeek. One MainHandler
 * orders all delayed UI work: auto-hiding the top and bottom bars, debounced seeks from seek bar
 * drags, showing and hiding the center play-state icon, and loading the background image. In
 * full-screen, keys and taps reach playOrPause, seeking and bar visibility only after the view has
 * been inflated (onFinishInflate runs initView) and a source is playing or paused.
 */
package com.alvilin.music.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.DateUtils;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.livevideo.widget.ImageBlurView;
import com.alvilin.music.model.PlayList;
import com.alvilin.music.model.PlaylistGroup;
import com.alvilin.music.model.Song;
import com.alvilin.plugincenter.livevideo.videoplayer.AbstractVideoPlayer;
import com.alvilin.videoplayer.widget.CenterView;

/**
 * 音乐播放主视图。
 */
public class MusicMainView extends ScaleLayoutParamsRelativeLayout implements View.OnClickListener, View.OnKeyListener,
        SeekBar.OnSeekBarChangeListener, MusicVideoView.PositionChangeCallback {

    private static final String TAG = "MusicMainView";
    /**
     * Message codes dispatched by MainHandler; they only need to differ from each other.
     */
    private static final int MSG_HIDE_TOP_BOTTOM_VIEW = 1;
    private static final int MSG_MOVE_SEEKBAR_SEEKTO = 3;
    // 播放状态图标的显示与隐藏
    private static final int MSG_SHOW_CENTER_VIEW = 12292;
    private static final int MSG_HIDE_CENTER_VIEW = 12293;
    private static final int MSG_SET_BACKGROUND = 12294;

    /**
     * Delays in milliseconds: 5 s before the top and bottom bars auto-hide, 500 ms debounce for
     * seek bar drags, 2 s before a seek icon hides, and 50 ms before the center icon is shown or
     * hidden.
     */
    private static final int DELAY_5_S = 5000;
    private static final int DELAY_500_MS = 500;
    private static final int DELAY_2_S = 2000;
    private static final int DELAY_50_MS = 50;

    private View mVideoLayout;
    private MusicVideoView mVideoView;
    private ProgressBar mProgressBar;
    private MusicLoadView mLoadView;
    private MusicBufferingView mBufferingView;
    private MusicGridView mCategoryView;
    private View mControlView;
    private ImageView mPlayPauseView;
    private ImageView mFavView;
    private View mNextView;
    private ImageBlurView mBgView;
    private TextView mTitle;
    private TextView mSongTitle;
    private TextView mSingerName;

    /**
     * Size and margins of mVideoLayout as inflated, captured in initView and put back by
     * originVideoLayout; if width or height is not a positive pixel value (match_parent and
     * wrap_content are negative constants), both layout toggles do nothing.
     */
    private int mOriginWidth;
    private int mOriginHeight;
    private int mOriginLeftMargin;
    private int mOriginRightMargin;
    private int mOriginBottomMargin;
    private int mOriginTopMargin;
    /**
     * Grid spacing in pixels: the 12dip dimension passed through ViewScaler so it follows the same
     * scaling as the layout.
     */
    private int mSpace;
    private boolean mIsFullScreen = false;
    /**
     * While true, position reports from the player are ignored so the bars do not jump back during
     * a seek; seekTo and user drags set it, setDataSource clears it, and setIsSeeking sets either
     * value.
     */
    private boolean mIsSeek = false;
    /**
     * Duration last passed to setProgress; seek math in slideSeek, seekTo, onProgressChanged and
     * getCurrentPositionAfterFormat reads this cached value, not the player.
     */
    private int mDuration;
    private MusicTopView mTopView;
    private MusicBottomView mBottomView;
    private CenterView mCenterView;
    private View mShawView;
    private View mTopline;
    private ImageFetcher mFetcher;
    private PlayPauseCallback mPlayPauseCallback;

    /**
     * Created without a Looper, so it binds to the thread that constructs the view, and every
     * delayed UI change below runs there.
     */
    private MainHandler mHandler = new MainHandler();

    public MusicMainView(Context context) {
        this(context, null);
    }

    public MusicMainView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicMainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 获取资源距离高度
        mSpace = getResources().getDimensionPixelSize(R.dimen.dip_12);
        mSpace = ViewScaler.scaleHeightPixels(mSpace);
        mFetcher = ImageFetcher.getImage(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only after inflation finishes, so every lookup in initView has to wait
        // until this point.
        initView();
    }

    private void initView() {
        mTitle = (TextView) findViewById(R.id.title);

        mVideoLayout = findViewById(R.id.video_layout);
        // The video area and the three buttons start unfocusable; focusableViews turns them on
        // once setAlbumList has filled the grid.
        mVideoLayout.setOnKeyListener(this);
        mVideoLayout.setFocusable(false);
        mVideoView = (MusicVideoView) findViewById(R.id.music_videoview);
        mVideoView.setOnPositionChangeCallback(this);
        mProgressBar = (ProgressBar) findViewById(R.id.music_processbar);
        mLoadView = (MusicLoadView) findViewById(R.id.music_load_layout);
        mBufferingView = (MusicBufferingView) findViewById(R.id.buffering_view);
        mSongTitle = (TextView) findViewById(R.id.mv_title);
        mSingerName = (TextView) findViewById(R.id.singer_name);

        mBgView = (ImageBlurView) findViewById(R.id.music_bg);
        mBgView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.music_defult_bg));

        mControlView = findViewById(R.id.control_layout);
        mCategoryView = (MusicGridView) findViewById(R.id.music_categories);
        mCategoryView.setHorizontalSpacing(mSpace);
        mCategoryView.setVerticalSpacing(mSpace);
        mPlayPauseView = (ImageView) findViewById(R.id.pause_play_icon);
        mPlayPauseView.setFocusable(false);
        mFavView = (ImageView) findViewById(R.id.fav_icon);
        mFavView.setFocusable(false);
        mNextView = findViewById(R.id.next_icon);
        mNextView.setFocusable(false);

        mTopView = (MusicTopView) findViewById(R.id.music_top);
        mBottomView = (MusicBottomView) findViewById(R.id.music_bottom);
        mBottomView.setOnSeekBarChangeListener(this);
        mCenterView = (CenterView) findViewById(R.id.overlay_center);
        // This view listens to the center overlay; onClick reacts only to its middle_play button.
        mCenterView.setListener(this);
        mShawView = findViewById(R.id.shadow_view);
        mTopline = findViewById(R.id.top_line);

        // The inflated size and margins are saved before fullOfVideoLayout changes them, so
        // originVideoLayout can restore them exactly.
        ViewGroup.LayoutParams params = mVideoLayout.getLayoutParams();
        if (params != null) {
            mOriginWidth = params.width;
            mOriginHeight = params.height;
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) params;
                mOriginLeftMargin = mp.leftMargin;
                mOriginRightMargin = mp.rightMargin;
                mOriginBottomMargin = mp.bottomMargin;
                mOriginTopMargin = mp.topMargin;
            }
        }
    }

    public void setAlbumList(PlaylistGroup list) {
        // A null group or one without lists returns early, so the title and grid keep whatever
        // they showed before.
        if (list == null || !list.hasLists()) {
            return;
        }

        mTitle.setText(list.name);
        MusicCategoryAdapter adapter = new MusicCategoryAdapter(getContext(), list.playLists);
        mCategoryView.setMusicAdapter(adapter);
        // The focus change is posted, so it takes effect only after the queued runnable runs, not
        // during this call.
        focusableViews();
    }

    private void focusableViews() {
        post(new Runnable() {

            @Override
            public void run() {
                mPlayPauseView.setFocusable(true);
                mFavView.setFocusable(true);
                mNextView.setFocusable(true);
                mVideoLayout.setFocusable(true);
            }

        });
    }

    public void setBackground(String url) {
        sendChangeBgMessage(url);
    }

    /**
     * An empty url is ignored and the current background stays; removing any pending background
     * message first means that when several urls arrive before the handler runs, only the last one
     * is loaded.
     */
    private void sendChangeBgMessage(String url) {
        try {
            if (!TextUtils.isEmpty(url)) {
                mHandler.removeMessages(MSG_SET_BACKGROUND);
                Message msg = mHandler.obtainMessage(MSG_SET_BACKGROUND, url);
                mHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        mCategoryView.setOnItemClickListener(l);
    }

    /**
     * A single listener serves all four views, so the caller has to tell them apart by view id.
     */
    public void setOnClickListenerForChilds(View.OnClickListener listener) {
        mPlayPauseView.setOnClickListener(listener);
        mFavView.setOnClickListener(listener);
        mNextView.setOnClickListener(listener);
        mVideoView.setOnClickListener(listener);
    }

    public void setOnPlayPauseCallback(PlayPauseCallback callback) {
        this.mPlayPauseCallback = callback;
    }

    public void setFavViewState(boolean fav) {
        if (fav) {
            mFavView.setImageResource(R.drawable.music_faved_src);
        } else {
            mFavView.setImageResource(R.drawable.music_fav_selector);
        }
    }

    /**
     * Clicking the album that is already checked expands the video; any other position only moves
     * the check. With position 2 checked, clicking 2 goes full-screen, while clicking 3 checks 3
     * and stays small.
     */
    public void onItemClicked(int position) {
        if (getCheckedPosition() == position) {
            fullOfVideoLayout();
        }
        mCategoryView.setCheckedPosition(position);
    }

    public PlayList getAlbum(int position) {
        return mCategoryView.getAlbum(position);
    }

    public int getAlbumPosition(String albumId) {
        return mCategoryView.getAlbumPosition(albumId);
    }

    /**
     * Checks the album, moves focus to the grid and scrolls it to that position.
     */
    public void selectAlbum(int position) {
        mCategoryView.setCheckedPosition(position);
        mCategoryView.requestFocus();
        mCategoryView.setSelection(position);
    }

    /**
     * Requires a positive saved size. It hides the surrounding widgets, zeroes the margins, sets
     * the video area to match_parent, switches the loading icons to full mode, lets the surface
     * pick its own ratio and, if playback is paused, queues the pause icon. The video area is made
     * unfocusable, so its onKey handler stops receiving Enter.
     */
    public void fullOfVideoLayout() {
        if (mOriginWidth > 0 && mOriginHeight > 0) {
            mVideoLayout.setFocusable(false);
            mTitle.setVisibility(View.GONE);
            mSongTitle.setVisibility(View.GONE);
            mSingerName.setVisibility(View.GONE);
            mControlView.setVisibility(View.GONE);
            mCategoryView.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = mVideoLayout.getLayoutParams();
            if (params != null) {
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) params;
                    mp.leftMargin = 0;
                    mp.rightMargin = 0;
                    mp.bottomMargin = 0;
                    mp.topMargin = 0;
                }
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                mVideoLayout.setLayoutParams(params);
                mLoadView.changeLoadIcon2FullModel();
                mBufferingView.changeLoadIcon2FullModel();
                mProgressBar.setVisibility(View.GONE);
                mShawView.setVisibility(View.GONE);
                mTopline.setVisibility(View.GONE);
                mBgView.setVisibility(View.GONE);
                // 设置全屏视频比例
                mVideoView.setRatio(AbstractVideoPlayer.SURFACE_AUTO);
                // 全屏时，初始显示暂停按钮
                if (isPause()) {
                    // 显示当前播放状态提示
                    sendShowPlayStateMessage(CenterView.PlayState.PAUSING);
                }
            }
            // Set last, after the layout changes; showTopAndBottom, onKeyDown, onKeyUp and
            // onSingleTapConfirmed all check this flag.
            mIsFullScreen = true;
            // 设置当前播放视图是否处于全屏状态
            mVideoView.setIsFullScreen(mIsFullScreen);
        }
    }

    /**
     * Undoes fullOfVideoLayout: restores the saved size and margins, switches the loading icons
     * back, sets the surface ratio to SURFACE_FULL, hides the center icon and shows the
     * surrounding widgets again.
     */
    public void originVideoLayout() {
        if (mOriginWidth > 0 && mOriginHeight > 0) {
            mVideoLayout.setFocusable(true);
            ViewGroup.LayoutParams params = mVideoLayout.getLayoutParams();
            if (params != null) {
                params.width = mOriginWidth;
                params.height = mOriginHeight;
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) params;
                    mp.leftMargin = mOriginLeftMargin;
                    mp.rightMargin = mOriginRightMargin;
                    mp.bottomMargin = mOriginBottomMargin;
                    mp.topMargin = mOriginTopMargin;
                }
                mVideoLayout.setLayoutParams(params);
                mLoadView.changeLoadIcon2NormalModel();
                mBufferingView.changeLoadIcon2NormalModel();
            }
            mVideoView.setRatio(AbstractVideoPlayer.SURFACE_FULL);
            mCenterView.disableLoadText();
            mCenterView.setVisibility(View.GONE);
            // Must run while mIsFullScreen is still true, because showTopAndBottom does nothing
            // outside full-screen; called after the flag is cleared, it would leave the bars
            // visible.
            showTopAndBottom(false);
            mTitle.setVisibility(View.VISIBLE);
            mSongTitle.setVisibility(View.VISIBLE);
            mSingerName.setVisibility(View.VISIBLE);
            mControlView.setVisibility(View.VISIBLE);
            mCategoryView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            // 小屏添加底部渐变shadow View
            mShawView.setVisibility(View.VISIBLE);
            mTopline.setVisibility(View.VISIBLE);
            mBgView.setVisibility(View.VISIBLE);
            mIsFullScreen = false;
            // 设置当前播放视图是否处于全屏状态
            mVideoView.setIsFullScreen(mIsFullScreen);
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mVideoView.setOnPreparedListener(l);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mVideoView.setOnErrorListener(l);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mVideoView.setOnCompletionListener(l);
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
        mVideoView.setOnSeekCompleteListener(l);
    }

    /**
     * The icon is switched after the player call, and the callback then reports true; pause
     * mirrors this with false.
     */
    public void start() {
        mVideoView.start();
        mPlayPauseView.setImageResource(R.drawable.music_play_selector);
        // 播放状态变化时回调
        if (mPlayPauseCallback != null) {
            mPlayPauseCallback.onPlayOrPause(true);
        }
    }

    public void pause() {
        mVideoView.pause();
        mPlayPauseView.setImageResource(R.drawable.music_pause_selector);
        // 播放状态变化时回调
        if (mPlayPauseCallback != null) {
            mPlayPauseCallback.onPlayOrPause(false);
        }
    }

    /**
     * Clears mIsSeek so progress from the new source is shown. The buffering view is posted, so it
     * appears after the current message and only if showBufferingView's checks on the load and
     * center views pass at that time.
     */
    public void setDataSource(String path) {
        mIsSeek = false;
        mVideoView.setDataSource(path);
        post(new Runnable() {
            @Override
            public void run() {
                showBufferingView();
            }
        });
    }

    public void stop() {
        mVideoView.stop();
    }

    public void setIsSeeking(boolean seek) {
        mIsSeek = seek;
    }

    public void setHistoryPlayPostion(int position) {
        // 设置历史播放记录的播放进度。
        mVideoView.setHistoryPlayPostion(position);
    }

    public void setOnStateChangeCallback(OnStateChangeCallback callback) {
        mVideoView.setOnStateChangeCallback(callback);
    }

    public PlayList getAlbumById(String albumId) {
        return mCategoryView.getAlbumById(albumId);
    }

    /**
     * The buffering spinner appears only when neither the load view nor the center icon is
     * visible, so two indicators never overlap.
     */
    public void showBufferingView() {
        // 封面不显示时，才显示缓冲等待
        if (mLoadView.getVisibility() != View.VISIBLE) {
            if (mCenterView.getVisibility() != View.VISIBLE) {
                mBufferingView.show();
            }
        }
    }

    /**
     * Each animation method hides the buffering spinner first, so the load view is the only
     * indicator on screen.
     */
    public void startLoadAnimation() {
        mBufferingView.hide();
        mLoadView.startLoadAnimation();
    }

    public void startNoFavAnimation() {
        mBufferingView.hide();
        mLoadView.startNoFavMusicAnimation();
    }

    public void stopAnimations() {
        mBufferingView.hide();
        mLoadView.stopAnimations();
    }

    /**
     * Stops playback before releasing the video view, then ends the child animations, releases the
     * grid and background, pauses the fetcher's memory cache and removes every pending handler
     * message and callback (the null token matches all). mBgView and mHandler are nulled
     * afterwards.
     */
    public void destroy() {
        stop();
        mVideoView.onDestroy();
        mBufferingView.exit();
        mLoadView.stopAnimations();
        mCategoryView.release();

        mBgView.release();
        mBgView = null;
        if (null != mFetcher) {
            mFetcher.pauseMemCache();
        }
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    /**
     * Scales a millisecond position onto the progress bar's 0..max range, using long math so that
     * max times position cannot overflow int: with max 10000 and position 4,000,000 the product is
     * 4e10. A position of 0 or less, or one beyond the duration, gives 0; a duration of 0 fails
     * the range check, so no division by zero happens. The bottom seek bar gets the raw values.
     */
    public void setProgress(int position, int duration) {
        mDuration = duration;
        int pos = 0;
        if (position > 0 && position <= duration) {
            pos = (int) (((long) mProgressBar.getMax()) * position / duration);
        }
        mProgressBar.setProgress(pos);
        mBottomView.setSeekbarPosition(position, duration);
    }

    public int getDuration() {
        return mVideoView.getDuration();
    }

    /**
     * Resets only the thin progress bar; the bottom seek bar keeps its last position until the
     * next setProgress.
     */
    public void resetProgress() {
        mProgressBar.setProgress(0);
    }

    /**
     * A null song changes nothing. Empty title or artist fields are blanked, so text from the
     * previous song does not stay on screen.
     */
    public void setSongInfo(Song song) {
        if (song != null) {
            mTopView.setSongInfo(song);
            if (!TextUtils.isEmpty(song.songTitle)) {
                mSongTitle.setText(song.songTitle);
            } else {
                mSongTitle.setText("");
            }
            if (!TextUtils.isEmpty(song.artist)) {
                mSingerName.setText(song.artist);
            } else {
                mSingerName.setText("");
            }
        }
    }

    public void clearSongTitle() {
        post(new Runnable() {
            @Override
            public void run() {
                mSongTitle.setText("");
                mSingerName.setText("");
            }
        });
    }

    @Override
    public void onPositionChanged(int current, int duration) {
        if (!mIsSeek) {
            setProgress(current, duration);
        }
    }

    @Override
    public void onBufferingStateChanged(int code, int position) {
        // Other codes are ignored.
        if (code == MusicVideoView.BUFFERING_STATE_HIDE_LOADING) {
            // 停止动画
            stopAnimations();
        } else if (code == MusicVideoView.BUFFERING_STATE_SHOW_LOADING) {
            showBufferingView();
        }
    }

    public void setVideoViewVisibility(int visibility) {
        mVideoView.setVisibility(visibility);
    }

    public void setOnSurfaceCreatedCallback(MusicVideoView.SurfaceCreatedCallback callback) {
        mVideoView.setOnSurfaceCreatedCallback(callback);
    }

    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    public boolean isPause() {
        return mVideoView.isPaused();
    }

    public int getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    public int getCheckedPosition() {
        return mCategoryView.getCheckedPosition();
    }

    public boolean isFullScreen() {
        return mIsFullScreen;
    }

    /**
     * Cancels any pending auto-hide first. When playing, it pauses and shows the pause UI, which
     * only has an effect in full-screen. Otherwise it starts playback and schedules the center
     * icon to hide after 50 ms, also hiding the bars if they are up.
     */
    public void playOrPause() {
        mHandler.removeMessages(MSG_HIDE_TOP_BOTTOM_VIEW);
        if (isPlaying()) {
            // 如果正在播放，考虑暂停
            // 暂停播放
            pause();
            // 显示暂停播放的按键
            showPauseLayout();
        } else {
            // 继续播放
            start();
            // 隐藏播放UI控件
            hidePauseLayout();
        }
    }

    /**
     * Loaded means a source is playing or paused; the full-screen key handling below applies only
     * in this state.
     */
    private boolean isLoadedState() {
        return (isPlaying() || isPause());
    }

    private void hidePauseLayout() {
        // 隐藏播放状态图标
        sendHidePlayStateMessage(DELAY_50_MS);

        if (mBottomView.isShown()) {
            showTopAndBottom(false);
        }
    }

    private void showPauseLayout() {
        // In the small layout nothing is shown. In full-screen, the bars are shown and their 5 s
        // auto-hide, just posted by showTopAndBottom, is cancelled, so they stay up for as long as
        // playback is paused.
        if (mIsFullScreen) {
            // 显示暂停图标
            sendShowPlayStateMessage(CenterView.PlayState.PAUSING);

            // 显示顶部和底部控制
            if (!mBottomView.isShown()) {
                showTopAndBottom(true);
            }
            // 暂停时，需要停止控制UI的自动隐藏消息
            mHandler.removeMessages(MSG_HIDE_TOP_BOTTOM_VIEW);
        }
    }

    /**
     * Ignored outside full-screen. Showing the bars posts a fresh 5 s hide; hiding them also
     * cancels any hide that is still pending.
     */
    public void showTopAndBottom(boolean show) {
        if (mIsFullScreen) {
            mHandler.removeMessages(MSG_HIDE_TOP_BOTTOM_VIEW);
            if (show) {
                mBottomView.setVisibility(View.VISIBLE);
                mTopView.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessageDelayed(MSG_HIDE_TOP_BOTTOM_VIEW, DELAY_5_S);
            } else {
                mBottomView.setVisibility(View.GONE);
                mTopView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * In touch mode a confirmed tap toggles playback. Otherwise it toggles the bars, but not while
     * the center icon is visible.
     */
    public void onSingleTapConfirmed() {
        if (mIsFullScreen) {
            if (mBottomView.isInTouchMode()) {
                playOrPause();
            } else {
                if (!mCenterView.isShown()) {
                    if (!mBottomView.isShown()) {
                        showTopAndBottom(true);
                    } else {
                        showTopAndBottom(false);
                    }
                }
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (null != event) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER: {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (!isFullScreen()) {
                            fullOfVideoLayout();
                            return true;
                        }
                    }
                }
                    break;

                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 全屏且加载完成后的
        if (isFullScreen() && isLoadedState()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    playOrPause();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                    // 显示快进图标
                    sendShowPlayStateMessage(CenterView.PlayState.SEEK_FORWARD);
                    // The seek icon is queued before the bottom view handles the key, so it
                    // appears whether or not the bottom view consumes it.
                    if (mBottomView.onKeyDown(keyCode, event)) {
                        // 显示顶部和底部
                        if (!mBottomView.isShown()) {
                            showTopAndBottom(true);
                        }
                        return true;
                    } else {
                        playOrPause();
                        return true;
                    }
                }
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    // 显示快退图标
                    sendShowPlayStateMessage(CenterView.PlayState.SEEK_BACK);
                    if (mBottomView.onKeyDown(keyCode, event)) {
                        // 显示顶部和底部
                        if (!mBottomView.isShown()) {
                            showTopAndBottom(true);
                        }
                        return true;
                    }
                    break;
                default:
                    break;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Replaces any pending show and hide with a show 50 ms later. For the two seek states it also
     * schedules a hide 2 s later, and each repeat restarts that timer, so a held key keeps the
     * icon up. Other states, such as PAUSING, stay until a hide is sent by hidePauseLayout.
     */
    private void sendShowPlayStateMessage(CenterView.PlayState state) {
        // 1.删除隐藏消息
        mHandler.removeMessages(MSG_HIDE_CENTER_VIEW);
        // 2.删除当前显示消息
        mHandler.removeMessages(MSG_SHOW_CENTER_VIEW);
        // 3.发送消息，显示状态图标
        Message msg = mHandler.obtainMessage(MSG_SHOW_CENTER_VIEW);
        msg.obj = state;
        mHandler.sendMessageDelayed(msg, DELAY_50_MS);
        // 4.发送消息，隐藏状态图标
        // 如果是快进、快退，发一个定制状态
        if (state == CenterView.PlayState.SEEK_BACK || state == CenterView.PlayState.SEEK_FORWARD) {
            sendHidePlayStateMessage(DELAY_2_S);
        }
    }

    /**
     * Any earlier pending hide is dropped, so only the latest delay counts.
     */
    private void sendHidePlayStateMessage(int delay) {
        // 隐藏预播放图标
        mHandler.removeMessages(MSG_HIDE_CENTER_VIEW);
        Message msg = mHandler.obtainMessage(MSG_HIDE_CENTER_VIEW);
        mHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Clears old seek text before showing the new state; for the seek states,
     * updateSeekPositionState then adds the target time.
     */
    private void dealShowPlayStateMessage(CenterView.PlayState state) {
        if (mCenterView != null && state != null) {
            // 清空seek位置
            mCenterView.setSeekPosition("");
            // 显示当前播放状态
            mCenterView.showCurrentPlayState(state);
            // 处理PlaySate消息
            switch (state) {
                case SEEK_BACK:
                    updateSeekPositionState(state, R.string.seek_back_to_pos);
                    break;
                case SEEK_FORWARD:
                    updateSeekPositionState(state, R.string.seek_forward_to_pos);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Derives the shown time from the bottom seek bar's progress, not from the player. With
     * mDuration 240000 ms and progress 500 of max 1000 this gives 120000 ms, and integer division
     * leaves 120 seconds for DateUtils.formatSeconds. A max of 0 returns an empty string.
     */
    private String getCurrentPositionAfterFormat() {
        if (mBottomView != null && mBottomView.getSeekbarMax() != 0) {
            int current = (int) (((long) mDuration) * mBottomView.getProgress() / mBottomView.getSeekbarMax()) / 1000;
            return DateUtils.formatSeconds(current);
        } else {
            return "";
        }

    }

    /**
     * 根据滑动操作，更新播放进度
     * 
     * @param goForward true为前进，false为后退
     * @return 是否执行了seek
     */
    public boolean slideSeek(boolean goForward) {
        // Moves by at most 10 s, bounded by the ends of the track. With duration 200000 and
        // current position 195000, going forward gives delta 5000 and target 200000, which seekTo
        // then pulls back to 190000. Going back from 4000 gives target 0. It returns false when
        // the duration or the seek bar max is unknown, or when the position already sits at the
        // relevant end.
        long duration = mDuration;
        long currentPosition = getCurrentPosition();
        boolean bProcessed = false;

        if (mBottomView.getSeekbarMax() <= 0 || duration <= 0) {
            return bProcessed;
        }

        long delta = 0;
        // 前进
        if (goForward) {
            // 向前滑动，不能超过尾端
            if (duration > currentPosition) {
                // 滑动时，每次seek 10秒
                delta = Math.min(10000, duration - currentPosition);
            }
        } else {
            // 向后滑动,不能小于0
            if (currentPosition > 0) {
                delta = -Math.min(10000, currentPosition);
            }
        }
        if (delta != 0) {
            // 目标播放进度
            int targetPosition = (int) (currentPosition + delta);
            // seekTo also sets mIsSeek, so player reports do not overwrite the progress until it
            // is cleared.
            seekTo(targetPosition);
            if (goForward) {
                sendShowPlayStateMessage(CenterView.PlayState.SEEK_FORWARD);
            } else {
                sendShowPlayStateMessage(CenterView.PlayState.SEEK_BACK);
            }
            bProcessed = true;
        }

        return bProcessed;

    }

    /**
     * 查找到指定位置
     * 
     * @param pos 指定位置
     */
    public void seekTo(int pos) {
        // When the track is longer than 10 s, any target inside its last 10 s becomes duration
        // minus 10000: with a 180000 ms track, 175000 becomes 170000. Tracks of 10 s or less are
        // not clamped.
        int finalPosition = pos;
        // 如果剩余时间小于10秒，则设置为播放结束去掉10秒。
        if (mDuration > 10000 && pos >= mDuration - 10000) {
            finalPosition = mDuration - 10000;
        }
        mIsSeek = true;
        mVideoView.seek(finalPosition);
    }

    /**
     * A non-empty label from the state replaces the computed time. The result fills the position
     * argument of the given string resource, and if both are empty no seek text is shown.
     */
    private void updateSeekPositionState(CenterView.PlayState state, int strId) {
        String position = state.getLabel();
        // 快进到指定位置时，显示内容自定义
        if (TextUtils.isEmpty(position)) {
            position = getCurrentPositionAfterFormat();
        }
        // position为空时不显示seek位置
        if (!TextUtils.isEmpty(position)) {
            mCenterView.setSeekPosition(getResources().getString(strId, position));
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.middle_play:
                    playOrPause();
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // 全屏且加载完成后的
        if (isFullScreen() && isLoadedState()) {
            boolean result = mBottomView.onKeyUp(keyCode, event);
            if (result) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 播放状态变化的回调
     */
    public interface PlayPauseCallback {
        /**
         * 播放或暂停时回调
         * 
         * @param isPlaying 是否正在播放
         */
        public void onPlayOrPause(boolean isPlaying);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            mIsSeek = true;
            // 在用户拖动seekbar的时候，设置控制UI显示为5S，防止拖动过程中被隐藏
            hideTopAndBottomDelayed();
            int targetPosition = (int) (((long) mDuration) * progress / seekBar.getMax());
            if (targetPosition > 0) {
                mHandler.removeMessages(MSG_MOVE_SEEKBAR_SEEKTO);
                Message msg = mHandler.obtainMessage(MSG_MOVE_SEEKBAR_SEEKTO, targetPosition);
                mHandler.sendMessageDelayed(msg, DELAY_500_MS);
            }
        }
    }

    /**
     * 延时隐藏底部top bar。在某些操作时，操作后，播放控制栏被延时隐藏时间被重置为5秒
     */
    private void hideTopAndBottomDelayed() {
        // Restarts the timer even outside full-screen; when it fires there, showTopAndBottom does
        // nothing.
        mHandler.removeMessages(MSG_HIDE_TOP_BOTTOM_VIEW);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_TOP_BOTTOM_VIEW, DELAY_5_S);
    }

    /**
     * All drag handling happens in onProgressChanged, so the start and stop tracking callbacks
     * have nothing to do.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * An inner class so its cases can call the view's methods directly; each message is wrapped in
     * try/catch, so an exception is printed and does not escape handleMessage.
     */
    final class MainHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_HIDE_TOP_BOTTOM_VIEW:
                        showTopAndBottom(false);
                        break;
                    case MSG_MOVE_SEEKBAR_SEEKTO: {
                        // obj is the Integer boxed by onProgressChanged when it built this
                        // message.
                        seekTo(((Integer) msg.obj).intValue());
                        break;
                    }
                    case MSG_SHOW_CENTER_VIEW: {
                        dealShowPlayStateMessage((CenterView.PlayState) msg.obj);
                        break;
                    }
                    case MSG_HIDE_CENTER_VIEW:
                        // 隐藏状态图标，暂停时恢复为暂停状态
                        if (mCenterView != null) {
                            mCenterView.setVisibility(View.GONE);
                            if (isPause()) {
                                mCenterView.setSeekPosition("");
                                mCenterView.showCurrentPlayState(CenterView.PlayState.PAUSING);
                            }
                        }
                        break;
                    case MSG_SET_BACKGROUND:
                        // Messages whose obj is not a String are skipped, and so are those
                        // arriving when there is no fetcher; otherwise the url is handed to
                        // mFetcher with the background view as the target.
                        if (msg.obj instanceof String) {
                            if (mFetcher != null) {
                                mFetcher.displayImage((String) msg.obj, mBgView);
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 返回播放器的解码器类型
     *
     * @return 解码器类型
     */
    public int getDecoder() {
        // The decoder type comes straight from the video view and is not cached here.
        return mVideoView.getDecoderType();
    }
}
