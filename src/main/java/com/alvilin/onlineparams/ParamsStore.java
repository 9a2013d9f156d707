/*
 * Serves parameters from a JSON array of objects with name and value members. They are read from
 * paramters.xml in the cache directory, or from the file of the same name in assets when that copy
 * is missing or blank. loadParams and updateParamsFile fill the static cache, which
 * getValidatedString and getValidatedInt read. getStringFromFile and getIntFromFile ignore the
 * cache and parse the file on every call. updateParamsFile downloads into a .tmp file, swaps it in
 * on success, and reports through the single registered ParamsCallback; the cache and callback are
 * static and shared across threads.
 */
package com.alvilin.onlineparams;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvilin.api.OnlineParamsDownloader;
import com.alvilin.verify.json.DefaultVerifier;
import com.alvilin.verify.json.IntValidator;
import com.alvilin.verify.json.Validator;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class ParamsStore {
	/**
	 * 参数回调
	 * 
	 */
	public interface ParamsCallback {
		/**
		 * 参数读取成功
		 */
		void onParamsLoaded();

		/**
		 * 参数读取失败
		 */
		void onParamsFailed();

	}

	/**
	 * Replaced as a whole and only with a non-empty map; stays null until a load succeeds.
	 */
	private static Hashtable<String, String> cache = null;
	private static ParamsCallback callback = null;

	/**
	 * 监听接口，在获取参数文件成功或失败后进行回调
	 * 
	 * @param callback
	 */
	public static void setCallback(ParamsCallback callback) {
		ParamsStore.callback = callback;
	}

	/**
	 * 读取配置文件，读取顺序：缓存目录文件>assets
	 * 
	 * @param context
	 */
	public static void loadParams(Context context) {
		// A blank cache file also falls back to assets. The cache is replaced and local settings
		// reloaded only when parsing yields at least one entry, so bad text keeps the earlier
		// cache. Read errors are printed and treated as no text.
		String paramsText = null;
		String paramsFile = context.getCacheDir() + "/paramters.xml";
		try {
			File file = new File(paramsFile);
			if (file.exists()) {
				paramsText = readFileText(file);
				if (StringUtil.isBlank(paramsText)) {
					final InputStream input = context.getAssets().open("paramters.xml", AssetManager.ACCESS_STREAMING);
					paramsText = StringUtil.readLines(input);
				}
			} else {
				final InputStream input = context.getAssets().open("paramters.xml", AssetManager.ACCESS_STREAMING);
				paramsText = StringUtil.readLines(input);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (!StringUtil.isBlank(paramsText)) {
			Hashtable<String, String> params = parseParams(paramsText);
			if (params != null && params.size() > 0) {
				cache = params;
				try {
					AppSettings.loadLocalSettings(context);
					HttpSettings.loadLocalSettings(context);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 更新参数文件
	 * 
	 * @param context
	 */
	public static void updateParamsInBackground(final Context context) {
		// Each call starts a new thread, and all of them download into the same .tmp path.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				updateParamsFile(context);
			}
		});
		t.start();
	}

	/**
	 * Returns the cached value when it passes the verifier, or when it is non-null if there is no
	 * verifier. Otherwise a default for which StringUtil.isBlank is false is returned as is, and
	 * only a blank default leads to parsing assets. Example: the cached value fails validation and
	 * defValue is "x", so "x" returns without reading assets.
	 */
	public static String getValidatedString(Context context, String key, String defValue, DefaultVerifier verifier) {
		String value = null;
		if (cache != null) {
			String temp = cache.get(key);
			boolean result = false;
			if (verifier != null) {
				result = verifier.validate(temp);
			} else {
				result = temp != null;
			}
			if (result) {
				return temp;
			}
		}
		if (StringUtil.isBlank(defValue)) {
			value = getStringFromAssets(context, key, defValue, verifier);
		} else {
			value = defValue;
		}
		return value;
	}

	/**
	 * Parses the asset file on every call; returns defValue when it can't be read, the key is
	 * missing or validation fails.
	 */
	private static String getStringFromAssets(Context context, String key, String defValue, DefaultVerifier verifier) {
		String value;
		try {
			final InputStream input = context.getAssets().open("paramters.xml", AssetManager.ACCESS_STREAMING);
			String paramsText = StringUtil.readLines(input);
			Hashtable<String, String> params = parseParams(paramsText);
			if (params != null) {
				value = params.get(key);
				if (verifier != null) {
					if (verifier.validate(value)) {
						return value;
					}
				} else {
					if (value != null) {
						return value;
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return defValue;
	}

	/**
	 * Overwrites the default only when the cached string validates and parses as an int, or merely
	 * exists and parses if there is no verifier. Example: cached "12a" with no verifier prints a
	 * NumberFormatException and returns the default.
	 */
	public static int getValidatedInt(String key, int defVlue, IntValidator verifier) {
		if (cache != null) {
			String temp = cache.get(key);
			boolean result = false;
			if (verifier != null) {
				result = verifier.validate(temp);
				if (result) {
					try {
						defVlue = Integer.parseInt(temp);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			} else if (temp != null) {
				try {
					defVlue = Integer.parseInt(temp);
				} catch (Throwable e1) {
					e1.printStackTrace();
				}
			}
		}
		return defVlue;
	}

	/**
	 * Downloads to the .tmp file. On a non-empty parse, that file replaces the cached one.
	 * Otherwise the stored file is re-read. etagHolder carries the stored tag into the download
	 * and may come back changed.
	 */
	public static void updateParamsFile(Context context) {
		String paramsFile = context.getCacheDir() + "/paramters.xml";
		String paramsTempFile = context.getCacheDir() + "/paramters.tmp";
		String[] etagHolder = new String[1];
		String updateTime = SystemUtil.getSystemSetting(context, "doule_alvilin_params");
		if (!StringUtil.isBlank(updateTime)) {
			etagHolder[0] = updateTime;
		}
		File xmlfile = downloadParamsFile(context, paramsFile, paramsTempFile, HttpSettings.onlineParametersUrl, etagHolder);
		File localfile = new File(paramsFile);
		Hashtable<String, String> newParams = null;
		// When no file was downloaded and the cache already holds entries, nothing is reread and
		// no callback fires.
		if (xmlfile != null || cache == null || cache.size() == 0) {
			String paramsText = null;
			if (xmlfile != null) {
				paramsText = readFileText(xmlfile);
				if (!StringUtil.isBlank(paramsText)) {
					newParams = parseParams(paramsText);
					if (newParams != null && newParams.size() > 0) {
						// Only a parse with entries replaces the stored file, so a download that
						// parses to nothing leaves the stored copy untouched.
						FileUtil.deleteFile(localfile);
						xmlfile.renameTo(localfile);
					}
				}
			}
			// Falls back to the stored file when the download was missing, blank or unparsable.
			if (StringUtil.isBlank(paramsText) || newParams == null || newParams.size() == 0) {
				Log.e("AlvilinParams", "   curr   ParamsFile  error~~~~~~~~~~~~~~~~");
				paramsText = null;
				if (localfile.exists()) {
					paramsText = readFileText(localfile);
					if (!StringUtil.isBlank(paramsText)) {
						newParams = parseParams(paramsText);
					}
				}
			}
			if (newParams != null && newParams.size() > 0) {
				cache = newParams;
				// The tag is stored only after a non-empty load, so a failed attempt keeps the
				// earlier tag for the next request.
				if (StringUtil.isArrayNotEmpty(etagHolder) && !StringUtil.isBlank(etagHolder[0])) {
					SystemUtil.putSystemSetting(context, "doule_alvilin_params", etagHolder[0]);
				}
				if (callback != null) {
					Log.d("AlvilinParams", "readParamsFile success~~~~~~~~~~~~~~~~");
					callback.onParamsLoaded();
				}
			} else {
				// Failure is reported only while the cache is still empty; an older cache is kept
				// silently. The type switches to 0 only when a callback is registered, just before
				// onParamsFailed.
				if (cache == null || cache.size() <= 0) {
					if (callback != null) {
						AppSettings.onlineParamsType = 0;
						Log.d("AlvilinParams", "readParams   Change Umeng~~~~~~~~~~~~~~~~");
						callback.onParamsFailed();
					}
				}
			}
		}
	}

	/**
	 * Returns null for a null context or path. A missing or zero-length stored file clears the tag
	 * passed to OnlineParamsDownloader.download, so no old tag goes with a request for an absent
	 * copy. Errors creating the .tmp file are printed and the download still runs.
	 */
	private static File downloadParamsFile(Context context, String file, String tmpFile, String url, String[] tag) {
		File ret = null;
		if (context != null && file != null && tmpFile != null) {
			File paramsFile = null;
			File paramsTmpFile = null;
			try {
				paramsFile = new File(file);
				paramsTmpFile = new File(tmpFile);
				if (!paramsFile.exists()) {
					tag[0] = "";
				} else if (paramsFile.length() == 0) {
					Log.e("AlvilinParams", "ParamsFile  is empty~~~~~~~~~~~~~~~~");
					tag[0] = "";
				}
				if (!paramsTmpFile.exists()) {
					paramsTmpFile.createNewFile();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			Log.e("AlvilinParams", "ParamsFile  is url = " + url);
			ret = OnlineParamsDownloader.download(url, paramsTmpFile, tag);
		}
		return ret;
	}

	/**
	 * Joins lines with no separator, so line breaks are dropped, which JSON allows between tokens.
	 * Returns "" for an empty file and null on any read error. Closing the FileInputStream also
	 * releases the reader wrapped around it.
	 */
	private static String readFileText(File file) {
		String paramsText = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			paramsText = "";
			InputStreamReader in = new InputStreamReader(fis);
			BufferedReader reader = new BufferedReader(in);
			String line = null;
			while ((line = reader.readLine()) != null) {
				paramsText += line;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			paramsText = null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		return paramsText;
	}

	/**
	 * Expects a top-level array. Since parsed is assigned only after the loop, a single malformed
	 * element makes the whole result null rather than partial. Duplicate names keep the last
	 * value: [{"name":"a","value":"1"},{"name":"a","value":"2"}] gives a=2.
	 */
	private static Hashtable<String, String> parseParams(String paramsText) {
		Hashtable<String, String> params = null;
		if (!StringUtil.isBlank(paramsText)) {
			try {
				JsonParser jsonParser = new JsonParser();
				JsonArray jsonArray = jsonParser.parse(paramsText).getAsJsonArray();
				Hashtable<String, String> parsed = new Hashtable<String, String>();
				JsonObject jsonObj = null;
				for (int i = 0; i < jsonArray.size(); i++) {
					jsonObj = jsonArray.get(i).getAsJsonObject();
					parsed.put(jsonObj.get("name").getAsString(), jsonObj.get("value").getAsString());
				}
				params = parsed;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return params;
	}

	/**
	 * Reads the file fresh on each call, so it sees a swapped-in download at once. The value must
	 * pass DefaultVerifier or def is kept.
	 */
	public static String getStringFromFile(Context context, String key, String def) {
		String ret = def;
		if (context != null && !StringUtil.isBlank(key)) {
			Validator verifier = new DefaultVerifier();
			String paramsText = null;
			String paramsFile = context.getCacheDir() + "/paramters.xml";
			try {
				File file = new File(paramsFile);
				if (file.exists()) {
					paramsText = readFileText(file);
					if (StringUtil.isBlank(paramsText)) {
						final InputStream input = context.getAssets().open("paramters.xml", AssetManager.ACCESS_STREAMING);
						paramsText = StringUtil.readLines(input);
					}
				} else {
					final InputStream input = context.getAssets().open("paramters.xml", AssetManager.ACCESS_STREAMING);
					paramsText = StringUtil.readLines(input);
				}
				if (!StringUtil.isBlank(paramsText)) {
					Hashtable<String, String> params = parseParams(paramsText);
					if (params != null) {
						String value = params.get(key);
						if (verifier.validate(value)) {
							ret = value;
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Same lookup as getStringFromFile but with IntValidator; a value that validates yet fails
	 * Integer.parseInt still yields def.
	 */
	public static int getIntFromFile(Context context, String key, int def) {
		int ret = def;
		if (context != null && !StringUtil.isBlank(key)) {
			Validator verifier = new IntValidator();
			String paramsText = null;
			String paramsFile = context.getCacheDir() + "/paramters.xml";
			try {
				File file = new File(paramsFile);
				if (file.exists()) {
					paramsText = readFileText(file);
					if (StringUtil.isBlank(paramsText)) {
						final InputStream input = context.getAssets().open("paramters.xml", AssetManager.ACCESS_STREAMING);
						paramsText = StringUtil.readLines(input);
					}
				} else {
					final InputStream input = context.getAssets().open("paramters.xml", AssetManager.ACCESS_STREAMING);
					paramsText = StringUtil.readLines(input);
				}
				if (!StringUtil.isBlank(paramsText)) {
					Hashtable<String, String> params = parseParams(paramsText);
					if (params != null) {
						String value = params.get(key);
						if (verifier.validate(value)) {
							try {
								ret = Integer.parseInt(value);
							} catch (Throwable e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

}
