/*
 * Fetches music label lists and album page lists over HTTP and hands each result, fresh or cached,
 * to the single ResponseCallback. Label requests send the stored etag when a cache file exists,
 * and they arm a two-second main-thread timeout that answers from the cache if no result arrives
 * first; onResult, a failed submit and the cached fallback cancel it. A response with code 1 and
 * string data is passed on and cached: label lists whole, albums only for their first page.
 * Anything else falls back to the cache file, then to the bundled asset with the same key. The
 * listener must be set before requesting, and release drops pending timeouts.
 */
package com.alvilin.music.label;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alvilin.a.http.HttpConnectManager;
import com.alvilin.a.http.HttpRequest2;
import com.alvilin.a.http.HttpResponse2;
import com.alvilin.a.http.ResultCallback;
import com.alvilin.http.HttpUtil;
import com.alvilin.common.api.http.HttpClientUtils;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.music.MusicActivity;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 歌曲API控制器
 */
public final class MusicApiController implements ResultCallback {
    /**
     * Receives every result. While it is null, requestLabel and requestLabelPage send nothing at
     * all, because the null check comes first and short-circuits the send call.
     */
    private ResponseCallback responseListener;
    /**
     * Created lazily by getTimeoutHandler on the main looper and dropped by release; any later use
     * of getTimeoutHandler makes a new one.
     */
    private Handler timeoutHandler = null;
    
    public interface ResponseCallback{
        /**
         * 请求回调
         * @param request 请求
         * @param response 响应内容
         */
        void onRequestResponse(final Object request, final Object response);
    }
    
    public final void setResponseListener(ResponseCallback l) {
        this.responseListener = l;
    }
    
