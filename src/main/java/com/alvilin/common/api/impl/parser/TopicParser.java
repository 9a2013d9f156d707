/*
 * Reads a sidebar topic into a SidebarData: id, title, background and foreground urls and, when
 * present, its programs parsed element by element through ListParser and ProgramParser. Any
 * exception is printed and the partly filled SidebarData is returned.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.ApiData;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.SidebarData;
import com.alvilin.common.api.impl.types.VideoInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TopicParser extends BaseParser {

    @Override
    public final ApiData parse(Object data) throws EmptyResponseException, ParseException {
        return parseTopic(data);
    }

    private static SidebarData parseTopic(Object data) throws EmptyResponseException, ParseException {
        SidebarData sidebarData = new SidebarData();
        try {
            // The cast sits inside a try that catches Exception, so a non-JSONObject input yields
            // an empty SidebarData rather than an error.
            JSONObject jsonObject = (JSONObject) data;
            sidebarData.id = jsonObject.getString("_id");
            sidebarData.title = jsonObject.optString("title");
            sidebarData.backgroundUrl = jsonObject.optString("subject_background");
            sidebarData.foregroundUrl = jsonObject.optString("subject_foreground");
            if (jsonObject.has("programs")) {
                // Unlike optJSONArray, getJSONArray throws if programs is not an array; the catch
                // then keeps the fields already set and leaves items unset.
                JSONArray jsonArray = jsonObject.getJSONArray("programs");
                ListParser listParser = new ListParser(new ProgramParser());
                sidebarData.items = (ItemList<VideoInfo>) listParser.parseList(jsonArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sidebarData;
    }
}
