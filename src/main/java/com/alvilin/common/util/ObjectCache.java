package com.alvilin.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.alvilin.common.Launcher;
import com.alvilin.common.cache.validate.StringUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * 缓存对象
 */
public final class ObjectCache{
	private static String prefsName = "objects";
	private static SharedPreferences getPrefs(){
		SharedPreferences prefs = null;
		try{
			// MODE_MULTI_PROCESS makes other processes reread the file. If appContext isn't set,
			// this returns null, and callers' exceptions are caught.
			prefs =  Launcher.appContext.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
		}catch (Throwable e) {
			e.printStackTrace();
		}
		return prefs;
	}
	
	/** One writer thread, so writes are committed in the order saveObject was called. */
	private static final ExecutorService writer = Executors.newSingleThreadExecutor();

	/**
	 * The write runs on the writer thread, so an immediate loadObject may still see the old
	 * value. A null value or empty JSON leaves the stored entry unchanged.
	 */
	public static void saveObject(final String key, final Object value){
		writer.execute(new Runnable(){
			@Override
			public final void run() {
				try{
					if (value != null) {
						String json = null;
						try {
							json = new Gson().toJson(value);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (!StringUtils.isBlank(json)) {
							getPrefs().edit().putString(key, json).commit();
						}
					}
				}catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Returns null for a missing key, a blank entry, or JSON that doesn't fit classOfT.
	 */
	public static <T> T loadObject(String key,Class<T> classOfT){
		T obj = null;
		try {
			String json = null;
			try {
				json = getPrefs().getString(key, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(!StringUtils.isBlank(json)){
				obj = new Gson().fromJson(json, classOfT);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return obj;
	}
}
