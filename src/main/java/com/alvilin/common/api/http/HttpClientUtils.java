/*
 * Builds the HttpClient instances and the GET and POST requests used by the API layer. Clients get
 * a timeout in seconds from the HTTP settings, a thread-safe pool for http and https and optional
 * redirects. Request builders append app and device query parameters from shared helpers plus
 * caller pairs; the GET builders skip this for URLs ending in an extension listed in
 * AppSettings.fileSuffix. Most GET builders also send Accept-Encoding gzip, which getContentStream
 * undoes when reading. Any exception while building is printed and the builder returns null.
 */
package com.alvilin.common.api.http;

import android.os.Build;

import com.google.gson.Gson;
import com.alvilin.common.Launcher;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.common.util.JsonUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.core.model.DeviceInfo;
import com.alvilin.account.SslToken;
import com.alvilin.mediacenter.player.AbsMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class HttpClientUtils {

	public static InputStream getContentStream(HttpEntity entity)
			throws IOException {
		
		// A null content stream is returned unchanged.
		InputStream inputStream = entity.getContent();
		if (inputStream != null) {
			Header contentEncoding = entity.getContentEncoding();
			if (contentEncoding != null) {
				String encoding = contentEncoding.getValue();
				// Matched by substring, so a value such as "x-gzip" also triggers decompression.
				if (encoding != null && encoding.contains("gzip")) {
					inputStream = new GZIPInputStream(inputStream);
				}
			}
		}
		return inputStream;
	}

	public static final DefaultHttpClient newHttpClient() {
		// Redirects on, timeout from getTimeout.
		return createHttpClient(getTimeout(), true);
	}

	public static final DefaultHttpClient createHttpClient() {
		// No explicit connection manager or scheme registry here, so DefaultHttpClient supplies
		// its own defaults instead of the pooled setup below.
		HttpParams params = createHttpParams(getTimeout());
		return new DefaultHttpClient(params);
	}

	public static final DefaultHttpClient createHttpClient(int timeout,
			boolean redirecting) {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		HttpParams params = createHttpParams(timeout);
		HttpClientParams.setRedirecting(params, redirecting);

		// The thread-safe manager lets one client be shared across threads.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
				params, schemeRegistry);
		return new DefaultHttpClient(cm, params);
	}

	private static final HttpParams createHttpParams(int timeout) {
		HttpParams httpParams = new BasicHttpParams();

		// With stale checks off, BasicAuthHttpApi instead calls closeExpiredConnections before
		// each execute.
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		// timeout is in seconds; e.g. 10 becomes 10000 ms for both connect and socket read.
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, timeout * 1000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

		return httpParams;
	}

	/**
	 * Returns 10 before the app context exists, and also when "time_out" is missing or below 3;
	 * e.g. 2 gives 10, 15 gives 15.
	 */
	public static int getTimeout() {
		if (Launcher.appContext == null)
			return 10;

		Integer timeout = JsonUtil.getJsonInt(
				HttpSettings.httpConnectionConfig, "time_out");

		if (timeout == null || timeout < 3)
			timeout = 10;

		return timeout;
	}

	/**
	 * Flattens the map: a String value becomes one pair, a String[] value one pair per element
	 * under the same key, other types are dropped; e.g. {"id": ["1","2"]} gives id=1&id=2. A null
	 * map means no caller pairs.
	 */
	public static HttpGet buildGet(String url, Map<String, Object> params) {
		NameValuePair[] args = null;

		if (params != null) {
			try {
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				Iterator<String> it = params.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					Object obj = params.get(key);
					if (obj instanceof String) {
						list.add(new BasicNameValuePair(key, (String) obj));
					} else if (obj instanceof String[]) {
						String[] array = (String[]) obj;
						for (String string : array) {
							list.add(new BasicNameValuePair(key, string));
						}
					}
				}
				args = list.toArray(new NameValuePair[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return buildGet(url, args);
	}

	/**
	 * Same flattening as buildGet(Map) but hands the pairs to buildDeviceGet.
	 */
	public static HttpGet buildGetWithDeviceParams(String url,
			Map<String, Object> params) {
		NameValuePair[] args = null;

		if (params != null) {
			try {
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				Iterator<String> it = params.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					Object obj = params.get(key);
					if (obj instanceof String) {
						list.add(new BasicNameValuePair(key, (String) obj));
					} else if (obj instanceof String[]) {
						String[] array = (String[]) obj;
						for (String string : array) {
							list.add(new BasicNameValuePair(key, string));
						}
					}
				}
				args = list.toArray(new NameValuePair[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return buildDeviceGet(url, args);
	}

	public static HttpGet buildGet(String url, NameValuePair... params) {
		HttpGet get = null;
		if (url != null) {
			try {
				/**** 过滤一些请求：带排除后缀的 URL 不附加参数 */
				if (!hasExcludedExtension(url)) {
					List<NameValuePair> list = buildParams(true, params);
					String paramsString = URLEncodedUtils.format(list, UTF_8);
					url = url + (url.contains("?") ? "&" : "?") + paramsString;
					get = new HttpGet(url);
				} else {
					get = new HttpGet(url);
				}
				get.addHeader("User-Agent", "com.alvilin.remote");
				get.addHeader("Accept-Encoding", "gzip");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return get;
	}

	/***
	 * 判断Url中包含扩展文件名的后缀
	 */
	private static boolean hasExcludedExtension(String url) {
		if (!StringUtil.isBlank(AppSettings.fileSuffix)
				&& url.contains(".")) {
			String s = url.substring(url.lastIndexOf(".") + 1);
			if (!StringUtil.isBlank(s)) {
				String[] split = AppSettings.fileSuffix.split(",");
				for (String string : split) {
					if (s.equalsIgnoreCase(string)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	static final String UTF_8 = "UTF-8";

	/**
	 * Adds the same pairs in the same order as buildParams(true, params), then formats and appends
	 * them like buildGet.
	 */
	private static HttpGet buildDeviceGet(String url, NameValuePair... params) {
		HttpGet get = null;
		if (url != null) {
			try {
				/**** 过滤一些请求：带排除后缀的 URL 不附加参数 */
				if (!hasExcludedExtension(url)) {
					List<NameValuePair> list = new ArrayList<NameValuePair>();
					list.add(new BasicNameValuePair("package",
							Launcher.packageId));
					list.add(new BasicNameValuePair("versionCode",
							Launcher.versionCodeText));
					list.add(new BasicNameValuePair("access_token", SslToken
							.getToken()));
					list.add(new BasicNameValuePair("versionName",
							Launcher.versionName));
					list.add(new BasicNameValuePair("model", Build.MODEL));
					list.add(new BasicNameValuePair("distributor",
							Launcher.getUmengChannel()));
					list.add(new BasicNameValuePair("os",
							Build.VERSION.RELEASE));
					list.add(new BasicNameValuePair("mobile", String
							.valueOf(SystemUtil
									.isPhoneAvailable(Launcher.appContext))));
					list.add(new BasicNameValuePair("deviceId", AccountApi
							.getDeviceId(Launcher.appContext)));
					if (AbsMediaPlayer.isWeboxDevice()
							&& Launcher.umengEnabled) {
						list.add(new BasicNameValuePair("device_model", "webox"));
					}
					list.add(new BasicNameValuePair("resolution",
							Launcher.resolutionTag));
					if (params != null) {
						for (int i = 0; i < params.length; i++) {
							NameValuePair np = params[i];
							// 过滤value为空的参数
							if (np.getValue() != null) {
								list.add(np);
							}
						}
					}
					String paramsString = URLEncodedUtils.format(list, UTF_8);
					url = url + (url.contains("?") ? "&" : "?") + paramsString;
					get = new HttpGet(url);
				} else {
					get = new HttpGet(url);
				}
				get.addHeader("User-Agent", "com.alvilin.remote");
				get.addHeader("Accept-Encoding", "gzip");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return get;
	}

	/**
	 * Like buildGet but passes false to buildParams, so device_model=webox is never added.
	 */
	public static HttpGet buildGetWithoutDevice(String url,
			NameValuePair... params) {
		HttpGet get = null;
		if (url != null) {
			try {
				if (!hasExcludedExtension(url)) {
					List<NameValuePair> list = buildParams(false, params);
					String paramsString = URLEncodedUtils.format(list, UTF_8);
					url = url + (url.contains("?") ? "&" : "?") + paramsString;
					get = new HttpGet(url);
				} else {
					get = new HttpGet(url);
				}
				get.addHeader("User-Agent", "com.alvilin.remote");
				get.addHeader("Accept-Encoding", "gzip");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return get;
	}

	/**
	 * Order is common pairs, deviceId, optional device_model, resolution, then caller pairs;
	 * device_model needs the webox check, the analytics flag and genaralDevice all true.
	 */
	private static List<NameValuePair> buildParams(boolean genaralDevice,
			NameValuePair... params) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		addCommonParams(list);
		list.add(new BasicNameValuePair("deviceId", AccountApi
				.getDeviceId(Launcher.appContext)));
		if (AbsMediaPlayer.isWeboxDevice() && Launcher.umengEnabled
				&& genaralDevice) {
			list.add(new BasicNameValuePair("device_model", "webox"));
		}
		list.add(new BasicNameValuePair("resolution", Launcher.resolutionTag));
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				NameValuePair np = params[i];
				// 过滤value为空的参数
				if (np.getValue() != null) {
					list.add(np);
				}
			}
		}
		return list;
	}

	/**
	 * Fills the eight pairs shared by every builder, access_token included, so each built URL
	 * carries the current token.
	 */
	private static void addCommonParams(List<NameValuePair> list) {
		list.add(new BasicNameValuePair("package", Launcher.packageId));
		list.add(new BasicNameValuePair("versionCode", Launcher.versionCodeText));
		list.add(new BasicNameValuePair("access_token", SslToken.getToken()));
		list.add(new BasicNameValuePair("versionName", Launcher.versionName));
		list.add(new BasicNameValuePair("model", Build.MODEL));
		list.add(new BasicNameValuePair("distributor", Launcher
				.getUmengChannel()));
		list.add(new BasicNameValuePair("os", Build.VERSION.RELEASE));
		list.add(new BasicNameValuePair("mobile", String.valueOf(SystemUtil
				.isPhoneAvailable(Launcher.appContext))));
	}

	/**
	 * Unlike buildParams: no resolution, device_model ignores genaralDevice, and deviceId is added
	 * only when genaralDevice is true. buildPost and buildGetWithDeviceId pass false when the URL
	 * already has "deviceId=", so it is not sent twice.
	 */
	public static List<NameValuePair> buildParamList(boolean genaralDevice,
			NameValuePair... params) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		addCommonParams(list);
		if (AbsMediaPlayer.isWeboxDevice() && Launcher.umengEnabled) {
			list.add(new BasicNameValuePair("device_model", "webox"));
		}
		if (genaralDevice) {
			list.add(new BasicNameValuePair("deviceId", AccountApi
					.getDeviceId(Launcher.appContext)));
		}
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				NameValuePair np = params[i];
				// 过滤value为空的参数
				if (np.getValue() != null) {
					list.add(np);
				}
			}
		}
		return list;
	}

	/**
	 * Fills a DeviceInfo from the same sources as the query parameters, leaving out the access
	 * token and version name, and serializes it with Gson; returns "" if anything throws.
	 */
	public static String toJsonParams() {
		String result = "";
		try {
			DeviceInfo info = new DeviceInfo();
			info.a = Launcher.packageId;
			info.b = Launcher.versionCodeText;
			info.c = Build.MODEL;
			info.d = Launcher.getUmengChannel();
			info.e = Build.VERSION.RELEASE;
			info.f = String.valueOf(SystemUtil
					.isPhoneAvailable(Launcher.appContext));
			info.g = AccountApi.getDeviceId(Launcher.appContext);
			info.i = Launcher.resolutionTag;
			if (AbsMediaPlayer.isWeboxDevice() && Launcher.umengEnabled) {
				info.h = "webox";
			}
			Gson gson = new Gson();
			result = gson.toJson(info);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Parameters go into the URL query, not a body; there is no excluded-extension check and no
	 * headers are added.
	 */
	public static final HttpPost buildPost(String url) {
		HttpPost post = null;
		if (url != null) {
			try {
				List<NameValuePair> list = buildParamList(
						!url.contains("deviceId="));
				String paramsString = URLEncodedUtils.format(list, UTF_8);
				url = url + (url.contains("?") ? "&" : "?") + paramsString;
				post = new HttpPost(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return post;
	}

	/**
	 * Like buildPost but for GET and with the excluded-extension check; unlike the other GET
	 * builders it sets no User-Agent or Accept-Encoding header.
	 */
	public static final HttpGet buildGetWithDeviceId(String url) {
		HttpGet get = null;
		if (url != null) {
			try {
				if (!hasExcludedExtension(url)) {
					List<NameValuePair> list = buildParamList(
							!url.contains("deviceId="));
					String paramsString = URLEncodedUtils.format(list, UTF_8);
					url = url + (url.contains("?") ? "&" : "?") + paramsString;
					get = new HttpGet(url);
				} else {
					get = new HttpGet(url);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return get;
	}

}
