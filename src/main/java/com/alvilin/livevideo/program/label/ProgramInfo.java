/*
 * Gson model for one program entry. Each field is filled from the JSON key named in its
 * SerializedName annotation, such as _id into programId, and missing keys leave null or zero.
 */
package com.alvilin.livevideo.program.label;

import com.google.gson.annotations.SerializedName;

public class ProgramInfo {
    @SerializedName("_id")
    public String programId;
    @SerializedName("category_id")
    public int categoryId;
    @SerializedName("cover_image")
    public String coverImage;
    @SerializedName("infotext")
    public String infoText;
    @SerializedName("title")
    public String title;
    @SerializedName("recommend_mark")
    public String recommendMark;
    @SerializedName("corner_tag_type")
    public String cornerTagType;
    @SerializedName("corner_tag_text")
    public String cornerTagText;
    @SerializedName("poster")
    public String poster;
    @SerializedName("link_item_id")
    public String linkItemId;
}
