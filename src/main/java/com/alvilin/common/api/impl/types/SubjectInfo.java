package com.alvilin.common.api.impl.types;

/**
 * One subject of the subject list ({api}/subjects_list), as TopicItemParser reads it.
 */
public final class SubjectInfo implements ApiData {
    public String id;
    public String title;
    public String foregroundUrl;
    public String backgroundUrl;
    public String posterUrl;
    public String index;
    public String time;
}
