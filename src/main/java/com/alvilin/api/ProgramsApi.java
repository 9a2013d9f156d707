/*
 * Submits one asynchronous request for the program list of a fixed channel to the shared
 * HttpConnectManager. It fills in the URL, headers, common parameters, caching and an array parser
 * on a supplied or new HttpRequest2, and results reach the caller's ResultCallback under task id
 * 1.
 */
package com.alvilin.api;

import com.alvilin.common.api.http.HttpClientUtils;
import com.alvilin.common.api.impl.parser.ArrayResultParser;
import com.alvilin.a.http.HttpConnectManager;
import com.alvilin.a.http.HttpRequest2;
import com.alvilin.a.http.ResultCallback;
import com.alvilin.http.HttpUtil;

import org.apache.http.NameValuePair;

/**
 * @description: 获取节目单数据的API
 */
public final class ProgramsApi {

    public static boolean requestPrograms(HttpRequest2 httpRequest, ResultCallback callback) {
        boolean isSubmitted = false;
        // A null request is replaced by a fresh one, so callers that do not reuse a request object
        // may pass null.
        if (httpRequest == null) {
            httpRequest = new HttpRequest2();
        }
        try {
            int channelId = 9;
            httpRequest.setUrl(HttpUtil.getApiUrl() + "/v2/programs/" + String.valueOf(channelId));
            httpRequest.setTaskName(1);
            httpRequest.setCallback(callback);
            httpRequest.setEncodeUrl(true);
            // 启用缓存
            httpRequest.enableCache();
            httpRequest.setExtraParams(HttpUtil.getDefaultHeaders());
            httpRequest.setResponseType(new ArrayResultParser());
            httpRequest.setParams(HttpClientUtils.buildParamList(true, new NameValuePair[0]));
            isSubmitted = HttpConnectManager.getInstance().submit(httpRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // False when the manager refuses the submission or any setup step throws.
        return isSubmitted;
    }

}
