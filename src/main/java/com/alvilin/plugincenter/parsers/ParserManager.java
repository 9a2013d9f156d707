/*
 * Keeps two lazily loaded root parsers, one for TV and one for video, and routes each request to
 * one of them by writing a command into the request JSON. A parser is first loaded from a
 * downloaded plugin jar through a DexClassLoader; if that fails, a load-error message goes to the
 * matching bridge callback and the bundled default class is used instead. Callbacks are stored
 * apart from the parsers, so one set before a parser exists is attached when it is created.
 * Release sends the release command and drops the parser, so the next parse call loads a new one.
 */
package com.alvilin.plugincenter.parsers;

import android.content.Context;
import android.util.Log;

import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.plugincenter.PluginUtil;
import com.alvilin.plugincenter.parsers.asyncjson.AsyncJson;
import com.alvilin.plugincenter.service.updater.config.ConfigItem;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ParserManager {

	private static AbstractParser.BridgeCallback serverBridgeCallback;
	private static AbstractParser.BridgeCallback videoBridgeCallback;

	/**
	 * Handed to a new AsyncJson on every parseVideo call.
	 */
	public static final String[] asyncKeys = { //
	AbstractParser.KEY_PLAY_LIST, //
			AbstractParser.KEY_PLAY_HEADERS, //
			"titles", //
			"trailer" //
	};

	/**
	 * Stores the callback even when no parser exists yet, so parseTv can attach it after loading.
	 */
	public static void setServerBridgeCallback(AbstractParser.BridgeCallback callback) {
		try {
			serverBridgeCallback = callback;
			if (serverParser != null) {
				serverParser.setBridgeCallback(callback);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public static void setVideoBridgeCallback(AbstractParser.BridgeCallback callback) {
		try {
			videoBridgeCallback = callback;
			if (videoParser != null) {
				videoParser.setBridgeCallback(callback);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the stored callback, sends the release command, then nulls the parser so the next
	 * parseTv loads it again.
	 */
	public static void releaseServerParser() {
		try {
			serverBridgeCallback = null;
			JSONObject request = new JSONObject();
			request.put(AbstractParser.KEY_COMMAND, AbstractParser.COMMAND_RELEASE);
			if (serverParser != null) {
				serverParser.executeTask(request);
				serverParser = null;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public static void releaseVideoParser() {
		try {
			videoBridgeCallback = null;
			JSONObject request = new JSONObject();
			request.put(AbstractParser.KEY_COMMAND, AbstractParser.COMMAND_RELEASE);
			if (videoParser != null) {
				videoParser.executeTask(request);
				videoParser = null;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the TV parser on first use. If loading fails, serverParser stays null and each later
	 * call retries, sending another load-error message each time. Returns null for a null request
	 * or when no parser is available.
	 */
	public static JSONObject parseTv(Context context, JSONObject request) {
		try {
			if (serverParser == null) {
				serverParser = getServerRootParser(context, "tv_root_parser");
				if (serverParser != null) {
					serverParser.setBridgeCallback(serverBridgeCallback);
				}
			}
			if (serverParser != null && request != null) {
				// The caller's request is changed in place; any command it carried is replaced
				// with parse_tv.
				request.put(AbstractParser.KEY_COMMAND, AbstractParser.COMMAND_PARSE_TV);
				return serverParser.executeTask(request);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static AbstractParser videoParser;
	public static JSONObject parseVideo(Context context, JSONObject request) {
		try {
			if (videoParser == null) {
				videoParser = getServerRootParser(context, "video_root_parser");
				if (videoParser != null) {
					videoParser.setBridgeCallback(videoBridgeCallback);
				}
			}
			if (videoParser != null && request != null) {
				request.put(AbstractParser.KEY_COMMAND, AbstractParser.COMMAND_PARSE_VIDEO);
				// A new AsyncJson is put into the request each call, next to the parse_video
				// command.
				AsyncJson asyncJson = new AsyncJson(asyncKeys);
				request.put(AbstractParser.KEY_ASYNC_JSON, asyncJson);
				return videoParser.executeTask(request);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}
	private static AbstractParser serverParser;

	/**
	 * Tries the downloaded plugin first; on failure it sends MESSAGE_PLUGIN_LOAD_ERROR with the
	 * tag to the callback that matches the tag, then falls back to the bundled default. Tags other
	 * than the two known ones get no message, and the result is still null if both loaders fail.
	 */
	private static AbstractParser getServerRootParser(Context context, String tag) {
		AbstractParser root = loadDexParser(context, tag);
		Log.i("ParseManager", "getServerRootParser >>>> " + root);
		if (root == null) {
			Map<String, Object> message = new HashMap<String, Object>();
			message.put(AbstractParser.KEY_MESSAGE_TYPE, AbstractParser.MESSAGE_PLUGIN_LOAD_ERROR);
			message.put(AbstractParser.KEY_PLUGIN_TAG, tag);
			
			if ("tv_root_parser".equals(tag)) {
				if (serverBridgeCallback != null) {
					serverBridgeCallback.messageEvent(message);
				}
			} else if ("video_root_parser".equals(tag)) {
				if (videoBridgeCallback != null) {
					videoBridgeCallback.messageEvent(message);
				}
			}
			root = loadLocalParser(context, tag);
		}
		return root;
	}

	/**
	 * Loads only when the plugin config exists, passes the validity check and names a jar or dex
	 * file with a non-blank path that exists on disk; the class to create comes from the
	 * class_name property.
	 */
	private static AbstractParser loadDexParser(Context context, String tag) {
		File odexFile = null;
		File jarFile = null;
		try {
			ConfigItem pluginInfo = PluginUtil.getPluginInfo(context, tag);
			if (pluginInfo != null
					&& PluginUtil.isPluginValid(context, pluginInfo)
					&& pluginInfo.getJarOrDexFile() != null) {
				String localJarPath = pluginInfo.getJarOrDexFile().getDestPath();
				if (!StringUtil.isBlank(localJarPath)) {
					jarFile = new File(localJarPath);
					// For example, a plugin file named parser.jar maps to parser.dex in the
					// app-private odex directory; this file is used only for deletion on failure.
					odexFile = new File(context.getDir("odex", Context.MODE_PRIVATE), pluginInfo
							.getJarOrDexFile().getName()
							.replace(".jar", ".dex"));
					if (jarFile != null && jarFile.exists()) {
						// 获取自定义信息
						String className = pluginInfo.getProperty("class_name");
						if (!StringUtil.isBlank(className)) {
							// Optimized output goes into the odex directory, and native libraries
							// are looked up in the jar's own folder.
							DexClassLoader classLoader = new DexClassLoader(jarFile.getAbsolutePath(),
									context.getDir("odex", Context.MODE_PRIVATE).getAbsolutePath(), jarFile.getParent(),
									context.getClassLoader());
							Class<?> clsLoad = classLoader.loadClass(className);
							if (clsLoad != null) {
								Constructor<?> ctr = clsLoad.getConstructor(new Class[] { Context.class });
								if (ctr != null) {
									return (AbstractParser) ctr.newInstance(new Object[] { context });
								}
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			FileUtil.deleteFile(jarFile);
			FileUtil.deleteFile(odexFile);
		}
		return null;
	}

	/**
	 * Creates the bundled default class for the tag through its Context constructor; any error is
	 * printed and gives null.
	 */
	private static AbstractParser loadLocalParser(Context context, String tag) {
		try {
			Class<?> clsLoad = PluginUtil.loadDefaultClass(context, tag);
			Log.i("ParseManager", "local calss >>>> " + clsLoad);
			if (clsLoad != null) {
				Constructor<?> ctr = clsLoad.getConstructor(new Class[] { Context.class });
				if (ctr != null) {
					AbstractParser parser = (AbstractParser) ctr.newInstance(new Object[] { context });
					Log.i("ParseManager", "getLocal parser >>>> " + parser);
					if (parser != null) {
						return parser;
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}
}
