/*
 * Reports any uncaught throwable to the Umeng analytics agent, then kills the process, then hands
 * the throwable to whatever default handler existed when this object was built. The shared
 * instance from getInstance must be created before init, because init replaces the JVM-wide
 * default handler with this one. The context passed to init is the one used for every later
 * report.
 */
package com.alvilin.common.crash;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.alvilin.launcher.MainActivity;
import com.umeng.analytics.MobclickAgent;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	private static CrashHandler instance;
	
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context ctx;
	
	private boolean enabled = true;
	
	public CrashHandler() {
		// Captured when the object is constructed, before init installs this object as the
		// default, so it holds the previous default handler and not this one.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}
	
	/**
	 * 初始化CrashHandler，设置Default Exception Handler。
	 */
	public final void init(Context ctx) {
		this.ctx = ctx;
		if (ctx instanceof MainActivity) {
			Log.d("CrashHandler", "CrashHandler   Activity~~~~~~");
		} else {
			Log.d("CrashHandler", "CrashHandler   Service~~~~~~");
		}
		
		// 拦截所有异常
		Thread.setDefaultUncaughtExceptionHandler(this);
		// Also set on the calling thread, so that thread uses this handler even if it already had
		// its own handler.
		Thread.currentThread().setUncaughtExceptionHandler(this);
	}
	
	/**
	 * 实现接口方法，拦截所有未处理异常
	 */
	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		// A null throwable skips logging, reporting and the kill, and goes straight to the saved
		// handler.
		if (ex != null && enabled) {
			Log.e("CrashHandler", "collectException", ex);
			
			MobclickAgent.reportError(ctx, ex);
			
			MobclickAgent.onKillProcess(ctx);
			
			Process.killProcess(Process.myPid());
		}
		
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
