/*
 * Wraps one Apache HttpClient so that API calls first look in a disk cache keyed by the full
 * request URL and go to the network only on a miss, parsing the JSON text with a caller-supplied
 * parser. A request interceptor attaches Basic credentials up front whenever the credentials
 * provider holds them for the target host and port. Network calls go through executeWithFallback,
 * which on an unknown host retries once against an IP from a static domain-to-IP table filled by
 * setDomainIpMapping. Network results and HTTP errors are reported as success or failure under
 * "list_server", and non-200 statuses become exceptions.
 */
package com.alvilin.common.api.http;

import android.util.Log;

import com.alvilin.common.AlvilinApplication;
import com.alvilin.common.api.impl.error.ApiException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.error.ResponseException;
import com.alvilin.common.api.impl.parser.BaseParser;
import com.alvilin.common.api.impl.parser.Parser;
import com.alvilin.common.api.impl.types.ApiData;
import com.alvilin.common.cache.DiskCache;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.account.SslToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 基础的HTTP API，带有 Basic 验证过程的封装的 HTTP API。
 * 数据来源：program cache(disk)，remote server。
 */
public final class BasicAuthHttpApi {

	private static final String TAG = "HttpApiWithBasicAuth";

	/**
	 * Built by HttpClientUtils.newHttpClient, so it has a thread-safe pooled connection manager,
	 * redirects on and the configured timeout.
	 */
	private final DefaultHttpClient httpClient;
	private HttpRequestInterceptor authInterceptor;

	/**
	 * Shared by every instance; keyed by host name exactly as it appears in a request URI. Reads
	 * in executeWithFallback and the rebuild in setDomainIpMapping (static synchronized) both lock
	 * BasicAuthHttpApi.class.
	 */
	private static HashMap<String, DomainIpList> domainIpMap = new HashMap<String, DomainIpList>();

	@SuppressWarnings("deprecation")
	public BasicAuthHttpApi() {
		this.authInterceptor = new HttpRequestInterceptor() {

			@SuppressWarnings("deprecation")
			public void process(HttpRequest request, HttpContext context)
					throws HttpException, IOException {
				AuthState authState = (AuthState) context
						.getAttribute(ClientContext.TARGET_AUTH_STATE);
				CredentialsProvider credsProvider = (CredentialsProvider) context
						.getAttribute(ClientContext.CREDS_PROVIDER);
				HttpHost targetHost = (HttpHost) context
						.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				// Only when no scheme is chosen yet: installing BasicScheme with the stored
				// credentials makes the Authorization header go out on the first request rather
				// than after a 401 challenge.
				if (authState.getAuthScheme() == null) {
					AuthScope authScope = new AuthScope(
							targetHost.getHostName(), targetHost.getPort());
					Credentials creds = credsProvider.getCredentials(authScope);
					if (creds != null) {
						authState.setAuthScheme(new BasicScheme());
						authState.setCredentials(creds);
					}
				}
			}
		};

		this.httpClient = HttpClientUtils.newHttpClient();
		// Index 0 runs this interceptor before the client's own ones, so the auth state is already
		// set when the Authorization header is built.
		this.httpClient.addRequestInterceptor(this.authInterceptor, 0);
	}

	/**
	 * Single public entry; every call goes through the cache path.
	 */
	public final ApiData request(HttpRequestBase httpRequest,
			Parser<? extends ApiData> parser) throws ResponseException,
			ParseException, ApiException, IOException {
		return requestWithCache(httpRequest, parser);
	}

