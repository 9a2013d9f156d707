/*
 * Holds the Umeng funnel event ids, grouped as UI events, launcher position events, detail page
 * events and play events, and turns a numeric category into its UI event id. getEvent resolves the
 * number to a title through CategoryCache and looks that title up in a map built once, on first
 * use, from five localized navigation strings. Only those five titles yield an id; any other
 * title, or an unresolved category, gives null. Nothing is sent from here; the class only supplies
 * ids.
 */
package com.alvilin.datacenter.statistic.umeng;

import android.content.Context;

import com.doule.video.R;
import com.alvilin.common.api.impl.types.Category;
import com.alvilin.common.cache.CategoryCache;

import java.util.HashMap;

/**
 * Each constant's string value, not its field name, is the event id, so editing a value produces a
 * different id while renaming a field does not.
 */
public class FunnelBaseEvent {

    /**
     ** 1.UI event
     */
    // launcher each category
    // 启动页各分类
    public static final String EVENT_UI_SOAPDRAMA = "fbe_UI_soapdrama";                                   // 电视剧
    /**
     * Of all the ids below, only these five UI category ids, the soapdrama one above included, are
     * reachable through getCategoryEventMap and getEvent.
     */
    public static final String EVENT_UI_MOVIE = "fbe_UI_movie";                                             // 电影
    public static final String EVENT_UI_CARTOON = "fbe_UI_cartoon";                                         // 动漫
    public static final String EVENT_UI_VARIETY = "fbe_UI_variety";                                         // 综艺
    public static final String EVENT_UI_CHILDREN = "fbe_UI_children";                                       // 少儿

    // launcher single category
    // 启动页单个分类,具体返回项
    public static final String EVENT_UI_ARTIST = "fbe_UI_artist";                                           // 明星
    public static final String EVENT_UI_SUBJECT = "fbe_UI_subject";                                         // 专题

    // UI page, start play, send
    // UI 页面，开始播放上送
    // 全民在看
    public static final String EVENT_UI_EVERYONE_WATCH = "fbe_UI_everyone_watch";
    // 热播
    public static final String EVENT_UI_HOT = "fbe_UI_hot";
    // 最新(新上线)
    public static final String EVENT_UI_RANK = "fbe_UI_rank";
    // 播放历史(观看历史)
    public static final String EVENT_UI_HISTORY = "fbe_UI_history";
    // search page // 搜索页面
    public static final String EVENT_UI_SEARCH = "fbe_UI_search";

    // each category item number
    // 每个分栏的item数量
    public static final int ITEM_POS_FIRST = 20;
    private static final int ITEM_SIZE = 20;
    // item click, send event, postion not zero and show it on screen
    // 首页item点击，上送，起始位置非0，本身并且在屏幕上显示

    // launcher, first item
    // 电视剧,电影,动漫,综艺,少儿
    public static final String EVENT_POS_FIRST_SOAPDRAMA = "fbe_pos_first_soapdrama";
    /**
     * The pos_first and pos_other groups use the same five categories, differing only in the
     * fbe_pos_first_ or fbe_pos_other_ prefix of their values.
     */
    public static final String EVENT_POS_FIRST_MOVIE = "fbe_pos_first_movie";
    public static final String EVENT_POS_FIRST_CARTOON = "fbe_pos_first_cartoon";
    public static final String EVENT_POS_FIRST_VARIETY = "fbe_pos_first_variety";
    public static final String EVENT_POS_FIRST_CHILDREN = "fbe_pos_first_children";

    // launcher, other item
    // 电视剧,电影,动漫,综艺,少儿
    public static final String EVENT_POS_OTHER_SOAPDRAMA = "fbe_pos_other_soapdrama";
    public static final String EVENT_POS_OTHER_MOVIE = "fbe_pos_other_movie";
    public static final String EVENT_POS_OTHER_CARTOON = "fbe_pos_other_cartoon";
    public static final String EVENT_POS_OTHER_VARIETY = "fbe_pos_other_variety";
    public static final String EVENT_POS_OTHER_CHILDREN = "fbe_pos_other_children";

    // media/program detail page, send: which column & position
    public static final String EVENT_PROGRAM_INFO_SUBJECT = "fbe_program_info_subject";
    /**
     * Detail page ids share the fbe_program_info_ prefix; their values are compared as exact text,
     * so each must stay byte for byte unchanged to keep reporting continuous.
     */
    public static final String EVENT_PROGRAM_INFO_ARTIST = "fbe_program_info_artist";
    public static final String EVENT_PROGRAM_INFO_HOT = "fbe_program_info_hot";
    public static final String EVENT_PROGRAM_INFO_RANK = "fbe_program_info_rank";
    public static final String EVENT_PROGRAM_INFO_HISTORY = "fbe_program_info_histroy";
    public static final String EVENT_PROGRAM_INFO_SEARCH = "fbe_program_info_search";

    // ungroup&unfitted channels
    // 未归类未上称到各频道的内容
    public static final String EVENT_TAG_GUESS_LIKE = "fbe_tag_guess_like";

    // launcher push item
    // 电影,电视剧,动漫,综艺,少儿
    public static final String EVENT_POS_RECOMMEND_SOAPDRAMA = "fbe_pos_rec_soapdrama";
    public static final String EVENT_POS_RECOMMEND_MOVIE = "fbe_pos_rec_movie";
    public static final String EVENT_POS_RECOMMEND_CARTOON = "fbe_pos_rec_cartoon";
    /**
     * The field name is shorter than its siblings', but its value follows the same fbe_pos_rec_
     * pattern as the other four.
     */
    public static final String EVENT_POS_REC_VARIETY = "fbe_pos_rec_variety";
    public static final String EVENT_POS_RECOMMEND_CHILDREN = "fbe_pos_rec_children";

