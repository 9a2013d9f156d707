/*
 * Defines the contract every video player implementation must meet. PlayerFactory builds
 * subclasses by reflection through a single-Context constructor and hands them back as this type.
 * Callers supply data through setDataSource and setHeaders, register MediaPlayer listeners and the
 * nested callback interfaces, and drive playback with start, pause, seekTo and stop. The shared
 * constants give integer codes for player state, loading display, surface ratio and errors, along
 * with keys for reporting. A few concrete methods forward to host utilities such as
 * AbsMediaPlayer, SystemUtil, LogUtil and StringUtil.
 */
package com.alvilin.plugincenter.livevideo.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.mediacenter.server.MediaCachingServer;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONObject;

public abstract class AbstractVideoPlayer {
    //videoplayer 状态
    public static final int STATE_ERROR             = -1;
    /**
     * STATE_ERROR is the only negative state code; the other states run from 0 to 5 in declaration
     * order.
     */
    public static final int STATE_IDLE              = 0;
    public static final int STATE_PREPARING         = 1;
    public static final int STATE_PREPARED          = 2;
    public static final int STATE_PLAYING           = 3;
    public static final int STATE_PAUSED            = 4;
    public static final int STATE_COMPLETE          = 5;

    /**
     * These five codes are distinct negative values from -1 to -5, but they are not declared in
     * numeric order: -4 comes before -3.
     */
    public static final int SHOW_LOADING = -1;
    public static final int HIDE_LOADING = -2;
    public static final int HIDE_PROGESS_TEXT = -4;
    public static final int CALCULATE_DOWNLOAD_SPEED = -3;
    public static final int NOT_CALCULATE_DOWNLOAD_SPEED = -5;

    public static final int LETV_HEIGHT = 672;
    public static final int STAND_HEIGHT = 720;

    public static final int MAX_BLOCK_COUNT = 12;
    public static final int SHOW_BUFFERING_THRESHOLD = 3;
    public static final int THRESHOLD = 5 * 60 * 1000;

    //全屏
    public static final int SURFACE_FULL = 0;
    //自动
    public static final int SURFACE_AUTO = 1;
    //原始比例
    public static final int SURFACE_ORIG = 2;
    //4:3画面比例
    public static final int SURFACE_4_3  = 3;
    //16:9画面比例
    public static final int SURFACE_16_9 = 4;

    public static final int TIME_OUT = 15000;

    //播放错误原因
    public static final int ERROR_URL_NOT_AVAILABLE     = -2002;
    /**
     * The error codes span -2001 to -2004, and ERROR_UNKNOWN is -2001 even though it is declared
     * third.
     */
    public static final int ERROR_NO_DISPLAY            = -2004;
    public static final int ERROR_UNKNOWN               = -2001;
    public static final int ERROR_TIME_OUT              = -2003;

    //播放器类型
    public static final int DEFAULT_MEDIA_PLAYER = 1;

    // 数据上报相关key 和value
    public static final String SESSION_VIDEO_PLAY= "video_play";
    public static final String KEY_SESSION_TYPE = "session_type";
    public static final String KEY_TIME_STAMP = "time_stamp";
    public static final String KEY_EVENT_TYPE = "event_type";
    public static final String EVENT_PAUSE =  "pause";
    public static final String EVENT_CONTINUE =  "continue";
    public static final String EVENT_STUCK_START = "stuck_start";

    /**
     * The constructor ignores its Context, but subclasses still need a public constructor taking
     * exactly one Context, because PlayerFactory looks that constructor up by reflection.
     */
    public AbstractVideoPlayer(Context context) {}

    /**
     * Playback input arrives as JSON objects rather than a URI, so each implementation decides how
     * to read the fields.
     */
    public abstract void setDataSource(JSONObject dataSource);
    public abstract void setHeaders(JSONObject headers);
    public abstract View getVideoView();
    public abstract void start();
    public abstract void stop();
    public abstract boolean isPlaying();
    public abstract boolean isInPlaybackState();
    public abstract boolean isAdPlaying();
    public abstract boolean isPaused();
    public abstract void pause();
    public abstract void realse();
    public abstract void setVisibility(int vis);
    public abstract void seekTo(int value);
    public abstract void setHistoryPlayPostion(int position);
    public abstract int getDecoderType();
    public abstract void setOnCachingListener(MediaCachingServer.OnCachingListener olc);
    public abstract void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);
    public abstract void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);
    public abstract void setOnErrorListener(MediaPlayer.OnErrorListener listener);
    public abstract void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener);
    public abstract void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener);
    public abstract void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener);
    public abstract void setOnInfoListener(MediaPlayer.OnInfoListener listener);
    public abstract void setOnPositionChangeListener(OnPositionChangeListener listener);
    public abstract void setOnPreAdPreparedListener(OnPreAdPreparedListener listener);
    public abstract void setOnAdChangeCallback(OnAdChangeCallback callback);
    public abstract void setOnStateChangeCallback(OnStateChangeCallback callback);
    public abstract long getCurrentPosition();
    public abstract long getDuration();
    public abstract void setRatio(int ratio);
    public abstract void setDecoderType(int type);
    public abstract void onActivityStop(Activity activity);
    public abstract void onActivityResume(Activity activity);
    public abstract void setIsSkipHeaderAndTailer(boolean skipHeaderAndTailer);
    public abstract void setOnSkipVideoHeaderAndTailerListener (OnSkipVideoHeaderAndTailerListener listener);
    public abstract void onAttachedToVideo(Activity activity);
    public abstract void onDetachedFromVideo(Activity activity);
    public abstract void setVideoHeaderAndTailer(long header, long tailer);
    public abstract long getVideoHeader();
    public abstract long getVideoTailer();
    public abstract float getFrameRate();

    /**
     * Callback interfaces for events that MediaPlayer listeners do not cover. Implementations
     * receive them through the matching set methods above.
     */
    public interface OnPreAdPreparedListener{
        public void onPreAdPrepared (Object adInfo);
    }

    public interface OnAdChangeCallback{
        public void adTimeChanged(int totalDuration);
    }

    public interface OnPositionChangeListener{
        public void onPositionChanged (int currentPosition, int totalDuration);
    }

    public interface OnSkipVideoHeaderAndTailerListener{
        public void onPlayToTailer(long tailer);
        public void onSeekToHeader (long header);
    }

    /**
     * Forwards to the static AbsMediaPlayer check, so subclasses can reach it through this type.
     */
    public boolean isWeboxDevice(){
        return AbsMediaPlayer.isWeboxDevice();
    }

    /**
     * Passes both arguments unchanged to AbsMediaPlayer, which decides when defaultTimeout is
     * returned.
     */
    public int getPlayerTimeoutFromUmeng(String timeoutParam, int defaultTimeout){
        return AbsMediaPlayer.getPlayerTimeoutFromUmeng(timeoutParam, defaultTimeout);
    }

    /**
     * Delegates to SystemUtil.getServerTimeMillis rather than System.currentTimeMillis, so
     * timestamps such as KEY_TIME_STAMP values use that clock.
     */
    public long getCurrentTimeMillis(){
        return SystemUtil.getServerTimeMillis();
    }

    /**
     * Logs at verbose level through LogUtil.launchVerbose.
     */
    public void printLog(String tag, String msg){
        LogUtil.launchVerbose(tag, msg);
    }

    /**
     * Static, and lets FileNotFoundException and IOException from StringUtil reach the caller
     * instead of catching them.
     */
    public static String getStringFromFile(String filePath) throws FileNotFoundException, IOException{
        return StringUtil.readFileFromPath(filePath);
    }

}
