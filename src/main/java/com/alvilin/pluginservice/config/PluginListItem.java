/*
 * Gson model of one plugin list entry: the JSON key "version" fills minVersion, which stays 0 when
 * absent, and "default" nests a DefaultPlugin.
 */
package com.alvilin.pluginservice.config;

import com.google.gson.annotations.SerializedName;

public final class PluginListItem {

	@SerializedName("name")
	private String name;
	@SerializedName("version")
	private int minVersion;
	@SerializedName("default")
	private DefaultPlugin defaultPlugin;
	
	public final String getName() {
		return name;
	}

	public final int getMinVersion() {
		return minVersion;
	}

	public final DefaultPlugin getDefaultPlugin() {
		return defaultPlugin;
	}

	@Override
	public final String toString() {
		return "PluginListItem [name=" + name + ", minVersion=" + minVersion
				+ ", defaultPlugin=" + defaultPlugin + "]";
	}
	
}
