package com.alvilin.common.entity.livetv;

import com.alvilin.backend.channel.ChannelDbManager.ChannelListCallback;

import java.io.File;
import java.util.List;

public final class ChannelCache {
	public int version;
	public File file;
	public String url;
	public List<ChannelCategory> categories;
	public ChannelListCallback response;
	
	/**
	 * response starts null for the caller to set later.
	 */
	public ChannelCache(int version, File file, String url, List<ChannelCategory> categories) {
		this.version = version;
		this.file = file;
		this.url = url;
		this.categories = categories;
		this.response = null;
	}
}
