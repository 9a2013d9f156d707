/*
 * API bean holding a single integer count.
 */
package com.alvilin.common.api.impl.types;

public final class CountData implements ApiData {
    public int count;
}
