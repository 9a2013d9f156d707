/*
 * Reads one integer field out of a JSON text, giving null for blank input or text that fails to
 * parse.
 */
package com.alvilin.common.util;

import org.json.JSONObject;

	public final class JsonUtil{
	/**
	 * 根据jsonKey获取对应的Integer
	 * @param jsonStr
	 * @param key
	 * @return
	 */
	public static Integer getJsonInt(String jsonStr, String key){
		Integer json = null;
		if(!StringUtil.isBlank(jsonStr) && !StringUtil.isBlank(key)){
			try {
				// optInt yields 0, not null, when the key is absent or its value is not a number.
				json = new JSONObject(jsonStr).optInt(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return json;
	} 
}
