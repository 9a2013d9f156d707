/*
 * Holds site selection settings and serializes them as a JSON string, with the source priorities
 * turned into an array of site and priority objects.
 */
package com.alvilin.common.api.impl.types;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SitesConfig implements ApiData {
    public int preferredDefinition;
    public int episodesPerPage;
    public String sitesPriorityRandomGroup;
    public ItemList<SourcePriority> sources;
    public int upgradeFrom;

    public static String toJsonString(SitesConfig obj) {
    	if(obj == null) {
    		// A null config yields the empty string, not an empty JSON object.
    		return "";
    	}

        JSONObject json = new JSONObject();
        try {
        	
        	// sources must not be null: toJsonArray calls size() on it unguarded, and the
        	// resulting NullPointerException is not a JSONException, so it escapes.
        	json.put("sites_priority", toJsonArray(obj.sources));
        	json.put("preferred_definition", obj.preferredDefinition);
        	json.put("episodes_per_page", obj.episodesPerPage);
        	json.put("com_alvilin_livevideo__upgrade_from", obj.upgradeFrom);
        	json.put("sites_priority_random_group", obj.sitesPriorityRandomGroup);
        	
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return json.toString();
    }
    
    private static JSONArray toJsonArray(ItemList<SourcePriority> sources) {
    	int len = sources.size();
    	JSONArray array = new JSONArray();
        for(int i = 0; i < len; i++) {
            array.put(sources.get(i).toJson());
        }
        return array;
    }
}
