/*
 * Builds URLs and query parameters for the configured server and performs GET requests described
 * by an HttpRequest2. buildCommonParams attaches version, device and location fields plus the
 * current access token from SslToken.getToken. request appends the parameters to the URL, answers
 * from DiskCache when caching is enabled and a value exists, and otherwise executes through
 * BasicAuthHttpApi and maps the status code: 200 returns the body and records header values and
 * cache lifetime on the request, while every other code throws HttpException2. A 403 body first
 * goes to SslToken.handleErrorResponse so the token can be reloaded or reset, and requests flagged
 * by isEncodeUrl report success or failure under "list_server".
 */
package com.alvilin.http;

import android.util.Log;

import com.alvilin.a.http.HttpException2;
import com.alvilin.a.http.HttpRequest2;
import com.alvilin.account.SslToken;
import com.alvilin.common.Launcher;
import com.alvilin.common.AlvilinApplication;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.api.http.BasicAuthHttpApi;
import com.alvilin.common.api.http.HttpClientUtils;
import com.alvilin.common.cache.DiskCache;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.mediacenter.player.AbsMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

public final class HttpUtil {

    /**
     * Server root for the configured domain, exactly as AppSettings.withHttpPrefix returns it.
     */
    public static String getServerUrl() {
        return AppSettings.withHttpPrefix(HttpSettings.gvodDomain).toString();
    }

    public static String getApiUrl() {
        StringBuilder url = AppSettings.withHttpPrefix(HttpSettings.gvodDomain);
        String tmp = url.toString();
        // Adds a slash only when missing, so a domain already ending in "/" does not produce a
        // double slash before "api".
        if(!tmp.endsWith("/")){
            url.append("/");
        }

        url.append("api");
        return url.toString();
    }
    /**
     * A new list on each call, so callers may extend it without affecting others.
     */
    public static List<NameValuePair> getDefaultHeaders() {
        List<NameValuePair> headers = new ArrayList<NameValuePair>();
        headers.add(new BasicNameValuePair("User-Agent", "com.alvilin.remote"));
        headers.add(new BasicNameValuePair("Accept-Encoding", "gzip"));

        return headers;
    }

