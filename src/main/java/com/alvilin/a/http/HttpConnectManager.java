/*
 * Runs HttpRequest2 objects on background executors and reports each outcome to the request's
 * ResultCallback. submit queues a RequestTask on the executor for the request's thread type. The
 * task calls doRequest, which makes the call through HttpUtil.request, maps the outcome to a
 * result code, optionally parses the body and sends an HttpResponse2. retryRequest repeats a
 * failed attempt by calling doRequest again on the same thread, so only the last attempt reaches
 * the callback. Successful bodies may then be written to DiskCache.
 */
package com.alvilin.a.http;

import android.content.Context;
import android.util.Log;

import com.alvilin.common.Launcher;
import com.alvilin.common.cache.DiskCache;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.net.task.TaskBase;
import com.alvilin.net.task.ThreadPoolManager;
import com.alvilin.http.HttpUtil;

import org.apache.http.HttpStatus;

import java.io.IOException;

public final class HttpConnectManager {
    private Context context;
    private static HttpConnectManager instance;

    /**
     * Initializes ThreadPoolManager with Launcher.appContext, so the executors exist before submit
     * or doRequest looks one up.
     */
    private HttpConnectManager() {
        if (context == null) {
            context = Launcher.appContext;
        }
        /** 初始化线程池 */
        ThreadPoolManager.init(context);
    }

    public static HttpConnectManager getInstance() {
        if (instance == null) {
            instance = new HttpConnectManager();
        }
        return instance;
    }

    /** 新增一个提交请求 */
    public boolean submit(HttpRequest2 request) {
        boolean result = false;
        if (request != null) {
            request.reset();
            if (context == null) {
                Log.e("HttpConnectManager", "connection - Context 为空");
            } else if (!SystemUtil.isNetworkConnected(context)) {
                Log.e("HttpConnectManager", "connection - 网络不可用");
            } else {
                ThreadPoolManager.getExecutor(request.getThreadType()).submit(new RequestTask(request));
                result = true;
            }
        }
        return result;
    }

    /**
     * Catching Throwable keeps a failing request, parser or callback from escaping the executor
     * thread.
     */
    final class RequestTask extends TaskBase {
        HttpRequest2 request;

        RequestTask(HttpRequest2 request) {
            this.request = request;
        }

        @Override
        public final void run() {
            try {
                doRequest(request);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /*** 请求 */
    private void doRequest(HttpRequest2 request) {
        if (context == null || request == null) {
            return;
        }

        // A request cancelled while queued, or between retries, ends here with no callback.
        if (request.isCancelled()) {
            return;
        }

        long requestTime = System.currentTimeMillis();
        int retryCount = request.getRetryCount();

        int threadType = request.getThreadType();
        int activeCount = ThreadPoolManager.getExecutor(threadType).getActiveCount();
        String queueInfo = "TaskSize:" + ThreadPoolManager.getExecutor(threadType).getTaskSize()
                + " - ActiveCount:" + activeCount
                + " - threadType:" + threadType;
        Log.v("HttpConnectManager", "任务开始执行 " + request.getTaskName() + "\n" + request.getUrl());
        Log.v("HttpConnectManager", "任务队列 " + queueInfo);
        // Checked again because the network may drop after submit. This path reports code 3 and
        // never retries.
        if (!SystemUtil.isNetworkConnected(context)) {
            Log.v("HttpConnectManager", "网络不可用，抛弃请求");
            ResultCallback callback = request.getCallback();
            if (callback != null) {
                HttpResponse2 response = new HttpResponse2();
                // network unavailable
                response.setCode(3);
                callback.onResult(request, request.getTaskName(), response);
            }
            return;
        }

        int code = 0;
        String resultStr = null;
        Object parseData = null;
        // Code reported to the callback; stays 0 when the request or the parsing failed
        int resultCode = 0;
        try {
            resultStr = HttpUtil.request(request);
            code = 1;
        } catch (HttpException2 codeError) {
            code = codeError.getCode();
            // Any other status keeps its number and, having no body, is retried at the blank check
            // below.
            if (code == HttpStatus.SC_NOT_MODIFIED) {
                code = 4;
            }
            Log.e("HttpConnectManager", "requestConnection ~~~~~~~~~~~ CODE ERROR  ");
        } catch (IOException e) {
            resultStr = "connection error";
            code = 2;
            Log.e("HttpConnectManager", "requestConnection  ~~~~~~STATE_TIME_OUT");
            if (retryRequest(retryCount, request)) {
                return;
            }
        } catch (Exception e) {
            resultStr = "connection error";
            Log.e("HttpConnectManager", "requestConnection  ~~~~~~STATE_EXCEPTION");
            if (retryRequest(retryCount, request)) {
                return;
            }
        }
        Log.d("HttpConnectManager", "doGetConnect    resultStr = " + resultStr);

        // Blank bodies are retried unless the call succeeded or got 304. Once retries are used up,
        // the response has null data and code 0.
        if (StringUtil.isBlank(resultStr) && code != 4 && code != 1) {
            Log.e("HttpConnectManager", "requestConnection  CODE ERROR   STATE_EXCEPTION");
            if (retryRequest(retryCount, request)) {
                return;
            }
        } else if (request.hasParser()) {
            parseData = request.getParser().parse(resultStr);
            if (parseData == null) {
                Log.e("HttpConnectManager", "STATE_EXCEPTION  parseData  ~~~~~~" + parseData);
            } else {
                resultCode = code;
            }
        } else {
            resultCode = code;
            parseData = resultStr;
        }

        // Measured from the start of this call, so after retries it covers only the final attempt.
        long delayTime = System.currentTimeMillis() - requestTime;

        Log.d("HttpConnectManager", "requestConnection  RequestTime = " + delayTime);
        ResultCallback callback = request.getCallback();
        if (callback != null) {
            HttpResponse2 response = new HttpResponse2();
            response.setTime(delayTime);
            response.setData(parseData);
            response.setTag(request.getTag());
            response.setCode(resultCode);
            callback.onResult(request, request.getTaskName(), response);
        }
        // Caching needs a plain success with a body, a positive cache time and a non-blank key,
        // and it happens after the callback returns.
        if (request.isCacheEnabled() && code == 1 && !StringUtil.isBlank(resultStr)) {
            long cacheTime = request.getCacheTime();
            String cacheKey = request.getCacheKey();
            if (cacheTime > 0 && !StringUtil.isBlank(cacheKey)) {
                DiskCache.putString(cacheKey, resultStr, cacheTime);
            } else {
                LogUtil.verbose("HttpConnectManager", "don't put item to cache: " + cacheKey);
            }
        }
    }

    /** * 重试请求 * * @param retryCount 重试次数 * @return true - 进行了重试 * false - 已经达到重试的最大次数 */
    private boolean retryRequest(int retryCount, HttpRequest2 request) {
        // retryCount includes the current attempt. Starting at 3 gives attempts at 3, 2 and 1,
        // while 0 or 1 means nothing is retried.
        if (retryCount > 1) {
            request.setRetryCount(retryCount - 1);
            Log.e("HttpConnectManager", "Retry requestConnection = " + request.getUrl()
                    + (--retryCount));
            if (request.isEncodeUrl()) {
                request.encodeUrl();
            }
            doRequest(request);
            return true;
        }
        return false;

    }

}
