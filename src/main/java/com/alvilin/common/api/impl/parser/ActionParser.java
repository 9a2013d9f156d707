/*
 * Turns one JSONObject into an ActionItem; the instance parse method delegates to the static
 * parseAction, so both entry points give the same result. Only _id is required; the other keys
 * fall back to 0 or an empty string.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.ActionItem;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActionParser extends BaseParser<ActionItem>{

    @Override
    public ActionItem parse(Object o) throws EmptyResponseException, ParseException {
        return parseAction(o);
    }

    public static ActionItem parseAction(Object o) throws EmptyResponseException, ParseException {
        ActionItem item = new ActionItem();
        try {
            JSONObject json = (JSONObject)o;
            // _id is read first, so when it is missing the JSONException skips every later field
            // and the returned item keeps only its initial values.
            item.id = json.getString("_id");
            item.index = json.optInt("index");
            item.title = json.optString("title");      
            item.action = json.optString("action");
            item.type = json.optInt("type");
            item.description = json.optString("description");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }
}
