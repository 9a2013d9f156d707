/*
 * Holds the string names and integer codes that statistics code puts into event maps, grouped by
 * event, session, result, state and field name. It also has one helper that fills a map with
 * device and region fields. A caller builds a Map<String, Object> keyed by KEY_ names and calls
 * appendBasicInfo on that same map to add the device entries. Some KEY_ names share one string, so
 * entries put under them overwrite each other in a single map.
 */
package com.alvilin.datacenter.statistic;

import android.os.Build;

import com.alvilin.common.Launcher;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.api.ConfigApi;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;

import java.util.Map;

/**
 * Only static members, so nothing here keeps state between calls.
 */
public class StatisticUtils {
    // 事件类型
    public static final String EVENT_LOAD_START = "load_start";
    /**
     * The EVENT_ strings are all distinct from one another, so a value read back matches exactly
     * one constant; the music and prevue ones, such as module and like, are shorter and carry no
     * feature prefix.
     */
    public static final String EVENT_LOAD_END = "load_end";
    public static final String EVENT_PARSE_START = "parse_start";
    public static final String EVENT_PARSE_END = "parse_end";
    public static final String EVENT_PLAY_ERROR = "play_error";
    public static final String EVENT_PAUSE = "pause";
    public static final String EVENT_CONTINUE = "continue";
    public static final String EVENT_CHANGE_SOURCE = "source_change";
    public static final String EVENT_CHANGE_DECODER = "decoder_change";
    public static final String EVENT_PREPARED = "prepared";
    public static final String EVENT_STUCK_START = "stuck_start"; // 卡顿开始的时间戳
    public static final String EVENT_STUCK_INFO = "stuck_info";   // 卡顿信息 
    public static final String EVENT_SET_PLAY_URL = "set_play_url"; //真实的播放链接
    public static final String EVENT_PARSER_START_PARSE = "parser_start_parse";
    public static final String EVENT_PARSER_END_PARSE = "parser_end_parse";
    public static final String EVENT_TV_RECOMMEND_START="tv_recommend_start_time";
    public static final String EVENT_TV_RECOMMEND_END="tv_recommend_end_time";
    public static final String EVENT_TV_RECOMMEND_CLICK="module_click"; //tv推荐页 直播 模块的点击
    public static final String EVENT_MUSIC_LABEL_CLICK = "label_click"; // 音乐道具标签点击
    public static final String EVENT_MUSIC_MODULE_CLICK = "module"; // 音乐道具推荐位点击
    public static final String EVENT_MUSIC_FAV_CLICK = "like";
    public static final String EVENT_MUSIC_LABEL_DURATION = "label_duration"; // 音乐道具标签播放时长
    public static final String EVENT_PREVUE_MODULE_CLICK = "prevue_module"; // 预告片推荐位点击
    public static final String EVENT_PREVUE_PLAY_CLICK = "prevue_play_click"; // 预告片点击播放
    public static final String EVENT_PREVUE_PLAY_DURATION = "play_duration"; // 预告片播放时长
    public static final String EVENT_PREVUE_BUY_TICKET_CLICK = "buy_ticket_click"; // 预告片购票
    
    /**
     * An integer flag pair of 1 and 0; STATE_ and MSG_IF_CLICK_ use the same two numbers, so a 1
     * reads as true across all three pairs.
     */
    public static final int IFPLAY_TRUE = 1;
    public static final int IFPLAY_FALSE = 0;
    
    // 解析类型
    public static final String ALVILIN_PARSER = "alvilin";
    public static final String PLUGIN_PARSER = "plugin";
    public static final String THIRD_PARSER = "third";
    public static final String QQLIVE_PARSER = "qqlive";
    
    // TV会话
    public static final String SESSION_VIDEO_URL_PARSE = "video_url_parse";
    public static final String SESSION_VIDEO_PLAY = "video_play";
    public static final String SESSION_VIDEO_UPDATE = "video_update";
    public static final String SESSION_WELCOME = "welcome";
    public static final String SESSION_STARTUP_SET = "startup_set";
    public static final String SESSION_RECOMMEND = "recommend";
    public static final String SESSION_TV_PLAY = "tv_play";
    public static final String SESSION_SEARCH = "search";
    public static final String SESSION_MUSIC = "music";
    public static final String SESSION_PREVUE = "prevue";
    public static final String SESSION_TV_Recommend_live="tv_recommend_play";//tv推荐页 直播 开始
    public static final String SESSION_AD_COUNT = "ad_count";
    // tv message push
    public static final String SESSION_PUSH_MESSAGE = "message";
    
