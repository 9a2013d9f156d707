/*
 * Plain holder for a category id, a program id and a pre-cache episode string.
 */
package com.alvilin.common.api.impl.types;

public final class Tag implements ApiData {
    public int categoryId;
    public String preCacheEpisode;
    public String programId;
}
