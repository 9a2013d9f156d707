/*
 * Gson model of the clean configuration: the "clean_task" array becomes the list DataCleaner
 * walks, and "clean_plugin" is kept as a ConfigItem; absent keys leave the getters returning null.
 */
package com.alvilin.pluginservice.config;

import com.google.gson.annotations.SerializedName;
import com.alvilin.plugincenter.service.updater.config.ConfigItem;

import java.util.List;

public class CleanConfig {

	@SerializedName("clean_task")
	private List<ClearConfigItem> cleanTasks;
	
	@SerializedName("clean_plugin")
	private ConfigItem cleanPlugin;

	public final List<ClearConfigItem> getCleanTasks() {
		return cleanTasks;
	}

	public final ConfigItem getCleanPlugin() {
		return cleanPlugin;
	}

	@Override
	public String toString() {
		return "CleanConfig [cleanTasks=" + cleanTasks + ", cleanPlugin="
				+ cleanPlugin + "]";
	}
	
}
