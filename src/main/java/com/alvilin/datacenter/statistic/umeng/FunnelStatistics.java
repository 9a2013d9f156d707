/*
 * Keeps a static table of analytics funnels, each mapping integer step types to event ids, and
 * reports those ids through the Umeng MobclickAgent. Static initializers first fill sFunnelName.
 * They then register one step map per funnel in sFunnel, copy the shared 2000-range steps into
 * every map with addCommonEvents, and finally add each funnel's own steps. A caller selects a
 * funnel with chooseFunnel, which sets one class-wide current name. getFunnelEvent then resolves a
 * step type against that funnel, and onEvent sends the result and drops null. getPosFunnelName and
 * getRecommendPosFunnelName work in the other direction, picking a funnel name from a base event
 * code.
 */
package com.alvilin.datacenter.statistic.umeng;

import android.content.Context;
import android.util.Log;

import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Funnel Statistics enum all the funnels
 * and their switch methods.
 */
public class FunnelStatistics {

    private static final String TAG = "FunnelStatistics";

    /**
     * Gate on the upload: when false, onEvent still logs each non-null event but sends nothing to
     * MobclickAgent.
     */
    private static final boolean UPLOAD_UMENG = true;

    /**
     * Value String.indexOf returns when the substring is absent; the position lookups compare
     * against it to test whether a funnel name contains a POS_STR entry.
     */
    private static final int NOT_FOUND = -1;

    public static boolean sIsCoEventTriggered = false;

    /**
     * The 1000-range types are per-funnel steps, and the 2000-range types are added to every
     * funnel by addCommonEvents. Type 3000 exists only in the tag guess like funnel.
     */
    public static final int TYPE_CLICK_UI = 1000;
    /**
     * Only the fifteen position funnels (soapdrama, cartoon, movie, variety and children, each
     * with recommend, first and other) map this type.
     */
    public static final int TYPE_PROGRAM_LIST = 1001;
    /**
     * Every funnel maps a play step, so getFunnelEvent(TYPE_PLAY) is non-null whenever a listed
     * funnel is chosen.
     */
    public static final int TYPE_PLAY = 1002;
    /**
     * Mapped only by the search, history, hot, rank, subject and tag guess like funnels; position
     * funnels return null for it.
     */
    public static final int TYPE_PROGRAM_INFO = 1003;
    /**
     * The common types run from 2001 to 2006 but skip 2004, so getFunnelEvent(2004) is null in
     * every funnel.
     */
    public static final int TYPE_CO_EVENT_CLICK_ARTIST = 2001;
    public static final int TYPE_CO_EVENT_PROGRAM_INFO_ARITST = 2002;
    public static final int TYPE_CO_EVENT_ARTIST_PLAY = 2003;
    public static final int TYPE_CO_EVENT_PROGRAM_INFO_EVERYONE_WATCH = 2005;
    public static final int TYPE_CO_EVENT_EVERYONE_WATCH_PLAY = 2006;
    /**
     * Only the tag guess like funnel maps this type, and that funnel has no TYPE_CLICK_UI entry.
     */
    public static final int TYPE_TEMP_TAG_GUESS_LIKE = 3000;