	/***
	 * 发起远程请求，具备cache功能。
	 */
	private ApiData requestWithCache(HttpRequestBase httpRequest,
			Parser<? extends ApiData> parser) throws ResponseException,
			ParseException, ApiException, IOException {
		ApiData result = null;
		// The key is the whole URI including its query, so requests that differ in any parameter,
		// access_token included, are cached separately.
		String _url = httpRequest.getURI().toString();

		// 1.直接从磁盘中获取
		String _object = DiskCache.getString(_url);
		// 2.磁盘中存在此项
		if (!StringUtil.isBlank(_object)) {
			try {
				// A cached entry that throws while parsing or parses to null is removed, so the
				// next call refetches instead of failing on it again.
				result = parser.parse(BaseParser.parseJson(_object));
				if (result != null) {
					return result;
				} else {
					Log.v(TAG, "get data from program cache failed");
					DiskCache.remove(_url);
				}
			} catch (Exception e) {
				e.printStackTrace();
				DiskCache.remove(_url);
			}
		}

		// 3.磁盘中没有可用项，执行完整的请求过程。
		HttpResponse response = execute(httpRequest);

		// 4.解析响应，获得数据。
		StatusLine status = response.getStatusLine();
		int sc = status.getStatusCode();

		switch (sc) {
		case HttpStatus.SC_OK: {

			InputStream content = HttpClientUtils.getContentStream(response
					.getEntity());
			try {
				// 5.设置缓存
				long exp = parseMaxAge(response.getFirstHeader("Cache-Control"));
				if (exp > 0) {
					DiskCache.putStream(_url, content, exp);
					// After the body is written to the cache it is read back as a string, and that
					// string is what gets parsed below.
					_object = DiskCache.getString(_url);
				} else {
					LogUtil.verbose(TAG, "don't put item to cache: "
							+ stripQuery(_url));
					_object = null;
				}

				// 6.设置返回值
				String resultContent = StringUtil.isBlank(_object) ?
						StringUtil.readLines(content) : _object;
				result = parser.parse(BaseParser.parseJson(resultContent));
				if (result == null) {
					LogUtil.warn(TAG, "get data from remote server failed");
					DiskCache.remove(_url);
				}
				
			} finally {
				// Being in finally, success is reported even when parsing throws; the stream is
				// closed either way.
				AlvilinApplication.reportResult("list_server", true);
				content.close();
			}
			break;
		}
		// SslToken sees the error entity before it is consumed; every error branch consumes the
		// entity so the connection is released before throwing.
		case HttpStatus.SC_FORBIDDEN:
			SslToken.handleErrorResponse(response.getEntity());
			AlvilinApplication.reportResult("list_server", false);
			response.getEntity().consumeContent();
			LogUtil.launchVerbose(TAG, "HTTP Code: 403");
			throw new ApiException("Foursquare is down. Try again later.");
		case HttpStatus.SC_NOT_FOUND:
			AlvilinApplication.reportResult("list_server", false);
			response.getEntity().consumeContent();
			throw new ApiException(status.toString());
		// 401 is the only status that raises ResponseException rather than ApiException, so
		// callers can tell it apart.
		case HttpStatus.SC_UNAUTHORIZED:
			AlvilinApplication.reportResult("list_server", false);
			response.getEntity().consumeContent();
			LogUtil.launchVerbose(TAG, "HTTP Code: 401");
			throw new ResponseException(status.toString());
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			AlvilinApplication.reportResult("list_server", false);
			response.getEntity().consumeContent();
			LogUtil.launchVerbose(TAG, "HTTP Code: 500");
			throw new ApiException("Foursquare is down. Try again later.");
		default:
			LogUtil.launchVerbose(TAG, "Default case for status code reached: "
					+ status.toString());
			AlvilinApplication.reportResult("list_server", false);
			response.getEntity().consumeContent();
			throw new ApiException("Error connecting to Foursquare: " + sc
					+ ". Try again later.");
		}

		// Reached only for 200; may still be null when the parser returned null.
		return result;
	}

	/**
	 * On any failure the request is aborted so its connection is released, and failure is
	 * reported; non-IO exceptions become a bare IOException.
	 */
	public final HttpResponse execute(HttpRequestBase httpRequest)
			throws IOException {
		try {
			return executeWithFallback(httpRequest, httpClient);
		} catch (IOException e) {
			AlvilinApplication.reportResult("list_server", false);
			httpRequest.abort();
			throw e;
		} catch (Exception e) {
			// pokemon catch for anything funny happening, to ensure we close
			// the connection
			AlvilinApplication.reportResult("list_server", false);
			httpRequest.abort();
			throw new IOException();
		}
	}
	
