/*
 * Base for the typed parsers: it fixes the Parser result type and offers two static helpers, one
 * turning raw response text into a JSON value and one copying a JSONArray of strings into a list.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.ApiData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public abstract class BaseParser<T extends ApiData> implements Parser<T> {

    /**
     * A null array gives an empty list; if getString fails partway, the loop stops and only
     * earlier entries are kept, so a failure at index 2 leaves two strings.
     */
    protected static List<String> parseStringArray(JSONArray jsonArray) {
        List<String> values = new ArrayList<String>();
        if (jsonArray != null) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    values.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    /**
     * Returns the first value in the text, which may be an object, array, string or number. A
     * syntax error is rethrown as ParseException.
     */
    public static final Object parseJson(String source) throws ParseException {
        JSONTokener tokener = new JSONTokener(source);
        try {
            return tokener.nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ParseException(e.getMessage());
        }
    }

}
