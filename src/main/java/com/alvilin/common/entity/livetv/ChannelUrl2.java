package com.alvilin.common.entity.livetv;

public final class ChannelUrl2 {
    public String name;
    public String url;

    @Override
    public final String toString() {
        // Renders as name:url, and a null part prints as "null".
        return name + ":" + url;
    }
}
