/*
 * JNI bridge to a native push client library. The static block loads a plugin-supplied .so file
 * when one exists and otherwise falls back to the bundled library, catching Exceptions and
 * printing them. connect wraps pushInit with retries and returns a non-zero handle, and the other
 * native methods take that handle as their first argument.
 */
package com.alvilin.common.notification.pushMessage;

import com.alvilin.common.Launcher;
import com.alvilin.common.util.LogUtil;
import com.alvilin.plugincenter.PluginUtil;

import java.io.File;
import java.net.SocketTimeoutException;

public class PushMessageNative {
	
	/**
	 * Number of pushInit attempts connect makes before giving up.
	 */
	private static int retryCount = 3;
	
	static {
		try {
			File file = PluginUtil.getPluginSo(Launcher.appContext, "push_client_so");
			if (file != null && file.exists()) {
				System.load(file.getAbsolutePath());
				LogUtil.launchVerbose("PushMessageNative", "load push server message client so:" + file.getAbsolutePath());
			} else {
				System.loadLibrary("PushClient");
				LogUtil.launchVerbose("PushMessageNative", "load default lib PushClient so");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static native long pushInit(String url);
	
	/**
	 * A zero handle from pushInit is treated as a failed attempt, and the first non-zero handle is
	 * returned at once. With three zero results in a row and no delay between them, the method
	 * throws SocketTimeoutException.
	 */
	public static long connect(String url) throws SocketTimeoutException {
		long connect = 0;
		for (int i=0; i<retryCount; i++) {
			connect = pushInit(url);
			LogUtil.debug("PushMessageNative", "init connect  = " + connect);
			if (connect != 0) {
				return connect;
			}
		}
		throw new SocketTimeoutException();
	}
	public static native int replyMessage(long connect,String id, long timestamp, byte level);
	public static native String recvMessage(long connect);
	public static native int free(long connect);
	public static native int sendHeartBeat(long connect);
}
