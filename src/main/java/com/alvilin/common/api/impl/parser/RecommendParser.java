/*
 * Turns a recommendation response into a RecommendSection whose items group RecommendProgram lists
 * under each section tag. The response's time is passed to every program's setTimeRange along with
 * its start and end times, and only programs whose isValid returns true are kept. Any exception is
 * caught, so the method returns a section, possibly empty, instead of throwing.
 */
package com.alvilin.common.api.impl.parser;

import com.alvilin.common.api.impl.error.EmptyResponseException;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.RecommendSection;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.recommend.data.RecommendProgram;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecommendParser extends BaseParser<RecommendSection> {

    @Override
    public RecommendSection parse(Object o) throws EmptyResponseException, ParseException {
        return parseRecommend(o);
    }

    private static RecommendSection parseRecommend(Object o) throws EmptyResponseException,
                                                                    ParseException {
        // Logs the whole raw input at verbose level before parsing.
        LogUtil.launchVerbose("RecommendProgramParser", "recommend data :" + o);
        RecommendSection recommendSection = new RecommendSection();
        try {
            // Going through String.valueOf accepts either a JSONObject or its JSON text; a null
            // input becomes the text null, fails to parse and yields an empty section.
            JSONObject json = new JSONObject(String.valueOf(o));
            recommendSection.updateTime = json.optLong("time");
            recommendSection.title = json.optString("list_display_str");

            JSONArray sectionArray = json.optJSONArray("datas");
            if (sectionArray != null) {
                // Sections are skipped when they are not objects, when tag is blank, or when data
                // is missing or empty.
                if (sectionArray.length() > 0) {
                    JSONObject sectionJo = null;
                    for (int i = 0, sectionLength = sectionArray.length(); i < sectionLength; i++) {
                        sectionJo = sectionArray.optJSONObject(i);
                        if (sectionJo != null) {
                            String tag = sectionJo.optString("tag");
                            int showType = sectionJo.optInt("show_type");
                            JSONArray dataArray = sectionJo.optJSONArray("data");
                            if (!StringUtil.isBlank(tag) && (dataArray != null)) {
                                if (dataArray.length() > 0) {
                                    JSONObject dataJo = null;
                                    ArrayList<RecommendProgram> programProgramItems = new ArrayList<RecommendProgram>();
                                    for (int j = 0, dataLength = dataArray.length(); j < dataLength; j++) {
                                        dataJo = dataArray.optJSONObject(j);
                                        if (dataJo != null) {
                                            RecommendProgram item = new RecommendProgram();
                                            // Every program takes its section's show_type.
                                            item.type = showType;
                                            item.channelId = dataJo.optString("channel_id");
                                            item.title = dataJo.optString("classify_display_str");
                                            item.highlightText = dataJo.optString("highlight_display_str");
                                            item.heatText = dataJo.optString("heat_show_str");

                                            item.epgTitle = dataJo.optString("epg_display_str");
                                            item.heatImageUrl = dataJo.optString("heat_img_url");

                                            item.heatCount = dataJo.optInt("heat_num");
                                            item.heatTitle = dataJo
                                                    .optString("title_before_heat_img");

                                            // The section's update time is the reference passed
                                            // with each program's start and end; isValid below
                                            // then decides which programs survive.
                                            item.setTimeRange(dataJo.optLong("start_time"),
                                                    dataJo.optLong("end_time"),
                                                    recommendSection.updateTime);

                                            if (item.isValid()) {
                                                programProgramItems.add(item);
                                            }
                                        }
                                    }
                                    // A tag whose programs were all invalid is left out rather
                                    // than mapped to an empty list. Example: datas [{tag:"a",
                                    // data:[valid, invalid]}, {tag:"", data:[...]}] yields one
                                    // key, a, holding one program.
                                    if (!programProgramItems.isEmpty()) {
                                        recommendSection.items.put(tag, programProgramItems);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception partway keeps the tags already added and the header fields already
            // read.
            e.printStackTrace();
        }
        return recommendSection;
    }

}
