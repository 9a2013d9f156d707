/*
 * A Serializable record of one titled program on a channel, with its start and end times.
 */
package com.alvilin.common.entity.livetv;

import com.alvilin.common.util.DateUtils;

import java.io.Serializable;

public final class Program implements Serializable{
	public String channelId;
	public long startTime;
	public long endTime;
    public String title;
    public int index;

	/**
	 * Parses both times as HTTP date strings and stores each parsed value's getTime() result;
	 * title and index are left for callers to set.
	 */
	public Program(String channelId, String startTime, String endTime) {
		super();
		this.channelId = channelId;
		this.startTime = DateUtils.parseHttpDate(startTime).getTime();
		this.endTime = DateUtils.parseHttpDate(endTime).getTime();
	}
}
