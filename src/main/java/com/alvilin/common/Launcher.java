/*
 * Runs first in every process of the app and fills process-wide static fields. These include the
 * debug flag and optional local plugin config from external storage, the process name, package id
 * and version, the screen density, long and short sides and resolution tag. In the process named
 * after the video package, it also initializes the disk cache and starts BackendService, and
 * onTerminate closes and stops both. The static meta-data getters read through appContext, so they
 * need onCreate to have run.
 */
package com.alvilin.common;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.alvilin.backend.BackendService;
import com.alvilin.common.cache.DiskCache;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.pluginservice.config.LocalConfig;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * 每个进程第一个执行的初始入口
 */
public class Launcher extends Application
{
	/**当前进程名称*/
	public static String processName;
	/**
	 * The package name with dots replaced by underscores, for example com.doule.video becomes
	 * com_doule_video.
	 */
	public static String packageId;
	public static String versionName;
	public static int versionCode;
	public static String versionCodeText;
	/**
	 * "1080" when the long screen side is at least 1600 pixels, otherwise "720".
	 */
	public static String resolutionTag = "720";
	public static Context appContext;
	public static boolean debugMode = false;
	/**
	 * True when the UMENG_APPKEY meta-data differs from the literal "YOUR_UMENG_APPKEY".
	 */
	public static boolean umengEnabled = false;
	/** Signature-level: the app's own broadcasts are sent with it and its receivers ask for it. */
	public static final String BROADCAST_PERMISSION = "com.doule.video.permission.BROADCAST";
	
	/** 屏幕密度*/
	public static float density = -1;
	/**短边*/
	public static float shortSide = -1;
	/**长边*/
	public static float longSide = -1;

	/**
	 * Stays null unless debug mode is on and the JSON file reads and parses.
	 */
	public static LocalConfig localPluginConfig = null;

	/**
	 * False in every other process and before onCreate sets processName, since the equals check
	 * then gets null.
	 */
	public static final boolean isVideoApp()
	{
		return "com.doule.video".equals(processName);
	}

	/**
	 * Returns "" when an exception occurs, including missing meta-data; it returns null when the
	 * meta-data exists but lacks the key.
	 */
	public static final String getUmengChannel()
	{
		String channel = "";
		try
		{
			PackageManager packageManager = appContext.getPackageManager();
			String name = appContext.getPackageName();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(name, PackageManager.GET_META_DATA);
			Log.v("MetroLauncher", "umeng channel: " + applicationInfo.metaData.getString("UMENG_CHANNEL"));
			channel = applicationInfo.metaData.getString("UMENG_CHANNEL");
		}
		catch (Exception e)
		{

		}
		return channel;
	}

	public static final String getUmengAppKey()
	{
		String appKey = "";
		try
		{
			PackageManager packageManager = appContext.getPackageManager();
			String name = appContext.getPackageName();
			appKey = packageManager.getApplicationInfo(name, PackageManager.GET_META_DATA).metaData.getString("UMENG_APPKEY");
		}
		catch (Exception e)
		{

		}
		return appKey;
	}

	@Override
	public void onCreate()
	{
		LogUtil.verbose("MetroLauncher", "********************* onCreate: " + this);

		super.onCreate();
		if (new File("/sdcard/Debug").exists())
		{
			debugMode = true;

			String config = null;
			try
			{
				config = StringUtil.readFileFromPath(Environment.getExternalStorageDirectory() + "/Debug/plugin_config.json");
			}
			catch (Throwable e)
			{
				e.printStackTrace();

				LogUtil.error("MetroLauncher", "Some wrong occured while reading the local plugin_config.json in sdcard, ignore it.");
			}

			// A blank or unreadable file leaves the config null, and a parse failure explicitly
			// resets it to null.
			if (!StringUtil.isBlank(config))
			{
				Gson gson = new Gson();

				try
				{
					localPluginConfig = gson.fromJson(config, LocalConfig.class);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					localPluginConfig = null;

					LogUtil.error("MetroLauncher", "Some wrong occured while parsing the local plugin_config.json in sdcard, ignore it.");
				}
			}

			LogUtil.verbose("MetroLauncher", "LocalConfig = " + localPluginConfig);
		}

		try
		{
			/*获取程序基本信息*/
			appContext = this;
			// If the meta-data bundle is missing, this line throws and the catch skips the process
			// name, version and screen setup below, leaving processName null.
			String appKey = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("UMENG_APPKEY");
			umengEnabled = !StringUtil.isEqual(appKey, "YOUR_UMENG_APPKEY");
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (packageInfo != null)
			{
				processName = getProcessName(this);
				packageId = packageInfo.packageName;
				
				if(!StringUtil.isBlank(packageId)){
					packageId = packageId.replace(".", "_");
				}
				
				versionCodeText = String.valueOf(packageInfo.versionCode);
				versionCode = packageInfo.versionCode;
				versionName = packageInfo.versionName;
			}

			/*获取设备屏幕基本信息*/
			if(density < 0){
				DisplayMetrics metrics = new DisplayMetrics();
				((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
				density = metrics.density;
				// The longer side is kept raw and the shorter side is normalized. For example,
				// 1280x672 gives long 1280, short 720 and tag "720", while 1920x1080 gives tag
				// "1080".
				if (metrics.widthPixels > metrics.heightPixels){
					longSide = metrics.widthPixels;
					shortSide = normalizeResolution(metrics.heightPixels);
				}else{
					longSide = metrics.heightPixels;
					shortSide = normalizeResolution(metrics.widthPixels);
				}
				
				LogUtil.info("MetroLauncher", "width pixels -- " + longSide + " height pixels --- " +shortSide + " density -- " + density);
				
				if(longSide >= 1600){
					resolutionTag = "1080";
				}
				else{
					resolutionTag = "720";
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		// Checked after processName is set above, so only the video process sets up the cache and
		// backend.
		if (isVideoApp())
		{
			/*初始化cache*/
			DiskCache.init(getCacheDir());
			/*启动后台服务*/
			Intent intent = new Intent(this, BackendService.class);
			startService(intent);
		}

	}

	@Override
	public void onTerminate()
	{
		LogUtil.verbose("MetroLauncher", "********************* onTerminate: " + this);
		super.onTerminate();
		if (isVideoApp())
		{
			DiskCache.close();

			Intent intent = new Intent(this, BackendService.class);
			stopService(intent);
		}

	}

	/**
	 * Finds this process by matching its pid among the running processes. It returns null when
	 * there is no match, no ActivityManager, or any exception, including a null process list.
	 */
	private static final String getProcessName(Context context)
	{
		try
		{
			int pid = android.os.Process.myPid();
			ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
			if (am != null)
			{
				List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
				Iterator<RunningAppProcessInfo> iterator = processes.iterator();
				while (true)
				{
					if (iterator.hasNext())
					{
						RunningAppProcessInfo process = iterator.next();
						if (process == null || process.pid != pid)
						{
							continue;
						}
						return process.processName;
					}
					else
					{
						return null;
					}
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return null;
	}

	// 统一一些大屏为720，可能有别的720非标准分辨率。
	private static final int normalizeResolution(int shortSide){
		// Short sides from 672 to 720 inclusive become 720. For example, 700 gives 720, while 600
		// and 768 are unchanged.
		if(shortSide >= 672 && shortSide <= 720){
			return 720;
		}else{
			return shortSide;
		}
	}
}
