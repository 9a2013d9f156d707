/*
 * Adapts any element parser to a JSON array: each entry is passed to the wrapped parser and
 * non-null results are collected into an ItemList in array order.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.ApiData;
import com.alvilin.common.api.impl.types.ItemList;

import org.json.JSONArray;

public final class ListParser<T extends ApiData> extends BaseParser<ApiData> {

    private Parser<? extends ApiData> parser;

    public ListParser(Parser<? extends ApiData> parser) {
        super();
        this.parser = parser;
    }

    @Override
    public ApiData parse(Object o) throws EmptyResponseException, ParseException {
        return parseList(o);
    }

    @SuppressWarnings("unchecked")
    public final ItemList<T> parseList(Object o) throws EmptyResponseException,
                                                                        ParseException {
        if (!(o instanceof JSONArray))
            throw new ParseException("not JSONArray instance");
        JSONArray jsonArray = (JSONArray) o;

        ItemList<T> itemList = new ItemList<T>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // Non-object entries reach the element parser as null; an exception thrown by it
            // abandons the whole list.
            ApiData data = parser.parse(jsonArray.optJSONObject(i));
            if (data != null) {
                // Unchecked: the wrapped parser's output is assumed to be a T.
                itemList.add((T) data);
            }
        }
        return itemList;
    }

}
