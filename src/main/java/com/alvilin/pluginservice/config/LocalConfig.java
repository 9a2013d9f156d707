/*
 * Gson model of local settings: an update domain, a download method, and two string lists from the
 * config-file and single-file ignore keys. Any key missing from the JSON leaves its field null,
 * and the getters hand the lists back as stored.
 */
package com.alvilin.pluginservice.config;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LocalConfig {

	@SerializedName("update_domain")
	private String updateDomain;
	@SerializedName("download_method")
	private String downloadMethod;
	@SerializedName("config_file_ignore_list")
	private List<String> configFileIgnoreList;
	@SerializedName("single_file_ignore_list")
	private List<String> singleFileIgnoreList;
	
	public final String getUpdateDomain() {
		return updateDomain;
	}
	public final List<String> getConfigFileIgnoreList() {
		return configFileIgnoreList;
	}
	public final List<String> getSingleFileIgnoreList() {
		return singleFileIgnoreList;
	}
	@Override
	public String toString() {
		return "LocalConfig [domain=" + updateDomain + ", method=" + downloadMethod
				+ ", configFileIgnoreList=" + configFileIgnoreList
				+ ", singleFileIgnoreList=" + singleFileIgnoreList + "]";
	}
	
}
