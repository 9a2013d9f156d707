/*
 * Builds a Category from one album JSONObject, mixing required keys read with get* calls and
 * optional keys read with opt* defaults; parse delegates to the static parseAlbum.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.Category;

import org.json.JSONException;
import org.json.JSONObject;

public final class AlbumParser extends BaseParser<Category> {

    @Override
    public Category parse(Object o) throws EmptyResponseException, ParseException {
        return parseAlbum(o);
    }

    /**
     * Never returns null. On a missing required key the JSONException is only printed, and the
     * partly filled Category is still returned.
     */
    public static Category parseAlbum(Object o) throws EmptyResponseException, ParseException {
        Category collection = new Category();
        JSONObject json = null;
        try {
            json = (JSONObject) o;
            // Fields are assigned top to bottom, so the first missing required key stops the rest:
            // without update_count, for example, isFav and every later field, optional ones
            // included, are never assigned.
            collection.id = json.getString("_id");
            collection.categoryId = json.getInt("category_id");
            collection.title = json.getString("title");
            collection.sum = json.optInt("sum");
            collection.updateAt = json.getLong("update_at");
            collection.updateCount = json.getInt("update_count");
            collection.isFav = json.getInt("is_fav");
            collection.updatePlayBtn = json.getInt("update_play_btn");
            collection.showDetail = json.getInt("show_detail");
            // These optional keys fall back to 0 when absent or not numeric, as do sum and
            // episodesPerPageForClient through plain optInt.
            collection.episodesOrderDirection = json.optInt("episodes_order_direction", 0);
            collection.cacheType = json.optInt("cache_type", 0);
            collection.programListSidebar = json.optInt("program_list_sidebar", 0);
            collection.episodesPerPageForClient = json.optInt("episodes_per_page_for_client");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return collection;
    }
}
