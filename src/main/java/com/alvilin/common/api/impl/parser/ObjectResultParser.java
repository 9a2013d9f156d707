/*
 * Wraps a decoded JSONObject in a JsonObjectResult; parse is the only entry point since the helper
 * is private.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.JsonObjectResult;

import org.json.JSONException;
import org.json.JSONObject;

public final class ObjectResultParser extends BaseParser<JsonObjectResult> {

    @Override
    public JsonObjectResult parse(Object o) throws EmptyResponseException, ParseException {
        return parseResult(o);
    }

    /**
     * Wraps the given JSONObject. A JSONException from the JsonObjectResult constructor becomes
     * ParseException.
     */
    private static JsonObjectResult parseResult(Object o) throws EmptyResponseException, ParseException {
        
        try {
            // The cast requires a JSONObject; another type raises ClassCastException, which passes
            // to the caller instead of becoming ParseException.
            return new JsonObjectResult((JSONObject)o);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ParseException("result is not jsonobject");
        }
    }
}
