/*
 * Mutable settings for one HTTP call, filled in by the caller and read by HttpConnectManager on a
 * worker thread. They cover the URL, parameters, extra parameters or headers, parser, callback,
 * cache key and lifetime, retry count and thread type. The retry count is seeded from
 * configuration at construction and lowered by HttpConnectManager before each retry, so the object
 * carries its remaining attempts.
 */
package com.alvilin.a.http;

import com.alvilin.common.Launcher;
import com.alvilin.common.api.http.HttpClientUtils;
import com.alvilin.common.api.impl.parser.Parser;
import com.alvilin.common.api.impl.types.ApiData;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.common.util.JsonUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public final class HttpRequest2 {
    /**
     * Seeds retryCount from max_retry_count in HttpSettings, but only when Launcher.appContext is
     * set. A missing or negative value leaves 0, which means a single attempt.
     */
    public HttpRequest2() {
        int maxRepeatCount = 0;
        if (Launcher.appContext != null) {
            Integer httpMaxRepeatCount = JsonUtil.getJsonInt(HttpSettings.httpConnectionConfig,"max_retry_count");
            if (httpMaxRepeatCount != null && httpMaxRepeatCount >= 0) {
                maxRepeatCount = httpMaxRepeatCount;
            }
        }
        retryCount = maxRepeatCount;
        cacheTime = 0;
        attachment = null;
        priority = 5;
        threadType = 0;
    }
    private String url;
    private List<NameValuePair> params;
    private List<NameValuePair> extraParams;
    private int taskName;
    /**
     * Volatile, so a cancel from another thread is seen by the worker's isCancelled check.
     */
    private volatile boolean cancelled = false;
    private int state;
    private ParseCallback parser;
    private String cacheKey;
    private String tag;
    /**
     * Taken from HttpClientUtils once, when the request object is created.
     */
    private int timeout = HttpClientUtils.getTimeout();
    /**
     * Attempts left, counting the current one. HttpConnectManager lowers it before each retry.
     */
    private int retryCount;
    private boolean cacheEnabled = false;
    /**
     * Must be positive, together with a non-blank cacheKey, for a successful body to be cached.
     */
    private long cacheTime;
    /**
     * When true, the URL goes through HttpUtil.fixUrl before every retry, though not before the
     * first attempt.
     */
    private boolean encodeUrl = false;
    private String etag;
    private String referer;
    private Parser<ApiData> responseType;
    private Object attachment;
    private int threadType;
    private int priority;
    private ResultCallback callback;

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getUrl() {
        return url;
    }

    public final List<NameValuePair> getParams() {
        return params;
    }

    public final void setParams(List<NameValuePair> params) {
        this.params = params;
    }

    public final int getTaskName() {
        return taskName;
    }

    public final void setTaskName(int taskName) {
        this.taskName = taskName;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    /**
     * Also drops the callback, so a worker that reads it afterwards finds nothing to report to. A
     * queued request stops at the cancelled check.
     */
    public final void cancel() {
        this.cancelled = true;
        callback = null;

    }

    /**
     * Package-private; HttpConnectManager calls it on each submit.
     */
    final void reset() {
        state = 0;
    }

    public final ParseCallback getParser() {
        return parser;
    }

    public final void setParser(ParseCallback parser) {
        this.parser = parser;
    }

    public final boolean hasParser() {
        return parser != null;
    }

    public final boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * Caching also needs setCacheTime with a positive value and setCacheKey with a non-blank key.
     */
    public final void enableCache() {
        this.cacheEnabled = true;
    }

    public final boolean isEncodeUrl() {
        return encodeUrl;
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public final long getCacheTime() {
        return cacheTime;
    }

    public final void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    public final String getTag() {
        return tag;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Sets the request headers, as setExtraParams does.
     */
    public final void setHeaders(List<NameValuePair> headers) {
        setExtraParams(headers);
    }

    public final String getCacheKey() {
        return cacheKey;
    }

    public final void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public final void setResponseType(Parser responseType) {
        this.responseType = responseType;
    }

    public final Object getAttachment() {
        return attachment;
    }

    public final void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    public final void setEncodeUrl(boolean encodeUrl) {
        this.encodeUrl = encodeUrl;
    }

    public final List<NameValuePair> getExtraParams() {
        return extraParams;
    }

    public final void setExtraParams(List<NameValuePair> extraParams) {
        this.extraParams = extraParams;
    }

    /**
     * The list is created on the first call even when the argument is null, and null entries are
     * never added.
     */
    public final void addExtraParam(NameValuePair extraParam) {
        if (extraParams == null) {
            extraParams = new ArrayList<NameValuePair>();
        }
        if (extraParam != null) {
            extraParams.add(extraParam);
        }
    }

    /**
     * Headers and extra parameters share the one extraParams list.
     */
    public final void addHeader(NameValuePair header) {
        addExtraParam(header);
    }

    public final void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public final ResultCallback getCallback() {
        return callback;
    }

    public final int getThreadType() {
        return threadType;
    }

    public final int getTimeout() {
        return timeout;
    }

    /**
     * A blank URL is left as is. Each call runs fixUrl on the current, possibly already fixed,
     * URL.
     */
    public final void encodeUrl() {
        if (!StringUtil.isBlank(url)) {
            url = HttpUtil.fixUrl(url);
        }
    }

    public final String getReferer() {
        return referer;
    }

    /**
     * Holds the ETag of the last 200 response.
     */
    public final void setEtag(String etag) {
        this.etag = etag;
    }

    public final String getEtag() {
        return etag;
    }
}
