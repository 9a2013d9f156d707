package com.alvilin.common.api.impl.types;

/**
 * 单个频道的数据Item
 */
public final class ChannelData implements ApiData {
    public int sortOrder; // 排序ID
    public String name;
    public String url;
    public String icon;

    // Programs for this channel.
    public ItemList<VideoInfo> items = new ItemList<VideoInfo>();

    public long updateTime;
    /**
     * Starts unselected; items above starts as an empty list rather than null.
     */
    public boolean selected = false;
}
