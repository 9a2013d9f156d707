package com.alvilin.prevue.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The trailer list ({api}/v2/programs/9): a title, a subtitle and its items, read by Gson.
 */
public class PrevueListResult {
    @SerializedName("title")
    private String title;

    @SerializedName("subtitle")
    private String subtitle;

    @SerializedName("items")
    private List<PrevueItem> items;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public List<PrevueItem> getItems() {
        return items;
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }
}
