/*
 * Maps one program JSONObject onto a VideoInfo field by field, with defaults for absent keys.
 * Entries lacking all_episode_parse_methods are rejected by returning null, while a null input
 * gives an empty VideoInfo; JSON errors are printed and the fields set so far are kept.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.ApiData;
import com.alvilin.common.api.impl.types.VideoInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoInfoParser extends BaseParser {

    @Override
    public final ApiData parse(Object data) throws EmptyResponseException, ParseException {
        // The cast happens outside any catch, so a non-JSONObject argument throws
        // ClassCastException to the caller.
        return parseVideoInfo((JSONObject) data);
    }

    private static VideoInfo parseVideoInfo(JSONObject item) {
        VideoInfo videoInfo = new VideoInfo();
        try {
            if(item != null) {
                videoInfo.id = item.getString("_id");
                videoInfo.title = item.optString("title");
                // id and title are read first but dropped: without this key the result is null, so
                // callers must handle a null VideoInfo.
                if (!item.has("all_episode_parse_methods")) {
                    videoInfo = null;
                } else {
                    videoInfo.poster = item.optString("poster");
                    videoInfo.bigPoster = item.optString("big_poster");
                    videoInfo.intro = item.optString("intro");
                    videoInfo.areas = parseStringArray(item.optJSONArray("area"));
                    videoInfo.year = item.optString("year");
                    videoInfo.createdAt = item.optLong("created_at");
                    videoInfo.updatedAt = item.optLong("updated_at");
                    videoInfo.actors = parseStringArray(item.optJSONArray("actors"));
                    videoInfo.directors = parseStringArray(item.optJSONArray("directors"));
                    // Absent infotext becomes the empty string, and surrounding whitespace is
                    // removed.
                    videoInfo.infoText = item.optString("infotext", "").trim();
                    videoInfo.types = parseStringArray(item.optJSONArray("type"));
                    videoInfo.categoryId = item.optInt("category_id", 0);
                    videoInfo.subtitle = item.optString("subtitle");
                    // Only the value 1 counts as true; 0, 2 or an absent key all give false.
                    videoInfo.isHot = item.optInt("is_hot") == 1;
                    videoInfo.isNew = item.optInt("is_new") == 1;
                    videoInfo.isRecommended = item.optInt("is_recommend") == 1;
                    videoInfo.cornerTagType = item.optString("corner_tag_type");
                    videoInfo.cornerTagText = item.optString("corner_tag_text");
                    // Absent definition defaults to 2, which VideoInfo.isHighDefinition treats as
                    // high definition.
                    videoInfo.definition = item.optInt("definition", 2);
                    videoInfo.durations = item.optString("durations");
                    // -1 marks an absent start or end position.
                    videoInfo.startPosition = item.optInt("start_position", -1);
                    videoInfo.endPosition = item.optInt("end_position", -1);
                    videoInfo.mark = item.optString("mark");
                    if (item.has("preferred_definition"))
                        videoInfo.preferredDefinition = item.optInt("preferred_definition");
                    // The has checks keep the field defaults when keys are absent; for
                    // preferredProvider that leaves null instead of the empty string optString
                    // would give.
                    if (item.has("preferred_provider"))
                        videoInfo.preferredProvider = item.optString("preferred_provider");

                    try {
                        // The default "0" parses to 0.0; an empty string skips parsing; text like
                        // "n/a" throws NumberFormatException and rating is reset to 0.
                        String r = item.optString("rating", "0");
                        if (r != null && !"".equals(r)) {
                            videoInfo.rating = Float.parseFloat(r);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        videoInfo.rating = 0;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return videoInfo;
    }
}
