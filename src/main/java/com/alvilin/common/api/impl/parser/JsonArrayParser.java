/*
 * Lets a JSONArray response travel as ApiData by wrapping it in a JsonArrayResult; nothing else is
 * done to the data.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.ApiData;
import com.alvilin.common.api.impl.types.JsonArrayResult;

import org.json.JSONArray;
import org.json.JSONException;

public final class JsonArrayParser extends BaseParser {

    @Override
    public final ApiData parse(Object data) throws EmptyResponseException, ParseException {
        return parseJsonArray(data);
    }

    /**
     * Non-JSONArray input escapes as ClassCastException; only a JSONException raised while copying
     * becomes ParseException.
     */
    private static JsonArrayResult parseJsonArray(Object data) throws EmptyResponseException, ParseException {
        try {
            // The wrapper is rebuilt from the array's text, so the returned array is a fresh copy
            // and later edits to it do not reach the input.
            return new JsonArrayResult((JSONArray) data);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ParseException("result is not jsonobject");
        }
    }
}
