package com.alvilin.weixin;

import com.alvilin.common.Launcher;
import com.alvilin.common.util.LogUtil;
import com.alvilin.plugincenter.PluginUtil;

import java.io.File;

/**
 * Thin JNI wrapper. Every call after init takes the handle that init returned, and 0 means there
 * is no connection.
 */
public class MessageClient {
	private static final String TAG = "MessageClient";

	static {
		// Uses the plugin library when its file exists. Otherwise it loads the bundled library
		// named by TAG, so renaming TAG changes which library is loaded.
		File plugin = PluginUtil.getPluginSo(Launcher.appContext, "message_client_so");
		if (plugin != null) {
			if (plugin.exists()) {
				System.load(plugin.getAbsolutePath());
				LogUtil.launchVerbose(TAG, "load message client so " + plugin.getAbsolutePath());
			} else {
				System.loadLibrary(TAG);
				LogUtil.launchVerbose(TAG, "load default client so ");
			}
		} else {
			System.loadLibrary(TAG);
			LogUtil.launchVerbose(TAG, "load default client so ");
		}
	}
			 
	/*
	 * 初始化
	 * 输入参数：
	 *	deviceid：设备id
	 *	addr：消息中心的ip地址
	 *	port：消息中心的端口号
	 * 返回值：
	 *	socket句柄，是个long型的数值，0 为失败
	*/
	public native static long init(String deviceid, String addr, int port);
	
	/*
	 * 释放远程连接
	 * 输入参数：
	 *	sock：Init返回的句柄
	*/
	public native static int free(long sock);

	/*
	 * 发送在线状态
	 * 输入参数：
	 *	sock：Init返回的句柄
	*/
	public native static int sendOnlineMessage(long sock,int timeout);

	/*
	 * 阻塞获取数据
	 * 输入参数：
	 *	sock：Init返回的句柄
	 * 返回值：
	 *	大于0 为有数据
	*/
	public native static int waitForData(long sock, int timeout);

	/* 
	 * 获取消息
	 * 输入参数：
	 *	sock：Init返回的句柄
	*/
	public native static String getMessage(long sock);
	
	
	/*
	 * 回复WaitForData收到的消息
	 * 输入参数：
	 *	sock：Init返回的句柄
	 *	data：要发送的数据
	 *	uuid：数据对应的消息id
	*/
	public native static int replyMessage(long sock, String data, int uuid);
}
