/*
 * Builds a TagData from an object whose "k" is the name and whose "v" is a JSON array written as
 * text. Each array element becomes one string in tags; JSON errors are printed and the partly
 * filled TagData is returned.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.ApiData;
import com.alvilin.common.api.impl.types.TagData;
import com.alvilin.common.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StringListParser extends BaseParser {

    @Override
    public final ApiData parse(Object data) throws EmptyResponseException, ParseException {
        return parseStringList(data);
    }

    private static TagData parseStringList(Object data) throws EmptyResponseException, ParseException {
        TagData tag = new TagData();
        try {
            JSONObject item = (JSONObject) data;
            tag.name = item.optString("k");
            String value = item.optString("v");
            // A missing or blank "v" leaves tags as constructed, with only the name set.
            if(!StringUtil.isBlank(value)) {
                // Malformed text throws here, before any element is added, so tags stays as it
                // was.
                JSONArray subitems = new JSONArray(value);
                int count = subitems.length();
                for (int i = 0; i < count; i++) {
                    // String.valueOf turns every element into text: the text ["a",2] yields a and
                    // 2.
                    tag.tags.add(String.valueOf(subitems.get(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tag;
    }
}
