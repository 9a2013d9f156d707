/*
 * Reports app analytics events to Umeng through MobclickAgent, logging each one first, and turns
 * numeric content categories into category-specific event ids. A category number is resolved to a
 * title through CategoryCache, and that title is looked up in one of two lazily built maps keyed
 * by localized navigation strings, so only titles equal to those strings yield a tag or duration
 * event. playTimesStatistics reports a play as a category event and, if recordTag has stored a
 * tag, as a tag event carrying that tag. Every send passes through onEvent, which drops null ids
 * and remaps calls that carry no parameters.
 */
package com.alvilin.datacenter.statistic.umeng;

import android.content.Context;
import android.util.Log;

import com.doule.video.R;
import com.alvilin.common.api.impl.types.Category;
import com.alvilin.common.cache.CategoryCache;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Each constant's string value, not its field name, is the event id handed to MobclickAgent, so
 * editing a value reports under a new id while renaming a field changes nothing reported.
 */
public class DataStatistics {
    // live TV
    public static final String EVENT_LIVE_TV = "event_live_tv";
    public static final String EVENT_TV_RECOMMEND = "event_tv_recommend";
    // search
    public static final String EVENT_SEARCH = "event_search";
    // history
    public static final String EVENT_HISTORY = "event_history";
    // recommended
    public static final String EVENT_RECOMMEND = "event_recommend";
    // contact us
    public static final String EVENT_CONTACT_US = "event_contact_us";
    // drama
    public static final String EVENT_TV = "event_tv";
    // movie
    public static final String EVENT_MOVIE = "event_movie";
    // cartoon
    public static final String EVENT_CARTOON = "event_cartoon";
    // Variety Show
    public static final String EVENT_VARIETY = "event_variety";
    // default channel event, play times
    public static final String EVENT_DEFAULT_CHANNEL_PLAY_TIMES = "event_default_channel_play_times";
    // default channel event, category play times
    public static final String EVENT_DEFAULT_CHANNEL_CATEGORY = "event_default_channel_category";
    // category play times event
    public static final String CATEGORY_PLAY_TIMES = "category_play_times";

    // Time spent watching each category
    public static final String EVENT_TV_DURATION = "event_tv_duration";
    public static final String EVENT_MOVIE_DURATION = "event_movie_duration";
    public static final String EVENT_VARIETY_DURATION = "event_variety_duration";
    public static final  String EVENT_CARTOON_DURATION = "event_cartoon_duration";

    //launcher subject
    public static final String SUBJECT_CLICK_EVENT = "event_subject";
    // launcher push, 榜单等
    public static final String LAUNCHER_CLICK_EVENT = "launcher_click_event";
    // sohu push click event
    public static final String SOHU_LAUNCHER_CLICK_EVENT = "sohu_launcher_click_event";

    // bind account
    public static final String EVENT_BIND_ACCOUNT = "event_bind_account";

    /**
     * Besides the log tag, this constant is the lock object that guards the one-time building of
     * both category maps.
     */
    private static final String TAG = "DataStatistics";
    /**
     * Fixed at true, so every non-null event is forwarded; with false, onEvent and the begin and
     * end calls would only log.
     */
    private static final boolean UPLOAD_UMENG = true;

    /**
     * Written by recordTag and read by tagPlayTimes; it keeps its value across plays until
     * overwritten, and while it is null no tag play event is sent.
     */
    private static String sLastTag = null;

    /**
     * Volatile so that the unlocked first check in the getters sees a map only after it is fully
     * built by the thread holding the lock.
     */
    private static volatile HashMap<String, String> sCategoryMap = null;
    private static volatile HashMap<String, String> sDurationMap = null;
    /**
     * Event ids that are still reported when onEvent gets null params, each mapped to the string
     * resource sent in their place; it is filled once in the static block and only read
     * afterwards.
     */
    private static final HashMap<String, Integer> RES_ID_MAP = new HashMap<String, Integer>();

