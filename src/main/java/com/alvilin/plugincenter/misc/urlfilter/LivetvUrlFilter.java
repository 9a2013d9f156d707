/*
 * Contract for plugin filters that judge, from a JSON request, whether a normal or P2P URL is
 * acceptable.
 */
package com.alvilin.plugincenter.misc.urlfilter;

import org.json.JSONObject;

public abstract class LivetvUrlFilter {
	public static final String KEY_URL = "url";
	public static final String KEY_CONTEXT = "context";
	
	public abstract boolean isValidUrl(JSONObject request);
	public abstract boolean isValidP2pUrl(JSONObject request);
}
