/*
 * Wraps a native download library behind a lazily created singleton and relays its events to one
 * OnMediaCachingCallback. The public control methods forward to native calls and return -1 when
 * the call throws an Exception. Events arrive through onServerEvent, which maps an event code to a
 * private forwarder that invokes the callback only when one is set. start also arms a five-minute
 * timeout per id. A prepared event cancels that timeout; if it fires first, the callback gets
 * onTimeOut. isSystemIdle combines the network and key-event queries into a single idle decision.
 */
package com.alvilin.mediacenter.server;

import android.os.Handler;
import android.os.Message;

import com.alvilin.backend.cache.VideoPlayerCacheManager;
import com.alvilin.common.util.LogUtil;

import java.util.HashSet;

public class DownloadServer {
    private static final String TAG = "DownloadServer";
    
    private static final int MSG_TIMEOUT = 0x2001;
    /**
     * Delay in milliseconds before a started id is reported as timed out: 300000 ms is 5 minutes.
     */
    private static final int DELAYED_TIMEOUT = 300000;
    
    public static final float FILE_TYPE_NONE = 100;
    public static final float FILE_TYPE_MP4 = 101;
    public static final float FILE_TYPE_LIVE_VIDEO = 102;
    public static final float FILE_TYPE_P2P = 103;
    public static final float FILE_TYPE_LIVE_TV = 104;
    
    /**
     * Result values of keyEvent that isSystemIdle compares against; only NOT_EXIST_KEY_EVENT (0)
     * can make it report idle.
     */
    public static final int NOT_EXIST_KEY_EVENT = 0;
    public static final int EXIST_KEY_EVENT = 1;
    
    /**
     * Event codes accepted by onServerEvent. ON_EXIT has no case there, so it is ignored like any
     * unknown code.
     */
    private static final int ON_ERROR                    = 0;
    private static final int ON_COMPLETED                = 1;
    private static final int ON_EXIT                    = 2;
    private static final int ON_BUFFERING_PERCENTAGE     = 3;
    private static final int ON_BUFFERING_RATE           = 4;
    private static final int ON_PREPARED                 = 5;
    private static final int ON_EMPTY_SPACE              = 6;
    private static final int ON_FILE_TYPE                = 7;
    private static final int ON_DOWNLOAD_FINISH                    = 8;
    
    private static DownloadServer sInstance;
    
    private OnMediaCachingCallback mCallback;
    
    static {
        System.loadLibrary("DownloadServer");
    }
    
    /**
     * Ids passed to start whose prepared event has not arrived yet; a fired timeout is reported
     * only for an id still in this set.
     */
    HashSet<String> mTimeoutId = new HashSet<String>();
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the singleton, so
     * timeout callbacks run on that thread.
     */
    Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TIMEOUT:
                    String id = (String) msg.obj;
                    LogUtil.info(TAG, "MSG_TIMEOUT : id = " + id);
                    // A timeout whose id was already removed by onPrepared, or that fires with no
                    // callback set, is only logged.
                    if (mTimeoutId.contains(id) && mCallback != null) {
                        mCallback.onTimeOut(id);
                    }
                    break;

