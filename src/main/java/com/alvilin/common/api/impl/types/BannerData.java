package com.alvilin.common.api.impl.types;

/**
 * API bean for one banner entry; count is kept as received.
 */
public final class BannerData implements ApiData {
    public String title;
    public String orderBy;
    public String id;
    public int count;
}
