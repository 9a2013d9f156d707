/*
 * Stand-in for the video parser plugin ("video_root_parser"), which can't be had. The app loads it
 * as its default plugin (assets/plugin_list.json, res/raw/video_root_parser) through
 * PluginUtil.loadDefaultClass and asks it through ParserManager.parseVideo. Only plain sources
 * (episode_parse_method 0) are known here: their URL is the media itself, so it is checked
 * against its server and, when that answers, handed back as the play list; a source that does
 * not answer gives an empty list, which the player takes as a failed parse.
 */
package com.alvilin.stubplugin;

import android.content.Context;

import com.alvilin.plugincenter.parsers.AbstractParser;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoRootParser extends AbstractParser {

    public VideoRootParser(Context context) {
        super(context);
    }

    @Override
    public JSONObject executeTask(JSONObject request) {
        JSONObject result = new JSONObject();
        try {
            if (COMMAND_PARSE_VIDEO.equals(request.optString(KEY_COMMAND))) {
                JSONArray playlist = new JSONArray();
                String url = request.optString(KEY_URL);
                if (answers(url)) {
                    playlist.put(url);
                }
                result.put(KEY_PLAY_LIST, playlist);
                result.put(KEY_PLAY_HEADERS, new JSONObject());
                result.put("titles", 0);
                result.put("trailer", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static boolean answers(String url) {
        return TvRootParser.answeringAddress(url) != null;
    }
}