    @Override
    public final synchronized void onResult(final HttpRequest2 httpRequest, int type, final HttpResponse2 response) {
        try {
            if(responseListener != null && response != null && httpRequest != null && httpRequest.getAttachment() instanceof MusicActivity.Request) {
                final MusicActivity.Request req = (MusicActivity.Request)httpRequest.getAttachment();
                // Only code 1 counts as fresh content; any other code, and non-string data, fall
                // back to cached content through deliverCachedResponse.
                boolean hasNewContent = 1 == response.getCode();
                if(hasNewContent) {
                    Object content = response.getData();
                    if(content instanceof String) {
                        final String json = (String)content;
                        if(req.isLabelList()) {
                            // 请求到歌曲标签，回调并缓存
                            removeTimeoutMessage();
                            // The pending timeout was cancelled just before this call, so the
                            // two-second fallback does not deliver cached content after this fresh
                            // result. If the timeout had already fired, the listener saw the
                            // cached content first and now receives this response as well.
                            responseListener.onRequestResponse(req, json);
                            // Replaces the whole cache file for this key; readCachedContent later
                            // reads this content back.
                            writeCache(req.context, req.key, json);
                            // The etag for the next conditional request is read from getEtag()
                            // and stored under the same key as the cache file. saveEtag stores
                            // only non-empty values, so an empty one leaves the previous etag in
                            // place.
                            final String etag = httpRequest.getEtag();
                            Log.i("MusicApiController", "response etag >>>> " + etag);
                            if(!TextUtils.isEmpty(etag)) {
                                saveEtag(req.context, req.key, etag);
                            } else {
                                saveEtag(req.context, req.key, "");
                            }
                        } else {
                            // Only the first page is written, so later pages are passed on but
                            // never overwrite the album's cache file.
                            final boolean overwrite = req.album.isFirstPage();
                            responseListener.onRequestResponse(req, json);
                            if(overwrite) {// 请求到专辑的节目列表第一页内容，并缓存
                                writeCache(req.context, req.key, json);
                            }
                        }
                    } else {
                        // 返回内容不是字符串，使用缓存内容
                        deliverCachedResponse(req);
                    }
                } else {
                    deliverCachedResponse(req);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 没有获取最新内容时，使用缓存内容
     */
    private void deliverCachedResponse(final MusicActivity.Request request) {
        // Follows the same fallback rules as onResult: label lists and first album pages get cache
        // or asset content, which is null when neither exists, while later pages get an empty
        // string.
        if(request != null && responseListener != null) {
            if(request.isLabelList()) {
                removeTimeoutMessage();
                responseListener.onRequestResponse(request, readCachedContent(request.context, request.key));
            } else if(request.album.isFirstPage()) {
                responseListener.onRequestResponse(request, readCachedContent(request.context, request.key));
            } else {
                // An empty string rather than cached content, since the cache for an album holds
                // only its first page.
                responseListener.onRequestResponse(request, "");
            }
        }
    }
    
    /**
     * 请求标签数据，请求发送失败时使用缓存内容
     */
    public final void requestLabel(final MusicActivity.Request request) {
        try {
            // sendLabelRequest arms the timeout before submitting, so a failed submit must remove
            // it here; otherwise the listener would get the cached content now and again two
            // seconds later.
            if(responseListener != null && !sendLabelRequest(request)) {
            	removeTimeoutMessage();
            	responseListener.onRequestResponse(request, readCachedContent(request.context, request.key));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void requestLabelPage(final MusicActivity.Request request) {
        try {
            // Page requests arm no timeout, so a failed submit only needs the same
            // first-page-or-empty fallback that deliverCachedResponse uses.
            if(responseListener != null && !sendLabelPageRequest(request)) {
            	if(request.album.isFirstPage()) {
            		responseListener.onRequestResponse(request, readCachedContent(request.context, request.key));
            	} else {
            		responseListener.onRequestResponse(request, "");
            	}
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void release() {
        // Clears every pending message, including a timeout that has not fired yet, so no cached
        // delivery reaches the listener after release.
        if(timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }
    
    private static final int MSG_LOAD_LABEL_TIMEOUT = 0x01;
    /**
     * Delay in milliseconds after which a label request that has no result yet is answered from
     * the cache.
     */
    private static final int MSG_DELAY_LOAD_LABEL_TIMEOUT = 2000;
    
    private Handler getTimeoutHandler() {
        if(timeoutHandler == null) {
            // Bound to the main looper, so the timeout delivery runs on the main thread whichever
            // thread created the handler.
            timeoutHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public final void handleMessage(final Message msg) {
                    try {
                        switch(msg.what) {
                            case MSG_LOAD_LABEL_TIMEOUT:
                                if(msg.obj instanceof MusicActivity.Request) {
                                    final MusicActivity.Request request = (MusicActivity.Request)msg.obj;
                                    // Only label list requests fall back here;
                                    // sendLabelPageRequest never posts this message.
                                    if(request.isLabelList() && responseListener != null) {
                                        responseListener.onRequestResponse(request, readCachedContent(request.context, request.key));
                                    }
                                }
                            break;
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        return timeoutHandler;
    }
    
    private void removeTimeoutMessage() {
    	// Goes through getTimeoutHandler, so after release this call creates a fresh, empty
    	// handler instead of failing.
    	getTimeoutHandler().removeMessages(MSG_LOAD_LABEL_TIMEOUT);
    	Log.i("MusicApiController", "remove message : MSG_LOAD_LABEL_TIMEOUT");
    }
    
    /**
     * build url with path
     * @param path the relative path of api url
     * @return the absolute url of api
     */
    private static String buildUrl(String path) {
        // Plain concatenation with no separator added, so the path supplies its own leading slash,
        // as the label path does; for page requests the path is the album's source.
        return HttpUtil.getServerUrl() + path;
    }
    
    private boolean sendLabelRequest(final MusicActivity.Request request) {
        final HttpRequest2 httpRequest = new HttpRequest2();
        try {
            // For example, a category of pop gives the server URL followed by /api/v2/label/pop.
            httpRequest.setUrl(buildUrl(String.format("/api/v2/label/%s", request.category)));
            httpRequest.setAttachment(request);
            httpRequest.setCallback(this);
            httpRequest.setEncodeUrl(true);
            httpRequest.setHeaders(HttpUtil.getDefaultHeaders());
            // 设置缓存控制
            final Context context = request.context;
            final String key = request.key;
            String etag = null;
            // The stored etag is read only when the cache file exists, so without cached content
            // the request goes out with no ETag param.
            File cacheFile = getCacheFile(context, key);
            if(cacheFile != null && cacheFile.exists()) {
                etag = getCachedEtag(context, key);
            }
            if(!TextUtils.isEmpty(etag)) {
                httpRequest.addExtraParam(new BasicNameValuePair("ETag", etag));
            }
            httpRequest.setParams(HttpClientUtils.buildParamList(true));
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Removing first keeps at most one timeout pending, so a newer label request replaces the
        // fallback of an older one.
        getTimeoutHandler().removeMessages(MSG_LOAD_LABEL_TIMEOUT);
        final Message msg = getTimeoutHandler().obtainMessage(MSG_LOAD_LABEL_TIMEOUT, request);
        getTimeoutHandler().sendMessageDelayed(msg, MSG_DELAY_LOAD_LABEL_TIMEOUT);
        Log.i("MusicApiController", "send msg : MSG_LOAD_LABEL_TIMEOUT  delay : " + MSG_DELAY_LOAD_LABEL_TIMEOUT);
        return HttpConnectManager.getInstance().submit(httpRequest);
    }
    
    private boolean sendLabelPageRequest(final MusicActivity.Request request) {
        final HttpRequest2 httpRequest = new HttpRequest2();
        try {
            httpRequest.setUrl(buildUrl(request.album.source));
            httpRequest.setCallback(this);
            httpRequest.setEncodeUrl(true);
            httpRequest.enableCache();
            httpRequest.setAttachment(request);
            httpRequest.setHeaders(HttpUtil.getDefaultHeaders());
            // gzip is requested through an extra param, the same channel sendLabelRequest uses for
            // the ETag.
            httpRequest.addExtraParam(new BasicNameValuePair("Accept-Encoding", "gzip"));
            final List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The paging values are read from request.album when the request is sent; the same
            // album object comes back as the attachment, and its isFirstPage decides whether the
            // response is cached.
            params.add(new BasicNameValuePair("pageNo", String.valueOf(request.album.getCurrentPage())));
            params.add(new BasicNameValuePair("pageSize", String.valueOf(request.album.getPageSize())));
            params.addAll(HttpClientUtils.buildParamList(true));
            httpRequest.setParams(params);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Unlike label requests, no timeout is armed here; only onResult or a failed submit
        // answers a page request.
        return HttpConnectManager.getInstance().submit(httpRequest);
    }
    
    /**
     * Lookup order is a non-empty cache file first, then the bundled asset named by the key; the
     * result is null when both are missing or unreadable.
     */
    private static String readCachedContent(final Context context, final String key) {
        String result = null;
        try {
            File cache = getCacheFile(context, key);
            if(cache != null && cache.exists()) {
                result = StringUtil.readTextFile(cache);
                if(!TextUtils.isEmpty(result)) {
                    return result;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return readAssetContent(context, key);
    }
    
    private synchronized void writeCache(final Context context, final String key, final String content) {
        try {
            if(!TextUtils.isEmpty(content) && !TextUtils.isEmpty(key)) {
                File cache = getCacheFile(context, key);
                // getCacheFile cannot return null here because the key was checked to be non-empty
                // above.
                if (!cache.exists()) {
                    cache.createNewFile();
                }
                FileUtil.writeStringToFile(content, cache);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    private static String readAssetContent(final Context context, final String key) {
        String result = null;
        InputStream stream = null;
        try {
            if(!TextUtils.isEmpty(key)) {
                // The key is used directly as an asset path; a missing asset throws, which is
                // logged, and the method returns null.
                stream = context.getAssets().open(key, AssetManager.ACCESS_STREAMING);
                if(stream != null) {
                    result = StringUtil.readLines(stream);
                }
            }
        } catch(final Exception e) {
           e.printStackTrace();
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch(final Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    
    private static File getCacheFile(final Context context, final String key) {
        File cache = null;
        if(!TextUtils.isEmpty(key)) {
            // One file per key inside the app's private music directory; an empty key gives null,
            // which readCachedContent and sendLabelRequest check for.
            cache = new File(context.getDir("music", Context.MODE_PRIVATE), key);
        }
        return cache;
    }

    private static String getCachedEtag(final Context context, final String key) {
        String etag = null;
        try {
            if(!TextUtils.isEmpty(key)) {
                // Etags are stored in music_pref under the same key as the cache file, one entry
                // per key.
                SharedPreferences preferences = context.getSharedPreferences("music_pref", Context.MODE_PRIVATE);
                etag = preferences.getString(key, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return etag;
    }
    
    private static void saveEtag(final Context context, final String key, final String etag) {
        try {
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(etag)) {
                SharedPreferences preferences = context.getSharedPreferences("music_pref", Context.MODE_PRIVATE);
                Editor editor = preferences.edit();
                // commit writes to disk synchronously on the calling thread.
                editor.putString(key, etag).commit();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
