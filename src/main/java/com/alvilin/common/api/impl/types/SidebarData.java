package com.alvilin.common.api.impl.types;

/**
 * Sidebar bean; unlike ChannelData, items is not initialised and may be null.
 */
public final class SidebarData implements ApiData {
    public String title;
    public String subtitle;
    public String iconUrl;
    public String link;
    public ItemList<VideoInfo> items;
}
