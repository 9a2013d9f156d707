/*
 * Holds a playlist's metadata and songs, along with paging state for loading songs page by page
 * and a two-list scheme for random play without repeats. merge appends a later page, skipping
 * duplicates, and advances currentPage. hasMorePages compares currentPage with a page count
 * derived from count and getPageSize, which reads page_size from AppSettings.musicConfig or falls
 * back to 500. pickRandomSong moves songs between songs and pendingSongs, and setSongs resets that
 * random-play state.
 */
package com.alvilin.music.model;

import android.text.TextUtils;

import com.alvilin.common.config.AppSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONObject;

public final class PlayList implements Comparable {

    /**
     * Songs already returned by pickRandomSong in the current pass; they move back into songs only
     * during the next pass.
     */
    private ArrayList<Song> pendingSongs = new ArrayList<Song>();
    /**
     * Direction of the current random pass: true while songs are drawn from pendingSongs back into
     * songs.
     */
    private boolean shuffled = false;
    /**
     * Starts at 1 and is incremented by each merge that brings a non-empty page.
     */
    private int currentPage = 1;

	public String title;
    public String id;
    public String source;
    public String poster;
    public String action;
    public int type;
    public int count;
    public int rate;
    public int sortOrder;
    public ArrayList<Song> songs;

    /**
     * Cached page size; 0 means it has not been read yet.
     */
    private int pageSize;
    /**
     * Computed lazily by hasMorePages; any value of 0 or below makes hasMorePages compute it
     * again.
     */
    private int pageCount;

    @Override
    public final int compareTo(Object another) {
        final PlayList otherList = (PlayList) another;

        return otherList != null ? this.sortOrder - otherList.sortOrder : 1;
    }

    /**
     * A list counts as usable only with an id, a title, and at least one of action or source.
     */
    public final boolean isValid() {
        return !TextUtils.isEmpty(id)
                && !TextUtils.isEmpty(title)
                && (!TextUtils.isEmpty(action) || !TextUtils.isEmpty(source));
    }

    /**
     * Takes count from the incoming page, advances currentPage, and appends each song not already
     * present by Song.equals (same songId and albumId). If this list has no songs yet, it adopts
     * the incoming list object itself. A null or empty page changes nothing, not even currentPage.
     */
    public final synchronized void merge(PlayList list) {
        if (list != null && list.songs != null && !list.songs.isEmpty()) {
            this.count = list.count;
            currentPage++;
            if (this.songs != null) {
                for (Song song : list.songs) {
                    if (!this.songs.contains(song)) {
                        this.songs.add(song);
                    }
                }
            } else {
                this.songs = list.songs;
            }
        }
    }

    /**
     * Adopts the given list object and sets count to its size. A null argument clears the existing
     * list in place and sets count to 0. Either way the random-play state starts over.
     */
    public final void setSongs(ArrayList<Song> songs) {
        pendingSongs.clear();
        shuffled = false;
        if (songs != null) {
            this.songs = songs;
            this.count = this.songs.size();
        } else {
            if (this.songs != null) {
                this.songs.clear();
            }
            this.count = 0;
        }
    }

    public final synchronized void removeSong(String songId) {
        removeFromList(songs, songId);
        removeFromList(pendingSongs, songId);
    }

    /**
     * Removes only the first song whose songId matches. Exceptions raised while iterating are
     * printed and ignored.
     */
    private synchronized void removeFromList(ArrayList<Song> mainList, String songId) {
        try {
            if (mainList != null && !mainList.isEmpty() && !TextUtils.isEmpty(songId)) {
                Iterator<Song> iterator = mainList.iterator();
                if (iterator != null) {
                    while (iterator.hasNext()) {
                        if (TextUtils.equals(songId, iterator.next().songId)) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call moves one random song from the active source list to the other list and returns
     * it. Example: with songs A, B, C and pendingSongs empty, three calls drain songs into
     * pendingSongs. The fourth finds songs empty, sets shuffled and draws from pendingSongs
     * instead. So each song is returned once per pass before any repeats. Returns null when both
     * lists are empty or songs is null.
     */
    public final synchronized Song pickRandomSong() {
        Song song = null;
        if (songs != null && pendingSongs != null) {
            Random random = new Random();
            if (shuffled) {
                if (!pendingSongs.isEmpty()) {
                    song = pendingSongs.remove(random.nextInt(pendingSongs.size()));
                    songs.add(song);
                } else if (!songs.isEmpty()) {
                    shuffled = false;
                    song = songs.remove(random.nextInt(songs.size()));
                    pendingSongs.add(song);
                }
            } else {
                if (!songs.isEmpty()) {
                    song = songs.remove(random.nextInt(songs.size()));
                    pendingSongs.add(song);
                } else if (!pendingSongs.isEmpty()) {
                    shuffled = true;
                    song = pendingSongs.remove(random.nextInt(pendingSongs.size()));
                    songs.add(song);
                }
            }
        }

        return song;
    }

    public final boolean isLiked() {
        return "like".equals(action);
    }

    public final int getPageSize() {
        try {
            if (pageSize > 0) {
                return pageSize;
            }
            // A missing page_size key yields 500; a value of 0 or below, or JSON that fails to
            // parse, also ends in the 500 fallback.
            if (!TextUtils.isEmpty(AppSettings.musicConfig)) {
                JSONObject jsonObject = new JSONObject(AppSettings.musicConfig);
                int size = jsonObject.optInt("page_size", 500);
                if (size > 0) {
                    pageSize = size;
                    return pageSize;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        pageSize = 500;
        return pageSize;
    }

    public final int getCurrentPage() {
        return currentPage;
    }

    /**
     * The page count is count divided by the page size, rounded up. Example: count 1200 with page
     * size 500 gives 2 with remainder 200, so 3 pages, and the method stays true while currentPage
     * is at most 3. When count is not positive, pageCount becomes -1 and the result is always
     * true.
     */
    public final boolean hasMorePages() {
        if (pageCount <= 0) {
            if (count > 0) {
                int pageSize = getPageSize();
                if (count % pageSize == 0) {
                    pageCount = count / pageSize;
                } else {
                    pageCount = count / pageSize + 1;
                }
            } else {
                pageCount = -1;
            }
        }
        return pageCount <= 0 || currentPage <= pageCount;
    }

    public final boolean isFirstPage() {
        return currentPage == 1;
    }
}