    /**
     * Unlike the session names above, these three hold field-style strings: if_arrive, if_click
     * and message_type.
     */
    public static final String SESSION_PUSH_MESSAGE_ARRIVE = "if_arrive";
    public static final String SESSION_PUSH_MESSAGE_CLICK = "if_click";
    public static final String SESSION_PUSH_MESSAGE_TYPE = "message_type";
    public static final int  MSG_IF_CLICK_FALSE= 0  ;   
    public static final int  MSG_IF_CLICK_TRUE = 1  ;   
    
    
    // TV 会话长度
    public static final String EVENT_SESSION_LIVE = "session_live";
    
    // TV 会话起始事件
    public static final String EVENT_SESSION_START = "event_session_start";
    /**
     * Both values carry an event_ prefix inside the string, unlike the other EVENT_ values.
     */
    public static final String EVENT_SESSION_END = "event_session_end";
    
 // 加载结果
    public static final int RESULT_CODE_NORMAL = 500;
    /**
     * The result codes are the consecutive integers 500 through 506, one per constant, so none of
     * them equals ERROR_CODE_UNKNOWN, which is -1.
     */
    public static final int RESULT_CODE_ERROR = 501;
    public static final int RESULT_CODE_JSON_ERROR = 502;
    public static final int RESULT_CODE_PLUGIN_LOAD_ERROR = 503;
    public static final int RESULT_CODE_NETWORK_ERROR = 504;
    public static final int RESULT_CODE_TIME_OUT = 505;
    public static final int RESULT_CODE_QQLIVE_VID_BLANK = 506;
    
    // TV_Recommend 位置
    public static final String POSITION_TYPE_PROGRAM_INFO = "program_info";
    public static final String POSITION_TYPE_PROGRAM_LIST = "program_list";
    
    // TV 播放状态
    public static final String KEY_STATE = "state";
    /**
     * KEY_STATE goes with 1 or 0 here; an int put into a Map<String, Object> is boxed to Integer.
     */
    public static final int STATE_TRUE = 1;
    public static final int STATE_FALSE = 0;
    
    // 错误码
    public static final String KEY_ERROR_CODE = "error_code";
    public static final int ERROR_CODE_UNKNOWN = -1;
    /**
     * Equals RESULT_CODE_ERROR, 501; both are compile-time constants, so callers compiled against
     * an older value keep it until they are rebuilt.
     */
    public static final int ERROR_CODE_PLAY_ERROR = RESULT_CODE_ERROR;
    
    // 会话类型
    public static final String KEY_SESSION_TYPE = "session_type";
    /**
     * KEY_EVENT_TYPE (event_type) and KEY_EVENT (event) are different strings, so both can sit in
     * one map without replacing each other.
     */
    public static final String KEY_EVENT_TYPE = "event_type";
    public static final String KEY_SESSION_ID = "session_id";
    public static final String KEY_DATE_TIME = "date_time";
    public static final String KEY_EVENT = "event";
    public static final String KEY_TIME_STAMP = "time_stamp";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_LOAD_DURATION = "load_duration";
    public static final String KEY_PARSE_DURATION = "parse_duration";
    public static final String KEY_STAT_VALUE = "stat_value";
    public static final String KEY_STAT_ID = "stat_id";
    public static final String KEY_PREVUE_ID = "prevue_id";
    public static final String KEY_IFPLAY = "if_play";
    public static final String KEY_PROGRAM_ID = "program_id";
    public static final String KEY_EPISODE = "episode";
    public static final String KEY_PROGRAM_TITLE = "program_title";
    public static final String KEY_PREVUE_TITLE = "prevue_title";
    public static final String KEY_PROGRAM_URL = "program_url";
    public static final String KEY_PIC_URL = "pic_url";
    public static final String KEY_REAL_PLAY_URL = "real_play_url";
    public static final String KEY_STUCK_START = "start";
    /**
     * Holds duration, the same string as KEY_DURATION, so a stuck duration and a general duration
     * put into one map share a single entry, and the later put wins.
     */
    public static final String KEY_STUCK_DURATION = "duration";
    public static final String KEY_DECODER = "decoder";
    public static final String KEY_PARSER_NAME = "parser_name";
    public static final String KEY_SEARCH_WORDS = "keywords";
    
