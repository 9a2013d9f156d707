/*
 * Pairs a site with its source priority and writes both to a JSONObject; a null site drops the
 * site key.
 */
package com.alvilin.common.api.impl.types;

import org.json.JSONException;
import org.json.JSONObject;

public final class SourcePriority implements ApiData {
    public String site;
    public int sourcePriority;

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("source_priority", sourcePriority);
            json.put("site", site);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