                default:
                    break;
            }
        }
        
    };
    
    private DownloadServer() {
        LogUtil.info(TAG, "new MediaCachingServer-------");
    }
    
    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static DownloadServer getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadServer();
        }
        return sInstance;
    }
    
    /**
     * Maps a native event code to its forwarder. Only prepared and error drop param; the other
     * forwarders pass it to the callback as received.
     */
    public void onServerEvent(int eventType, String id, float param) {
        switch(eventType) {
        case ON_COMPLETED:
            onCompleted(id, param);
            break;
        case ON_BUFFERING_PERCENTAGE:
            onBufferingPercentage(id, param);
            break;
        case ON_BUFFERING_RATE:
            onBufferingRate(id, param);
            break;
        case ON_PREPARED:
            onPrepared(id);
            break;
        case ON_ERROR:
            onError(id);
            break;
        case ON_EMPTY_SPACE:
            onEmptySpace(id, param);
            break;
        case ON_FILE_TYPE:
            onFileType(id, param);
            break;
        case ON_DOWNLOAD_FINISH:
            onDownloadFinish(id, param);
            break;
        default:
            break;
        }
    }
    
    private void onDownloadFinish(String id, float param) {
        if (mCallback != null) {
            mCallback.onDownloadFinish(id, param);
        }
    }

    private void onEmptySpace(String id, float param) {
        if (mCallback != null) {
            mCallback.onEmptySpace(id, param);
        }
    }

    private void onFileType(String id, float param) {
        if (mCallback != null) {
            mCallback.onFileType(id, param);
        }
    }

    /**
     * Prepared is not forwarded to the callback. It drops the id from mTimeoutId and removes the
     * queued MSG_TIMEOUT for that id.
     */
    private void onPrepared(String id) {
        LogUtil.info(TAG, "onPrepared removeMessages MSG_TIMEOUT : id = " + id);
        // Handler matches the message object by reference, not by equals, so the id is interned to
        // get the same String instance that start stored in msg.obj. A non-interned copy would
        // leave the timeout queued.
        mHandler.removeMessages(MSG_TIMEOUT, id.intern());
        mTimeoutId.remove(id);
    }

    private void onBufferingPercentage(String id, float param) {
        if (mCallback != null) {
            mCallback.onBufferingPercentage(id, param);
        }
    }
    
    private void onBufferingRate(String id, float param) {
        if (mCallback != null) {
            mCallback.onBufferingRate(id, param);
        }
    }

    private void onCompleted(String id, float param) {
        if (mCallback != null) {
            mCallback.onCompleted(id, param);
        }
    }
    
    private void onError(String id) {
        if (mCallback != null) {
            mCallback.onError(id);
        }
    }

    /**
     * Returns the native result, or -1 if the native call throws an Exception.
     */
    public int create() {
        int ret = -1;
        try {
            ret = nativeCreate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    public int start(String id, String playUrl, String cachePath, int bitrate) {
        int ret = -1;
        try {
            // The timeout is queued and the id recorded before nativeStart runs, so the
            // five-minute window covers the whole native start. If nativeStart throws, -1 is
            // returned and the timeout stays queued.
            Message msg = mHandler.obtainMessage(MSG_TIMEOUT);
            // Interned so onPrepared can remove this exact message by reference.
            msg.obj = id.intern();
            LogUtil.info(TAG, "send MSG_TIMEOUT id = " + id);
            mHandler.sendMessageDelayed(msg, DELAYED_TIMEOUT);
            mTimeoutId.add(id);
            ret = nativeStart(id, playUrl, cachePath, bitrate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    public int stop() {
        int ret = -1;
        try {
            ret = nativeStop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    public int pause(String id) {
        int ret = -1;
        try {
            ret = nativePause(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    public int clear(String id) {
        int ret = -1;
        try {
            ret = nativeClear(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    public int resume(String id) {
        int ret = -1;
        try {
            ret = nativeResume(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    public int network(int duration) {
        int ret = -1;
        try {
            ret = nativeNetwork(duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    public int keyEvent(int duration) {
        int ret = -1;
        try {
            ret = nativeKeyEvent(duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    public void setOnMediaCachingCallback(OnMediaCachingCallback callback) {
        mCallback = callback;
    }
    
    protected native int nativeCreate();
    
    protected native int nativeStart(String id, String playUrl, String cachePath, int bitrate);
    
    protected native int nativeStop();
    
    protected native int nativePause(String id);
    
    protected native int nativeClear(String id);
    
    protected native int nativeResume(String id);
    
    protected native int nativeNetwork(int duration);
    
    protected native int nativeKeyEvent(int duration);

    /**
     * Returns true only when neither query returned -1, the key-event result is exactly
     * NOT_EXIST_KEY_EVENT, and either the network result is below WEBOX_CACHE_IDLE_NETWORK_SPEED
     * or isNotClear is true. For example, a key-event result of 1 gives false whatever the network
     * value is. A network result of -1 also gives false, even when isNotClear is true.
     */
    public boolean isSystemIdle(boolean isNotClear) {
        int networkIdleTime = network(VideoPlayerCacheManager.WEBOX_CACHE_IDLE_TIME);
        int keyEventIdleTime = keyEvent(VideoPlayerCacheManager.WEBOX_CACHE_IDLE_TIME);
        LogUtil.info(TAG, "isSystemIdle : networkSpeed = " + networkIdleTime
                + "; keyEvent = " + keyEventIdleTime + "; isStart = " + isNotClear
                + "; Settings.WEBOX_CACHE_IDLE_NETWORK_SPEED = " + VideoPlayerCacheManager.WEBOX_CACHE_IDLE_NETWORK_SPEED);
        if (networkIdleTime != -1 && keyEventIdleTime != -1
            && keyEventIdleTime == NOT_EXIST_KEY_EVENT
                && (networkIdleTime < VideoPlayerCacheManager.WEBOX_CACHE_IDLE_NETWORK_SPEED
                || isNotClear)) {
            return true;
        }
        return false;
    }
    
    /**
     * Receiver of all forwarded events. Every method except onTimeOut runs on the thread that
     * called onServerEvent; onTimeOut runs on mHandler's thread.
     */
    public static interface OnMediaCachingCallback {
        /**
         * On buffering percentage changed
         */
        void onBufferingPercentage(String id, float percentage);
        
        /**
         * On buffering rate changed
         */
        void onBufferingRate(String id, float rate);

        /**
         * On error
         */
        void onError(String id);
        
        void onEmptySpace(String id, float param);

        /**
         * Called when an id given to start has had no prepared event within DELAYED_TIMEOUT.
         */
        void onTimeOut(String id);
        
        void onFileType(String id, float param);
        
        void onCompleted(String id, float param);

        void onDownloadFinish(String id, float param);
    }

}
