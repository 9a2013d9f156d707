/*
 * Wraps HTTP GET requests so that each one returns its response body as a string and reports
 * failure as "" or null instead of throwing. Most static helpers build a device-tagged request
 * with HttpClientUtils and run it through BasicAuthHttpApi.executeWithFallback. fetchCached adds a
 * DiskCache lookup keyed on the full request URI. fetchWithLastModified uses a lazily created
 * instance holding one BasicAuthHttpApi and pairs If-Modified-Since with a locally saved copy of
 * the body. In every request path, a 403 response is passed to SslToken.handleErrorResponse, and
 * any other non-200 body is consumed.
 */
package com.alvilin.common.api;

import android.content.Context;
import android.util.Log;

import com.alvilin.account.SslToken;
import com.alvilin.common.api.http.BasicAuthHttpApi;
import com.alvilin.common.api.http.HttpClientUtils;
import com.alvilin.common.cache.DiskCache;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class HttpBaseApi {
    private static HttpBaseApi instance;
    private BasicAuthHttpApi httpExecutor;

    /**
     * Returns the body of a 200 response, and "" for any other status or an exception; callers
     * such as ConfigApi treat the blank result as failure.
     */
    public static String fetchString(String url) {
        InputStream in = null;
        DefaultHttpClient client = HttpClientUtils.newHttpClient();
        try {
            HttpGet request = HttpClientUtils.buildGetWithDeviceId(url);
            HttpResponse response = BasicAuthHttpApi.executeWithFallback(request, client);
            int rc = response.getStatusLine().getStatusCode();
            if (rc == HttpStatus.SC_OK) {
                in = HttpClientUtils.getContentStream(response.getEntity());
                return StringUtil.readLines(in);
            } else if (rc == HttpStatus.SC_FORBIDDEN) {
                SslToken.handleErrorResponse(response.getEntity());
            } else {
                response.getEntity().consumeContent();
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(in);
        }
        return "";
    }

    /**
     * A non-blank cached string for the request URI is returned without any network access, so a
     * stale entry is served until DiskCache drops it.
     */
    public static String fetchCached(String url) {
        String string;
        InputStream in = null;
        DefaultHttpClient client = HttpClientUtils.newHttpClient();
        try {
            HttpGet request = HttpClientUtils.buildGetWithDeviceId(url);
            String key = request.getURI().toString();
            string = DiskCache.getString(key);
            if (!StringUtil.isBlank(string)) {
                return string;
            }
            HttpResponse response = BasicAuthHttpApi.executeWithFallback(request, client);
            int rc = response.getStatusLine().getStatusCode();
            if (rc == HttpStatus.SC_OK) {
                in = HttpClientUtils.getContentStream(response.getEntity());
                // Only a positive max-age from the Cache-Control header leads to storing the body,
                // with that max-age; with 0 or less the body is read straight from the stream
                // below.
                long maxage = BasicAuthHttpApi.parseMaxAge(response.getFirstHeader("Cache-Control"));
                if (maxage > 0) {
                    DiskCache.putStream(key, in, maxage);
                    string = DiskCache.getString(key);
                } else {
                    LogUtil.verbose("HttpBaseApi", "don't put item to cache: " + key);
                }
                // string still holds the blank result of the cache miss unless the stored copy was
                // read back, so the stream is read only when nothing usable came from the cache.
                return StringUtil.isBlank(string) ? StringUtil.readLines(in) : string;
            } else if (rc == HttpStatus.SC_FORBIDDEN) {
                SslToken.handleErrorResponse(response.getEntity());
            } else {
                response.getEntity().consumeContent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(in);
        }
        return "";
    }

    /**
     * Returns the body of a 200 response, and "" for other statuses or on an exception, after
     * asking the server for gzip encoding.
     */
    public static String fetchWithEtag(String url) {
        String localSequence = null;
        DefaultHttpClient client = HttpClientUtils.newHttpClient();
        InputStream input = null;
        try {
            HttpGet request = HttpClientUtils.buildGetWithDeviceId(url);
            request.addHeader("Accept-Encoding", "gzip");
            HttpResponse response = BasicAuthHttpApi.executeWithFallback(request, client);
            int statusCode = response.getStatusLine().getStatusCode();
            Log.v("HttpBaseApi", "statusCode: " + statusCode);
            if (statusCode == HttpStatus.SC_OK) {
                String tmp = "";
                Header[] headers = response.getHeaders("ETag");
                // A response without an ETag header is only logged; its body is still read and
                // returned.
                if (headers == null || headers.length <= 0 || headers[0] == null) {
                    Log.v("HttpBaseApi", "etag not support");
                } else {
                    tmp = headers[0].getValue();
                    if (StringUtil.isArrayNotEmpty(null)) {
                        Log.v("HttpBaseApi", "remote sequence is: " + tmp + ", local sequence is: " + null);
                        if (tmp != null && tmp.equals(null)) {
                            Log.v("HttpBaseApi", "remote sequence is same with last time don't update");
                            return localSequence;
                        }
                    }
                }
                input = HttpClientUtils.getContentStream(response.getEntity());
                if (StringUtil.isArrayNotEmpty(null)) {
                    ((Object[]) null)[0] = tmp;
                }
                Log.v("HttpBaseApi", "get network stream success");
                return StringUtil.readLines(input);
            } else if (statusCode == HttpStatus.SC_FORBIDDEN) {
                SslToken.handleErrorResponse(response.getEntity());
            } else {
                response.getEntity().consumeContent();
            }
            Log.v("HttpBaseApi", "get file from network failed");
            return "";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(input);
        }
        return "";
    }

    /**
     * The single instance is created on first use and its BasicAuthHttpApi is reused by every
     * fetchWithLastModified call.
     */
    public static HttpBaseApi getInstance() {
        if (instance == null) {
            instance = new HttpBaseApi();
        }
        return instance;
    }

    private HttpBaseApi() {
        this.httpExecutor = new BasicAuthHttpApi();
    }

    /**
     * url plays two roles: it is the path appended by buildUrl, and it is the name of the local
     * copy opened with openFileInput. Returns null after a 403, any other status, or an
     * IOException, which includes a missing local copy. openFileInput throws
     * IllegalArgumentException for a name that contains a path separator, and that is caught here
     * with null returned.
     */
    public final String fetchWithLastModified(Context context, String url) {
        HttpGet request;
        String fullUrl = HttpBaseApi.buildUrl(url);
        String lastModified = FileUtil.getCacheFileTime(context, url);
        LogUtil.launchVerbose("HttpBaseApi", "******* read string from " + fullUrl + ", last modified is " + lastModified);
        request = HttpClientUtils.buildGetWithoutDevice(fullUrl, new NameValuePair[0]);
        // If-Modified-Since is sent only once a time has been saved for this url, so the first
        // request always receives a full response.
        if (!StringUtil.isBlank(lastModified)) {
            request.addHeader("If-Modified-Since", lastModified);
        }
        String string = null;
        try {
            HttpResponse response = this.httpExecutor.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            LogUtil.verbose("HttpBaseApi", "statusCode is " + statusCode);
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    String tmp = StringUtil.readLines(HttpClientUtils.getContentStream(response.getEntity()));
                    if (!StringUtil.isBlank(tmp)) {
                        Header[] array = response.getHeaders("Last-Modified");
                        // The body is saved with the first Last-Modified header value, or "" when
                        // the server sent none, so the next request has no If-Modified-Since to
                        // send.
                        FileUtil.writeCacheFileWithTime(context, url, tmp, array == null || array.length <= 0 ? "" : array[0].getValue());
                        string = tmp;
                        break;
                    }
                    // empty body: fall back to the locally saved copy
                    string = StringUtil.readLines(context.openFileInput(url));
                    break;
                case HttpStatus.SC_NOT_MODIFIED:
                    // not modified: serve the locally saved copy
                    string = StringUtil.readLines(context.openFileInput(url));
                    break;
                case HttpStatus.SC_FORBIDDEN:
                    SslToken.handleErrorResponse(response.getEntity());
                    break;
                default:
                    response.getEntity().consumeContent();
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return string;
    }

    /**
     * Appends "metro" and url to the builder from AppSettings.withHttpPrefix, adding a slash only
     * where the domain lacks a trailing one or url lacks a leading one. For a domain without a
     * trailing slash, both "list" and "/list" end in "/metro/list".
     */
    public static final String buildUrl(String url) {
        StringBuilder sb = AppSettings.withHttpPrefix(HttpSettings.gvodDomain);
        if (!HttpSettings.gvodDomain.endsWith("/")) {
            sb.append("/");
        }
        sb.append("metro");
        if (!url.startsWith("/")) {
            sb.append("/");
        }
        sb.append(url);
        return sb.toString();
    }

    /**
     * Lines are joined with no separator, so a body of "a\nb" becomes "ab". When openStream
     * returns null, the InputStreamReader constructor throws NullPointerException, which is
     * caught, and null is returned.
     */
    public static String fetchText(String url) {
        String text;
        InputStream in = null;
        try {
            in = openStream(url);
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            StringBuilder total = new StringBuilder();

            String line = r.readLine();
            while (line != null) {
                total.append(line);
                line = r.readLine();
            }
            text = total.toString();
        } catch (Exception e) {
            e.printStackTrace();
            text = null;
        } finally {
            FileUtil.closeQuietly(in);
        }
        return text;
    }

    /**
     * Uses a plain client and an undecorated HttpGet, skipping the device-tagged request and
     * executeWithFallback. Returns the live entity stream for a 200, which the caller must close,
     * or null otherwise. For statuses other than 200 and 403 the body is consumed and the
     * connection manager is shut down.
     */
    private static InputStream openStream(String url) {
        InputStream in = null;
        try {
            HttpClient client = HttpClientUtils.createHttpClient(10, false);
            HttpGet request = new HttpGet(url);
            LogUtil.launchVerbose("HttpBaseApi", "request url :" + request.getURI());
            HttpResponse response = client.execute(request);
            int rc = response.getStatusLine().getStatusCode();
            if (rc == HttpStatus.SC_OK) {
                in = response.getEntity().getContent();
            } else if (rc == HttpStatus.SC_FORBIDDEN) {
                SslToken.handleErrorResponse(response.getEntity());
            } else {
                response.getEntity().consumeContent();
                client.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return in;
    }
}
