/*
 * Reads a subject entry into a ChannelData with id, creation time, title, intro and item count.
 * When the entry has an items key, that array goes to a ListParser that parses each element with
 * ProgramParser, and the result is stored as the channel's items.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.ApiData;
import com.alvilin.common.api.impl.types.ChannelData;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.VideoInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SubjectParser extends BaseParser {

    @Override
    public final ApiData parse(Object data) throws EmptyResponseException, ParseException {
        return parseSubject(data);
    }

    private static ChannelData parseSubject(Object data) throws EmptyResponseException, ParseException {
        ChannelData channelData = new ChannelData();
        try {
            JSONObject jsonObject = (JSONObject) data;
            // Only this lookup throws; without _id the catch below returns a ChannelData with
            // every field at its default.
            channelData.id = jsonObject.getString("_id");
            channelData.createdAt = jsonObject.optLong("created_at");
            channelData.title = jsonObject.optString("title");
            channelData.intro = jsonObject.optString("intro");
            channelData.itemsCount = jsonObject.optInt("items_count");

            if (jsonObject.has("items")) {
                // optJSONArray gives null when items exists but is not an array, and that null is
                // passed on to parseList.
                JSONArray jsonArray = jsonObject.optJSONArray("items");
                ListParser listParser = new ListParser(new ProgramParser());
                channelData.items = (ItemList<VideoInfo>) listParser.parseList(jsonArray);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return channelData;
    }
}
