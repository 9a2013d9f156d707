/*
 * Empty marker interface that the API data beans here implement.
 */
package com.alvilin.common.api.impl.types;

public interface ApiData {
    
}
