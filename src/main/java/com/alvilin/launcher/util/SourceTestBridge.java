/*
 * Measures a video source's speed through a native library loaded when the class initializes.
 * startTest posts a resolve message to a background handler, which turns the page URL into a
 * stream address, reusing a static cache for up to an hour of server time. It then posts a second
 * message that runs the native test and passes the result and the caller's id to the callback.
 * release stops the test and shuts the thread down.
 */
package com.alvilin.launcher.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;

import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.plugincenter.parsers.ParserManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 源的测速类，用于测试当前源的速度以确定源的质量。
 */
public final class SourceTestBridge {
    static {
        System.loadLibrary("predec");
    }

    public SourceTestBridge(Context context) {
        // The field is still unset while the constructor runs, so each instance starts its own
        // thread.
        if(handlerThread == null) {
            handlerThread = new HandlerThread("source_test_thread");
            handlerThread.start();
        }
        handler = new TestHandler(handlerThread.getLooper());
        this.context = context;
    }

    /** 开始测试 */
    public final void startTest(TestCallback callback, String url, int id) {
        // Only one callback is kept; it is read when the test runs, so a later call redirects
        // results of earlier pending ids too.
        this.listener = callback;
        postMessage(HANDLE_RESULT, url, id);
    }

    /** 获得测速结果 */
    public final double getBitrate() {
        return nativeGetBitrateResult();
    }

    /** 中止测试 */
    public final int stopTest() {
        return nativeStopTest();
    }

    public final void release() {
        // Once handler is null, postMessage does nothing, so startTest after release never reaches
        // the callback.
        nativeStopTest();
        if(handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * 给自己发消息
     * @param type 消息的type
     * @param url 待解析的url或解析后的地址
     * @param id 对应item的id
     */
    private void postMessage(int type, String url, int id) {
        TestHandler h = handler;
        if(h != null) {
            // A pending message of the same type is dropped first, so a quick second startTest
            // replaces a request that has not begun.
            h.removeMessages(type);
            Message msg = h.obtainMessage(type, url);
            msg.arg1 = id;
            h.sendMessageDelayed(msg, 0l);
        }
    }
    /**
     * 解析播放url，获得播放列表中的第一个地址.
     * @param videoUrl url 待解析url
     * @return 解析后的地址，失败时为空字符串.
     */
    private String resolveVideoUrl(String videoUrl) {
        // Stays empty when parsing throws, returns null or yields no playlist entry; only the
        // first entry is returned.
        String tsUrl = "";
        try {
            JSONObject playObj = new JSONObject();
            playObj.put("context", context);
            playObj.put("definition", 3);
            playObj.put("url", videoUrl);
            JSONObject json = ParserManager.parseVideo(context, playObj);
            if(json != null) {
                JSONArray array = json.optJSONArray("playlist");
                if(array != null && array.length() > 0) {
                    tsUrl = array.optString(0);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tsUrl;
    }
    /**
     * 接收源测试结果的接口
     */
    public static interface TestCallback {
        /**
         * 测试后的监听回调函数
         * @param result 测试结果
         * @param taskId 调用startTest时传入的id.
         */
        public void onResult(int result, int taskId);
    }

    private final class TestHandler extends Handler {
        public TestHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch(msg.what) {
            case HANDLE_RESULT: {
                String videoUrl = (String) msg.obj;
                // 缓存的解析结果在一小时内有效
                String tsUrl = null;
                CacheEntry entry;
                // The cache is static and shared by all instances, so every access is synchronized
                // on it.
                synchronized (cache) {
                    entry = cache.get(videoUrl);
                }
                if(entry != null) {
                    boolean valid = true;
                    // Null or one-character addresses, such as the empty string cached after a
                    // failed resolve, force a fresh resolve.
                    if(entry.url == null || entry.url.length() <= 1) {
                        valid = false;
                    } else {
                        // Example: an entry stamped at server time 0 gives 1,800,000 ms after
                        // thirty minutes and is reused, but 3,660,000 ms after sixty-one minutes
                        // exceeds HOUR_IN_MILLIS.
                        long timestampInterval = SystemUtil.getServerTimeMillis() - entry.timestamp;
                        // Entries older than one hour of server time, or stamped in the future, are
                        // resolved again.
                        if(timestampInterval > DateUtils.HOUR_IN_MILLIS || timestampInterval < 0l) {
                            valid = false;
                        }
                    }
                    if(valid) {
                        tsUrl = entry.url;
                    }
                }
                if(tsUrl == null) {
                    tsUrl = resolveVideoUrl(videoUrl);
                    synchronized (cache) {
                        // The new entry takes the current server time, so the hour restarts from
                        // this resolve, even for an empty result.
                        cache.put(videoUrl, new CacheEntry(tsUrl));
                    }
                }
                LogUtil.launchVerbose("SourceTestBridge", "video url --- " + tsUrl);
                // The id travels in arg1 through both messages so the callback can match the
                // result to its item.
                SourceTestBridge.this.postMessage(START_TEST, tsUrl, msg.arg1);
                break;
            }
            case START_TEST: {
                // Without a callback the test is skipped; the native call blocks this thread, and
                // exceptions from it or the callback are printed.
                if(listener != null) {
                    try {
                        LogUtil.launchVerbose("SourceTestBridge", "start test url #######" + (String)msg.obj);
                        final int ret = nativeStartTest((String)msg.obj);
                        listener.onResult(ret, msg.arg1);
                    } catch (Exception e) { e.printStackTrace(); }
                }
                break;
            }
            default:
            }
        }
    }

    /**
     * Pairs a resolved address with the server time at which the entry was created.
     */
    private static final class CacheEntry {
        public CacheEntry(String url) {
            this.url = url;
        }
        // 解析后的地址
        String url;
        /** 源缓存时间 */
        long timestamp = SystemUtil.getServerTimeMillis();
    }

    private TestCallback listener;

    private HandlerThread handlerThread;
    private TestHandler handler;
    private Context context;
	/** 待解析的url -> 解析结果的缓存. */
    private final static HashMap<String, CacheEntry> cache = new HashMap<String, CacheEntry>();
    /**
     * start test
     */
    private native int nativeStartTest(String url);
    
    
    /**
     * stop test
     */
    private native int nativeStopTest();
    
    /**
     * get test bitrate
     */
    private native double nativeGetBitrateResult();

    /**
     * 开始测速
     */
    private static final int START_TEST  = 1;
    /**
     * 解析地址，然后开始测速
     * 
     */
    private static final int HANDLE_RESULT = 2;
}
