/*
 * Parses a series section into a Section holding only the items that carry
 * all_episode_parse_methods, in array order. Unlike most parsers here, any JSONException is
 * rethrown as ParseException, so one failing item fails the whole section instead of producing a
 * partial one.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.Section;
import com.alvilin.common.api.impl.types.SectionItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SeriesParser extends BaseParser<Section>{

    @Override
    public Section parse(Object o) throws EmptyResponseException, ParseException {
        return parseSeries(o);
    }
    
    /**
     * A missing title or items key, or a kept item without a required key, fails the parse with
     * ParseException.
     */
    private static Section parseSeries(Object o) throws EmptyResponseException, ParseException{
        Section section = new Section();
        try {
            JSONObject json = (JSONObject)o;
            section.name = json.getString("title");  
            
            JSONArray jsonArray = json.getJSONArray("items");
            if (jsonArray != null) {
            	ItemList<SectionItem> items = new ItemList<SectionItem>();
            	for (int i = 0; i < jsonArray.length(); i++) {
            	    SectionItem sectionItem = new SectionItem();
            	    // A non-object entry, or an entry without _id, fails the parse.
            	    JSONObject item = jsonArray.getJSONObject(i);
            	    sectionItem.id = item.getString("_id");
            	    sectionItem.title = item.optString("title");
            	    // Items without all_episode_parse_methods are read for _id and title and then
            	    // discarded; only the key's presence matters, not its contents. Example: items
            	    // [{_id:a}, {_id:b, all_episode_parse_methods:[], plus the four required
            	    // keys}] gives one item, b.
            	    if (item.has("all_episode_parse_methods")) {
            	    	sectionItem.bigPoster = item.optString("big_poster");
            	        // category_id, created_at, one_day_play_count_joined and updated_at are
            	        // required. If any one is missing, the parse fails.
            	        sectionItem.categoryId = item.getInt("category_id");
            	        sectionItem.createdAt = item.getLong("created_at");
            	        // Absent definition defaults to 1; rating stays text, and isHot and isNew
            	        // keep the raw integers.
            	        sectionItem.definition = item.optInt("definition", 1);
            	        sectionItem.hot = item.optLong("hot");
            	        sectionItem.infoText = item.optString("infotext");
            	        sectionItem.oneDayPlayCountJoined = item.getLong("one_day_play_count_joined");
            	        sectionItem.imageUrl = item.optString("poster");
            	        sectionItem.rating = item.optString("rating");  
            	        sectionItem.updatedAt = item.getLong("updated_at");
            	        sectionItem.isHot = item.optInt("is_hot");
            	        sectionItem.isNew= item.optInt("is_new");
            	        
            	        items.add(sectionItem);
            	    }
            	}
            	// An empty items array gives an empty ItemList, not null.
            	section.items = items;
            } 
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ParseException(e.getMessage());
        }
        return section;
    }

}