    /**
     * Funnel names: each is a key of sFunnel and an entry of sFunnelName, and is the value to pass
     * to chooseFunnel.
     */
    public static final String FUNNEL_SEARCH = "fun_search";
    public static final String FUNNEL_HISTORY = "fun_history";
    public static final String FUNNEL_HOT = "fun_hot";
    public static final String FUNNEL_RANK = "fun_rank";
    public static final String FUNNEL_SUBJECT = "fun_subject";
    public static final String FUNNEL_SOAPDRAMA_POS_RECOMMNED = "fun_soapdrama_pos_recommend";
    public static final String FUNNEL_SOAPDRAMA_POS_FIRST = "fun_soapdrama_pos_first";
    public static final String FUNNEL_SOAPDRAMA_POS_OTHER = "fun_soapdrama_pos_other";
    public static final String FUNNEL_CARTOON_POS_RECOMMEND = "fun_cartoon_pos_recommend";
    public static final String FUNNEL_CARTOON_POS_FIRST = "fun_cartoon_pos_first";
    public static final String FUNNEL_CARTOON_POS_OTHER = "fun_cartoon_pos_other";
    public static final String FUNNEL_MOVIE_POS_RECOMMEND = "fun_movie_pos_recommend";
    public static final String FUNNEL_MOVIE_POS_FIRST = "fun_movie_pos_first";
    public static final String FUNNEL_MOVIE_POS_OTHER = "fun_movie_pos_other";
    public static final String FUNNEL_VARIETY_POS_RECOMMEND = "fun_variety_pos_recommend";
    public static final String FUNNEL_VARIETY_POS_FIRST = "fun_variety_pos_first";
    public static final String FUNNEL_VARIETY_POS_OTHER = "fun_variety_pos_other";
    public static final String FUNNEL_CHILDREN_POS_RECOMMEND = "fun_children_pos_recommend";
    public static final String FUNNEL_CHILDREN_POS_FIRST = "fun_children_pos_first";
    public static final String FUNNEL_CHILDREN_POS_OTHER = "fun_children_pos_other";
    public static final String FUNNEL_TAG_GUESS_LIKE = "fun_tag_guess_like";

    /**
     * Indexes into POS_STR.
     */
    private static final int POS_RECOMMEND = 0;
    private static final int POS_FIRST = 1;
    private static final int POS_OTHER = 2;

    /**
     * Substrings searched for in funnel names; each position funnel's name contains exactly one of
     * them, which is how the lookups tell apart the three funnels of one kind.
     */
    private static final String[] POS_STR = {
            "pos_recommend", "pos_first", "pos_other"
    };

    /**
     * Funnel selected by chooseFunnel; null until then, in which case getFunnelEvent returns null.
     * One value is shared by all callers, so each chooseFunnel call replaces the previous choice
     * for everyone.
     */
    private static String sCurFunnelName = null;

    /**
     * Funnel name to its step map, where each step map goes from a TYPE_ constant to the event id
     * sent for that step.
     */
    private static final HashMap<String, HashMap<Integer, String>> sFunnel =
            new HashMap<String, HashMap<Integer, String>>();

    /**
     * Iteration order for every loop in the class: addCommonEvents fills funnels in this order,
     * getFunnelEvent only resolves names found here, and the position lookups return the first
     * match in this order.
     */
    private static final List<String> sFunnelName = new ArrayList<String>();

    static {
        // Runs before the static block that calls addCommonEvents, because field initializers and
        // static blocks execute in source order; run later, that loop would see an empty list and
        // no funnel would get the common events.
        sFunnelName.add(FUNNEL_SEARCH);
        sFunnelName.add(FUNNEL_HISTORY);
        sFunnelName.add(FUNNEL_HOT);
        sFunnelName.add(FUNNEL_RANK);
        sFunnelName.add(FUNNEL_SUBJECT);
        sFunnelName.add(FUNNEL_SOAPDRAMA_POS_RECOMMNED);
        sFunnelName.add(FUNNEL_SOAPDRAMA_POS_FIRST);
        sFunnelName.add(FUNNEL_SOAPDRAMA_POS_OTHER);
        sFunnelName.add(FUNNEL_CARTOON_POS_RECOMMEND);
        sFunnelName.add(FUNNEL_CARTOON_POS_FIRST);
        sFunnelName.add(FUNNEL_CARTOON_POS_OTHER);
        sFunnelName.add(FUNNEL_MOVIE_POS_RECOMMEND);
        sFunnelName.add(FUNNEL_MOVIE_POS_FIRST);
        sFunnelName.add(FUNNEL_MOVIE_POS_OTHER);
        sFunnelName.add(FUNNEL_VARIETY_POS_RECOMMEND);
        sFunnelName.add(FUNNEL_VARIETY_POS_FIRST);
        sFunnelName.add(FUNNEL_VARIETY_POS_OTHER);
        sFunnelName.add(FUNNEL_CHILDREN_POS_RECOMMEND);
        sFunnelName.add(FUNNEL_CHILDREN_POS_FIRST);
        sFunnelName.add(FUNNEL_CHILDREN_POS_OTHER);
        sFunnelName.add(FUNNEL_TAG_GUESS_LIKE);
    }

