/*
 * Holds one playable entry for a VideoInfo with its url, status and positions; playPosition starts
 * at -1.
 */
package com.alvilin.common.api.impl.types;

public final class VideoItem {
    public VideoInfo video;
    public String url;
    public int status;
    public int playPosition = -1;
    public int episodeIndex;
    public int count;
    public int sequence;
}
