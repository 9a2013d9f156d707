package com.alvilin.common.entity.livetv;

public final class EpgEntry {
    public String time;
    public String title;

    @Override
    public final String toString() {
        // Renders as time:title, and a null part prints as "null".
        return time + ":" + title;
    }
}