    /**
     * One step map per funnel; each is registered in sFunnel below and then filled in place, so
     * later puts on these fields show up through sFunnel lookups.
     */
    private static final HashMap<Integer, String> sFunnelEventSearch =
            new HashMap<Integer, String>();
    private static final HashMap<Integer, String> sFunnelEventHistory =
            new HashMap<Integer, String>();
    private static final HashMap<Integer, String> sFunnelEventHot =
            new HashMap<Integer, String>();
    private static final HashMap<Integer, String> sFunnelEventRank =
            new HashMap<Integer, String>();
    private static final HashMap<Integer, String> sFunnelEventSubject =
            new HashMap<Integer, String>();
    private static final HashMap<Integer, String> sFunnelEventSoapDramaPosRecommend =
            new HashMap<Integer, String>();
    private static final HashMap<Integer, String> sFunnelEventSoapDramaPosFirst =
            new HashMap<Integer, String>();
    private static final HashMap<Integer, String> sFunnelEventSoapDramaPosOther =
            new HashMap<Integer, String>();
    private static final HashMap<Integer, String> sFunnelEventCartoonPosRecommend =
            new HashMap<Integer, String>();
    private static final HashMap<Integer, String> sFunnelEventCartoonPosFirst =
            new HashMap<Integer, String>();
    private static final HashMap<Integer, String> sFunnelEventCartoonPosOther =
            new HashMap<Integer, String>();
    private static final HashMap<Integer, String> sFunnelEventMoviePosRecommend =
            new HashMap<Integer, String>();
    private static final HashMap<Integer, String> sFunnelEventMoviePosFirst =
            new HashMap<Integer, String>();
    private static final HashMap<Integer, String> sFunnelEventMoviePosOther =
            new HashMap<Integer, String>();
    private static final HashMap<Integer, String> sFunnelEventVarietyPosRecommend =
            new HashMap<Integer, String>();
    private static final HashMap<Integer, String> sFunnelEventVarietyPosFirst =
            new HashMap<Integer, String>();
    private static final HashMap<Integer, String> sFunnelEventVarietyPosOther =
            new HashMap<Integer, String>();
    private static final HashMap<Integer, String> sFunnelEventChildrenPosRecommend =
            new HashMap<Integer, String>();
    private static final HashMap<Integer, String> sFunnelEventChildrenPosFirst =
            new HashMap<Integer, String>();
    private static final HashMap<Integer, String> sFunnelEventChildrenPosOther =
            new HashMap<Integer, String>();
    private static final HashMap<Integer, String> sFunnelEventTagGuessLike =
            new HashMap<Integer, String>();

