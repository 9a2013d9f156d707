package com.alvilin.common.api.impl.types;

/**
 * API bean for one banner entry; type is kept as received.
 */
public final class BannerData implements ApiData {
    public String url;
    public String logo;
    public String name;
    public int type;
}
