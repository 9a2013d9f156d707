/*
 * Turns server JSON into the music model. A category document becomes a PlaylistGroup of sorted
 * PlayList labels, and an album page becomes a PlayList of Songs that carry their parent label's
 * album fields. Items that fail to parse or fail isValid are skipped. Both public methods return
 * null for empty or malformed JSON, or when no usable item remains, so callers need only a null
 * check.
 */
package com.alvilin.music.label;

import android.text.TextUtils;

import com.alvilin.music.model.PlayList;
import com.alvilin.music.model.PlaylistGroup;
import com.alvilin.music.model.Song;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析从服务器返回的歌曲列表信息
 */
public final class MusicJsonParser {
    
    /**
     * Returns null unless the JSON has a non-empty items array; null items and items that fail
     * isValid are skipped, and the group is returned only when hasLists accepts what remains.
     */
    public static PlaylistGroup parseCategory(final String json) {
        try {
            if(!TextUtils.isEmpty(json)) {
                final JSONObject object = new JSONObject(json);
                final PlaylistGroup category = new PlaylistGroup();
                category.name = object.optString("category_name");
                JSONArray array = object.optJSONArray("items");
                if(array != null && array.length() > 0) {
                    category.playLists = new ArrayList<PlayList>();
                    for(int i = 0; i < array.length(); ++i) {
                        PlayList label = parseLabel(array.optJSONObject(i));
                        if(label != null && label.isValid()) {
                            category.playLists.add(label);
                        }
                    }
                    // Uses PlayList's own compareTo, so the order is whatever that method defines
                    // over the parsed fields.
                    Collections.sort(category.playLists);
                    if(category.hasLists()) {
                        return category;
                    }
                }
            }
        } catch(final Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Several server keys map onto differently named fields: domain becomes poster, focus becomes
     * rate, num becomes sortOrder and category becomes type. The opt getters yield empty strings
     * or 0 for missing keys, so a sparse item still builds, and only isValid rejects it.
     */
    private static PlayList parseLabel(final JSONObject json) {
        if(json != null) {
            try {
                final PlayList label = new PlayList();
                label.action = json.optString("action");
                label.type = json.optInt("category");
                label.poster = json.optString("domain");
                label.rate = json.optInt("focus");
                label.id = json.optString("_id");
                label.sortOrder = json.optInt("num");
                label.title = json.optString("title");
                label.source = json.optString("url");
                return label.isValid() ? label : null;
            } catch(final Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Builds a new PlayList that holds just this page, with count taken from total and songs from
     * items; previousLabel is read but not modified. The result is null when total is 0 or absent,
     * or when no item survives, so a page whose items are all invalid reads the same as an empty
     * one.
     */
    public static PlayList parseLabelPage(final String json, final PlayList previousLabel) {
        try {
            if(!TextUtils.isEmpty(json)) {
                final JSONObject object = new JSONObject(json);
                final PlayList label = new PlayList();
                label.count = object.optInt("total");
                final JSONArray array = object.optJSONArray("items");
                if(array != null && array.length() > 0) {
                    label.songs = new ArrayList<Song>();
                    for(int i = 0; i < array.length(); ++i) {
                        final Song song = parseProgram(array.optJSONObject(i), previousLabel);
                        if(song != null && song.isValid()) {
                            label.songs.add(song);
                        }
                    }
                    if(label.count > 0 && !label.songs.isEmpty()) {
                        return label;
                    }
                }
            }
        } catch(final Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    private static Song parseProgram(final JSONObject json, final PlayList previousLabel) {
        if(json != null) {
            try {
                final Song song = new Song();
                song.songId = json.optString("_id");
                song.definition = json.optInt("definition");
                song.intro = json.optString("intro");
                song.poster = json.optString("poster");
                song.rate = json.optString("rating");
                song.site = json.optString("site");
                song.source = json.optString("source");
                song.songTitle = json.optString("title");
                song.year = json.optString("year");
                song.area = joinStrings(json.optJSONArray("area"));
                song.artist = joinStrings(json.optJSONArray("artist"));
                // The album fields are copied from the parent label. With a null previousLabel they
                // stay unset.
                if(previousLabel != null) {
                    song.albumId = previousLabel.id;
                    song.action = previousLabel.action;
                    song.category = previousLabel.type;
                    song.albumTitle = previousLabel.title;
                }
                return song.isValid() ? song : null;
            } catch(final Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Joins the non-empty entries with slashes. For example, ["CN", "", "US"] gives CN/ after the
     * first entry, skips the empty one and appends US, giving CN/US. A null or empty array gives
     * an empty string, never null.
     */
    private static String joinStrings(final JSONArray array) {
        String result = "";
        if(array != null && array.length() > 0) {
            StringBuilder builder = new StringBuilder();
            for(int i = 0; i < array.length(); ++i) {
                String value = array.optString(i);
                if(!TextUtils.isEmpty(value)) {
                    if(i == array.length() - 1) {
                        builder.append(value);
                    } else {
                        builder.append(value).append("/");
                    }
                }
            }
            result = builder.toString();
        }
        return result;
    }
}