    static {
        RES_ID_MAP.put(EVENT_LIVE_TV, R.string.navigate_livetv);
        RES_ID_MAP.put(EVENT_SEARCH, R.string.navigate_search);
        RES_ID_MAP.put(EVENT_HISTORY, R.string.navigate_history);
        RES_ID_MAP.put(EVENT_CONTACT_US, R.string.navigate_contact_us);
        RES_ID_MAP.put(EVENT_BIND_ACCOUNT, R.string.bind_account);
        RES_ID_MAP.put(EVENT_TV_RECOMMEND, R.string.navigate_tv_recommend);
    }

    /**
     * A null eventId is ignored. Params may be null, in which case only ids listed in RES_ID_MAP
     * produce an upload.
     */
    public static final void onEvent(Context cxt, String eventId, HashMap<String, String> params) {
        if (eventId != null) {
            Log.d(TAG, "event: " + eventId + " triggered");
            if (UPLOAD_UMENG) {
                _onEvent(cxt, eventId, params);
            }
        }
    }

    /**
     * Timed counterpart of onEventEnd, called with the same id; unlike onEvent, neither call
     * remaps ids or takes params.
     */
    public static final void onEventBegin(Context cxt, String eventId) {
        if (eventId != null) {
            Log.d(TAG, "event begin " + eventId);
            if (UPLOAD_UMENG) {
                MobclickAgent.onEventBegin(cxt, eventId);
            }
        }
    }

    public static final void onEventEnd(Context cxt, String eventId) {
        if (eventId != null) {
            Log.d(TAG, "event end " + eventId);
            if (UPLOAD_UMENG) {
                MobclickAgent.onEventEnd(cxt, eventId);
            }
        }
    }

    /**
     * get duration statistical items, keyed by category title.
     */
    public static final HashMap<String, String> getDurationMap(Context cxt) {

        // Double-checked locking: the outer check skips the lock once the map exists, and the
        // inner check stops a second thread that waited on the lock from building it again.
        if (sDurationMap == null) {
            synchronized (TAG) {
                if (sDurationMap == null) {
                    HashMap<String, String> map = new HashMap<String, String>(4);
                    // Keys are resource strings from the Context of the first call, and later
                    // calls reuse the map whatever Context they pass.
                    map.put(cxt.getResources().getString(R.string.navigate_soapdrama),
                            EVENT_TV_DURATION);
                    map.put(cxt.getResources().getString(R.string.navigate_movie),
                            EVENT_MOVIE_DURATION);
                    map.put(cxt.getResources().getString(R.string.navigate_variety),
                            EVENT_VARIETY_DURATION);
                    map.put(cxt.getResources().getString(R.string.navigate_cartoon),
                            EVENT_CARTOON_DURATION);
                    // Assigned only after all four entries are put, so a reader outside the lock
                    // never sees a partly filled map.
                    sDurationMap = map;
                }
            }
        }

        return sDurationMap;
    }


    /**
     * get tag statistical items, keyed by category title.
     */
    public static final HashMap<String, String> getCategoryMap(Context cxt) {

        if (sCategoryMap == null) {
            synchronized (TAG) {
                if (sCategoryMap == null) {
                    HashMap<String, String> map = new HashMap<String, String>(4);
                    map.put(cxt.getResources().getString(R.string.navigate_soapdrama),
                            EVENT_TV);
                    map.put(cxt.getResources().getString(R.string.navigate_movie),
                            EVENT_MOVIE);
                    map.put(cxt.getResources().getString(R.string.navigate_variety),
                            EVENT_VARIETY);
                    map.put(cxt.getResources().getString(R.string.navigate_cartoon),
                            EVENT_CARTOON);
                    sCategoryMap = map;
                }
            }
        }

        // Returns the shared cached instance, so a caller that changes it changes every later
        // lookup.
        return sCategoryMap;
    }

    /**
     * statistical category and tag play times.
     * @param cxt
     * @param category category number
     */
    public static final void playTimesStatistics(Context cxt, int category) {
        // 1. classify play times statistics
        categoryPlayTimes(cxt, category);
        // 2. tag play times statistics
        tagPlayTimes(cxt, category);
    }

