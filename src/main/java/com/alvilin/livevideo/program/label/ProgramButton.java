/*
 * Button entry read from JSON with Gson. selected is transient, so Gson neither reads nor writes
 * it, and it starts as false.
 */
package com.alvilin.livevideo.program.label;

import com.google.gson.annotations.SerializedName;

public class ProgramButton  {
    
    @SerializedName("title")
    public String title;
    
    @SerializedName("count")
    public int count;
    @SerializedName("url")
    public String url;
    @SerializedName("action")
    public String action;
    @SerializedName("focus")
    public int focus;
    
    public transient boolean selected = false;
}
