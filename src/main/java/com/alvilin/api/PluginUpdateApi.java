/*
 * Fetches plugin-update data from a configurable domain through the shared HttpConnectManager and
 * caches each response body on disk under the MD5 of its URL. A single lazily created instance
 * registers itself as the request callback. doFetch stores the caller's listener in a map keyed by
 * task id. onResult looks the listener up by the same id, takes the body from the network reply or
 * the cache, and removes the listener as it calls it. The domain and the updater and cleaner
 * intervals come from HttpSettings when the class loads, and a local plugin config can override
 * the domain.
 */
package com.alvilin.api;

import android.content.Context;

import com.alvilin.common.Launcher;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.Md5Util;
import com.alvilin.common.util.StringUtil;
import com.alvilin.a.http.HttpConnectManager;
import com.alvilin.a.http.HttpRequest2;
import com.alvilin.a.http.HttpResponse2;
import com.alvilin.a.http.ResultCallback;
import com.alvilin.http.HttpUtil;
import com.alvilin.plugincenter.service.updater.AbstractUpdater;
import com.alvilin.pluginservice.PluginController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.message.BasicNameValuePair;

/**
 * 插件更新api
 * 
 */
public class PluginUpdateApi implements ResultCallback {

    /**
     * Application context taken from Launcher when the instance is built; used here only to read
     * and write the cache files.
     */
    private Context context = Launcher.appContext;
    private static String domain;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile PluginUpdateApi instance;
    /**
     * Maps a task id to the listener waiting for that request; a new request whose id is already
     * present replaces the earlier listener, which then never gets called.
     */
    private Map<Integer, ResponseListener> callbacks = new ConcurrentHashMap<Integer, ResponseListener>();

    private PluginUpdateApi() {
    }

    public static PluginUpdateApi getInstance() {
        if (instance == null) {
            synchronized (PluginUpdateApi.class) {
                if (instance == null) {
                    instance = new PluginUpdateApi();
                }
            }
        }
        return instance;

    }

    static {
        // Runs init when the class is first used, so buildUrl and every fetch see a domain; init
        // is public and can be called again to reload the settings.
        init();
    }

    public static void init() {
        HttpSettings.parsePluginConfig();
        domain = HttpSettings.pluginDomain;
        AbstractUpdater.setDuration(HttpSettings.pluginUpdateLoopDuration);
        PluginController.setCheckIntervalMs(HttpSettings.pluginCleanLoopDuration);
        // 若有本地插件配置，使用其中的plugin api地址
        if (Launcher.localPluginConfig != null) {
            String api = Launcher.localPluginConfig.getUpdateDomain();
            if (!StringUtil.isBlank(api)) {
                domain = api;
            }
        }
        LogUtil.launchVerbose("PluginUpdateApi", "pugin domain = " + domain);
        LogUtil.launchVerbose("PluginUpdateApi", "PLUGIN_UPDATE_LOOP_DURATION = "
                + HttpSettings.pluginUpdateLoopDuration);
        LogUtil.launchVerbose("PluginUpdateApi", "PLUGIN_CLEAN_LOOP_DURATION = "
                + HttpSettings.pluginCleanLoopDuration);
    }

    /**
     * 请求数据接口,不指定taskId,并发的时候需要做处理
     */
    public final boolean fetch(String extraUrl, ResponseListener responseListener) {
        // Fixed id -1 with enableCache false: If-Modified-Since is still sent, but a not-modified
        // reply yields a null result instead of the cached text.
        return doFetch(-1, extraUrl, true, false, responseListener);
    }

    /**
     * 返回304时读取缓存的fetch请求
     */
    public final boolean fetchEncoded(String extraUrl, ResponseListener responseListener) {
        // Fixed id -2 with both flags on, so a not-modified reply returns the cached body.
        return doFetch(-2, extraUrl, true, true, responseListener);
    }

