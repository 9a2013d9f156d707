/*
 * Holds a site's title, logo and site value and writes them to a JSONObject.
 */
package com.alvilin.common.api.impl.types;

import org.json.JSONException;
import org.json.JSONObject;

public final class SiteInfo implements ApiData {
    public String title;
    public String logo;
    public String site;

    public final JSONObject toJson() {
    	JSONObject obj = new JSONObject();
    	try {
			obj.put("title", title);
	    	// The logo goes under the key logo_2, not logo.
	    	obj.put("logo_2", logo);
	    	obj.put("site", site);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return obj;
    }
}
