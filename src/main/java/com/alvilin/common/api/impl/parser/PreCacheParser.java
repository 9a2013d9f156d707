/*
 * Reads one pre-cache entry into a Tag; all three keys are required and read in order.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.Tag;

import org.json.JSONException;
import org.json.JSONObject;

public final class PreCacheParser extends BaseParser<Tag> {

    @Override
    public Tag parse(Object o) throws EmptyResponseException, ParseException {
        return parsePreCache(o);
    }

    private static Tag parsePreCache(Object o) throws EmptyResponseException, ParseException {
        Tag tag = new Tag();
        
        try {
            JSONObject json = (JSONObject)o;
            // The first missing or mistyped key stops the rest: without pre_cache_episode,
            // categoryId is set but both strings stay unset, and the Tag is still returned.
            tag.categoryId = json.getInt("category_id");
            tag.preCacheEpisode = json.getString("pre_cache_episode");
            tag.programId = json.getString("program_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }    
        return tag;
    }
}
