/*
 * Turns JSON text into instances of the class given at construction, using Gson. A top-level
 * object becomes one bean and an array becomes a list built by parseArray, while blank input, JSON
 * null, primitives and parse errors all give null.
 */
package com.alvilin.parse;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.alvilin.a.http.ParseCallback;
import com.alvilin.common.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public final class JsonBeanParser<T> implements ParseCallback {

    private Class beanClass;

    public JsonBeanParser( Class beanClass) {
        this.beanClass = beanClass;
    }

    @Override
    public final Object parse(String input) {
        Object result = null;

        try {
			if (!StringUtil.isBlank(input)) {
				JsonElement je = new JsonParser().parse(input);
				if (je != null) {
					Gson gson = new Gson();
					if (je.isJsonArray()) {
						result = parseArray(gson, je.getAsJsonArray());
					} else if (je.isJsonObject()) {
						result = gson.fromJson(je, beanClass);
					} else if (je.isJsonNull()) {
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return result;
    }

    /**
     * Nested arrays become nested lists and objects become beans; primitives and nulls inside the
     * array are skipped. It returns null instead of an empty list when nothing is collected, so
     * empty nested arrays are dropped too. Example: [{...},[],[{...}],3] gives [bean, [bean]].
     */
    private List<Object> parseArray(Gson gson, JsonArray array) {
    	List<Object> result = null;
        for (int i = 0; i < array.size(); i++) {
            JsonElement e = array.get(i);
            if (e.isJsonArray()) {
            	List<Object> tmpList = parseArray(gson, e.getAsJsonArray());
                if (tmpList != null) {
                    if (result == null) {
                        result = new ArrayList<Object>();
                    }
                    result.add(tmpList);
                }
            } else if (e.isJsonObject()) {
                Object obj = gson.fromJson(e, beanClass);
                if (obj != null) {
                    if (result == null) {
                        result = new ArrayList<Object>();
                    }
                    result.add(obj);
                }
            }
        }
        return result;
    }
}
