/*
 * API bean for one channel, whose items list starts empty and whose selected flag starts false.
 */
package com.alvilin.common.api.impl.types;

/**
 * 单个频道的数据Item
 */
public final class ChannelData implements ApiData {
    public int itemsCount;
    public String id;
    public String intro;
    public String title;

    // Programs for this channel.
    public ItemList<VideoInfo> items = new ItemList<VideoInfo>();

    public long createdAt;
    public boolean selected = false;
}
