/*
 * Builds a VideoInfo from one program JSONObject, filling text, list and flag fields with defaults
 * and delegating nested arrays to ListParser, with StringListParser for subtitle_v2 and
 * EpisodeParser for providers. Providers are parsed only when the program lists at least one parse
 * method. A null input gives null, and a JSONException at any step stops the remaining assignments
 * and returns the partly filled VideoInfo.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.SourceGroup;
import com.alvilin.common.api.impl.types.TagData;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.util.CollectionUtils;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProgramParser extends BaseParser<VideoInfo> {

    @Override
    public VideoInfo parse(Object o) throws EmptyResponseException, ParseException {
        return parseProgram(o);
    }

    public static VideoInfo parseProgram(Object o) throws EmptyResponseException, ParseException {
        VideoInfo video = null;
        if (o != null) {
            JSONObject json = null;
            video = new VideoInfo();

            try {
                json = (JSONObject) o;
                video.id = json.optString("_id");
                video.title = json.optString("title");
                video.status = json.optInt("status", 1);

                JSONArray parseMethodJArray = json.optJSONArray("all_episode_parse_methods");
                List<Integer> alParseMethodList = new ArrayList<Integer>();
                if (parseMethodJArray != null) {
                    for (int i = 0; i < parseMethodJArray.length(); i++) {
                        // Entries that are not integers become -1, so the list keeps the array's
                        // length: [1, "x"] gives [1, -1].
                        alParseMethodList.add(parseMethodJArray.optInt(i, -1));
                    }
                }
                video.allParseMethods = alParseMethodList;
                // An empty or absent parse-method list marks the program unsupported; it is only
                // logged here, but it also stops providers from being parsed below.
                boolean supportProgram = !CollectionUtils.isEmpty(video.allParseMethods);
                if (!supportProgram) {
                    LogUtil.launchVerbose(
                            "ProgramParser",
                            "not Support parse_methods program.id = " + video.id +
                                    "; program.title = " + video.title);
                }

                video.poster = json.optString("poster");
                video.bigPoster = json.optString("big_poster");
                video.intro = json.optString("intro");

                video.areas = parseStringArray(json.optJSONArray("area"));
                video.year = json.optString("year");
                video.createdAt = json.optLong("created_at");
                video.updatedAt = json.optLong("updated_at");
                video.actors = parseStringArray(json.optJSONArray("actors"));
                video.presenters = parseStringArray(json.optJSONArray("presenter"));
                video.directors = parseStringArray(json.optJSONArray("director"));

                // The empty default means trim never receives null.
                video.infoText = json.optString("infotext", "").trim();

                video.types = parseStringArray(json.optJSONArray("type"));
                video.categoryId = json.optInt("category_id", 0);
                video.subtitle = json.optString("subtitle");
                // Only the value 1 counts as true; 2 or a missing key give false.
                video.isHot = json.optInt("is_hot") == 1;
                video.isNew = json.optInt("is_new") == 1;
                video.isRecommended = json.optInt("is_recommend") == 1;
                video.cornerTagType = json.optString("corner_tag_type");
                video.cornerTagText = json.optString("corner_tag_text");
                // Absent definition defaults to 2, absent positions to -1.
                video.definition = json.optInt("definition", 2);
                video.durations = json.optString("durations");
                video.startPosition = json.optInt("start_position", -1);
                video.endPosition = json.optInt("end_position", -1);
                video.mark = json.optString("mark");

                video.sourcesLength = json.optInt("sources_length");
                // Unlike parseStringArray, parseStringList reads with optString, so it never
                // throws and keeps one entry per array element.
                video.mergedIds = parseStringList(json.optJSONArray("mergedIds"));
                // Pinyin arrays are kept as raw JSONArray, null when absent.
                video.pinyin = json.optJSONArray("pinyin");
                video.fullPinyin = json.optJSONArray("full_pinyin");

                // has() only checks presence: a subtitle_v2 that is not an array throws
                // JSONException and skips every later field.
                if (json.has("subtitle_v2")) {
                    ListParser parser = new ListParser(new StringListParser());
                    video.subtitleV2 = (ArrayList<TagData>) parser.parseList(json
                            .getJSONArray("subtitle_v2"));
                }
                String sourceCountStr = json.optString("cur_episode");
                if (!StringUtil.isBlank(sourceCountStr)) {
                    // A non-numeric cur_episode throws NumberFormatException, which is not caught
                    // in this method.
                    video.curEpisode = Integer.valueOf(sourceCountStr);
                }
                // Groups with a non-numeric episode come back null from EpisodeParser and are
                // dropped by ListParser, so sourceGroups may be shorter than providers.
                if (supportProgram && json.has("providers")) {
                    ListParser episodeParser = new ListParser(new EpisodeParser());
                    video.sourceGroups = (List<SourceGroup>) episodeParser.parseList(json
                            .getJSONArray("providers"));
                }
                // These two fields are assigned only when their keys are present; otherwise they
                // keep their initial values.
                if (json.has("preferred_definition")) {
                    video.preferredDefinition = json.optInt("preferred_definition");
                }
                if (json.has("preferred_provider")) {
                    video.preferredProvider = json.optString("preferred_provider");
                }
                try {
                    // An absent rating gives "0" and so 0.0; "8.5" gives 8.5; an empty string
                    // leaves the field unchanged; unparsable text is caught and set to 0.
                    String rating = json.optString("rating", "0");
                    if (rating != null && !"".equals(rating))
                        video.rating = Float.parseFloat(rating);
                } catch (Exception e) {
                    e.printStackTrace();
                    video.rating = 0.0F;
                }
                // Entries of details that are not arrays become empty lists: [["a","b"], 5] gives
                // [[a, b], []].
                if (json.has("details"))
                    video.details = parseNestedStringList(json.optJSONArray("details"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return video;
    }

    /**
     * Returns one string list per element, never null; a null array gives an empty list.
     */
    private static ArrayList<List<String>> parseNestedStringList(JSONArray jsonArray) {
        ArrayList<List<String>> list = new ArrayList<List<String>>();
        if (jsonArray != null) {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                list.add(parseStringArray(jsonArray.optJSONArray(i)));
            }
        }
        return list;
    }

    private static List<String> parseStringList(JSONArray jsonArray) {
        List<String> list = new ArrayList<String>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.optString(i));
            }
        }
        return list;
    }
}
