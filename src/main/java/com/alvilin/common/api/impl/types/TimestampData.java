/*
 * API bean holding a single long timestamp value.
 */
package com.alvilin.common.api.impl.types;

public final class TimestampData implements ApiData {
    public long timestamp;
}
