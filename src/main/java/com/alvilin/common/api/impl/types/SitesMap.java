/*
 * Serializes a list of sites as a JSON string holding one sites_map array of SiteInfo objects.
 */
package com.alvilin.common.api.impl.types;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SitesMap implements ApiData {
    public ItemList<SiteInfo> sites;

    public static String toJsonString(SitesMap obj) {
    	if(obj == null) {
    		// A null SitesMap gives the empty string.
    		return "";
    	}
    	
        JSONObject json = new JSONObject();
        try {
            json.put("sites_map", toJsonArray(obj.sites));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
    
    private static JSONArray toJsonArray(ItemList<SiteInfo> sources) {
    	if(sources == null) {
    		// Returning null here makes put drop the key, so a SitesMap with null sites turns into
    		// "{}".
    		return null;
    	}
        int len = sources.size();
        JSONArray array = new JSONArray();
        for(int i = 0; i < len; i++) {
            array.put(sources.get(i).toJson());
        }
        return array;
    }
}
