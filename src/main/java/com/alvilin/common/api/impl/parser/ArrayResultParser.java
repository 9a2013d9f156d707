/*
 * Wraps a decoded JSONArray in a JsonArrayResult; parse and the static parseArray give the same
 * result.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.JsonArrayResult;

import org.json.JSONArray;
import org.json.JSONException;

public final class ArrayResultParser extends BaseParser<JsonArrayResult> {

    @Override
    public JsonArrayResult parse(Object o) throws EmptyResponseException, ParseException {
        return parseArray(o);
    }

    /**
     * The input must be a JSONArray. A JSONException from the JsonArrayResult constructor becomes
     * ParseException.
     */
    public static JsonArrayResult parseArray(Object o) throws EmptyResponseException, ParseException {
        try {
            // The cast requires a JSONArray; any other type raises ClassCastException, which
            // passes to the caller instead of becoming ParseException.
            return new JsonArrayResult((JSONArray)o);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ParseException("result is not jsonobject");
        }
    }

}