    /**
     * 指定taskid的fetch数据
     */
    public final boolean fetchWithId(int taskId, String extraUrl, boolean newRequest,
            ResponseListener responseListener) {
        return doFetch(taskId, extraUrl, newRequest, true, responseListener);
    }

    /**
     * 请求接口
     * 
     * @param newRequest 是否带上If-Modified-Since
     * @param enableCache 返回304时是否读取缓存
     */
    private boolean doFetch(int taskId, String extraUrl, boolean newRequest, boolean enableCache,
            ResponseListener responseListener) {
        try {
            HttpRequest2 httpRequest = new HttpRequest2();
            String url = buildUrl(extraUrl);
            // onResult derives the same key from the request URL, which ties the timestamp read
            // here to the file written there.
            String cacheFileName = Md5Util.md5(url);
            httpRequest.setUrl(url);
            httpRequest.setTaskName(taskId);
            httpRequest.setCallback(this);
            httpRequest.setExtraParams(HttpUtil.getDefaultHeaders());
            httpRequest.enableCache();
            // The attachment carries enableCache through to onResult, which casts it back to
            // Boolean.
            httpRequest.setAttachment(enableCache);
            // newRequest时在请求中加上If-Modified-Since，返回304时可直接使用缓存数据
            if(newRequest){
                // The header is added only when a cache file with a stored time exists; that time
                // is the response tag saved by onResult.
                String timeStamp = FileUtil.getCacheFileTime(context, cacheFileName);
                if(!StringUtil.isBlank(timeStamp)){
                    httpRequest.addExtraParam(new BasicNameValuePair("If-Modified-Since", timeStamp));
                }
            }

            if (HttpConnectManager.getInstance().submit(httpRequest)) {
                // The listener is registered only after submit returns true; a refused or throwing
                // submit returns false and leaves the map untouched.
                callbacks.put(taskId, responseListener);
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public final void onResult(HttpRequest2 httpRequest, int taskId, HttpResponse2 response) {
        // if response has error and local cache data existed, read from cache
        if (httpRequest != null) {
            String url = httpRequest.getUrl();
            if (!StringUtil.isBlank(url)) {
                String cacheFileName = Md5Util.md5(url);
                // 处理返回结果的转发
                String result = null;
                // A null response skips the switch, so the listener is still called, with a null
                // result.
                if (response != null) {
                    try {
                        switch (response.getCode()) {
                            // 304，表明内容未发生变化,若请求允许读取缓存，直接返回缓存文件；
                            // 否则结果为null.
                            case 4:
                                if((Boolean)httpRequest.getAttachment()){
                                    LogUtil.debug("PluginUpdateApi", "read from cache file " + cacheFileName);
                                    // 直接获取缓存文件;
                                    result = StringUtil.readInternalFile(context, cacheFileName);
                                }else{
                                    result = null;
                                }
                                break;
                            // 请求成功，需要写入缓存文件;
                            case 1:
                                // result is set before the cache write, so if the write throws,
                                // the catch below still lets the listener receive the fresh data.
                                result = (String) response.getData();
                                String lastModifiedDate = response.getTag();
                                LogUtil.debug("PluginUpdateApi", "write to cache file " + cacheFileName);
                                FileUtil.writeCacheFileWithTime(context, cacheFileName, result, lastModifiedDate);
                                break;
                            // 常规网络错误或者是异常情况，走该流程;
                            default:
                                result = null;
                                break;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // remove delivers each listener at most once; a null request or blank URL
                    // returns earlier and leaves the listener in the map.
                    ResponseListener listener = callbacks.remove(taskId);
                    if (listener != null) {
                        listener.onResponse(taskId, result);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 请求回调接口
     * 
     */
    public interface ResponseListener {
        void onResponse(int taskId, String result);
    }

    /**
     * Adds one slash when domain lacks a trailing one: domain "d" or "d/" with "plugins" both give
     * "d/plugins"; a leading slash in extraUrl is kept as is.
     */
    public static String buildUrl(String extraUrl) {
        return domain.endsWith("/") ? domain + extraUrl : domain + "/" + extraUrl;
    }

}
