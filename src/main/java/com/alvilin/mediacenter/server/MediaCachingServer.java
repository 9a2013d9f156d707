/*
 * Wraps a native caching engine as a lazily created singleton. Class loading loads the engine from
 * a plugin library file when one is available and falls back to a bundled library otherwise, then
 * starts a dedicated handler thread. mediaCachingPrepareAsync first stops earlier work, then sets
 * the source and headers, begins a native asynchronous prepare and schedules a fallback prepared
 * message after a timeout. Engine events reach onMediaServerEvent, are wrapped in MediaServerEvent
 * objects and are posted to mEventHandler. On that handler's thread they become OnCachingListener
 * calls. stopSync and destroy drop every queued event before calling into the engine.
 */
package com.alvilin.mediacenter.server;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.alvilin.common.Launcher;
import com.alvilin.common.util.LogUtil;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.plugincenter.PluginUtil;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;

public class MediaCachingServer {
    private static final String TAG = "MediaCachingServer";
    
    /**
     * Default prepare timeout in milliseconds, also used as the fallback value when reading the
     * configured timeout in createEnv.
     */
    private static final int PREPARE_TIMEOUT = 15000; //15s
    
    private static final int MSG_PREPARED = 1;
    private static final int MSG_ERROR = 2;
    private static final int MSG_PERCENTAGE = 3;
    private static final int MSG_RATE = 4;
    private static final int MSG_DIFFERENT_DATA = 5;
    private static final int MSG_SPACE_EMPTY = 6;
    private static final int MSG_DOWNLOAD_FINISH = 7;
    private static final int MSG_STATUS = 8;
    
    /**
     * mState starts at 0, becomes PREPARING in mediaCachingPrepareAsync and becomes PREPARED in
     * handlePrepared; no other code here changes it.
     */
    private static final int PREPARING = 1;
    private static final int PREPARED = 2;
    
    public static final int PLAYER_STATUS_START = 0;
    public static final int PLAYER_STATUS_PAUSE = 1;
    public static final int PLAYER_STATUS_SEEK = 2;
    
    private static MediaCachingServer instance;
    
    private int mState;
    
    private OnCachingListener mCachingListener;
    
    private int mCachingPercentage;
    
    private float mCachingRate;
    
    private String mPath;
    
    private static HandlerThread mMediaCachingThread;
    
    private int mPrepareTimeout = PREPARE_TIMEOUT;
    
