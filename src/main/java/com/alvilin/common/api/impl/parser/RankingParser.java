/*
 * Reads a ranking entry from a JSONObject into a BannerData holding id, title, sort key and count.
 * A missing _id is printed and gives a BannerData with default fields, so JSON lookups never throw
 * out of this parser.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.ApiData;
import com.alvilin.common.api.impl.types.BannerData;

import org.json.JSONException;
import org.json.JSONObject;

public final class RankingParser extends BaseParser {

    @Override
    public final ApiData parse(Object data) throws EmptyResponseException, ParseException {
        return parseRanking(data);
    }

    private static BannerData parseRanking(Object data) throws EmptyResponseException, ParseException {

        BannerData bannerData = new BannerData();

        try {
            // A non-JSONObject argument raises ClassCastException, which the catch below does not
            // cover, so it reaches the caller.
            JSONObject topicItem = (JSONObject) data;
            // getString is the only throwing lookup here: with no _id, title, orderBy and count
            // stay unset.
            bannerData.id = topicItem.getString("_id");
            bannerData.title = topicItem.optString("title");
            bannerData.orderBy = topicItem.optString("orderBy");
            bannerData.count = topicItem.optInt("count");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bannerData;
    }
}
