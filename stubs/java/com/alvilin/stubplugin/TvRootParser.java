/*
 * Stand-in for the live TV parser plugin ("tv_root_parser"), which can't be had. The app loads it
 * as its default plugin (assets/plugin_list.json, res/raw/tv_root_parser) through
 * PluginUtil.loadDefaultClass and asks it through ParserManager.parseTv, from the live TV player
 * (VideoView) and from LiveService's "parse_tv". A channel's URL is the stream itself or a
 * redirect to it: its server is asked, and the address that answers is handed back as the play
 * address; an address that does not answer gives null, on which the player plays the URL as is.
 */
package com.alvilin.stubplugin;

import android.content.Context;

import com.alvilin.plugincenter.parsers.AbstractParser;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

public class TvRootParser extends AbstractParser {
    private static final int TIMEOUT = 7000;

    public TvRootParser(Context context) {
        super(context);
    }

    @Override
    public JSONObject executeTask(JSONObject request) {
        if (!COMMAND_PARSE_TV.equals(request.optString(KEY_COMMAND))) {
            return null;
        }
        String playUrl = answeringAddress(request.optString(KEY_URL));
        if (playUrl == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        try {
            result.put(KEY_PLAY_URL, playUrl);
            result.put(KEY_PLAY_HEADERS, new JSONObject());
            result.put(KEY_IS_ALVILIN_P2P, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** The address the URL ends at after its server's redirects, or null if it does not answer. */
    static String answeringAddress(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn.getURL().toString() : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
