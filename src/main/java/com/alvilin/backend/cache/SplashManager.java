/*
 * Periodically fetches splash data and downloads its enabled images into the internal "metro"
 * cache directory, all on a private HandlerThread. start reads the check period from the online
 * "splash_config" parameter and posts message 1, which calls SplashRequests.loadSplash with this
 * object as the result callback. onResult parses new data or reuses the cached data, deletes files
 * for images that are no longer enabled, and posts message 2 with the enabled URLs. Message 2
 * downloads them over Wi-Fi or Ethernet, retries any leftovers, then schedules message 1 after
 * loopDuration, so the two messages alternate until stop.
 */
package com.alvilin.backend.cache;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.alvilin.a.http.HttpRequest2;
import com.alvilin.a.http.HttpResponse2;
import com.alvilin.a.http.ResultCallback;
import com.alvilin.api.SplashRequests;
import com.alvilin.common.cache.validate.StringUtils;
import com.alvilin.common.cache2.UrlFileNameGenerator;
import com.alvilin.common.util.CollectionUtils;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.ObjectCache;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.launcher.model.SplashData;
import com.alvilin.onlineparams.OnlineParamsManager;

public final class SplashManager implements ResultCallback {

    /**
     * Used for online parameters, the network type check and locating the internal cache
     * directory.
     */
    private Context context;

    /**
     * Receives posts both from its own thread and from onResult.
     */
    private Handler handler;

    /**
     * Download rounds that left URLs unfetched; reset to 0 only when the third such round gives up
     * on the batch.
     */
    private int retryCount;

    /**
     * Milliseconds between checks; the default 30 * 60 * 1000 = 1,800,000 ms is 30 minutes, and a
     * check_update_loop_duration value in the online config replaces it.
     */
    private int loopDuration = 30 * 60 * 1000;

    public SplashManager(Context context) {
        this.context = context;
    }