    public static List<NameValuePair> buildCommonParams(boolean addDeviceId, boolean mockUpdateParams,
            NameValuePair... params) {
        List<NameValuePair> nvpsCommon = new ArrayList<NameValuePair>();
        nvpsCommon.add(new BasicNameValuePair("package", Launcher.packageId));

        // When set, a fixed version code replaces the app's own, so the server sees that value
        // instead.
        if (mockUpdateParams) {
            nvpsCommon.add(new BasicNameValuePair("versionCode", "69"));
        } else {
            nvpsCommon.add(new BasicNameValuePair("versionCode", Launcher.versionCodeText));
        }

        // getToken may return an empty string after requesting a reset, but the parameter is still
        // added, so the server then receives an empty access_token.
        nvpsCommon.add(new BasicNameValuePair("access_token", SslToken.getToken()));
        nvpsCommon.add(new BasicNameValuePair("versionName", Launcher.versionName));
        nvpsCommon.add(new BasicNameValuePair("model", android.os.Build.MODEL));
        nvpsCommon.add(new BasicNameValuePair("distributor", Launcher.getUmengChannel()));
        nvpsCommon.add(new BasicNameValuePair("os", android.os.Build.VERSION.RELEASE));
        nvpsCommon.add(new BasicNameValuePair("mobile", String.valueOf(SystemUtil.isPhoneAvailable(Launcher.appContext))));
        // The device model field is sent only when both checks hold.
        if (AbsMediaPlayer.isWeboxDevice() && Launcher.umengEnabled) {
            nvpsCommon.add(new BasicNameValuePair("device_model", "webox"));
        }

        if (addDeviceId) {
            nvpsCommon.add(new BasicNameValuePair("deviceId", AccountApi.getDeviceId(Launcher.appContext)));
        }

        // Region, city and ISP come from system settings, and each is added only when non-blank.
        String region = SystemUtil.getSystemSetting(Launcher.appContext, "doule_local_region");
        if (!StringUtil.isBlank(region)) {
            nvpsCommon.add(new BasicNameValuePair("province", region));
        }

        String city = SystemUtil.getSystemSetting(Launcher.appContext, "doule_local_city");
        if (!StringUtil.isBlank(city)) {
            nvpsCommon.add(new BasicNameValuePair("city", city));
        }

        String isp = SystemUtil.getSystemSetting(Launcher.appContext, "doule_local_isp");
        if (!StringUtil.isBlank(isp)) {
            nvpsCommon.add(new BasicNameValuePair("isp", isp));
        }

        // Caller parameters follow the common ones; names are not de-duplicated, so a repeated
        // name produces two entries, and pairs with a null value are dropped.
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                if (params[i].getValue() != null) {
                    nvpsCommon.add(params[i]);
                }
            }
        }

        return nvpsCommon;
    }

    /**
     * Same as buildCommonParams with no extra parameters.
     */
    public static List<NameValuePair> buildParamList(boolean addDeviceId, boolean mockUpdateParams) {
        return buildCommonParams(addDeviceId, mockUpdateParams);
    }

    public static List<NameValuePair> mapToParams(Map<String, Object> data) {
        try {
            if (data != null) {
                List<NameValuePair> result = new ArrayList<NameValuePair>();
                Iterator<String> it = data.keySet().iterator();

                while (it.hasNext()) {
                    String key = it.next();
                    Object value = data.get(key);

                    // Only String and String[] values are kept; other types and null values are
                    // skipped. Example: {"id":"5","tag":["a","b"]} yields id=5, tag=a, tag=b in
                    // the map's iteration order. A null map returns null rather than an empty
                    // list.
                    if (value instanceof String) {
                        result.add(new BasicNameValuePair(key, (String) value));
                    } else if (value instanceof String[]) {
                        for (String v : (String[]) value) {
                            result.add(new BasicNameValuePair(key, v));
                        }
                    }
                }

                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String request(HttpRequest2 request) throws HttpException2, IOException, Exception {
        // A null request fails with a bare Exception before any work.
        if (request == null) {
            throw new Exception();
        }

        InputStream is = null;
        String result = null;
        String requestUrl = request.getUrl();
        List<NameValuePair> params = request.getParams();
        List<NameValuePair> headParams = request.getExtraParams();
        int connectionTimeoutInSeconds = request.getTimeout();
        boolean cacheEnabled = request.isCacheEnabled();
        boolean serviceRequest = request.isEncodeUrl();

        if (params != null) {
            try {
                String paramString = URLEncodedUtils.format(params, HTTP.UTF_8);

                requestUrl += requestUrl.contains("?") ? "&" : "?";
                requestUrl += paramString;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (StringUtil.isBlank(requestUrl)) {
            Log.v("HttpUtil", "requestConnection  requestUrl isEmptyString~~~~~~~~ ");
            throw new Exception();
        }

        Log.v("HttpUtil", "requestConnection  requestUrl = " + " " + requestUrl);
        // The cache key is the full URL including parameters, so any changed parameter value
        // misses the cache; only a non-blank cached value skips the network.
        if (request.isCacheEnabled()) {

            String cacheKey = StringUtil.isBlank(requestUrl) ? null : requestUrl;
            String value = DiskCache.getString(cacheKey);
            if (!StringUtil.isBlank(value)) {
                return value;
            }
        }

        HttpClient httpClient = HttpClientUtils.newHttpClient();
        // The timeout is given in seconds and converted to milliseconds, so 10 becomes 10000; only
        // the connection timeout is set here.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), (connectionTimeoutInSeconds) * 1000);
        HttpGet httpGet = new HttpGet(requestUrl);

        try {
            // Extra params from the request become HTTP headers, one per pair.
            if (null != headParams) {
                if (headParams != null && headParams.size() > 0) {
                    for (int i = 0; i < headParams.size(); i++) {
                        httpGet.addHeader(headParams.get(i).getName(), headParams.get(i).getValue());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpResponse response = null;
        try {
            // Any execution failure is reported for service requests and rethrown as a bare
            // Exception, so callers do not see the original cause.
            response = BasicAuthHttpApi.executeWithFallback(httpGet, httpClient);
        } catch (Exception e1) {
            e1.printStackTrace();
            if (serviceRequest) {
                AlvilinApplication.reportResultWithMessage("list_server", false, request.getUrl());
            }
            throw new Exception();
        }

        StatusLine status = response.getStatusLine();
        int responseCode = status.getStatusCode();
        Log.d("HttpUtil", "responseCode   = " + responseCode);
        try {
            switch (responseCode) {
            case HttpStatus.SC_OK:
                try {
                    is = HttpClientUtils.getContentStream(response.getEntity());
                    // Last-Modified and ETag values are stored on the request, or "" when a header
                    // is absent.
                    request.setTag(firstHeaderValue(response.getHeaders("Last-Modified")));
                    request.setEtag(firstHeaderValue(response.getHeaders("ETag")));

                    // This method does not write to DiskCache; it only records the max-age from
                    // Cache-Control and the URL to use as key on the request.
                    if (cacheEnabled) {
                        long time = BasicAuthHttpApi.parseMaxAge(response.getFirstHeader("Cache-Control"));
                        Log.d("HttpUtil", " Cache-Control = " + time);

                        request.setCacheTime(time);
                        request.setCacheKey(requestUrl);
                    }

                    result = StringUtil.readStream(is);
                    if (serviceRequest) {
                        AlvilinApplication.reportResultWithMessage("list_server", true, request.getUrl());
                    }
                } catch (Throwable e) {
                    throw new Exception();
                }
                break;
            // 304 is surfaced as an exception carrying the code, not as a result.
            case HttpStatus.SC_NOT_MODIFIED:
                throw new HttpException2(responseCode);
            case HttpStatus.SC_FORBIDDEN:
            	// handleErrorResponse reads the body itself, then consumeContent releases whatever
            	// remains before the exception is thrown.
            	SslToken.handleErrorResponse(response.getEntity());
                if (serviceRequest) {
                    AlvilinApplication.reportResultWithMessage("list_server", false, request.getUrl());
                }
                response.getEntity().consumeContent();
                LogUtil.launchVerbose("HttpUtil", "HTTP Code: 403");
                throw new HttpException2(responseCode);
            default:
                if (serviceRequest) {
                    AlvilinApplication.reportResultWithMessage("list_server", false, request.getUrl());
                }
                // Every other status, including other 2xx codes, is treated as failure.
                response.getEntity().consumeContent();
                LogUtil.launchVerbose("HttpUtil", "HTTP Code: " + responseCode);
                throw new HttpException2(responseCode);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            // Only the 200 branch opens a stream, so this is the one resource closed here.
            if (null != is) {
                FileUtil.closeQuietly(is);
            }
        }

        return result;
    }

    private static final String firstHeaderValue(Header[] header) {
        // Empty string when the header is missing, matching what request stores on HttpRequest2.
        return (header != null && header.length > 0) ? header[0].getValue() : "";
    }

    public static String fixUrl(String url) {
        if (!StringUtil.isBlank(url)) {
            try {
                final String split[] = url.split("/", 4);
                if (split != null && split.length == 4) {
                    String path = split[3];

                    StringBuilder serverUrl = AppSettings.withHttpPrefix(HttpSettings.gvodDomain);
                    if (!serverUrl.toString().endsWith("/")) {
                        serverUrl.append("/");
                    }

                    if (!StringUtil.isBlank(path)) {
                        url = serverUrl.append(split[3]).toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return url;
    }
}
