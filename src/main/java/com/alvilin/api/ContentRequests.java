/*
 * Builds and submits HTTP requests for categories, labels, program lists, top recommendations,
 * counts and paged paths. Each static method fills an HttpRequest2 and hands it to the
 * HttpConnectManager singleton; when the task passed in is null, the method creates a new one.
 * Each method sets the URL, task name, callback, headers and parameters, then calls submit. Every
 * method except loadTopRecommend catches any exception, prints it and returns false; otherwise it
 * returns submit's value. The response itself reaches the ResultCallback, not the return value.
 */
package com.alvilin.api;

import com.alvilin.common.api.http.HttpClientUtils;
import com.alvilin.common.api.impl.parser.ArrayResultParser;
import com.alvilin.common.api.impl.parser.ListParser;
import com.alvilin.common.api.impl.parser.ObjectResultParser;
import com.alvilin.common.api.impl.parser.ProgramParser;
import com.alvilin.common.util.StringUtil;
import com.alvilin.http.HttpUtil;
import com.alvilin.a.http.HttpConnectManager;
import com.alvilin.a.http.HttpRequest2;
import com.alvilin.a.http.ResultCallback;
import com.alvilin.livevideo.program.label.ProgramInfo;
import com.alvilin.parse.JsonBeanParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public final class ContentRequests {

	/**
	 * The category index is appended to the API URL as a path segment, and the reply is parsed as
	 * an object by ObjectResultParser.
	 */
	public static boolean loadCategory(HttpRequest2 task, ResultCallback listener, int index) {
		boolean result = false;
		if (task == null)
			task = new HttpRequest2();
		try {
			task.setUrl(HttpUtil.getApiUrl() + "/category/" + index);
			task.setTaskName(5);
			task.setCallback(listener);
			task.setEncodeUrl(true);
			task.enableCache();
			task.setHeaders(HttpUtil.getDefaultHeaders());
			task.setResponseType(new ObjectResultParser());

			task.setParams(HttpClientUtils.buildParamList(true));
			result = HttpConnectManager.getInstance().submit(task);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The fixed "?api=2" query is written into the URL string, while the shared parameters are
	 * attached through setParams; the reply is parsed as an array.
	 */
	public static boolean loadLabel(HttpRequest2 task, ResultCallback listener, int labelId) {
		boolean result = false;
		if (task == null)
			task = new HttpRequest2();
		try {
			task.setUrl(HttpUtil.getApiUrl() + "/label/" + String.valueOf(labelId) + "?api=2");
			task.setTaskName(3);
			task.setCallback(listener);
			task.setEncodeUrl(true);
			task.enableCache();
			task.setHeaders(HttpUtil.getDefaultHeaders());
			task.setResponseType(new ArrayResultParser());

			task.setParams(HttpClientUtils.buildParamList(true));
			result = HttpConnectManager.getInstance().submit(task);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean loadPrograms(HttpRequest2 task, ResultCallback listener,
			String url, int labelId, int pageSize, int pageNum, int order, Map<String, Object> parameters,
			boolean checkSign) {
		boolean result = false;
		if (task == null)
			task = new HttpRequest2();
		String feedUrl;
		try {
			if (StringUtil.isBlank(url))
				feedUrl = HttpUtil.getApiUrl() + "/programs/" + labelId;
			else if (!url.contains("http://") && !url.contains("https://"))
				feedUrl = HttpUtil.getApiUrl() + url;
			else
				feedUrl = url;
			task.setUrl(feedUrl);
			task.setTaskName(1);
			task.setCallback(listener);
			task.enableCache();
			task.setEncodeUrl(true);
			task.setHeaders(HttpUtil.getDefaultHeaders());
			task.setResponseType(new ListParser(new ProgramParser()));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// A map passed in by the caller is written into, so its pageSize, pageNo and orderBy
			// entries are replaced by this call's values and remain after it returns.
			if (parameters == null) parameters = new HashMap<String, Object>();
			parameters.put("pageSize", String.valueOf(pageSize));
			parameters.put("pageNo", String.valueOf(pageNum));
			parameters.put("orderBy", String.valueOf(order));
			params = HttpUtil.mapToParams(parameters);

			// checkSign is passed on to the shared parameter list, which is appended after the
			// page entries.
			params.addAll(HttpUtil.buildParamList(true, checkSign));
			task.setParams(params);
			result = HttpConnectManager.getInstance().submit(task);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Unlike the other loaders, this one parses into ProgramInfo beans through setParser, does not
	 * enable the cache, and keeps pageNum as the task attachment.
	 */
	public static boolean loadTopRecommend(HttpRequest2 task, ResultCallback listener, int pageNum) {
		if (task == null)
			task = new HttpRequest2();
		try {
			task.setUrl(HttpUtil.getApiUrl() + "/top_recommend/" + pageNum);
			task.setTaskName(2);
			task.setCallback(listener);
			task.setEncodeUrl(true);
			task.setParser(new JsonBeanParser(ProgramInfo.class));
			task.setAttachment(pageNum);
			task.setHeaders(HttpUtil.getDefaultHeaders());

			task.setParams(HttpClientUtils.buildParamList(true));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// submit is called after the try block, so its value is returned directly and any
		// exception it throws reaches the caller.
		return HttpConnectManager.getInstance().submit(task);
	}

	/**
	 * This request enables neither the cache nor URL encoding.
	 */
	public static boolean loadCount(HttpRequest2 task, ResultCallback listener,
			String url, int labelId, Map<String, Object> parameters) {
		boolean result = false;
		try {
			String feedUrl;
			List<NameValuePair> params = null;
			// A non-blank url is resolved against the server URL, not the API URL, and gets a
			// leading slash if it lacks one, so "count/3" becomes serverUrl + "/count/3". In this
			// branch both labelId and parameters are ignored.
			if (!StringUtil.isBlank(url)) {
				if (!url.startsWith("/")) url = "/" + url;
				feedUrl = HttpUtil.getServerUrl() + url;
				params = HttpClientUtils.buildParamList(true);
			} else {
				feedUrl = HttpUtil.getApiUrl() + "/count/" + labelId;
				params = HttpUtil.mapToParams(parameters);
				// If mapToParams yields null, an empty list takes its place so that addAll has a
				// target.
				if (params == null)
					params = new ArrayList<NameValuePair>();
				params.addAll(HttpClientUtils.buildParamList(true));
			}
			if (task == null)
				task = new HttpRequest2();
			task.setUrl(feedUrl);
			task.setTaskName(4);
			task.setCallback(listener);
			task.setParams(params);
			task.setHeaders(HttpUtil.getDefaultHeaders());

			result = HttpConnectManager.getInstance().submit(task);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * path is joined to the server URL without adding a slash, so "/a" gives serverUrl + "/a"
	 * while "a" is glued on directly. The path is also kept as the attachment, and only pageNo
	 * plus the shared parameters are sent.
	 */
	public static boolean loadPagedPath(HttpRequest2 task, ResultCallback listener, String path, int pageNo) {
		boolean result = false;
		try {
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("pageNo", String.valueOf(pageNo));
			String url = HttpUtil.getServerUrl() + path;
			List<NameValuePair> params = HttpUtil.mapToParams(parameters);
			if (params == null) params = new ArrayList<NameValuePair>();
			params.addAll(HttpClientUtils.buildParamList(true));

			if (task == null)
				task = new HttpRequest2();
			task.setUrl(url);
			task.setTaskName(6);
			task.setCallback(listener);
			task.setParams(params);
			task.setAttachment(path);
			task.setEncodeUrl(true);
			task.setHeaders(HttpUtil.getDefaultHeaders());

			result = HttpConnectManager.getInstance().submit(task);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
