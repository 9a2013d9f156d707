/*
 * Copies a topic entry's id, image urls, title, index and time from a JSONObject into a
 * SubjectInfo. Failures, the cast included, are printed and swallowed, so the caller gets a
 * SubjectInfo back even for bad input.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.ApiData;
import com.alvilin.common.api.impl.types.SubjectInfo;

import org.json.JSONObject;

public final class TopicItemParser extends BaseParser {

    @Override
    public final ApiData parse(Object data) throws EmptyResponseException, ParseException {
        return parseTopicItem(data);
    }

    private static SubjectInfo parseTopicItem(Object data) throws EmptyResponseException, ParseException {

        SubjectInfo subjectInfo = new SubjectInfo();

        try {

            JSONObject topicItem = (JSONObject) data;
            // A missing _id throws here and skips every field below, leaving them unset.
            subjectInfo.id = topicItem.getString("_id");
            subjectInfo.foregroundUrl = topicItem.optString("subject_foreground");
            subjectInfo.backgroundUrl = topicItem.optString("subject_background");
            subjectInfo.posterUrl = topicItem.optString("subject_poster");
            subjectInfo.title = topicItem.optString("title");
            subjectInfo.index = topicItem.optString("index");
            // time is read as a string, so a numeric value such as 1500 is stored as "1500".
            subjectInfo.time = topicItem.optString("time");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return subjectInfo;
    }
}