    //Tv_Recommend 页面片段
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_PROGRAM_DURATION = "program_duration";
    public static final String KEY_BOOT_START_TYPE = "boot_start_type";
    public static final String KEY_CLICK_COUNT = "click_count";
    public static final String KEY_POSITION_NO = "position_no";
    public static final String KEY_POSITION_TYPE = "position_type";
    public static final String KEY_PROGRAM_CATEGORY = "program_category";
    
    // 音乐道具标签点击
    public static final String KEY_LABEL_ID = "label_id";
    public static final String KEY_LABEL_TITLE = "label_title";
    public static final String KEY_SONG_ID = "song_id";
    public static final String KEY_SONG_TITLE = "song_title";
    
    public static final String KEY_PARSE_RESULT = "parse_result";
    public static final String KEY_PARSER_MODE = "parser_mode";
    public static final String KEY_LOAD_RESULT = "load_result";
    public static final String KEY_UPDATE_TYPE = "update_type";
    public static final String KEY_IS_PHONE = "is_phone";
    /**
     * Holds episode, the same string as KEY_EPISODE, so the two cannot both be stored in one map;
     * whichever put runs last replaces the other.
     */
    public static final String KEY_EPISODE_TITLE =  "episode";
    
    public static final String KEY_PROVIDER_TITLE = "provider";
    public static final String KEY_DEFINITION = "definition";
    
    // 设备信息
    public static final String KEY_DEVICE_ID = "device_id";
    /**
     * KEY_MODEL (model) is a different string from KEY_DEVICE_MODEL (device_model), and
     * appendBasicInfo fills only device_model.
     */
    public static final String KEY_DEVICE_MODEL = "device_model";
    public static final String KEY_VERSION_CODE = "version_code";
    public static final String KEY_CHANNEL_NUM = "channel_num";
    public static final String KEY_MODEL = "model";
    public static final String KEY_JIANPIN = "jianpin";
    public static final String KEY_QUANPIN = "quanpin";
    
    public static final String KEY_LOCAL_PROVINCE = "province";
    /**
     * appendBasicInfo adds the three region keys only when the matching lookup returns a non-blank
     * string, so readers must allow them to be absent.
     */
    public static final String KEY_LOCAL_CITY = "city";
    public static final String KEY_LOCAL_ISP = "isp";
    
    /**
     * Writes into the caller's map, so the map must be mutable, and any existing entries under
     * these keys are replaced. It reads its context and version text from static Launcher fields.
     * Example: with a blank region and city but a set ISP, the map gains four entries: device_id,
     * device_model, version_code and isp.
     */
    public static void appendBasicInfo(Map<String, Object> map) {
        // The three device entries are put without any check, so a null from getDeviceId or
        // versionCodeText is stored as null in a map that accepts nulls.
        map.put(KEY_DEVICE_ID, AccountApi.getDeviceId(Launcher.appContext));
        map.put(KEY_DEVICE_MODEL, Build.MODEL);
        map.put(KEY_VERSION_CODE, Launcher.versionCodeText);
        
        // 增加地区信息的统计
        String province = ConfigApi.getRegion(Launcher.appContext);
        if(!StringUtil.isBlank(province)) {
            map.put(KEY_LOCAL_PROVINCE, province);
        }
        // City and ISP come from two system settings read by name, while the province comes from
        // ConfigApi.
        String cityName = SystemUtil.getSystemSetting(Launcher.appContext, "doule_local_city");
        if(!StringUtil.isBlank(cityName)) {
            map.put(KEY_LOCAL_CITY, cityName);
        }
        String isp = SystemUtil.getSystemSetting(Launcher.appContext, "doule_local_isp");
        if(!StringUtil.isBlank(isp)) {
            map.put(KEY_LOCAL_ISP, isp);
        }
    }
    
}