    static {
        // Registration must precede the addCommonEvents calls below, since addCommonEvents reaches
        // the maps only through sFunnel.get and skips a name that is not yet registered.
        sFunnel.put(FUNNEL_SEARCH, sFunnelEventSearch);
        sFunnel.put(FUNNEL_HISTORY, sFunnelEventHistory);
        sFunnel.put(FUNNEL_HOT, sFunnelEventHot);
        sFunnel.put(FUNNEL_RANK, sFunnelEventRank);
        sFunnel.put(FUNNEL_SUBJECT, sFunnelEventSubject);
        sFunnel.put(FUNNEL_SOAPDRAMA_POS_RECOMMNED, sFunnelEventSoapDramaPosRecommend);
        sFunnel.put(FUNNEL_SOAPDRAMA_POS_FIRST, sFunnelEventSoapDramaPosFirst);
        sFunnel.put(FUNNEL_SOAPDRAMA_POS_OTHER, sFunnelEventSoapDramaPosOther);
        sFunnel.put(FUNNEL_CARTOON_POS_RECOMMEND, sFunnelEventCartoonPosRecommend);
        sFunnel.put(FUNNEL_CARTOON_POS_FIRST, sFunnelEventCartoonPosFirst);
        sFunnel.put(FUNNEL_CARTOON_POS_OTHER, sFunnelEventCartoonPosOther);
        sFunnel.put(FUNNEL_MOVIE_POS_RECOMMEND, sFunnelEventMoviePosRecommend);
        sFunnel.put(FUNNEL_MOVIE_POS_FIRST, sFunnelEventMoviePosFirst);
        sFunnel.put(FUNNEL_MOVIE_POS_OTHER, sFunnelEventMoviePosOther);
        sFunnel.put(FUNNEL_VARIETY_POS_RECOMMEND, sFunnelEventVarietyPosRecommend);
        sFunnel.put(FUNNEL_VARIETY_POS_FIRST, sFunnelEventVarietyPosFirst);
        sFunnel.put(FUNNEL_VARIETY_POS_OTHER, sFunnelEventVarietyPosOther);
        sFunnel.put(FUNNEL_CHILDREN_POS_RECOMMEND, sFunnelEventChildrenPosRecommend);
        sFunnel.put(FUNNEL_CHILDREN_POS_FIRST, sFunnelEventChildrenPosFirst);
        sFunnel.put(FUNNEL_CHILDREN_POS_OTHER, sFunnelEventChildrenPosOther);
        sFunnel.put(FUNNEL_TAG_GUESS_LIKE, sFunnelEventTagGuessLike);

        // Adds the same event id to all 21 funnels; the 2000-range keys do not overlap the
        // 1000-range or 3000 keys put afterwards, so the order of these two groups does not change
        // the final maps.
        addCommonEvents(TYPE_CO_EVENT_CLICK_ARTIST, "fbe_UI_artist");
        addCommonEvents(TYPE_CO_EVENT_PROGRAM_INFO_ARITST,
                "fbe_program_info_artist");
        addCommonEvents(TYPE_CO_EVENT_ARTIST_PLAY, "fbe_play_artist");
        addCommonEvents(TYPE_CO_EVENT_PROGRAM_INFO_EVERYONE_WATCH,
                "fbe_UI_everyone_watch");
        addCommonEvents(TYPE_CO_EVENT_EVERYONE_WATCH_PLAY, "fbe_play_everyone_watch");

        // Non-position funnels have a click-UI, play and program-info step but no program-list
        // step.
        sFunnelEventSearch.put(TYPE_CLICK_UI, "fbe_UI_search");
        sFunnelEventSearch.put(TYPE_PLAY, "fbe_play_search");
        sFunnelEventSearch.put(TYPE_PROGRAM_INFO, "fbe_program_info_search");

        sFunnelEventHistory.put(TYPE_CLICK_UI, "fbe_UI_history");
        sFunnelEventHistory.put(TYPE_PLAY, "fbe_play_history");
        sFunnelEventHistory.put(TYPE_PROGRAM_INFO, "fbe_program_info_histroy");

        sFunnelEventHot.put(TYPE_CLICK_UI, "fbe_UI_hot");
        sFunnelEventHot.put(TYPE_PLAY, "fbe_play_hot");
        sFunnelEventHot.put(TYPE_PROGRAM_INFO, "fbe_program_info_hot");

        sFunnelEventRank.put(TYPE_CLICK_UI, "fbe_UI_rank");
        sFunnelEventRank.put(TYPE_PLAY, "fbe_play_rank");
        sFunnelEventRank.put(TYPE_PROGRAM_INFO, "fbe_program_info_rank");

        sFunnelEventSubject.put(TYPE_CLICK_UI, "fbe_UI_subject");
        sFunnelEventSubject.put(TYPE_PLAY, "fbe_play_subject");
        sFunnelEventSubject.put(TYPE_PROGRAM_INFO, "fbe_program_info_subject");

        // The three soapdrama funnels share one click-UI id, so only their program-list and play
        // ids and their names differ; the position lookups rely on the name to choose among them.
        sFunnelEventSoapDramaPosRecommend.put(TYPE_CLICK_UI, "fbe_UI_soapdrama");
        sFunnelEventSoapDramaPosRecommend.put(TYPE_PROGRAM_LIST, "fbe_pos_rec_soapdrama");
        sFunnelEventSoapDramaPosRecommend.put(TYPE_PLAY, "fbe_play_soapdrama_pos_rec");

        sFunnelEventSoapDramaPosFirst.put(TYPE_CLICK_UI, "fbe_UI_soapdrama");
        sFunnelEventSoapDramaPosFirst.put(TYPE_PROGRAM_LIST, "fbe_pos_first_soapdrama");
        sFunnelEventSoapDramaPosFirst.put(TYPE_PLAY, "fbe_play_soapdrama_pos_first");

        sFunnelEventSoapDramaPosOther.put(TYPE_CLICK_UI, "fbe_UI_soapdrama");
        sFunnelEventSoapDramaPosOther.put(TYPE_PROGRAM_LIST, "fbe_pos_other_soapdrama");
        sFunnelEventSoapDramaPosOther.put(TYPE_PLAY, "fbe_play_soapdrama_pos_other");

        sFunnelEventCartoonPosRecommend.put(TYPE_CLICK_UI, "fbe_UI_cartoon");
        sFunnelEventCartoonPosRecommend.put(TYPE_PROGRAM_LIST, "fbe_pos_rec_cartoon");
        sFunnelEventCartoonPosRecommend.put(TYPE_PLAY, "fbe_play_cartoon_pos_rec");

        sFunnelEventCartoonPosFirst.put(TYPE_CLICK_UI, "fbe_UI_cartoon");
        sFunnelEventCartoonPosFirst.put(TYPE_PROGRAM_LIST, "fbe_pos_first_cartoon");
        sFunnelEventCartoonPosFirst.put(TYPE_PLAY, "fbe_play_cartoon_pos_first");

        sFunnelEventCartoonPosOther.put(TYPE_CLICK_UI, "fbe_UI_cartoon");
        sFunnelEventCartoonPosOther.put(TYPE_PROGRAM_LIST, "fbe_pos_other_cartoon");
        sFunnelEventCartoonPosOther.put(TYPE_PLAY, "fbe_play_cartoon_pos_other");

        sFunnelEventMoviePosRecommend.put(TYPE_CLICK_UI, "fbe_UI_movie");
        sFunnelEventMoviePosRecommend.put(TYPE_PROGRAM_LIST, "fbe_pos_rec_movie");
        sFunnelEventMoviePosRecommend.put(TYPE_PLAY, "fbe_play_movie_pos_rec");

        sFunnelEventMoviePosFirst.put(TYPE_CLICK_UI, "fbe_UI_movie");
        sFunnelEventMoviePosFirst.put(TYPE_PROGRAM_LIST, "fbe_pos_first_movie");
        sFunnelEventMoviePosFirst.put(TYPE_PLAY, "fbe_play_movie_pos_first");

        sFunnelEventMoviePosOther.put(TYPE_CLICK_UI, "fbe_UI_movie");
        sFunnelEventMoviePosOther.put(TYPE_PROGRAM_LIST, "fbe_pos_other_movie");
        sFunnelEventMoviePosOther.put(TYPE_PLAY, "fbe_play_movie_pos_other");

        sFunnelEventVarietyPosRecommend.put(TYPE_CLICK_UI, "fbe_UI_variety");
        sFunnelEventVarietyPosRecommend.put(TYPE_PROGRAM_LIST, "fbe_pos_rec_variety");
        sFunnelEventVarietyPosRecommend.put(TYPE_PLAY, "fbe_play_variety_pos_rec");

        sFunnelEventVarietyPosFirst.put(TYPE_CLICK_UI, "fbe_UI_variety");
        sFunnelEventVarietyPosFirst.put(TYPE_PROGRAM_LIST, "fbe_pos_first_variety");
        sFunnelEventVarietyPosFirst.put(TYPE_PLAY, "fbe_play_variety_pos_first");

        sFunnelEventVarietyPosOther.put(TYPE_CLICK_UI, "fbe_UI_variety");
        sFunnelEventVarietyPosOther.put(TYPE_PROGRAM_LIST, "fbe_pos_other_variety");
        sFunnelEventVarietyPosOther.put(TYPE_PLAY, "fbe_play_variety_pos_other");

        sFunnelEventChildrenPosRecommend.put(TYPE_CLICK_UI, "fbe_UI_children");
        sFunnelEventChildrenPosRecommend.put(TYPE_PROGRAM_LIST, "fbe_pos_rec_children");
        sFunnelEventChildrenPosRecommend.put(TYPE_PLAY, "fbe_play_children_pos_rec");

        sFunnelEventChildrenPosFirst.put(TYPE_CLICK_UI, "fbe_UI_children");
        sFunnelEventChildrenPosFirst.put(TYPE_PROGRAM_LIST, "fbe_pos_first_children");
        sFunnelEventChildrenPosFirst.put(TYPE_PLAY, "fbe_play_children_pos_first");

        sFunnelEventChildrenPosOther.put(TYPE_CLICK_UI, "fbe_UI_children");
        sFunnelEventChildrenPosOther.put(TYPE_PROGRAM_LIST, "fbe_pos_other_children");
        sFunnelEventChildrenPosOther.put(TYPE_PLAY, "fbe_play_children_pos_other");

        // This funnel has no click-UI or program-list step, and its name holds no POS_STR
        // substring, so neither position lookup can return it.
        sFunnelEventTagGuessLike.put(TYPE_TEMP_TAG_GUESS_LIKE, "fbe_tag_guess_like");
        sFunnelEventTagGuessLike.put(TYPE_PROGRAM_INFO, "fbe_program_info_tag_guess_like");
        sFunnelEventTagGuessLike.put(TYPE_PLAY, "fbe_play_tag_guess_like");
    }

