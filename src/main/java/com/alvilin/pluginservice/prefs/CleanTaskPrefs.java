/*
 * Keeps one boolean per clean task id in the private "clean_task" preferences file; a missing id
 * counts as enabled, and disableTask writes false.
 */
package com.alvilin.pluginservice.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvilin.common.util.StringUtil;

public final class CleanTaskPrefs {

	public static boolean isTaskEnabled(Context context, String taskId) {
		boolean enabled = true; //默认enable
		if (context != null && !StringUtil.isBlank(taskId)) {
			SharedPreferences prefs = context.getSharedPreferences("clean_task", Context.MODE_PRIVATE);
			if (prefs != null) {
				//如果taskId已经存在prefs中, 那么取它的value, 即enabled
				enabled = prefs.getBoolean(taskId, enabled);
			}
		}
		
		return enabled;
	}

	public static void disableTask(Context context, String taskId) {
		try {
			if (!StringUtil.isBlank(taskId)) {
				SharedPreferences prefs = context.getSharedPreferences("clean_task", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				//将taskId设置为disabled, 即putBoolean(taskId, false);
				editor.putBoolean(taskId, false);
				// commit writes synchronously, so the flag is stored before DataCleaner moves to
				// the next task; any failure, including a null context, is caught and printed.
				editor.commit();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
