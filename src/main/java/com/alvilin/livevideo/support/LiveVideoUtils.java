/*
 * Stateless helpers for the live video module. They sort a program's source groups, convert a list
 * position into a provider index, map the device kind to fixed labels and codes, and look up a
 * source's site title and logo in ConstantsCache.
 */
package com.alvilin.livevideo.support;

import android.content.Context;

import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.SiteInfo;
import com.alvilin.common.api.impl.types.Sources;
import com.alvilin.common.api.impl.types.SourceGroup;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.cache.ConstantsCache;
import com.alvilin.mediacenter.player.AbsMediaPlayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * infomation utility for live video module
 */
public final class LiveVideoUtils {


    /**
     * Always returns a new list, which is empty when the program has no groups. The groups are
     * sorted by SourceGroup's own ordering and reversed on request; p.sourceGroups itself is not
     * reordered.
     */
    public static ItemList<SourceGroup> sortedProviders(VideoInfo p, boolean reverse) {
        ItemList<SourceGroup> entries = new ItemList<SourceGroup>();
        if (p != null && p.sourceGroups != null && p.sourceGroups.size() != 0) {
            entries.addAll(p.sourceGroups);
            Collections.sort(entries);
            if(reverse) {
                Collections.reverse(entries);
            }
        }
        return entries;
    }

    public static boolean isSingleSource(int srcLen) {
        return srcLen == 1;
    }

    /**
     * A category's show_detail of 1 shows a bookmark's play position in place of its episode.
     */
    public static boolean canShowDetail(int showDetail) {
        return showDetail == 1;
    }

    public static int resolveIndex(int providerSize, int positionInAll) {
        // Turns a 1-based position into a 0-based index within the first or the second run of
        // entries. Example: providerSize 5, position 3 gives 2; position 7 gives 1.
        return positionInAll <= providerSize ? positionInAll-1: positionInAll - providerSize - 1;
    }

    public static int getDeviceLevel() {
        // This method and the three below all branch on isWeboxDevice, so their values always
        // change together.
        return AbsMediaPlayer.isWeboxDevice() ? 2 : 1;
    }

    public static String getDeviceSuffix() {
        return AbsMediaPlayer.isWeboxDevice() ? "WeBox" : "";
    }

    public static String getDeviceTag() {
        return AbsMediaPlayer.isWeboxDevice() ? "webox" : "tv";
    }

    public static String getDeviceCode() {
        return AbsMediaPlayer.isWeboxDevice() ? "2" : "1";
    }

    public static String getSiteName(Context context, Sources src) {
        ConstantsCache cache = ConstantsCache.getInstance();
        SiteInfo site = cache.get(context, src.site);
        // Falls back to the raw site key when the cache has no entry for it.
        return site == null ? src.site : site.title;
    }

    public static String getSiteIcon(Context context, Sources src) {
        ConstantsCache cache = ConstantsCache.getInstance();
        SiteInfo site = cache.get(context, src.site);
        // Returns an empty string when the site is unknown.
        return site == null ? "" : site.logo;
    }

    public static List<String> getProviderNames(List<SourceGroup> providers) {
        List<String> names = new LinkedList<String>();
        // Keeps the providers' order.
        for(SourceGroup sg : providers) {
            names.add(sg.name);
        }
        return names;
    }
}
