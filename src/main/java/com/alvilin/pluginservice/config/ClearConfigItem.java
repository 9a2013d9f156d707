/*
 * Gson model of one clean task, whose match method decides whether the file at its path may be
 * deleted. A directory needs only a supported client version. A regular file must also pass an
 * optional MD5 check and a modification-time check.
 */
package com.alvilin.pluginservice.config;

import com.google.gson.annotations.SerializedName;
import com.alvilin.common.Launcher;
import com.alvilin.common.util.DateUtils;
import com.alvilin.common.util.Md5Util;
import com.alvilin.common.util.StringUtil;

import java.io.File;

public final class ClearConfigItem {

	@SerializedName("task_id")
	private String taskId;
	@SerializedName("path")
	private String path;
	@SerializedName("md5")
	private String md5;
	@SerializedName("last_modify")
	private String lastModify;
	@SerializedName("modify_start_time")
	private String modifyStartTime;
	@SerializedName("modify_end_time")
	private String modifyEndTime;
	@SerializedName("min_client_version")
	private int minClientVersion;
	@SerializedName("max_client_version")
	private int maxClientVersion;
	
	public final String getTaskId() {
		return taskId;
	}
	public final String getPath() {
		return path;
	}
	@Override
	public final String toString() {
		return "ClearConfigItem [taskId=" + taskId + ", path=" + path
				+ ", md5=" + md5 + ", lastModify=" + lastModify
				+ ", modifyStartTime=" + modifyStartTime + ", modifyEndTime="
				+ modifyEndTime + ", minClientVersion=" + minClientVersion
				+ ", maxClientVersion=" + maxClientVersion + "]";
	}
	/**
	 * Returns false for a null or missing file; a regular file returns true only when the MD5,
	 * time and version checks all pass.
	 */
	public final boolean match(File f) {
		boolean match = false;
		if (f != null && f.exists()) {
			if (f.isDirectory()) {
				match = this.isClientVersionSupported();
			} else {
				if (StringUtil.isBlank(this.md5) || this.md5.equalsIgnoreCase(Md5Util.md5File(f))) {
					// last modify time equals lastModify, or lies within the modify time range
					boolean timeMatch;
					if (f != null && f.exists()) {
						long lastModified = f.lastModified();
						if (DateUtils.formatDate(lastModified).equalsIgnoreCase(this.lastModify)) {
							timeMatch = true;
						} else {
							// A blank start becomes 0, so any time passes the lower bound; a blank
							// end also becomes 0, which the check below reads as no upper bound.
							// Example: with the start set and the end blank, a file modified after
							// the start matches on time.
							long startTime = !StringUtil.isBlank(this.modifyStartTime)
									? DateUtils.parseDate(this.modifyStartTime).getTime() : 0L;
							long endTime;
							if (!StringUtil.isBlank(this.modifyEndTime)) {
								endTime = DateUtils.parseDate(this.modifyEndTime).getTime();
							} else {
								endTime = 0L;
							}
							timeMatch = lastModified >= startTime && (endTime == 0L || lastModified <= endTime);
						}
					} else {
						timeMatch = false;
					}
					if (timeMatch && this.isClientVersionSupported()) {
						return true;
					}
				}
				match = false;
			}
		}
		return match;
	}
	
	/**
	 * Example: with versionCode 120, min 100 and max 0 this is true, since a max of 0 means no
	 * upper limit; with max 110 it is false.
	 */
	private boolean isClientVersionSupported() {
		return (Launcher.versionCode >= this.minClientVersion)
				&& (this.maxClientVersion == 0 || (Launcher.versionCode <= this.maxClientVersion));
	}
	
}
