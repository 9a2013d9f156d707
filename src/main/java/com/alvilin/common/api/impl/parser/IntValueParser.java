/*
 * Wraps a raw response value in a new CountData by casting it to Integer. Any exception from the
 * cast or the assignment is printed and swallowed, so parse hands back a CountData either way.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.ApiData;
import com.alvilin.common.api.impl.types.CountData;

public final class IntValueParser extends BaseParser {

    @Override
    public final ApiData parse(Object data) throws EmptyResponseException, ParseException {
        return parseIntValue(data);
    }

    private static CountData parseIntValue(Object data) throws EmptyResponseException, ParseException {
        CountData count = new CountData();
        try {
            // A String such as "5" is not converted; it fails the cast and count keeps its
            // default.
            count.count = (Integer) data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }
}