    /**
     * record the last viewed tag
     */
    public static final void recordTag(String tag) {
        sLastTag = tag;
    }

    /**
     * get tag's specific event
     */
    public static final String getEventByCategory(Context cxt, int cid) {

        // Example: a cid whose cached title equals the navigate_movie string yields EVENT_MOVIE;
        // an uncached cid gives a null title, the lookup finds nothing, and the result is null.
        return getCategoryMap(cxt).get(getCategoryByNum(cxt, cid));
    }

    /**
     * get tag's duration event
     */
    public static final String getDurationEventByCategory(Context cxt, int cid) {

        return getDurationMap(cxt).get(getCategoryByNum(cxt, cid));
    }

    /**
     * get category by number
     */
    public static final String getCategoryByNum(Context cxt, int cid) {

        Category type = CategoryCache.getInstance().get(cxt, cid);
        // Null when the category is not in the cache or has no title; callers treat null as "do
        // not report".
        return (type != null && type.title != null) ? type.title : null;
    }

    public static final void defaultChannelPlayTimes(Context cxt, String category) {

        HashMap<String, String> map = new HashMap<String, String>();
        // The parameter key is the event id itself, with the category string as its value.
        map.put(EVENT_DEFAULT_CHANNEL_PLAY_TIMES, category);
        onEvent(cxt, EVENT_DEFAULT_CHANNEL_PLAY_TIMES, map);
    }

    public static final void defaultChannelCategory(Context cxt, String category) {

        HashMap<String, String> map = new HashMap<String, String>();
        map.put(EVENT_DEFAULT_CHANNEL_CATEGORY, category);
        onEvent(cxt, EVENT_DEFAULT_CHANNEL_CATEGORY, map);
    }

    private static final void categoryPlayTimes(Context cxt, int category) {
        String categoryStr = getCategoryByNum(cxt, category);
        // Categories that cannot be resolved to a title are skipped silently.
        if (categoryStr != null) {
            Log.d(TAG, "play times event: category " + category + " " + categoryStr);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(CATEGORY_PLAY_TIMES, categoryStr);
            onEvent(cxt, CATEGORY_PLAY_TIMES, map);
        }
    }

    private static final void tagPlayTimes(Context cxt, int category) {
        // Read once into a local so the null check and the value sent are the same even if
        // recordTag runs meanwhile.
        String lastTag = sLastTag;
        if(lastTag != null) {
            // Only the four titles in the category map produce an event, so a play in any other
            // category sends no tag event.
            String tagEvent = DataStatistics.getEventByCategory(cxt, category);
            if (tagEvent != null) {
                Log.d(TAG, "play times event: tag " + tagEvent + " sub tag " + lastTag);
                HashMap<String, String> map = new HashMap<String, String>();
                // Example: with a movie title and a stored tag "action", this sends event_movie
                // with the single entry event_movie → "action".
                map.put(tagEvent, lastTag);
                onEvent(cxt, tagEvent, map);
            }
        }
    }

    private static final void _onEvent(Context cxt, String eventId, HashMap<String, String> params) {
        // Without params, ids absent from RES_ID_MAP are dropped without an upload.
        if (params == null) {
            Integer id = RES_ID_MAP.get(eventId);
            if(id != null){
                HashMap<String, String> map = new HashMap<String, String>();
                // The original id is not sent; the event goes out as LAUNCHER_CLICK_EVENT with the
                // localized resource string as its value, e.g. EVENT_SEARCH is reported under that
                // id with the navigate_search text.
                map.put(LAUNCHER_CLICK_EVENT, cxt.getResources().getString(id));
                MobclickAgent.onEvent(cxt, LAUNCHER_CLICK_EVENT, map);
            }
        }
        else {
            // Any non-null params are forwarded unchanged under the caller's own event id.
            MobclickAgent.onEvent(cxt, eventId, params);
        }

    }
}
