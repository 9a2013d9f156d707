/*
 * Holds one action entry and writes it back out as a JSONObject.
 */
package com.alvilin.common.api.impl.types;

import org.json.JSONObject;

public final class ActionItem implements ApiData {
    public String id;
    public int index;
    public String title;
    public String action;
    public String description;
    public int type;

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null String value removes the key instead of storing null, so unset text fields
            // are left out of the output.
            json.put("_id", id);
            json.put("index", index);
            json.put("title", title);
            json.put("action", action);
            json.put("type", type);
            json.put("description", description);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
