/*
 * Reads the server time value into TimestampData; time is required and must convert to long.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.TimestampData;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimeParser extends BaseParser<TimestampData> {

    @Override
    public TimestampData parse(Object o) throws EmptyResponseException, ParseException {
        return parseTime(o);
    }

    public static TimestampData parseTime(Object o) throws EmptyResponseException, ParseException {
        TimestampData item = new TimestampData();
        try {
            JSONObject json = (JSONObject) o;
            // When time is missing or not numeric, the exception is only printed and the item
            // returns with timestamp at its initial value.
            item.timestamp = json.getLong("time");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }
}
