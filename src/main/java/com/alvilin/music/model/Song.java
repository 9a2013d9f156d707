/*
 * Plain data holder for one row of the album table, with defaults that apply until values are
 * assigned. Two songs are equal when both songId and albumId match, the same pair as the table's
 * primary key.
 */
package com.alvilin.music.model;

import android.text.TextUtils;

public final class Song {

	public String songId = "";
	public String artist = "";
	public int definition = 1;
	public String intro = "";
	public String poster = "";
	public String rate = "";
	public String site = "";
	public String source = "";
	public String songTitle = "";
	public String area = "";
	public String year = "";
    public String albumId = "";
    public String action = "";
    public String albumTitle = "";
    public int category = 8;

    public int decoder = 1;
    public int state = 0;
    public int lastPosition = 0;
    public int duration = 0;
    public long updateTime = 0;

	/**
	 * A song counts as playable only with a non-empty songId, site and source.
	 */
	public final boolean isValid() {
		return !TextUtils.isEmpty(songId)
                && !TextUtils.isEmpty(site)
                && !TextUtils.isEmpty(source);
	}

    /**
     * TextUtils.equals treats two null ids as equal, so both fields must match, null or not.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof Song) {
            Song song = (Song) o;
            return TextUtils.equals(songId, song.songId)
                    && TextUtils.equals(albumId, song.albumId);
        }
        return false;
    }
}
