package com.alvilin.plugincenter.parsers;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Base class for parser plugins. ParserManager creates them through a public constructor that
 * takes a Context.
 */
public abstract class AbstractParser {
	private static List<String> banUrls = Arrays.asList("52itv.cn", "91vst.com",
			"youku.com", "sohu.com", "tudou.com", "qq.com", "56.com", "error");
	/**
	 * Milliseconds. The same value is used for the connect timeout and the socket read timeout.
	 */
	private static final int DEFAULT_TIMEOUT = 7000;

	public static final String KEY_MESSAGE_TYPE = "message_type";
	public static final String KEY_TOKEN = "access_token";
	public static final String KEY_KILL_PROCESS = "kill_process";
	public static final String KEY_PLUGIN_TAG = "plugin_tag";
	public static final String KEY_COMMAND = "command";
	public static final String KEY_URL = "url";
	public static final String KEY_IS_ALVILIN_P2P = "alvilin_p2p";
	public static final String KEY_SITE = "site";
	public static final String KEY_PLAY_URL = "playUrl";
	public static final String KEY_PLAY_LIST = "playlist";
	public static final String KEY_PLAY_HEADERS = "playheaders";
	public static final String KEY_CONTEXT = "context";
	public static final String KEY_DEFINITION = "definition";
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_ID = "id";
	public static final String KEY_ASYNC_JSON = "async_json";

	// Message bridge
	public static final String MESSAGE_PARSE_STATISTIC = "parse_statistic";
	public static final String MESSAGE_PLUGIN_LOAD_ERROR = "plugin_load_error";
	public static final String MESSAGE_ALVILIN_P2P_EVENT = "alvilin_p2p_event";
	public static final String MESSAGE_NEED_KILL_PROCESS = "need_kill_process";
	// Task command
	public static final String COMMAND_RELEASE = "release";
	public static final String COMMAND_PARSE_TV = "parse_tv";
	public static final String COMMAND_PARSE_VIDEO = "parse_video";

	public AbstractParser(Context context) {
	}

	public abstract JSONObject executeTask(JSONObject object);

	public void setBridgeCallback(BridgeCallback bridgeCallback) {
	}

	public interface BridgeCallback {
		public void messageEvent(Map<String, Object> object);
	}

