/*
 * Wraps Android logging behind per-level switches, all starting on, with short aliases that
 * forward to the leveled methods; launchVerbose instead follows Launcher.debugMode.
 */
package com.alvilin.common.util;

import android.util.Log;

import com.alvilin.common.Launcher;

public final class LogUtil {
	/**
	 * These flags are private and nothing shown reassigns them, so every level currently logs.
	 */
	private static boolean verboseEnabled = true;
	private static boolean debugEnabled = true;
	private static boolean infoEnabled = true;
	private static boolean warnEnabled = true;
	private static boolean errorEnabled = true;

	public static void launchVerbose(String tag, String msg){
		// Gated by the app-wide debug flag, not by verboseEnabled, so it can be silent while
		// verbose logs.
		if(Launcher.debugMode){
			Log.v(tag, msg);
		}
	}
	public static void verbose(String tag, String msg){
		if(verboseEnabled){
			Log.v(tag, msg);
		}
	}
	public static void debug(String tag, String msg){
		if(debugEnabled){
			Log.d(tag, msg);
		}
	}
	public static void info(String tag, String msg){
		if(infoEnabled){
			Log.i(tag, msg);
		}
	}
	public static void warn(String tag, String msg){
		if(warnEnabled){
			Log.w(tag, msg);
		}
	}
	public static void error(String tag, String msg){
		if(errorEnabled){
			Log.e(tag, msg);
		}
	}
	public static void d(String tag, String msg){
		debug(tag, msg);
	}
	public static void i(String tag, String msg){
		info(tag, msg);
	}
	public static void log(String tag, String msg){
		verbose(tag, msg);
	}
	/**
	 * Despite its name this simply forwards to error and obeys errorEnabled.
	 */
	public static void webboxLoge(String tag, String msg){
		error(tag, msg);
	}
}
