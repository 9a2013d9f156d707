package com.alvilin.common.entity.livevideo;

/**
 * 播放源信息
 */
public final class PlaySourceInfo {

	/**
	 * 使用的播放源索引
	 */
	public int sourceIndex;

	/**
	 * 选集开始索引
	 */
	public int startIndex;

	/**
	 * 选集结束索引
	 */
	public int endIndex;

	/**
	 * Has no default, so it is null until assigned.
	 */
	public String url;

}
