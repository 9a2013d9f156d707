/*
 * A named group of playlists; hasLists is true only when the list exists and holds at least one
 * entry.
 */
package com.alvilin.music.model;

import java.util.ArrayList;

public final class PlaylistGroup {

	public String name;
	public ArrayList<PlayList> playLists;
	
	public final boolean hasLists() {
		return playLists != null && !playLists.isEmpty();
	}
	
}