	/**
	 * Returns null for a null entity. If the gzip header cannot be read, the exception is
	 * swallowed and the raw stream is returned. The caller must close the stream.
	 */
	public InputStream getUngzippedContent(HttpEntity entity) {
		InputStream respStream = null;
		try {
			if (entity != null) {
				respStream = entity.getContent();
				if (respStream != null) {
					Header contentEncoding = entity.getContentEncoding();
					if (contentEncoding != null) {
						String encoing = contentEncoding.getValue();
						if (encoing != null && encoing.contains("gzip")) {
							respStream = new GZIPInputStream(respStream);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return respStream;
	}

	/**
	 * 获取流
	 * 
	 * @param url
	 * @return InputStream
	 */
	public InputStream getInputStream(String url) {
		try {
			if (!TextUtils.isEmpty(url)) {
				HttpGet httpRequest = new HttpGet(url);
				// Asks for gzip, which getUngzippedContent undoes. The status code is not checked,
				// so an error page body is returned as content.
				httpRequest.addHeader("Accept-Encoding", "gzip");
				DefaultHttpClient httpClient = createHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				if (httpResponse != null) {
					return getUngzippedContent(httpResponse.getEntity());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Do Http Get Request asyncly
	 * 
	 * @param url
	 */
	public static Future<String> requestAsync(final String url) {
		// Uses a new single-thread executor for each call. shutdown still lets the submitted task
		// run, and the thread then exits. requestHttpGet catches its own failures, so Future.get
		// yields null rather than throwing.
		ExecutorService exec = Executors.newSingleThreadExecutor();
		try {
			return exec.submit(new Callable<String>() {
				@Override
				public String call() throws Exception {
					return requestHttpGet(url, null);
				}
			});
		} finally {
			exec.shutdown();
		}
	}

	/**
	 * 获取Http内容，获取到的文档是utf-8编码的
	 * 
	 * @param url
	 * @return String
	 */
	public String url2String(String url) throws Exception {
		if (!TextUtils.isEmpty(url)) {
			return url2String(url, "utf-8");
		}
		return null;
	}

	/**
	 * Reads the whole body into one string. If getInputStream yields null, constructing the reader
	 * throws NullPointerException to the caller.
	 */
	public String url2String(String url, String encode) throws Exception {
		String html = null;
		if (!TextUtils.isEmpty(url)) {
			InputStreamReader rd = null;
			try {
				rd = new InputStreamReader(getInputStream(url), encode);
				StringBuilder sb = new StringBuilder(256);
				int read;
				char[] ir = new char[4096];
				while ((read = rd.read(ir)) != -1) {
					sb.append(ir, 0, read);
				}
				html = sb.toString();
			} catch (Exception e) {
				throw e;
			} finally {
				if (rd != null) {
					rd.close();
				}
			}
		}
		return html;
	}

	public static String requestHttpGet(final String url, Map<String, String> headers) {
		return requestHttpGet(url, headers, DEFAULT_TIMEOUT);
	}
	
	/**
	 * Returns null for an empty URL, a non-200 status or any failure.
	 */
	public static String requestHttpGet(final String url, Map<String, String> headers, int timeoutMs) {
		String response = null;
		if (!TextUtils.isEmpty(url)) {
			HttpGet httpRequest = new HttpGet(url);
			if (headers != null && !headers.isEmpty()) {
				for (String key : headers.keySet()) {
					httpRequest.addHeader(key, headers.get(key));
				}
			}
			response = execHttpClient(httpRequest, timeoutMs);
		}
		return response;
	}

	public static String requestHttpPost(final String url,
			Map<String, String> headers, String data, String dataType) {
		return requestHttpPost(url, headers, data, dataType, DEFAULT_TIMEOUT);
	}
	
	/**
	 * Returns null for an empty URL or any failure. The body is sent only when data is non-empty.
	 */
	public static String requestHttpPost(final String url,
			Map<String, String> headers, String data, String dataType, int timeoutMs) {
		try {
			if (!TextUtils.isEmpty(url)) {
				HttpPost httpRequest = new HttpPost(url);
				if (headers != null && !headers.isEmpty()) {
					for (String key : headers.keySet()) {
						httpRequest.addHeader(key, headers.get(key));
					}
				}
				if (!TextUtils.isEmpty(data)) {
					StringEntity reqEntity = new StringEntity(data);
					if (!TextUtils.isEmpty(dataType)) {
						reqEntity.setContentType(dataType);
					}
					httpRequest.setEntity(reqEntity);
				}
				return execHttpClient(httpRequest, timeoutMs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Declares IOException, but the overload it calls catches every exception and returns null
	 * instead.
	 */
	public static String execHttpClient(HttpUriRequest httpRequest) throws IOException {
		return execHttpClient(httpRequest, DEFAULT_TIMEOUT);
	}
	
	/**
	 * Only a 200 status yields a body. Redirects are not followed, so a 3xx response also gives
	 * null here.
	 */
	public static String execHttpClient(HttpUriRequest httpRequest, int timeoutMs) {
		String result = null;
		DefaultHttpClient httpClient = null;
		try {
			httpClient = createHttpClient(timeoutMs);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse != null) {
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = EntityUtils.toString(httpResponse.getEntity());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	public static final HttpParams createHttpParams(int timeoutMs) {
		final HttpParams params = new BasicHttpParams();
		// Stale checking is off. Each call builds a new client and connection manager, so there is
		// no long-lived pool whose connections could go stale.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
		HttpConnectionParams.setSoTimeout(params, timeoutMs);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		return params;
	}

	public static final DefaultHttpClient createHttpClient(int timeoutMs) {
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		PlainSocketFactory sf = PlainSocketFactory.getSocketFactory();
		// Only plain http on port 80 is registered. An https URL therefore throws at execute, and
		// the callers turn that into null.
		supportedSchemes.register(new Scheme("http", sf, 80));
		HttpParams params = createHttpParams(timeoutMs);
		// Redirects are not followed. getRedirectUrl depends on this to see the 302 itself.
		HttpClientParams.setRedirecting(params, false);
		ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params,
				supportedSchemes);
		return new DefaultHttpClient(ccm, params);
	}

	public static final DefaultHttpClient createHttpClient() {
		return createHttpClient(DEFAULT_TIMEOUT);
	}

	/**
	 * Returns url only when it contains checkStr and none of the blocked substrings. Returns null
	 * for an empty url. checkStr must not be null.
	 */
	public static String checkLetvUrl(String checkStr, String url) {
		if (!TextUtils.isEmpty(url)) {
			for (String regtStr : banUrls) {
				if (url.indexOf(regtStr) != -1) {
					return null;
				}
			}
			if (url.contains(checkStr)) {
				return url;
			}
		}
		return null;
	}

	public static String getRedirectUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			return getRedirectUrl(new HttpGet(url));
		} else {
			return null;
		}
	}

	public static String getRedirectUrl(HttpGet httpRequest) {
		if (httpRequest != null) {
			DefaultHttpClient httpClient = null;
			try {
				httpClient = createHttpClient();
				HttpParams params = httpClient.getParams();
				// Makes sure the 302 response comes back to this code instead of being followed.
				params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				// Only 302 counts as a redirect. Any other status returns the request's own URI
				// unchanged.
				if (httpResponse != null
						&& httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
					// A 302 without a Location header makes the [0] index throw, and the catch
					// turns that into null.
					String url = httpResponse.getHeaders("location")[0]
							.getValue();
					for (String regtStr : banUrls) {
						if (url.indexOf(regtStr) != -1) {
							return null;
						}
					}
					return url;
				}
				return httpRequest.getURI().toString();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the lowercase hex MD5 of the UTF-8 bytes, always 32 characters. Returns "" for null
	 * input or on failure.
	 */
	public static String md5(String text) {
		if (text == null) {
			return "";
		}
		String result = "";
		try {
			byte[] hash = null;
			MessageDigest digest = MessageDigest.getInstance("MD5");
			hash = digest.digest(text.getBytes("UTF-8"));
			// 16 digest bytes << 1 = 32 characters of capacity.
			StringBuilder ret = new StringBuilder(hash.length << 1);
			for (byte element : hash) {
				// Pads values below 16, e.g. 0x0a gives "0a" instead of "a". Without this the
				// result could be shorter than 32 characters.
				if ((element & 0xFF) < 16)
					ret.append("0");
				ret.append(Integer.toHexString(element & 0xFF));
			}
			result = ret.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Match the regular expression.
	 * 
	 * @param regexp
	 *            The regular expression.
	 * @param input
	 *            The input string.
	 * @return The matching groups. If the regular expression matches
	 *         successfully, the returned array will contain all the matched
	 *         groups, the first (index: 0) of which is the whole matching
	 *         string. Otherwise, null is returned.
	 */
	public static String[] reFind(String regexp, String input) {
		// Returns null for null arguments. An invalid regexp throws PatternSyntaxException, which
		// is not caught.
		if (regexp != null && input != null) {
			return reFind(Pattern.compile(regexp), input);
		}

		return null;
	}

	/**
	 * Match the regular expression.
	 * 
	 * @param pat
	 *            The compiled pattern.
	 * @param input
	 *            The input string.
	 * @return The matching groups. If the regular expression matches
	 *         successfully, the returned array will contain all the matched
	 *         groups, the first (index: 0) of which is the whole matching
	 *         string. Otherwise, null is returned.
	 */
	public static String[] reFind(Pattern pat, String input) {
		if (pat != null && input != null) {
			return reFind(pat.matcher(input));
		}

		return null;
	}

	/**
	 * Match the regular expression.
	 * 
	 * @param matcher
	 *            The matcher.
	 * @return The matching groups. If the regular expression matches
	 *         successfully, the returned array will contain all the matched
	 *         groups, the first (index: 0) of which is the whole matching
	 *         string. Otherwise, null is returned.
	 */
	public static String[] reFind(Matcher matcher) {
		String[] groups = null;

		if (matcher != null) {
			// The array size comes from the pattern, not the input. Optional groups that did not
			// match stay null in the array.
			int num_of_groups = matcher.groupCount();

			// Only the first match is used, e.g. "(\\d+)-(\\d+)" on "a 12-34 56-78" gives
			// {"12-34", "12", "34"}.
			if (matcher.find()) {
				groups = new String[num_of_groups + 1];
				for (int i = 0; i < num_of_groups + 1; ++i) {
					groups[i] = matcher.group(i);
				}
			}
		}
		return groups;
	}

	/**
	 * Match the regular expression optionally.
	 * 
	 * @param regexp
	 *            The regular expression.
	 * @param input
	 *            The input string.
	 * @return The matching groups. If the regular expression matches
	 *         successfully, the returned array will contain all the matched
	 *         groups, the first (index: 0) of which is the whole matching
	 *         string. Otherwise, an array of empty strings is returned.
	 */
	public static String[] reOptFind(String regexp, String input) {
		// Null arguments still give null, not an array of empty strings.
		if (regexp != null && input != null) {
			return reOptFind(Pattern.compile(regexp), input);
		}

		return null;
	}

	/**
	 * Match the regular expression optionally.
	 * 
	 * @param pat
	 *            The compiled pattern.
	 * @param input
	 *            The input string.
	 * @return The matching groups. If the regular expression matches
	 *         successfully, the returned array will contain all the matched
	 *         groups, the first (index: 0) of which is the whole matching
	 *         string. Otherwise, an array of empty strings is returned.
	 */
	public static String[] reOptFind(Pattern pat, String input) {
		if (pat != null && input != null) {
			return reOptFind(pat.matcher(input));
		}

		return null;
	}

	/**
	 * Match the regular expression optionally.
	 * 
	 * @param matcher
	 *            The matcher.
	 * @return The matching groups. If the regular expression matches
	 *         successfully, the returned array will contain all the matched
	 *         groups, the first (index: 0) of which is the whole matching
	 *         string. Otherwise, an array of empty strings is returned.
	 */
	public static String[] reOptFind(Matcher matcher) {
		String[] groups = null;

		if (matcher != null) {
			int grpCnt = matcher.groupCount();

			// On no match, every entry is "". On a match, a group that did not take part is null,
			// not "".
			groups = new String[grpCnt + 1];
			if (!matcher.find()) {
				for (int i = 0; i < grpCnt + 1; ++i) {
					groups[i] = "";
				}
			} else {
				for (int i = 0; i < grpCnt + 1; ++i) {
					groups[i] = matcher.group(i);
				}
			}
		}

		return groups;
	}

	/**
	 * Find all the qualified matching results.
	 * 
	 * @param regexp
	 *            The regular expression.
	 * @param input
	 *            The input string.
	 * @return A list of results. Each result is a string array containing all
	 *         of the matching groups. If no matching results are found, an
	 *         empty list is returned.
	 */
	public static List<String[]> reFindAll(String regexp, String input) {
		// Returns null for null arguments, and an empty list when nothing matches.
		if (regexp != null && input != null) {
			return reFindAll(Pattern.compile(regexp), input);
		}

		return null;
	}

	private static List<String[]> reFindAll(Pattern pat, String input) {
		if (pat != null && input != null) {
			return reFindAll(pat.matcher(input));
		}

		return null;
	}

	private static List<String[]> reFindAll(Matcher matcher) {
		List<String[]> groupsList = null;
		if (matcher != null) {
			groupsList = new ArrayList<String[]>();

			int grpCnt = matcher.groupCount();

			// Each find resumes after the previous match, so results do not overlap, e.g. "(\\d)"
			// on "a1b2" gives [{"1","1"}, {"2","2"}].
			while (matcher.find()) {
				String[] groups = new String[grpCnt + 1];

				for (int i = 0; i < grpCnt + 1; ++i) {
					groups[i] = matcher.group(i);
				}

				groupsList.add(groups);
			}
		}
		return groupsList;
	}

}
