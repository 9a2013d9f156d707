package com.alvilin.mediacenter.player;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.view.SurfaceHolder;

import com.alvilin.common.config.AppSettings;
import com.alvilin.launcher.util.LauncherSettings;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * 播放器基类：各解码器的统一接口，以及按设备型号和CPU判断的播放能力。
 * 硬解由系统播放器 DefMediaPlayer 承担；软解由软解引擎 SoftMediaPlayer 承担（有此类时）。
 */
public abstract class AbsMediaPlayer {

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(AbsMediaPlayer mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(AbsMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(AbsMediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(AbsMediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(AbsMediaPlayer mp);
    }

    public interface OnProgressUpdateListener {
        void onProgressUpdate(AbsMediaPlayer mp, int position, int duration);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(AbsMediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChangedListener(AbsMediaPlayer mp, int width, int height);
    }

    private static String sCpuInfo;

    private static final String SOFT_PLAYER_CLASS = "com.alvilin.mediacenter.player.SoftMediaPlayer";

    /**
     * @param decoderType 0 软解, 1 硬解
     */
    public static AbsMediaPlayer getMediaPlayer(int decoderType) {
        if (decoderType == 0 && isSupportSoftDecode()) {
            try {
                return (AbsMediaPlayer) Class.forName(SOFT_PLAYER_CLASS).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new DefMediaPlayer();
    }

    /** 型号是否在逗号分隔的列表中（"all" 表示全部），比较时忽略大小写，列表项为型号前缀。 */
    public static boolean findFeature(String models) {
        if (models == null) {
            return false;
        }
        String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase(Locale.US);
        for (String item : models.split(",")) {
            String name = item.trim().toLowerCase(Locale.US);
            if (name.length() == 0) {
                continue;
            }
            if ("all".equals(name) || model.startsWith(name)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isWeboxDevice() {
        return findFeature(AppSettings.weboxDeviceName);
    }

    /** 软解需要软解引擎。 */
    public static boolean isSupportSoftDecode() {
        try {
            Class.forName(SOFT_PLAYER_CLASS);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isDefaultUseHardwareDecode() {
        return findFeature(AppSettings.hardwareDecodeDevices);
    }

    public static boolean isSupportCurrentPosition() {
        return findFeature(AppSettings.currentPositionDevices);
    }

    public static boolean isUseSystemVolume() {
        return findFeature(AppSettings.volumeShieldDevices);
    }

    public static boolean isDelayVideoOutput() {
        return findFeature(AppSettings.delayVideoOutputDevices);
    }

    public static boolean isShieldP2P() {
        return findFeature(AppSettings.p2pShieldDevices);
    }

    /** 缓存服务的本地库只在ARM上加载（见 MediaCachingServer）。 */
    public static boolean isSupportVideoCaching(Context context) {
        return isArmPlatform() && findFeature(AppSettings.videoCachingDevices);
    }

    public static boolean isOpenVideoCaching(Context context) {
        return LauncherSettings.getSupportVideoCaching(context) == 1;
    }

    public static boolean isSupportTvCaching(Context context) {
        return isArmPlatform() && findFeature(AppSettings.tvCachingDevices);
    }

    public static boolean isOpenTvCaching(Context context) {
        return LauncherSettings.getSupportTvCaching(context) == 1;
    }

    public static boolean isArmPlatform() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.US);
        return arch.startsWith("arm") || arch.startsWith("aarch64");
    }

    public static boolean isX86Platform() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.US);
        return arch.contains("86") || arch.equals("amd64");
    }

    public static boolean hasNEON() {
        String info = getCpuInfo();
        return info.contains("neon") || info.contains("asimd");
    }

    public static boolean isHisiPlatform() {
        return getCpuInfo().contains("hi37") || Build.HARDWARE.toLowerCase(Locale.US).startsWith("bigfish");
    }

    /**
     * 在线参数 player_timeout_config（JSON对象）中的超时或次数，缺省时为 defaultTimeout。
     */
    public static int getPlayerTimeoutFromUmeng(String key, int defaultTimeout) {
        try {
            return new JSONObject(AppSettings.playerTimeoutConfig).optInt(key, defaultTimeout);
        } catch (Exception e) {
            return defaultTimeout;
        }
    }

    private static synchronized String getCpuInfo() {
        if (sCpuInfo == null) {
            StringBuilder sb = new StringBuilder();
            try {
                FileInputStream in = new FileInputStream("/proc/cpuinfo");
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    sb.append(new String(buf, 0, n));
                }
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            sCpuInfo = sb.toString().toLowerCase(Locale.US);
        }
        return sCpuInfo;
    }

    /**
     * @param offset 起播位置（毫秒），-1 为从头
     */
    public abstract void setDataSource(String path, int offset) throws IOException;

    /**
     * @param delay 视频输出延迟（毫秒）
     */
    public abstract void setDataSource(String path, int offset, int delay) throws IOException;

    public abstract void setDisplay(SurfaceHolder holder);

    /**
     * @param format 软解输出的像素格式
     */
    public abstract void setDisplay(SurfaceHolder holder, int format);

    public abstract void prepareAsync();

    public abstract void start();

    public abstract void pause();

    public abstract void seekTo(int msec);

    public abstract void release();

    public abstract boolean isPlaying();

    public abstract int getCurrentPosition();

    public abstract int getDuration();

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    public abstract float getFrameRate();

    public abstract void setScreenOnWhilePlaying(boolean screenOn);

    public abstract void invoke(Parcel request, Parcel reply);

    public abstract void setOnPreparedListener(OnPreparedListener listener);

    public abstract void setOnErrorListener(OnErrorListener listener);

    public abstract void setOnInfoListener(OnInfoListener listener);

    public abstract void setOnCompletionListener(OnCompletionListener listener);

    public abstract void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    public abstract void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    public abstract void setOnSeekCompleteListener(OnSeekCompleteListener listener);
}
