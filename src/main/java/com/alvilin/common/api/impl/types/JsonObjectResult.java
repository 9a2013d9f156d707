/*
 * Copies a JSONObject by re-parsing its text, giving an ApiData object independent of the input.
 */
package com.alvilin.common.api.impl.types;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonObjectResult extends JSONObject implements ApiData {

    public JsonObjectResult(JSONObject jsonObject) throws JSONException {
        super(jsonObject.toString());
    }
}
