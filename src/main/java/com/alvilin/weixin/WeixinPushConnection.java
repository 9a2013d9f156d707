/*
 * Keeps one native push connection open and hands each new message to a PushListener.
 * startListening reads its settings, opens the client and then blocks its thread in a loop. The
 * loop sends an online message once per keepOnlineTime interval, waits for data, URL-decodes each
 * "id body" string, drops ids it saw recently and replies to each id. stopListening clears the
 * shared volatile handle, which ends the loop, and then frees the native client.
 */
package com.alvilin.weixin;

import android.content.Context;

import com.alvilin.common.api.AccountApi;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;

import java.net.URLDecoder;
import java.util.LinkedList;

import org.json.JSONObject;

public final class WeixinPushConnection {
	private final String tag = "WeixinPushConnection";
	
	private PushListener listener;
	
	/**
	 * Seconds between online messages. It is static, so a value read from the config is shared by
	 * every instance.
	 */
	public static int keepOnlineTime = 30;
	
	/** The push server's address, from the weixin_config setting (push_host, push_port). */
	private static String host = "203.0.113.10";
	
	private static int port = 3000;
	
	/**
	 * Holds the last ten message ids, newest first. When an eleventh arrives, the oldest is
	 * dropped.
	 */
	private LinkedList<String> recentIds = new LinkedList<String>();
	
	private final int maxRecentIds = 10;

	public static interface PushListener {
		void onInitFailed();
		void onMessage(String msg);
		void onOnlineResult(int result);
		void onEmptyData();
		void onError(String rawMsg);
	}
	
	public final PushListener getListener() {
		return listener;
	}

	public final void setListener(PushListener listener) {
		this.listener = listener;
	}
	
	private volatile long clientHandle = 0;
	
	/**
	 * Tries MessageClient.init up to three times and returns the first non-zero handle, or 0 if
	 * all three attempts fail.
	 */
	private static long initClient(String deviceId) {
		long clientHandle = 0;
		
		for (int i = 0; i < 3; i++) {
			clientHandle = MessageClient.init(deviceId, host, port); 
			LogUtil.launchVerbose("WeixinPushConnection", "init MessageClient = " + clientHandle + "devId = " + deviceId);
			if (clientHandle != 0) {
				break;
			}			
		}
		
		return clientHandle;
	}
	
	public final void startListening(Context ctx) {
		if (null != ctx) {
			String weixinConfig = AppSettings.weixinConfig;
			try {
				// The settings are only read when ctx is not null. keep_online_time replaces the
				// default only when it is greater than 0, and a missing push_host or push_port
				// keeps the current value.
				if (!StringUtil.isBlank(weixinConfig)) {
					JSONObject json = new JSONObject(weixinConfig);
					if (weixinConfig.contains("keep_online_time")) {
						int kot = json.optInt("keep_online_time");
						if (kot > 0) {
							keepOnlineTime = kot;
						}
					}
					host = json.optString("push_host", host);
					port = json.optInt("push_port", port);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String deviceId = AccountApi.getDeviceId(ctx);
		clientHandle = initClient(deviceId);
		// When init fails and no listener is set, the method returns without calling stopListening
		// or reporting the failure.
		if (clientHandle == 0) {
			if (null != listener) {
				this.stopListening();
				listener.onInitFailed();
			}
		} else {
			long lastOnlineTime = System.currentTimeMillis();
			while (0 != clientHandle) {
				long currentTime = System.currentTimeMillis();
				// The first online message is sent only after one full interval: with the default
				// 30 it goes out after more than 30000 ms, not right away.
				if (currentTime - lastOnlineTime > keepOnlineTime*1000) {
					lastOnlineTime = currentTime;
					int result = MessageClient.sendOnlineMessage(clientHandle, 0);
					LogUtil.launchVerbose(tag, "sendOnline = " + result);
					if (null != listener) {
						listener.onOnlineResult(result);
					}					
				}
				
				int waitRst = MessageClient.waitForData(clientHandle, 100000);
				if (waitRst > 0) {
					String rawData = MessageClient.getMessage(clientHandle);
					if (StringUtil.isBlank(rawData)) {
						if (null != listener) {
							listener.onEmptyData();
						}
						continue;
					}
					String decodeData = "";
					// 消息格式："消息id 消息体"
					try {
						decodeData = URLDecoder.decode(rawData);
					} catch (Exception e) {
						e.printStackTrace();
						if (null != listener) {
							listener.onError(rawData);
						}
						continue;
					}
					LogUtil.launchVerbose(tag, "msg = " + decodeData);
					String msgId = "";
					String msgBody = "";
					try {
						// A body with no space makes indexOf return -1, so substring throws and
						// the catch reports onError. The body starts at the space itself, so it
						// keeps one leading space.
						msgId = decodeData.substring(0,
								decodeData.indexOf(" "));
						msgBody = decodeData.substring(decodeData.indexOf(" "));
						if (null != listener) {
							// 只转发最近收到过的id中没有的消息
							boolean isNew = false;
							// The duplicate check only runs when a listener is set.
							if (!recentIds.contains(msgId)) {
								if (recentIds.size() >= maxRecentIds) {
									recentIds.removeLast();
								}
								recentIds.addFirst(msgId);
								isNew = true;
							}
							if (isNew) {
								listener.onMessage(msgBody);
							}
						}
						// Every id is acknowledged, including duplicates. A non-numeric id makes
						// Integer.valueOf throw after the message was already delivered, which
						// leads to onError.
						MessageClient.replyMessage(clientHandle,
								"hello", Integer.valueOf(msgId));
					} catch (Exception e) {
						e.printStackTrace();
						if (null != listener) {
							listener.onError(decodeData);
						}
					}
				}				
			}
		}
	}
	
	/**
	 * Clearing the handle before free makes the loop in startListening exit at its next check.
	 */
	public final void stopListening() {
		LogUtil.launchVerbose(tag,"stop~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		long handle = clientHandle;
		clientHandle = 0;
		MessageClient.free(handle);
	}
}
