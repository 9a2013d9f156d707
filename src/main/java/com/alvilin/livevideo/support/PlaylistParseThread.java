/*
 * Runs the parser on a worker thread: it packs the program's provider URL, definition, site and id
 * with the application context, calls ParserManager.parseVideo, and reads the "playlist" array
 * into a list of URLs. The callback is invoked on this worker thread, and only with a non-empty
 * list. Every failure simply produces no callback.
 */
package com.alvilin.livevideo.support;

import com.alvilin.common.Launcher;
import com.alvilin.common.entity.livevideo.VideoPlayerCacheData;
import com.alvilin.common.util.LogUtil;
import com.alvilin.plugincenter.parsers.ParserManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Parse video play list from {@link VideoPlayerCacheData#providerUrl}
 *
 */
public final class PlaylistParseThread extends Thread {
    private VideoPlayerCacheData cacheData;
    private ParseCallback callback;

    public PlaylistParseThread(VideoPlayerCacheData c, ParseCallback callback) {
        this.callback = callback;
        this.cacheData = c;
    }

    @Override
    public void run() {
        // The callback is not posted to the main thread, so UI work inside it must be handed off.
        List<String> urls = parsePlaylist(cacheData);
        if (callback != null && urls != null && !urls.isEmpty()) {
            callback.onPlaylistParsed(urls, cacheData);
        }
    }

    private static List<String> parsePlaylist(VideoPlayerCacheData data) {
        List<String> prepareUrls = null;
        // A null data object or providerUrl yields null, so no callback happens.
        if (data != null && data.providerUrl != null) {

            LogUtil.launchVerbose("UrlParseThread", "parseCurrentVideoUrl : data.provider_url = " + data.providerUrl);
            try {
                JSONObject json = new JSONObject();
                // The Context object itself travels inside the request object.
                json.put("context", Launcher.appContext);
                json.put("definition", data.definition);
                json.put("url", data.providerUrl);
                json.put("site", data.providerSite);
                json.put("id", data.programId);
                JSONObject result = ParserManager.parseVideo(Launcher.appContext, json);
                if (result == null)
                    return null;
                // A missing "playlist" key throws JSONException, and the catch turns that into a
                // null result.
                JSONArray playlist = result.getJSONArray("playlist");
                if (playlist == null)
                    return null;
                // The list exists before the loop, so an exception partway through returns the
                // URLs read so far.
                prepareUrls = new ArrayList<String>(playlist.length());
                for (int index = 0; index < playlist.length(); index++) {
                    prepareUrls.add(playlist.getString(index));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return prepareUrls;
    }

    public static interface ParseCallback {
        void onPlaylistParsed(List<String> playlist, VideoPlayerCacheData data);
    }
}