    static {
        // Loads the plugin library only when getPluginSo returns an existing file. A null result,
        // a missing file, or any Exception or Error from System.load all fall back to
        // loadDefaultLibrary.
        File mediaCachingSO = PluginUtil.getPluginSo(Launcher.appContext, "media_caching_so");
        if (mediaCachingSO != null) {
            if (!mediaCachingSO.exists()) {
                loadDefaultLibrary();
            } else {
                try {
                    System.load(mediaCachingSO.getAbsolutePath());
                    LogUtil.launchVerbose(TAG, "load media caching so " + mediaCachingSO.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                    loadDefaultLibrary();
                } catch (Error e) {
                    e.printStackTrace();
                    loadDefaultLibrary();
                }
            }
        } else {
            loadDefaultLibrary();
        }
        // Started during class initialization because mEventHandler, an instance field, takes this
        // thread's Looper when each instance is constructed.
        mMediaCachingThread = new HandlerThread("MediaCachingThread");
        mMediaCachingThread.start();
    }

    /**
     * Instance field initializers, including mEventHandler, run before createEnv, so the handler
     * exists before any native call.
     */
    MediaCachingServer() {
        createEnv();
    }
    
   
    private static void loadDefaultLibrary() {
        // On non-ARM platforms no library is loaded here, so later native calls have no bundled
        // implementation.
        if (AbsMediaPlayer.isArmPlatform()) {
            System.loadLibrary("MediaServer");
            LogUtil.launchVerbose(TAG, "load local media caching so");
        }
    }



    /**
     * If the constructor throws an Exception, null is returned and the next call tries again. An
     * Error such as a failed native link is not caught and propagates.
     */
    public synchronized static MediaCachingServer getInstance() {
        if (instance == null) {
            try {
                instance = new MediaCachingServer();
            } catch (Exception e) {
                instance = null;
            }
        }
        return instance;
    }
    
    public void setOnCachingListener(OnCachingListener listener) {
        mCachingListener =  listener;
    }
    
    public void destroy() {
        destryEnv();
    }
    
    /**
     * Returns -1 if SetDataSource or PrepareAsync returns a negative value, otherwise 0. mState is
     * set to PREPARING before anything else so that the next prepared event is accepted. stopSync
     * clears every queued message, including an earlier fallback prepared message.
     */
    public int mediaCachingPrepareAsync(String path, int type, String data, int timeLength, JSONObject jb) {
        mState = PREPARING;
        stopSync();
        mEventHandler.removeMessages(MSG_PREPARED);
        int ret = SetDataSource(path, type, data, timeLength);
        if (ret < 0) {
            Log.d(TAG, "set data source failed");
            return -1;
        }
        setHeaders(jb);
        ret = PrepareAsync();
        if (ret < 0) {
            return -1;
        }
        mPath = path;
        // Fallback in case the engine never reports prepared. This message has a null obj, so
        // handlePrepared notifies the listener without calling Start.
        mEventHandler.sendEmptyMessageDelayed(MSG_PREPARED, mPrepareTimeout);
        return 0;
    }
    
    public int getPlayListType(){
        Log.v(TAG, "judge if play list");
        return isPlayList();
    }
    
    /**
     * Any Exception or Error from the native call is printed and swallowed.
     */
    public void setPlayStatus(int status,int offset){
        Log.d(TAG, "setPlayStatus  status = " + status + " Offset  = "+ offset);
        try {
            SetPlayStatus(status,offset);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Resets the cached values and drops all queued events, including a pending fallback prepared
     * message, before the native Stop. mState is left unchanged.
     */
    public void stopSync() {
        mPath = null;
        mCachingPercentage = 0;
        mCachingRate = 0;
        mEventHandler.removeCallbacksAndMessages(null);
        Stop();
    }
    
    
    /**
     * Sends each JSON key with its optString value as one header. A null object sends nothing, and
     * failures are swallowed so the prepare can continue.
     */
    private void setHeaders(JSONObject jb) {
        try {
            if (jb != null) {
                Iterator<String> it = jb.keys();
                if (it != null) {
                    while(it.hasNext()) {
                        String key = it.next();
                        String value = jb.optString(key);
                        SetHeader(key, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }
    
    


    private synchronized void createEnv() {
        // The timeout comes from AbsMediaPlayer with PREPARE_TIMEOUT (15000 ms) as the default. A
        // failed Create is only logged, and the instance is still returned.
        mPrepareTimeout = AbsMediaPlayer.getPlayerTimeoutFromUmeng("caching_server_prepare_timeout", PREPARE_TIMEOUT);
        Log.v(TAG, "prepare timeout: " + mPrepareTimeout);
        int ret = Create();
        if (ret < 0) {
            Log.v(TAG, "create mediaserver failed");
        }
    }
    
    private synchronized void destryEnv() {
        mPath = null;
        mEventHandler.removeCallbacksAndMessages(null);
        Release();
    }
    
    private void updateProgress(int progress) {
        if (mCachingListener != null) {
            mCachingListener.onCachingProgressUpdate(progress);
        }
    }
    
    private void updateCachingRate(float bytesPerSecond) {
        if (mCachingListener != null) {
            mCachingListener.onCachingRateUpdate(bytesPerSecond);
        }
    }
    
    private void handlePrepared(MediaServerEvent event) {
        // Only the first prepared event after each mediaCachingPrepareAsync takes effect. A later
        // engine event or a fallback message is ignored until the next prepare resets mState.
        if (mState == PREPARED) {
            Log.v(TAG, "media caching already prepared, ignore PREPARED message");
            return;
        }
        // Cancels the fallback, so an engine-reported prepare produces one listener call.
        mEventHandler.removeMessages(MSG_PREPARED);
        if (event != null) {
            // Start is called only for a real engine event whose intValue is zero or more. The
            // fallback path (null event) and negative results skip it but still notify the
            // listener.
            if (event.intValue >= 0) {
                Start();
            }
        }
        if (mCachingListener != null) {
            Log.v(TAG, "media caching prepared, real url: "+GetPlayingUrl());
            mCachingListener.onCachingPrepared(GetPlayingUrl());
        }
        mState = PREPARED;
    }
    
    private void handleError(MediaServerEvent event) {
        
    }
    
    private void handlePercentageChange(MediaServerEvent event) {
        // Negative percentages are ignored, so the last valid value is kept.
        if (event.intValue >= 0) {
            mCachingPercentage = event.intValue;
            updateProgress(mCachingPercentage);
        }
    }
    
    private void handleRateChange(MediaServerEvent event) {
        if (event.floatValue >= 0) {
            // The engine value is scaled by 1024 before it reaches the listener; for example 2.5
            // becomes 2560.
            mCachingRate = event.floatValue * 1024; 
            updateCachingRate(mCachingRate);
        }
    }
    
    private void handleDifferentData(MediaServerEvent event) {
        if (mCachingListener != null) {
            mCachingListener.onCachingDifferentData();
        }
    }
    
    private void handleSpaceEmpty(MediaServerEvent event) {
        if (mCachingListener != null) {
            mCachingListener.onCachingSpaceEmpty();
        }
    }
    
    protected void handleDownloadFinish(MediaServerEvent event) {
        if (mCachingListener != null) {
            mCachingListener.onCachingDownloadFinish();
        }
    }

    protected void handleStatus(MediaServerEvent event) {
        if (mCachingListener != null) {
            // floatValue is truncated to int; for example 3.9 becomes 3.
            mCachingListener.onCachingStatus(event.intValue, (int) event.floatValue);
        }
    }

    /**
     * Runs on MediaCachingThread, so every listener callback arrives on that thread and not on the
     * caller's thread.
     */
    private Handler mEventHandler = new Handler(mMediaCachingThread.getLooper()) {

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "==================== handle event: " + msg.what);
            switch (msg.what) {
            case MSG_PREPARED:
                handlePrepared((MediaServerEvent)msg.obj);
                break;
            case MSG_ERROR:
                handleError((MediaServerEvent)msg.obj);
                break;
            case MSG_PERCENTAGE:
                handlePercentageChange((MediaServerEvent)msg.obj);
                break;
            case MSG_RATE:
                handleRateChange((MediaServerEvent)msg.obj);
                break;
            case MSG_DIFFERENT_DATA:
                handleDifferentData((MediaServerEvent) msg.obj);
                break;
            case MSG_SPACE_EMPTY:
                handleSpaceEmpty((MediaServerEvent) msg.obj);
                break;
            case MSG_DOWNLOAD_FINISH:
                handleDownloadFinish((MediaServerEvent) msg.obj);
                break;
            case MSG_STATUS:
                handleStatus((MediaServerEvent) msg.obj);
                break;
            default:
            }
        }
    };

    /**
     * Queues the event for immediate handling; each call wraps its values in a new
     * MediaServerEvent.
     */
    private void dispatchMessage(int type, int event, int intValue, float floatValue) {
        Message m = Message.obtain();
        m.what = type;
        MediaServerEvent serverEvent = new MediaServerEvent(event, intValue, floatValue);
        m.obj = serverEvent;
        mEventHandler.sendMessage(m);
    }
    
    /**
     * Drops the event if a message of the same type is still queued. With the 2000 ms delay used
     * for empty space, a burst of such events within two seconds yields one callback carrying the
     * first event's values.
     */
    private void dispatchMessage(int type, int event, int intValue, float floatValue, int delayTime) {
        if (mEventHandler.hasMessages(type)) {
            Log.v(TAG, "===== dispatchMessage hasMessages true what : " + type);
            return;
        }
        Message m = Message.obtain();
        m.what = type;
        MediaServerEvent serverEvent = new MediaServerEvent(event, intValue, floatValue);
        m.obj = serverEvent;
        mEventHandler.sendMessageDelayed(m, delayTime);
    }

    /**
     * Codes match those passed to onMediaServerEvent. The fields default to -1 until the
     * constructor sets them.
     */
    private class MediaServerEvent {
        public static final int CachingOnError = 0x00;
        public static final int CachingOnPrepared = 0x01;
        public static final int CachingOnCompleted = 0x02;
        public static final int CachingPercentage = 0x03;
        public static final int CachingRate = 0x04;
        public static final int CachingDifferentData = 0x05;
        public static final int CachingSpaceEmpty = 0x06;
        public static final int CachingDownloadFinish = 0x07;
        public static final int CachingStatus = 0x08;

        public int eventType = -1;
        public int intValue = -1;
        public float floatValue = -1;

        public MediaServerEvent(int event, int intV, float floatV) {
            eventType = event;
            intValue = intV;
            floatValue = floatV;
        }
    }

    /**
     * Translates an engine event code into a handler message. CachingOnCompleted and unknown codes
     * fall through to the empty default and are dropped.
     */
    private void onMediaServerEvent(int eventType, int intVar, float floatVar) {
        Log.i(TAG, "===== onMediaServerEvent");
        switch (eventType) {
        case MediaServerEvent.CachingOnError:
            Log.v(TAG, "===== OnError: error = " + intVar);
            dispatchMessage(MSG_ERROR, eventType, intVar, floatVar);
            break;
        case MediaServerEvent.CachingOnPrepared:
            Log.v(TAG, "===== OnPrepared ");
            dispatchMessage(MSG_PREPARED, eventType, intVar, floatVar);
            break;

        case MediaServerEvent.CachingPercentage:
            Log.v(TAG, "===== OnBufferingPercentageUpdate: " + intVar);
            dispatchMessage(MSG_PERCENTAGE, eventType, intVar, floatVar);
            break;

        case MediaServerEvent.CachingRate:
            Log.v(TAG, "===== OnBufferingRateUpdate: " + floatVar);
            dispatchMessage(MSG_RATE, eventType, intVar, floatVar);
            break;
        case MediaServerEvent.CachingDifferentData:
            Log.v(TAG, "===== OnDifferentData: ");
            dispatchMessage(MSG_DIFFERENT_DATA, eventType, intVar, floatVar);
            break;
        case MediaServerEvent.CachingSpaceEmpty:
            Log.v(TAG, "===== OnSpaceEmpty: ");
            dispatchMessage(MSG_SPACE_EMPTY, eventType, intVar, floatVar, 2000);
            break;
        case MediaServerEvent.CachingDownloadFinish:
            Log.v(TAG, "===== OnDownloadFinish: ");
            dispatchMessage(MSG_DOWNLOAD_FINISH, eventType, intVar, floatVar);
            break;
        case MediaServerEvent.CachingStatus:
            Log.v(TAG, "===== OnDownloadFinish: ");
            dispatchMessage(MSG_STATUS, eventType, intVar, floatVar);
            break;
        default:
        }
    }

    private native int Create();

    private native int Release();
    
    private native int GetBufferingPercentage();

    private native int GetBufferingRate();

    private native int SetDataSource(String path, int type, String data, int timeLength);
    
    private native void SetHeader(String key, String value);
    
    private native int PrepareAsync();
    
    /**
     * Its result is the url handed to onCachingPrepared.
     */
    private native String GetPlayingUrl();

    private native int isPlayList();
    
    private native int Start();
    
    private native int Stop();
    
    private native void SetPlayStatus(int status,int offset);

    /**
     * Implementations are called on MediaCachingThread.
     */
    public static interface OnCachingListener {
        void onCachingProgressUpdate(int progress);

        void onCachingRateUpdate(float bytesPerSecond);

        void onCachingPrepared(String url);
        
        void onCachingDifferentData();
        
        void onCachingSpaceEmpty();

        void onCachingDownloadFinish();

        void onCachingStatus(int msg, int value);
    }
}
