/*
 * Gson model holding two ConfigItem entries, read from "update_plugin" and "bt_downloader"; either
 * getter returns null if its key was absent.
 */
package com.alvilin.pluginservice.config;

import com.google.gson.annotations.SerializedName;
import com.alvilin.plugincenter.service.updater.config.ConfigItem;

public class UpdateConfig {

	@SerializedName("update_plugin")
	private ConfigItem updatePlugin;
	@SerializedName("bt_downloader")
	private ConfigItem btDownloader;
	
	public final ConfigItem getUpdatePlugin() {
		return updatePlugin;
	}
	
	public final ConfigItem getBtDownloader() {
		return btDownloader;
	}
	@Override
	public String toString() {
		return "UpdateConfig [updatePlugin=" + updatePlugin + ", btDownloader="
				+ btDownloader + "]";
	}
	
}
