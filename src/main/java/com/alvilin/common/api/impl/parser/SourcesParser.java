/*
 * Turns a source entry into a Sources object whose concrete type PlayerFactory picks from the
 * entry's episode_parse_method. The chosen object then reads its own fields from the same
 * JSONObject.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.ApiData;
import com.alvilin.common.api.impl.types.Sources;
import com.alvilin.plugincenter.livevideo.videoplayer.PlayerFactory;

import org.json.JSONObject;

public final class SourcesParser extends BaseParser {

    @Override
    public final ApiData parse(Object data) throws EmptyResponseException, ParseException {
        // Anything but a JSONObject, null included, ends in ParseException.
        if(data instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject)data;
            // An absent episode_parse_method reads as 0. Because parseArgs can be overridden, a
            // subclass can read keys beyond the base ones.
            Sources sources = PlayerFactory.getSources(jsonObject.optInt("episode_parse_method"));
            sources.parseArgs(jsonObject);
            return sources;
        }
        throw new ParseException("not JSONObject instance");
    }
}