	/**
	 * 执行请求；遇到 UnknownHostException 时，用域名-IP映射中的 IP 重试一次。
	 */
	public static HttpResponse executeWithFallback(HttpRequestBase request,
			HttpClient client) throws IOException {
		URI originalUri = null;
		try {
			originalUri = request.getURI();
			LogUtil.launchVerbose(TAG, "executing HttpRequest: "
					+ stripQuery(String.valueOf(originalUri)));
			// Drops pooled connections already past their expiry before each attempt.
			client.getConnectionManager().closeExpiredConnections();
			return client.execute(request);
		} catch (UnknownHostException e) {
			try {
				// If originalUri was never set, this throws and surfaces as an IOException from
				// the inner catch.
				String host = originalUri.getHost();
				DomainIpList list;
				synchronized (BasicAuthHttpApi.class) {
					list = domainIpMap.get(host);
				}
				if (list != null) {
					String oldPath = originalUri.toString();
					int size = list.ips.size();
					// One IP is used directly; with more, one is picked at random, e.g. with 3 IPs
					// nextInt(3) gives index 0, 1 or 2. String.replace swaps each occurrence of
					// the host text in the URI.
					String newPath = oldPath.replace(host, size == 1 ? list.ips
							.get(0) : list.ips.get(new Random().nextInt(size)));
					// The request object itself is changed, so after this retry its URI keeps the
					// IP.
					request.setURI(URI.create(newPath));
					LogUtil.error(TAG, "UnknownHostException executing HttpRequest: "
							+ stripQuery(String.valueOf(request.getURI())));
					client.getConnectionManager().closeExpiredConnections();
					return client.execute(request);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				LogUtil.error(TAG, "Exception11 executing HttpRequest: "
						+ stripQuery(String.valueOf(request.getURI())));
				throw new IOException(ex.getMessage());
			}
			// No mapping for the host: the original UnknownHostException propagates unchanged.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error(TAG, "Exception22 executing HttpRequest: "
					+ stripQuery(String.valueOf(request.getURI())));
			throw new IOException(e.getMessage());
		}
	}

	// 去掉 URL 中的查询参数（含 access_token），避免写入日志
	private static String stripQuery(String url) {
		if (url == null) {
			return null;
		}
		int index = url.indexOf('?');
		return index < 0 ? url : url.substring(0, index);
	}
	
	/**
	 * The Cache-Control max-age in milliseconds, read directive by directive. Returns 0 for a
	 * missing header, for "no-cache", for a header without "max-age=", and for an unparsable
	 * number. For example "max-age=300" gives 300000 and "public, max-age=60" gives 60000.
	 */
	public static long parseMaxAge(Header cacheControl) {
		long maxAge = 0L;
		if (cacheControl != null) {
			try {
				for (String maxAgeString : cacheControl.getValue().split(",")) {
					maxAgeString = maxAgeString.trim();
					// A later max-age replaces an earlier one, and no-cache stops the scan with 0
					// even after a max-age, so "max-age=60, no-cache" gives 0.
					if (maxAgeString.startsWith("max-age=")) {
						maxAge = Long.parseLong(maxAgeString.substring(8).trim()) * 1000;
					} else if (maxAgeString.startsWith("no-cache")) {
						// no-cache：不写入缓存
						maxAge = 0L;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return maxAge;
	}

	/**
	 * Rebuilds the whole table from a JSON array of objects with "domain" and an "ip" array. Blank
	 * input keeps the old table; input that is not a JSON array leaves it empty since it was
	 * cleared first; items with a blank domain or no IPs are skipped, and a repeated domain keeps
	 * the last one.
	 */
	public static synchronized void setDomainIpMapping(String ipsMap) {
		LogUtil.launchVerbose(TAG, "domain ip mapping : " + ipsMap);
		if (!StringUtil.isBlank(ipsMap)) {
			try {
				domainIpMap.clear();
				JSONArray domainArray = new JSONArray(ipsMap);
				int length = domainArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject item = domainArray.optJSONObject(i);
					if (item != null) {
						String domain = item.optString("domain");
						JSONArray ips = item.optJSONArray("ip");
						if (!StringUtil.isBlank(domain) && ips != null
								&& ips.length() > 0) {
							domainIpMap.put(domain, new DomainIpList(ips));
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Holds the non-blank entries of an "ip" array in their original order.
	 */
	static final class DomainIpList {
		ArrayList<String> ips;

		DomainIpList(JSONArray array) {
			ips = new ArrayList<String>();

			int length = array.length();
			for (int i = 0; i < length; i++) {
				String ip = array.optString(i);
				if (!StringUtil.isBlank(ip)) {
					ips.add(ip);
				}
			}
		}
	}
}
