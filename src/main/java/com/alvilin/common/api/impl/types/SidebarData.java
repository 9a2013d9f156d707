/*
 * Sidebar bean with two image URLs; items is null until assigned.
 */
package com.alvilin.common.api.impl.types;

public final class SidebarData implements ApiData {
    public String id;
    public String title;
    public String foregroundUrl;
    public String backgroundUrl;
    public ItemList<VideoInfo> items;
}
