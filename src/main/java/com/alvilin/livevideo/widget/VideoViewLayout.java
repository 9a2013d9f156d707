/*
 * Hosts one video player view at a time, choosing the player for each source by its
 * episode_parse_method and caching one player per method. Setters store listeners and playback
 * settings in fields and also pass them to the current player. initVideoPlayer reapplies all of
 * them to the player that setVideoUri picks, so values set before the first source or before a
 * player switch carry over. Controls and queries delegate to mCurrPlayer and return fixed defaults
 * until setVideoUri has run.
 */
package com.alvilin.livevideo.widget;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.alvilin.common.api.impl.types.Sources;
import com.alvilin.common.util.LogUtil;
import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.mediacenter.server.MediaCachingServer;
import com.alvilin.plugincenter.livevideo.videoplayer.AbstractVideoPlayer;
import com.alvilin.plugincenter.livevideo.videoplayer.PlayerFactory;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;

public class VideoViewLayout  extends FrameLayout {
    private final static String TAG = "VideoViewLayout";
    private LayoutParams mLayoutParams;

    private Activity mActivity;
    private AbstractVideoPlayer mCurrPlayer;
    /**
     * Players stay cached after a switch so that later sources with the same parse method reuse
     * them; release walks this map.
     */
    private HashMap<Integer, AbstractVideoPlayer> mPlayerList = new HashMap<Integer, AbstractVideoPlayer>();

    private MediaPlayer.OnPreparedListener mPreparedListener;
    private AbstractVideoPlayer.OnPreAdPreparedListener mPreAdPreparedListener;
    private MediaPlayer.OnCompletionListener mCompletionListener;
    private MediaPlayer.OnSeekCompleteListener mSeekCompletionListener;
    private AbstractVideoPlayer.OnAdChangeCallback mAdChangeCallback;
    private AbstractVideoPlayer.OnPositionChangeListener mPositionChangeListener;
    private MediaPlayer.OnBufferingUpdateListener mBufferingListener;
    private MediaPlayer.OnErrorListener mErrorListener;
    private AbstractVideoPlayer.OnSkipVideoHeaderAndTailerListener mSkipHeaderAndTailerListener;
    private MediaCachingServer.OnCachingListener mCachingListener;
    private long mCurrVideoHeader = 0;
    private long mCurrVideoTailer = 0;
    private boolean mIsSkipHeaderAndTailer = false;

    private int mDecoder;
    private int mRatio;
    private int mOffset;

    private OnStateChangeCallback mStateChangeCallback;

    public VideoViewLayout(Context context) {
        super(context);
        init(context);
    }

    public VideoViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The plain VideoView is only a placeholder until setVideoUri replaces it. mLayoutParams is
     * shared by every player view created later.
     */
    private void init(Context context) {
        mLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mLayoutParams.gravity = Gravity.CENTER;
        
        VideoView videoView = new VideoView(context);
        videoView.setLayoutParams(mLayoutParams);
        addView(videoView);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        removeAllViewsInLayout();
        super.onDetachedFromWindow();
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mPreparedListener = l;
    }

