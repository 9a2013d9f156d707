/*
 * Holds one category's display and behavior settings and turns them into debug text or into a
 * JSONObject with snake_case keys. The JSON form writes every field except imageUrl; numeric
 * fields are always written, while null strings drop their keys.
 */
package com.alvilin.common.api.impl.types;

import org.json.JSONObject;

public final class Category implements ApiData {

    public String id;
    public int categoryId;
    public String title;
    public String imageUrl;
    public int updateCount;
    public int sum;
    public long updateAt;
    /**
     * updatePlayBtn, showDetail and the other int settings are kept as raw ints and written to
     * JSON unchanged.
     */
    public int updatePlayBtn;
    public int showDetail;
    public int episodesOrderDirection;
    public int cacheType;
    public int programListSidebar;
    public int episodesPerPageForClient;
    public int isFav;
    
    @Override
    public final String toString() {
        // Lists only part of the fields, mostly one name = value pair per line; updatePlayBtn,
        // showDetail, episodesOrderDirection, cacheType and isFav are not included.
        StringBuilder builder = new StringBuilder();
        builder.append("id = ").append(id).append("\n");
        builder.append("categoryId = ").append(categoryId).append("\n");
        builder.append("title = ").append(title).append("\n");
        builder.append("imageUrl = ").append(imageUrl).append("\n");
        builder.append("updateCount = ").append(updateCount).append("\n");
        builder.append("sum = ").append(sum).append("\n");
        builder.append("updateAt").append(updateAt);
        builder.append("; programListSidebar = ").append(programListSidebar).append("\n");
        builder.append("episodes_per_page_for_client").append(episodesPerPageForClient);
        return builder.toString();
    }
    
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("_id", id);
            json.put("category_id", categoryId);
            json.put("title", title);
            json.put("sum", sum);
            // Field names map to snake_case keys, e.g. updateAt becomes update_at and isFav
            // becomes is_fav.
            json.put("update_at", updateAt);
            json.put("update_count", updateCount);
            json.put("is_fav", isFav);
            json.put("update_play_btn", updatePlayBtn);
            json.put("show_detail", showDetail);
            json.put("episodes_order_direction", episodesOrderDirection);
            json.put("cache_type", cacheType);
            json.put("program_list_sidebar", programListSidebar);
            json.put("episodes_per_page_for_client", episodesPerPageForClient);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
