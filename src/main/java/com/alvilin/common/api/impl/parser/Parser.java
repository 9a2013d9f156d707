/*
 * Common contract for every parser here: one decoded JSON value in, one ApiData out, failures as
 * ApiException subtypes.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.ApiData;

public interface Parser<T extends ApiData> {

    public T parse(Object reader) throws EmptyResponseException, ParseException;
}
