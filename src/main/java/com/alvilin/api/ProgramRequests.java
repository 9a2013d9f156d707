/*
 * Builds and submits cached, URL-encoded requests for a single program, a label's programs in a
 * fixed order, a page of a program, and suggestions. Each static method creates an HttpRequest2
 * when none is passed in, fills its URL, task name, callback, headers and parameters, and submits
 * it through the HttpConnectManager singleton. Any exception is printed and leads to a false
 * return; otherwise the method returns submit's value.
 */
package com.alvilin.api;

import com.alvilin.common.api.http.HttpClientUtils;
import com.alvilin.http.HttpUtil;
import com.alvilin.a.http.HttpConnectManager;
import com.alvilin.a.http.HttpRequest2;
import com.alvilin.a.http.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public final class ProgramRequests {

	/**
	 * The path is "/v2/program/" + programId + "/" + label, so a null label becomes the text
	 * "null" in the URL. Only the shared parameters are sent.
	 */
	public static boolean loadProgram(HttpRequest2 task, ResultCallback listener, int programId, String label) {
		boolean result = false;
		if (task == null)
			task = new HttpRequest2();
		try {
			task.setUrl(HttpUtil.getApiUrl() + "/v2/program/" + programId + "/" + label);
			task.setTaskName(2);
			task.setCallback(listener);
			task.enableCache();
			task.setEncodeUrl(true);
			task.setHeaders(HttpUtil.getDefaultHeaders());

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.addAll(HttpClientUtils.buildParamList(true));
			task.setParams(params);
			result = HttpConnectManager.getInstance().submit(task);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Uses the same "/programs/" endpoint as ContentRequests.loadPrograms, but with one
	 * caller-chosen filter pair and orderBy fixed at 7.
	 */
	public static boolean loadProgramsOrdered(HttpRequest2 task, ResultCallback listener, int labelId, String type, String id) {
		boolean result = false;
		if (task == null)
			task = new HttpRequest2();
		try {
			task.setUrl(HttpUtil.getApiUrl() + "/programs/" + labelId);
			task.setTaskName(6);
			task.setCallback(listener);
			task.enableCache();
			task.setEncodeUrl(true);
			task.setHeaders(HttpUtil.getDefaultHeaders());

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			HashMap<String, Object> query = new HashMap<String, Object>();
			// The type becomes the query key and id becomes its value. A type of "orderBy"
			// would be overwritten by the fixed order value 7 put next.
			query.put(type, id);
			query.put("orderBy", String.valueOf(7));
			params = HttpUtil.mapToParams(query);
			params.addAll(HttpClientUtils.buildParamList(true));
			task.setParams(params);
			result = HttpConnectManager.getInstance().submit(task);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Uses the same URL as loadProgram, but the caller chooses the task name and pageNum is kept
	 * as the attachment.
	 */
	public static boolean loadProgramPage(HttpRequest2 task, int taskName, ResultCallback listener, int programId,
			String label, int pageSize, int pageNum, Map<String, Object> parameters) {
		boolean result = false;
		if (task == null)
			task = new HttpRequest2();
		try {
			task.setUrl(HttpUtil.getApiUrl() + "/v2/program/" + programId + "/" + label);
			task.setTaskName(taskName);
			task.setCallback(listener);
			task.setAttachment(pageNum);
			task.enableCache();
			task.setEncodeUrl(true);
			task.setHeaders(HttpUtil.getDefaultHeaders());

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// A map passed in by the caller gains num_per_page and page_num entries that stay
			// after the call.
			if (parameters == null) parameters = new HashMap<String, Object>();
			parameters.put("num_per_page", String.valueOf(pageSize));
			parameters.put("page_num", String.valueOf(pageNum));
			params = HttpUtil.mapToParams(parameters);
			params.addAll(HttpClientUtils.buildParamList(true));
			task.setParams(params);
			result = HttpConnectManager.getInstance().submit(task);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean loadSuggestions(HttpRequest2 task, ResultCallback listener, int programId, String label) {
		boolean result = false;
		if (task == null)
			task = new HttpRequest2();
		try {
			task.setUrl(HttpUtil.getApiUrl() + "/suggestions/" + programId + "/" + label);
			task.setTaskName(5);
			task.setCallback(listener);
			task.enableCache();
			task.setEncodeUrl(true);
			task.setHeaders(HttpUtil.getDefaultHeaders());

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			HashMap<String, Object> query = new HashMap<String, Object>();
			// Always asks for 8 entries per page and sends no page number.
			query.put("num_per_page", String.valueOf(8));
			params = HttpUtil.mapToParams(query);
			params.addAll(HttpClientUtils.buildParamList(true));
			task.setParams(params);
			result = HttpConnectManager.getInstance().submit(task);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
