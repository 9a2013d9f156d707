/*
 * Decides whether a push message about a program may pop up, shows at most one per call, and keeps
 * the state those decisions need. pushForProgram is the entry point: it checks a BookmarkBundle
 * whose extra is a VideoManager.UpdateResult, then asks isAllowedByLiveVideoSettings. That check
 * combines a stored on/off value with an allowed-hours list and a daily cap, both read from the
 * JSON in AppSettings.pushMsgNotifyAllowConfigJson. If allowed, it builds a ChaseDramaPushMessage
 * or GuessLikePushMessage for the first matching bookmark. The daily cap relies on two default
 * SharedPreferences entries, a last pop date and a pop count: checkDailyLimit resets them on a new
 * day and pushForProgram increments the count after each shown message.
 */
package com.alvilin.common.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alvilin.backend.BackendService;
import com.alvilin.backend.cache.VideoManager;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.entity.livevideo.BookmarkBundle;
import com.alvilin.common.notification.pushMessage.ChaseDramaPushMessage;
import com.alvilin.common.notification.pushMessage.GuessLikePushMessage;
import com.alvilin.common.notification.pushMessage.PushMessage;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.ObjectCache;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.launcher.util.LauncherSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushMessageHandler {
    
    private BackendService backend;
    private static List<String> recentKeys = new ArrayList<String>();

    /**
     * A null service is rejected here because pushForProgram uses it both as the Context for
     * preference lookups and as the sink for postSessionEvent.
     */
    public PushMessageHandler(BackendService context) throws IllegalArgumentException {
        if (null == context) {
            throw new IllegalArgumentException("The argument context can not be null");
        }
        this.backend = context;
    }

    /**
     * Get Calendar instance
     * @return a new Calendar set to the server time
     */
    public static Calendar getServerCalendar() {
        Calendar c = Calendar.getInstance();
        // Only the instant is replaced, so the calendar keeps the default time zone and
        // HOUR_OF_DAY is the server instant's hour in that zone.
        c.setTimeInMillis(SystemUtil.getServerTimeMillis());
        return c;
    }

    public static boolean isAllowedByLiveVideoSettings(Context context) {
        boolean isAllowed = false;
        Integer allow = getLiveVideoPushAllowed();
        LogUtil.debug("PushMessageHandler", "checkIfAllowedByLiveVideoSettings:" + allow);
        // A missing stored value counts as 1 (see getLiveVideoPushAllowed). The && short-circuits,
        // so checkDailyLimit, which can rewrite the stored day record, runs only during an allowed
        // hour.
        if (allow == 1) {
            isAllowed = isCurrentHourAllowed() && checkDailyLimit(context);
        }
        return isAllowed;
    }
    
    private static boolean isCurrentHourAllowed() {
        boolean isAllowed = false;
        Calendar c = getServerCalendar();
        int currentHour = c.get(Calendar.HOUR_OF_DAY);
        try {
            // The config is parsed again on every call and must hold a "hours" array of objects
            // such as {"hours":[{"hour":20},{"hour":21}]}, where 20:40 matches 20. Any parse
            // failure or missing key leaves the result false, so a bad config blocks every hour.
            JSONObject config = new JSONObject(AppSettings.pushMsgNotifyAllowConfigJson);
            JSONArray allowedHours = config.getJSONArray("hours");
            int num = allowedHours.length();
            for (int i = 0; i < num; i++) {
                JSONObject time = allowedHours.getJSONObject(i);
                int hour = time.getInt("hour");
                if (hour == currentHour) {
                    LogUtil.debug("PushMessageHandler", "current hour is allowed:" + currentHour);
                    isAllowed = true;
                    break;
                }
            }
            if (!isAllowed) {
                LogUtil.debug("PushMessageHandler", "current hour is NOT allowed:" + currentHour);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAllowed;
    }
    
    private static boolean checkDailyLimit(Context context) {
        boolean isAllowed = false;
        int dailyLimit = 0;
        try {
            JSONObject config = new JSONObject(AppSettings.pushMsgNotifyAllowConfigJson);
            dailyLimit = config.getInt("max_times_daily");
        } catch (Exception e) {
            e.printStackTrace();
            return isAllowed;
        }
        // A negative max_times_daily means no cap, 0 blocks every push, and a positive value is a
        // per-day cap. A missing or unparsable value already returned false above. For example,
        // with a cap of 3 and a count of 2 for today one more push passes, and at 3 it is refused.
        if (dailyLimit < 0) {
            isAllowed = true;
        } else if (dailyLimit == 0) {
            isAllowed = false;
            LogUtil.error("PushMessageHandler", "push message is forbidden all day.");
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Today is the server instant formatted as yyyy-MM-dd in the default time zone and
            // compared as a plain string.
            String today = dateFormat.format(new Date(SystemUtil.getServerTimeMillis()));
            SharedPreferences shares = PreferenceManager.getDefaultSharedPreferences(context);
            // The default date never equals today, so the first run ever takes the reset branch.
            String lastDate = shares.getString("push_message_last_pop_date", "2000-01-01");
            if (lastDate.equals(today)) {
                // initialized already.
                int recordTimes = LauncherSettings.getPushMessageRecordTimes(context);
                if (recordTimes < dailyLimit) {
                    isAllowed = true;
                } else {
                    LogUtil.debug("PushMessageHandler", "push msg got the max times:" + recordTimes);
                }
            } else {
                // reset.
                LogUtil.debug("PushMessageHandler", "push msg record is fresh today");
                // A new day stores today's date and zeroes the count, then allows, so the first
                // push of a day passes whenever the cap is positive.
                shares.edit().putString("push_message_last_pop_date", today).commit();
                shares.edit().putInt("push_message_record_times", 0).commit();
                isAllowed = true;
            }
        }
        return isAllowed;
    }
    
    public static Long getFirstResumeDate() {
        return ObjectCache.loadObject("the_first_time_resume_app_date", long.class);
    }
    
    public static void setRecordDate (long time) {
        ObjectCache.saveObject("the_record_calender_for_date", time);
    }

    public static Long getRecordDate () {
        return ObjectCache.loadObject("the_record_calender_for_date", Long.class);
    }

    public static void setLiveVideoPushAllowed(int allowed) {
        ObjectCache.saveObject("allow_push_msg_in_live_video_settings", allowed);
    }

    public static Integer getLiveVideoPushAllowed() {
        Integer ret = ObjectCache.loadObject("allow_push_msg_in_live_video_settings", Integer.class);
        // With nothing stored this returns 1, so pushes stay allowed until setLiveVideoPushAllowed
        // stores another value. Any value other than 1 blocks them in
        // isAllowedByLiveVideoSettings.
        return ret == null ? 1 : ret;
    }
    
    public static int getGuessLikeForbidDays() {
        int interval = 7;
        try {
            JSONObject config = new JSONObject(AppSettings.pushMsgNotifyAllowConfigJson);
            // If the config can't be parsed or lacks guess_like_forbid_days, the result stays 7,
            // because interval is assigned only after getInt succeeds.
            interval = config.getInt("guess_like_forbid_days");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return interval;
    }
    
    public static void allowGuessLikeMessages() {
        LogUtil.debug("PushMessageGuessLike", "setGuessLikeMsgIsAllowed called!");
        // One key holds either "allowed" or "blocked". With nothing stored, both
        // isGuessLikeBlocked and isGuessLikeAllowed return false, so callers can tell "no choice
        // yet" apart from either choice.
        ObjectCache.saveObject("PushMessageHandler.guess_like_user_action", "allowed");
    }
    
    public static void blockGuessLikeMessages() {
        ObjectCache.saveObject("PushMessageHandler.guess_like_user_action", "blocked");
    }
    
    public static boolean isGuessLikeBlocked() {
        boolean isBlocked = false;
        String value = ObjectCache.loadObject("PushMessageHandler.guess_like_user_action", String.class);
        if (value != null) {
            isBlocked = value.equals("blocked");
        }
        return isBlocked;
    }
    
    public static boolean isGuessLikeAllowed() {
        boolean isAllowed = false;
        String value = ObjectCache.loadObject("PushMessageHandler.guess_like_user_action", String.class);
        if (value != null) {
            isAllowed = value.equals("allowed");
        }
        return isAllowed;
    }
    
    public final void pushForProgram(BookmarkBundle bundle) throws IllegalArgumentException {
        PushMessage msg = null;
        // An empty or missing bookmark list throws as a caller error, while a disallowed time or
        // an extra that is not an UpdateResult just returns without pushing.
        if (bundle == null || bundle.bookmarks == null || bundle.bookmarks.size() <= 0) {
            throw new IllegalArgumentException("program information is unexpected");
        }
        if (!isAllowedByLiveVideoSettings(this.backend)) {
            LogUtil.debug("PushMessageHandler", "current not allowed");
            return;
        }

        if (!(bundle.extra instanceof VideoManager.UpdateResult)){
            return;
        }

        VideoManager.UpdateResult extra = (VideoManager.UpdateResult)bundle.extra;

        // updateTypes must run parallel to bookmarks, one entry per bookmark at the same index.
        if ((extra.updateTypes == null) || (bundle.bookmarks.size() != extra.updateTypes.size())) {
            throw new IllegalArgumentException("notify type information set incorrectly");
        }

        int notificationType = 0;
        // chaseUpdated takes precedence over historyUpdated; with neither set, nothing is pushed.
        if (extra.chaseUpdated) {
            notificationType = PushMessage.PUSH_MESSAGE_TYPE_CHASE_DRAMA;
        } else if (extra.historyUpdated) {
            notificationType = PushMessage.PUSH_MESSAGE_TYPE_GUESS_LIKE;
        }

        if (notificationType == 0) {
            LogUtil.error("PushMessageHandler", "ERROR: notify flag is incorrect");
            return; 
        }

        LogUtil.verbose("PushMessageHandler", "item num:" + bundle.bookmarks.size());
        // A bookmark is used only when its entry in updateTypes equals the chosen type, compared
        // with equals against the boxed int. The loop ends at the first matching bookmark whether
        // or not its message shows, so later matches are never tried.
        for (int i = 0; i < bundle.bookmarks.size(); i++) {
            Bookmark bm = bundle.bookmarks.get(i);
            LogUtil.verbose("PushMessageHandler", "item flag:" + String.valueOf(extra.updateTypes.get(i)) + ".VS." + notificationType);
            if (!extra.updateTypes.get(i).equals(notificationType)) {
                continue;
            }
            switch (notificationType) {
                case PushMessage.PUSH_MESSAGE_TYPE_CHASE_DRAMA:
                    msg = new ChaseDramaPushMessage(this.backend, bm);
                    break;
                case PushMessage.PUSH_MESSAGE_TYPE_GUESS_LIKE:
                    msg = new GuessLikePushMessage(this.backend, bm);
                    break;
                default:
                    msg = null;
                    break;
            }
            // When shown, the count in push_message_record_times is read, raised by one and
            // committed (for example 2 becomes 3). This is the same preference checkDailyLimit
            // zeroes on a new day. When show returns false, the loop stops without posting
            // statistics.
            boolean shouldPopup = msg.show();
            if (shouldPopup) {
                int num = LauncherSettings.getPushMessageRecordTimes(this.backend);
                PreferenceManager.getDefaultSharedPreferences(this.backend).edit().putInt("push_message_record_times", num + 1).commit();
                LogUtil.debug("PushMessageHandler", "push msg record today add up to " + (num + 1));
            } else {
                break;
            }

            // Statistics are sent only for a shown message, and only when toMap returns a non-null
            // map.
            HashMap<String, Object> data = msg.toMap();
            if (data != null) {
                LogUtil.debug("PushMessageHandler", "send statistic data map:" + data);
                this.backend.postSessionEvent(data);
            }
            break; // only one message shall pop up.
        }
    }
}