    /**
     * For each name in sFunnelName, puts type to event into that funnel's map, replacing an
     * earlier value under the same type; a name with no map in sFunnel is skipped, with only the
     * first verbose log line written.
     */
    private static void addCommonEvents(int type, String event) {
        for (String name : sFunnelName) {
            HashMap<Integer, String> tmp = sFunnel.get(name);
            LogUtil.verbose("addEvents", "adding type = " + type + " event = " + event);
            if (tmp != null) {
                tmp.put(type, event);
                LogUtil.verbose("addEvents", "added type = " + type + " event = " + event
                        + " success.");
            }
        }
    }

    /**
     * Returns the name last passed to chooseFunnel, unchecked, or null if none has been chosen.
     */
    public static String getCurFunnelName() {
        return sCurFunnelName;
    }

    /**
     * Stores the name as given with no check; a name outside sFunnelName, or null, makes later
     * getFunnelEvent calls return null.
     */
    public static void chooseFunnel(String funnelName) {
        sCurFunnelName = funnelName;
    }

    /**
     * Scans sFunnelName for the current name instead of reading sFunnel directly, so only listed
     * funnels resolve. Example: after chooseFunnel(FUNNEL_MOVIE_POS_FIRST), TYPE_PLAY gives
     * fbe_play_movie_pos_first, TYPE_CO_EVENT_ARTIST_PLAY gives fbe_play_artist, and
     * TYPE_PROGRAM_INFO gives null because position funnels lack that step.
     */
    public static final String getFunnelEvent(int type) {
        if (sCurFunnelName != null) {
            for (String name : sFunnelName) {
                if (StringUtil.isEqual(name, sCurFunnelName)) {
                    LogUtil.verbose(TAG, "name = " + name);
                    HashMap<Integer, String> tmp = sFunnel.get(name);
                    if (tmp != null)
                        return tmp.get(type);
                }
            }
        }
        // Reached when no funnel is chosen or the chosen name is not in sFunnelName; an unmapped
        // type already returns null from inside the loop.
        return null;
    }

