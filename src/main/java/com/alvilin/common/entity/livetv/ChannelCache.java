/*
 * A mutable holder that groups a category type, a file, a sequence string and a category list with
 * a ChannelListCallback.
 */
package com.alvilin.common.entity.livetv;

import com.alvilin.backend.channel.ChannelDbManager.ChannelListCallback;

import java.io.File;
import java.util.List;

public final class ChannelCache {
	public int categoryType;
	public File file;
	public String sequence;
	public List<ChannelCategory> categories;
	public ChannelListCallback callback;
	
	/**
	 * callback starts null for the caller to set later.
	 */
	public ChannelCache(int categoryType, File file, String sequence, List<ChannelCategory> categories) {
		this.categoryType = categoryType;
		this.file = file;
		this.sequence = sequence;
		// Stores the caller's list itself, not a copy.
		this.categories = categories;
		this.callback = null;
	}
}
