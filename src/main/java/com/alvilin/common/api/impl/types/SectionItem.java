package com.alvilin.common.api.impl.types;

/**
 * One program of a hot list section ({api}/hot), as SeriesParser reads it. index is the item's
 * position, set by the view that shows the list.
 */
public final class SectionItem implements ApiData {
    public String id;
    public String title;
    public String bigPoster;
    public String imageUrl;
    public int categoryId;
    public long createdAt;
    public int definition;
    public long hot;
    public String infoText;
    public long oneDayPlayCountJoined;
    public String rating;
    public long updatedAt;
    public int isHot;
    public int isNew;
    public int index;
}
