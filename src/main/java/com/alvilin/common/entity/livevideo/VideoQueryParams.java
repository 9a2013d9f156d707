package com.alvilin.common.entity.livevideo;

import com.alvilin.common.api.impl.types.Sources;

import java.util.List;

/**
 * Plain mutable holder. The counters start at 0, and tags and sources stay null until assigned.
 */
public final class VideoQueryParams {
	public int offset = 0;// 偏移量
	public int limit = 0;
	public int totalCount = 0;
	/** 是否查询失败的 */
	public boolean failed;
	/** 是否已经查询完毕 */
	public boolean loaded;

	/** 标签组 */
	public List<String> tags;
	/** 结果 */
	public List<Sources> sources;

	public int pageIndex;

	public int pageSize;

	public boolean hasPrevious;

	public boolean hasNext;
}