    public void setOnPreAdPreparedListener(AbstractVideoPlayer.OnPreAdPreparedListener l) {
        mPreAdPreparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mCompletionListener = l;
    }

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l) {
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
        mSeekCompletionListener = l;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        mBufferingListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mErrorListener = l;
    }

    public void setOnCachingListener(MediaCachingServer.OnCachingListener l) {
        mCachingListener = l;
    }

    public void setOnStateChangeCallback(OnStateChangeCallback l) {
        mStateChangeCallback = l;
    }

    public void setOnSkipVideoHeaderAndTailerListener(AbstractVideoPlayer.OnSkipVideoHeaderAndTailerListener l) {
        mSkipHeaderAndTailerListener = l;
    }

    /**
     * Without a player this returns 0, not the stored mCurrVideoHeader.
     */
    public long getVideoHeader() {
        return mCurrPlayer != null ? mCurrPlayer.getVideoHeader() : 0;
    }

    /**
     * The player's tailer value is narrowed to int by the cast.
     */
    public int getVideoTailer() {
        if (mCurrPlayer != null) {
            return (int) mCurrPlayer.getVideoTailer();
        }
        return 0;
    }

    /**
     * Stored so that players picked later receive the value through initVideoPlayer.
     */
    public void setIsSkipHeaderAndTailer(boolean flag) {
        mIsSkipHeaderAndTailer = flag;
        if (mCurrPlayer != null) {
            mCurrPlayer.setIsSkipHeaderAndTailer(flag);
        }
    }

    public void setVideoHeaderAndTailer(long headerTime, long tailerTime) {
        mCurrVideoHeader = headerTime;
        mCurrVideoTailer = tailerTime;
        LogUtil.launchVerbose(TAG, "video Header :" + mCurrVideoHeader + " video tailer:" + mCurrVideoTailer);
        if (mCurrPlayer != null) {
            mCurrPlayer.setVideoHeaderAndTailer(headerTime, tailerTime);
        }
    }

    public void start() {
        if (mCurrPlayer != null) {
            mCurrPlayer.start();
        }
    }

    public void pause() {
        if (mCurrPlayer != null) {
            mCurrPlayer.pause();
        }
    }

    public void seekTo(int msec) {
        if (mCurrPlayer != null) {
            mCurrPlayer.seekTo(msec);
        }
    }

    public void stop() {
        if (mCurrPlayer != null) {
            mCurrPlayer.stop();
        }
    }

    public void setDecoderType(int type) {
        mDecoder = type;
        if (mCurrPlayer != null) {
            mCurrPlayer.setDecoderType(type);
        }
    }

    public void setRatio(int type) {
        mRatio = type;
        if (mCurrPlayer != null) {
            mCurrPlayer.setRatio(type);
        }
    }

    public void setHistoryPlayPostion(int offset) {
        mOffset = offset;
        if (mCurrPlayer != null) {
            mCurrPlayer.setHistoryPlayPostion(offset);
        }
    }

    public boolean isPaused() {
        return mCurrPlayer != null ? mCurrPlayer.isPaused() : false;
    }

    public boolean isPlaying() {
        return mCurrPlayer != null ? mCurrPlayer.isPlaying() : false;
    }

    public boolean isAdPlaying() {
        return mCurrPlayer != null ? mCurrPlayer.isAdPlaying() : false;
    }

    /**
     * Unlike the other getters, this falls back to the stored decoder type when there is no
     * player.
     */
    public int getDecoderType() {
        return mCurrPlayer != null ? mCurrPlayer.getDecoderType() : mDecoder;
    }

    public long getDuration() {
        return mCurrPlayer != null ? mCurrPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return mCurrPlayer != null ? mCurrPlayer.getCurrentPosition() : 0;
    }

    public boolean isInPlaybackState() {
        return mCurrPlayer != null ? mCurrPlayer.isInPlaybackState() : false;
    }

    public void setVideoViewVisibility(int visibility) {
        if (mCurrPlayer != null) {
            mCurrPlayer.setVisibility(visibility);
        }
    }

    /**
     * Returns -1.0f when no player has been chosen.
     */
    public float getFrameRate() {
        return mCurrPlayer != null ? mCurrPlayer.getFrameRate() : -1.0f;
    }

    /**
     * Removes the views and calls realse on every cached player, including the current one.
     */
    public void release() {
        removeAllViewsInLayout();
        Collection<AbstractVideoPlayer> players = mPlayerList.values();
        for (AbstractVideoPlayer p : players) {
            p.realse();
        }
    }

    /**
     * Must be set before setVideoUri, which passes this activity to the attach and detach hooks.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void onActivityResume(Activity activity) {
        if (mCurrPlayer != null) {
            mCurrPlayer.onActivityResume(activity);
        }
    }

    public void onActivityStop(Activity activity) {
        if (mCurrPlayer != null) {
            mCurrPlayer.onActivityStop(activity);
        }
    }

    public void setHeaders(JSONObject headers) {
        if (mCurrPlayer != null) {
            mCurrPlayer.setHeaders(headers);
        }
    }

    /**
     * Steps in order: pick or create the player, reapply the stored settings, stop the current
     * player (even if it will be reused), and swap views and activity hooks only when the player
     * changes. On the first call mCurrPlayer is null, so the swap branch runs and mCurrPlayer is
     * non-null when setDataSource is reached. currSource must not be null.
     */
    public void setVideoUri(String episodeName, Sources currSource, int currSelectSource) {
        AbstractVideoPlayer player = getVideoPlayer(currSource);
        initVideoPlayer(player);
        if (mCurrPlayer != null) {
            mCurrPlayer.stop();
        }
        if (!player.equals(mCurrPlayer)) {
            if (mCurrPlayer != null) {
                mCurrPlayer.onDetachedFromVideo(mActivity);
            }
            player.onAttachedToVideo(mActivity);
            // Drops the placeholder or the previous player's view so that only one video view
            // stays attached.
            removeAllViewsInLayout();
            addView(player.getVideoView());
            mCurrPlayer = player;
        }
        // The source builds the request for the given episode name and selected index.
        JSONObject videoSource = currSource.getVideoSource(episodeName, currSelectSource);
        mCurrPlayer.setDataSource(videoSource);
    }

    public void setOnAdChangeCallback(AbstractVideoPlayer.OnAdChangeCallback l) {
        mAdChangeCallback = l;
    }

    public void setOnPositionChangeListener(AbstractVideoPlayer.OnPositionChangeListener l) {
        mPositionChangeListener = l;
    }

    /**
     * On a cache miss, creates the player through PlayerFactory and gives its view the shared
     * centred MATCH_PARENT params.
     */
    private AbstractVideoPlayer getVideoPlayer(Sources source) {
        AbstractVideoPlayer videoPlayer = null;
        if (mPlayerList.containsKey(source.episode_parse_method)) {
            videoPlayer = mPlayerList.get(source.episode_parse_method);
        } else {
            videoPlayer = PlayerFactory.createPlayer(getContext(), source.episode_parse_method);
            videoPlayer.getVideoView().setLayoutParams(mLayoutParams);
            mPlayerList.put(source.episode_parse_method, videoPlayer);
        }

        return videoPlayer;
    }

    /**
     * Every stored listener and setting is applied again here, including the history offset, so
     * that a reused player gets the latest values.
     */
    private void initVideoPlayer(AbstractVideoPlayer player) {
        player.setOnPreparedListener(mPreparedListener);
        player.setOnPreAdPreparedListener(mPreAdPreparedListener);
        player.setOnCompletionListener(mCompletionListener);
        player.setOnSeekCompleteListener(mSeekCompletionListener);
        player.setOnAdChangeCallback(mAdChangeCallback);
        player.setOnPositionChangeListener(mPositionChangeListener);
        player.setOnBufferingUpdateListener(mBufferingListener);
        player.setOnErrorListener(mErrorListener);
        player.setOnCachingListener(mCachingListener);
        player.setOnSkipVideoHeaderAndTailerListener(mSkipHeaderAndTailerListener);
        player.setIsSkipHeaderAndTailer(mIsSkipHeaderAndTailer);
        player.setOnStateChangeCallback(mStateChangeCallback);
        player.setVideoHeaderAndTailer(mCurrVideoHeader, mCurrVideoTailer);
        player.setDecoderType(mDecoder);
        player.setRatio(mRatio);
        player.setHistoryPlayPostion(mOffset);
    }
}