    /**
     * If the parameter is not valid JSON the exception is logged and the current period is kept,
     * because optInt also keeps it when the key is missing; the first check is posted either way.
     */
    public final void start() {
        createHandler();

        try {
            String splashConfig = OnlineParamsManager.getStringParam(context, "splash_config", "");
            JSONObject json = new JSONObject(splashConfig);
            loopDuration = json.optInt("check_update_loop_duration", loopDuration);
            LogUtil.launchVerbose("SplashManager", "mLoopDuration = " + loopDuration);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getHandler().sendEmptyMessage(1);
    }

    /**
     * Lazily creates the handler thread if start has not done so.
     */
    private Handler getHandler() {
        if (handler == null) {
            createHandler();
        }
        return handler;
    }

    /**
     * Each call starts a new HandlerThread and binds a new handler to its looper.
     */
    private void createHandler() {
        HandlerThread thread = new HandlerThread("splash_manager_thread");

        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // If loadSplash returns false the request is retried in 60 seconds; otherwise the
                // next step comes from onResult.
                case 1:// 获取开机动画url
                    if (!SplashRequests.loadSplash(SplashManager.this)) {
                        getHandler().sendEmptyMessageDelayed(1, 60 * 1000);
                    }
                    break;
                case 2:// 下载开机动画图片
                    @SuppressWarnings("unchecked")
                    List<String> imageUrls = (List<String>) msg.obj;
                    // Off Wi-Fi and Ethernet, the same list is reposted after 60 seconds without
                    // counting a retry.
                    if (!SystemUtil.isWifiOrEthernet(context)) {
                        getHandler().sendMessageDelayed(
                                Message.obtain(getHandler(), 2, imageUrls), 60 * 1000);
                        return;
                    }

                    if (!CollectionUtils.isEmpty(imageUrls)) {
                        UrlFileNameGenerator urlFileNameGenerator = new UrlFileNameGenerator();
                        // The walk goes backwards so that removing a downloaded URL does not shift
                        // indices still to be visited; any error is caught per URL, leaving that
                        // URL in the list for a retry.
                        for (int index = imageUrls.size() - 1; index >= 0; index--) {
                            try {
                                String url = imageUrls.get(index);
                                File cacheDir = FileUtil.getInternalCacheFile(context, "metro");
                                // Without a cache directory the URL stays in the list and counts
                                // toward the retry round.
                                if (cacheDir != null) {
                                    if (!cacheDir.exists()) {
                                        FileUtil.createParentDirs(cacheDir.getAbsolutePath());
                                    }
                                    String fileName = urlFileNameGenerator.toFileName(url);
                                    File saveFile = new File(cacheDir, fileName);
                                    if (downloadFile(url, saveFile.getAbsolutePath())) {
                                        imageUrls.remove(url);
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // For example, leftovers after round 1 set retryCount to 1 and retry in 60 s,
                    // round 2 sets it to 2, and round 3 resets it, drops the list and waits
                    // loopDuration.
                    if (CollectionUtils.isEmpty(imageUrls)) {
                        getHandler().sendEmptyMessageDelayed(1, loopDuration);
                    } else {
                        retryCount++;
                        if (retryCount < 3) {
                            getHandler().sendMessageDelayed(
                                    Message.obtain(getHandler(), 2, imageUrls), 60 * 1000);
                        } else {
                            retryCount = 0;
                            imageUrls.clear();
                            getHandler().sendEmptyMessageDelayed(1, loopDuration);
                        }
                    }
                    break;

                default:
                    break;
                }
            }
        };
    }

    /**
     * Only task 1 with a response is handled. Code 1 parses fresh data and saves it along with the
     * response tag; code 4 reuses the cached copy. The success path returns after posting message
     * 2, which schedules the next check itself; every other case, including a thrown error, falls
     * through to the delayed recheck.
     */
    @Override
    public void onResult(HttpRequest2 request, int taskName, HttpResponse2 response) {
        if (taskName == 1 && response != null) {
            try {
                SplashData splashData = null;

                // 缓存中的启动页数据
                SplashData splashDataInCache = ObjectCache.loadObject("splash", SplashData.class);
                if (response.getCode() == 1) {
                    splashData = new Gson().fromJson((String) response.getData(), SplashData.class);
                    ObjectCache.saveObject("splash", splashData);
                    ObjectCache.saveObject("splash_last_modify", response.getTag());
                } else if (response.getCode() == 4) {
                    // 如果文件没有修改直接使用缓存的数据.
                    splashData = splashDataInCache;
                }
                if (splashData != null) {
                    // Image URLs from the cached data that are not among the newly enabled ones
                    // have their files deleted; a failure here is logged and does not stop the new
                    // download.
                    if (splashDataInCache != null && splashData != null) {
                        try {
                            List<String> oldImageUrls = splashDataInCache.getImageUrls();
                            if (!CollectionUtils.isEmpty(oldImageUrls)) {
                                List<String> newImageUrls = splashData.getEnabledImageUrls();
                                if (!CollectionUtils.isEmpty(newImageUrls)) {
                                    oldImageUrls.removeAll(newImageUrls);
                                }

                                if (!CollectionUtils.isEmpty(oldImageUrls)) {

                                    File clutDir = FileUtil.getInternalCacheFile(context, "metro");
                                    if (clutDir != null && clutDir.exists()) {
                                        UrlFileNameGenerator urlFileNameGenerator = new UrlFileNameGenerator();
                                        for (String url : oldImageUrls) {
                                            String fileName = urlFileNameGenerator.toFileName(url);
                                            FileUtil.deleteFile(new File(clutDir, fileName));
                                        }
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    List<String> imageUrls = splashData.getEnabledImageUrls();
                    Message message = Message.obtain(getHandler(), 2, imageUrls);
                    message.sendToTarget();
                    return;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        getHandler().sendEmptyMessageDelayed(1, loopDuration);
    }

    /**
     * Drops every pending check and download and quits the worker looper unless it is the main
     * looper.
     */
    public final void stop() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            Looper looper = handler.getLooper();
            if (looper != Looper.getMainLooper()) {
                looper.quit();
            }
        }
    }

    /**
     * Returns false for a blank URL or path, and true when the file already exists, without
     * checking its contents. The download streams in 1 KB chunks through 10 KB buffered streams.
     * Any Throwable is logged, the partial file is deleted and false is returned.
     */
    private static boolean downloadFile(String urlString, String filePath) {
        if (StringUtils.isBlank(urlString)) {
            return false;
        }
        if (StringUtils.isBlank(filePath)) {
            return false;
        }
        File file = new File(filePath);
        if (file.exists()) {
            // file is existed, still return true
            return true;
        }
        BufferedInputStream in = null;
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        try {
            final URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream(), 10 * 1024);
            out = new BufferedOutputStream(new FileOutputStream(filePath), 10 * 1024);

            int b;
            byte[] buffer = new byte[1024];
            while ((b = in.read(buffer)) != -1) {
                out.write(buffer, 0, b);
            }

            // Closing the output here flushes the buffered bytes; the finally block still runs
            // before this result returns, disconnecting and closing the input.
            out.close();
            out = null;
            return true;
        } catch (final Throwable e) {
            LogUtil.error("SplashManager", "Error in downloadBitmap - " + e);
            file.delete();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            // Errors while closing the streams are ignored so that cleanup never changes the
            // result.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (final Throwable t) {
                // silent
            }
        }
        return false;
    }
}