    /**
     * Finds the position funnel whose click-UI event (TYPE_CLICK_UI) equals the base
     * event for the given event code. The three funnels of one kind share a click-UI id, e.g.
     * "fbe_UI_movie", so the position decides between them. A pos below 20 picks the "pos_first"
     * funnel and 20 or more picks "pos_other": pos 5 gives "fun_movie_pos_first" and pos 20 gives
     * "fun_movie_pos_other". Recommend funnels and funnels without a position tag are never
     * returned here. The first match in sFunnelName order wins, and the result is null when
     * nothing matches or any exception is thrown.
     */
    public static final String getPosFunnelName(Context context, int pos, int event) {
        try {
            for (String name : sFunnelName) {
                HashMap<Integer, String> tmp = sFunnel.get(name);
                if (tmp != null) {
                    // compare clicked
                    if (StringUtil.isEqual(
                            tmp.get(TYPE_CLICK_UI),
                            FunnelBaseEvent.getEvent(context, event))) {
                        // compare position
                        if ((pos < FunnelBaseEvent.ITEM_POS_FIRST && name.indexOf(POS_STR[POS_FIRST]) != NOT_FOUND)
                                || (pos >= FunnelBaseEvent.ITEM_POS_FIRST && name.indexOf(POS_STR[POS_OTHER]) != NOT_FOUND)) {
                            // For a base event equal to fbe_UI_cartoon, the soapdrama entries fail
                            // the click test, fun_cartoon_pos_recommend passes it but fails both
                            // position tests, and the first or other cartoon funnel is returned
                            // depending on pos.
                            return name;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same click-UI match as getPosFunnelName but ignores position and picks the funnel
     * whose name contains pos_recommend; a base event equal to fbe_UI_variety gives
     * fun_variety_pos_recommend. Returns null when no funnel matches or an exception is caught and
     * printed.
     */
    public static final String getRecommendPosFunnelName(Context context, int event) {
        try {
            for (String name : sFunnelName) {
                HashMap<Integer, String> tmp = sFunnel.get(name);
                if (tmp != null) {
                    // compare clicked
                    if (StringUtil.isEqual(
                            tmp.get(TYPE_CLICK_UI),
                            FunnelBaseEvent.getEvent(context, event))) {
                        // compare position
                        if (name.indexOf(POS_STR[POS_RECOMMEND]) != NOT_FOUND) {
                            return name;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Does nothing for a null event, so the null that getFunnelEvent returns for an unmapped step
     * or an unchosen funnel can be passed straight in. A non-null event is always logged with
     * Log.d and is uploaded through MobclickAgent.onEvent while UPLOAD_UMENG is true.
     */
    public static final void onEvent(Context context, String event) {
        if (event != null) {
            Log.d(TAG, "event: " + event + " triggered");
            if (UPLOAD_UMENG) {
                MobclickAgent.onEvent(context, event);
            }
        }
    }

    /**
     * Maps the keys Search and History to their funnel names; any other key gives null from get,
     * and passing that null to chooseFunnel leaves getFunnelEvent returning null.
     */
    public static final HashMap<String, String> BOX_FUNNEL_MAP = new HashMap<String, String>();
    static {
        BOX_FUNNEL_MAP.put("Search", FUNNEL_SEARCH);
        BOX_FUNNEL_MAP.put("History", FUNNEL_HISTORY);
    }
}