    //tag guess like
    public static final String EVENT_PROGRAM_INFO_TAG_GUESS_LIKE = "fbe_program_info_tag_guess_like";

    /**
    ** 2.play event
    */

    // 人物
    public static final String EVENT_PLAY_ARTIST = "fbe_play_artist";
    // 专题
    public static final String EVENT_PLAY_SUBJECT = "fbe_play_subject";
    // 全民在看
    public static final String EVENT_PLAY_EVERYONE_WATCH = "fbe_play_everyone_watch";
    // 热播
    public static final String EVENT_PLAY_HOT = "fbe_play_hot";
    // 最新
    public static final String EVENT_PLAY_RANK = "fbe_play_rank";
    // 播放历史
    public static final String EVENT_PLAY_HISTORY = "fbe_play_history";
    // 搜索
    public static final String EVENT_PLAY_SEARCH = "fbe_play_search";
    // 未归类未上称到各频道的内容
    public static final String EVENT_PLAY_TAG_GUESS_LIKE = "fbe_play_tag_guess_like";

    // cartoon, movie, soapdrama, variety, children
    // play page, first item
    // 电影,电视剧,动漫,综艺,少儿
    public static final String EVENT_PLAY_SOAPDRAMA_POS_FIRST = "fbe_play_soapdrama_pos_first";
    /**
     * Play page ids follow fbe_play_<category>_pos_first, and the groups below swap the suffix for
     * pos_other or pos_rec.
     */
    public static final String EVENT_PLAY_MOVIE_POS_FIRST = "fbe_play_movie_pos_first";
    public static final String EVENT_PLAY_CARTOON_POS_FIRST = "fbe_play_cartoon_pos_first";
    public static final String EVENT_PLAY_VARIETY_POS_FIRST = "fbe_play_variety_pos_first";
    public static final String EVENT_PLAY_CHILDREN_POS_FIRST = "fbe_play_children_pos_first";

    // play page, other item
    // 电影,电视剧,动漫,综艺,少儿
    public static final String EVENT_PLAY_SOAPDRAMA_POS_OTHER = "fbe_play_soapdrama_pos_other";
    public static final String EVENT_PLAY_MOVIE_POS_OTHER = "fbe_play_movie_pos_other";
    public static final String EVENT_PLAY_CARTOON_POS_OTHER = "fbe_play_cartoon_pos_other";
    public static final String EVENT_PLAY_VARIETY_POS_OTHER = "fbe_play_variety_pos_other";
    public static final String EVENT_PLAY_CHILDREN_POS_OTHER = "fbe_play_children_pos_other";

    // play page, push item
    // push launcher item
    // 电影,电视剧,动漫,综艺,少儿
    public static final String EVENT_PLAY_SOAPDRAMA_POS_RECOMMEND = "fbe_play_soapdrama_pos_rec";
    public static final String EVENT_PLAY_MOVIE_POS_RECOMMEND = "fbe_play_movie_pos_rec";
    public static final String EVENT_PLAY_CARTOON_POS_RECOMMEND = "fbe_play_cartoon_pos_rec";
    public static final String EVENT_PLAY_VARIETY_POS_RECOMMEND = "fbe_play_variety_pos_rec";
    public static final String EVENT_PLAY_CHILDREN_POS_RECOMMEND = "fbe_play_children_pos_rec";

    /**
     * Besides naming the class, this constant is the lock guarding sCategoryEventMap.
     */
    private static final String TAG = "FunnelBaseEvent";
    /**
     * Not volatile; it is only read and written by getCategoryEventMap, which takes the lock on
     * every call before touching it.
     */
    private static HashMap<String, String> sCategoryEventMap = null;

    /**
     * get UI statistical items, keyed by category title.
     */
    public static final HashMap<String, String> getCategoryEventMap(Context cxt) {

        // Unlike DataStatistics, there is no unlocked fast path, so every lookup takes the lock,
        // including after the map exists.
        synchronized (TAG) {
            if (sCategoryEventMap == null) {
                // The field is assigned before its entries are put, but since every reader goes
                // through the same lock, no caller of this method sees it half filled.
                sCategoryEventMap = new HashMap<String, String>();
                sCategoryEventMap.put(cxt.getResources().getString(R.string.navigate_soapdrama),
                        EVENT_UI_SOAPDRAMA);

                sCategoryEventMap.put(cxt.getResources().getString(R.string.navigate_movie),
                        EVENT_UI_MOVIE);

                sCategoryEventMap.put(cxt.getResources().getString(R.string.navigate_variety),
                        EVENT_UI_VARIETY);

                sCategoryEventMap.put(cxt.getResources().getString(R.string.navigate_cartoon),
                        EVENT_UI_CARTOON);

                // A fifth, children entry that the DataStatistics maps do not have, so a children
                // title yields a UI id here but no tag or duration event there.
                sCategoryEventMap.put(cxt.getResources().getString(R.string.naviage_children),
                        EVENT_UI_CHILDREN);
            }
        }

        // Returns the shared cached map, so changes a caller makes to it affect every later
        // getEvent.
        return sCategoryEventMap;
    }

    /**
     * get category by number
     */
    public static final String getCategoryByNum(Context cxt, int cid) {

        Category type = CategoryCache.getInstance().get(cxt, cid);
        // Null when the category is not cached or has no title, which makes getEvent return null.
        return (type != null && type.title != null) ? type.title : null;
    }

    public static final String getEvent(Context cxt, int category) {

        // Example: a category whose cached title equals the navigate_cartoon string yields
        // "fbe_UI_cartoon"; a null title finds no entry and returns null.
        return getCategoryEventMap(cxt).get(getCategoryByNum(cxt, category));
    }
}
