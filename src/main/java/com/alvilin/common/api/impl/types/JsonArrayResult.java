/*
 * Deep-copies a JSONArray through its text form so the copy can be returned as ApiData.
 */
package com.alvilin.common.api.impl.types;

import org.json.JSONArray;
import org.json.JSONException;

public final class JsonArrayResult extends JSONArray implements ApiData {
    public JsonArrayResult(JSONArray jsonArray) throws JSONException {
        super(jsonArray.toString());
    }

}
