/*
 * Requests the splash JSON from the server with a new HttpRequest2, adds any saved Last-Modified
 * value as If-Modified-Since, and returns false if building or submitting the request throws.
 */
package com.alvilin.api;

import com.alvilin.common.Launcher;
import com.alvilin.common.api.http.HttpClientUtils;
import com.alvilin.common.util.ObjectCache;
import com.alvilin.common.util.StringUtil;
import com.alvilin.http.HttpUtil;
import com.alvilin.a.http.HttpConnectManager;
import com.alvilin.a.http.HttpRequest2;
import com.alvilin.a.http.ResultCallback;

import org.apache.http.message.BasicNameValuePair;

public final class SplashRequests {

	public static boolean loadSplash(ResultCallback listener) {
		boolean result = false;
		try {
			HttpRequest2 task = new HttpRequest2();
			
			task.setUrl(HttpUtil.getServerUrl() + "/metro/doule_splash.json");
			task.setTaskName(1);
			task.setCallback(listener);
			task.setEncodeUrl(true);
			task.enableCache();
			task.setHeaders(HttpUtil.getDefaultHeaders());
			
			// http缓存: 使用已保存的Last-Modified
			String lastModified = ObjectCache.loadObject("splash_last_modify", String.class);
			// When a value is stored under "splash_last_modify", it becomes both the task tag and
			// the If-Modified-Since header, so the server may answer 304 Not Modified.
			if (!StringUtil.isBlank(lastModified)) {
				task.setTag(lastModified);
				task.addHeader(new BasicNameValuePair("If-Modified-Since", lastModified));
			}	
			
			// Here false is passed, where the other loaders pass true, together with the
			// resolution tag.
			task.setParams(HttpClientUtils.buildParamList(false, new BasicNameValuePair("resolution",
					Launcher.resolutionTag)));
			result = HttpConnectManager.getInstance().submit(task);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
