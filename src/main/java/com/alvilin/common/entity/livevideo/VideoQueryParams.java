package com.alvilin.common.entity.livevideo;

import com.alvilin.common.api.impl.types.Sources;

import java.util.List;

/**
 * Plain mutable holder. The ints start at 0, and providerNames and sources stay null until assigned.
 */
public final class VideoQueryParams {
	public int ratio = 0;
	public int decoder = 0;
	public int episodeLoadState = 0;
	public boolean supportHardDecoder;
	public boolean showFav;

	public List<String> providerNames;
	/** 结果 */
	public List<Sources> sources;

	public int providerIndex;

	public int episodeIndex;

	public boolean isMovie;

	public boolean isBookmark;
}
