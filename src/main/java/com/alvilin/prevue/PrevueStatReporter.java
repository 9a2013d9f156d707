/*
 * Turns user actions and playback milestones for a prevue into key-value maps and posts each one
 * through IBackendService.postSessionEvent. Click and duration reports use session type "prevue"
 * and build a new session id on each call. The "video_play" reports all share the one id built by
 * reportSessionStart. Callers must call reportPrevuePlayClick first, because every playback report
 * needs currentPrevue, then reportSessionStart before the "video_play" events, and markStart
 * before reportPlayDuration.
 */
package com.alvilin.prevue;

import android.content.Context;

import com.alvilin.backend.IBackendService;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.api.impl.types.Sources;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.datacenter.statistic.StatisticUtils;
import com.alvilin.prevue.model.PrevueItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds stat event maps and passes each to the backend through postSessionEvent. It keeps per-playback
 * state: the prevue picked by reportPrevuePlayClick, the start mark from markStart, and the
 * session id made by reportSessionStart. Every report method catches all exceptions, so reporting
 * never interrupts the caller.
 */
public final class PrevueStatReporter {

    /**
     * Needed for the device id lookup. When it is null, the module, buy-ticket, play-click and
     * duration reports post nothing, while the "video_play" reports ignore it.
     */
    private Context context;

    /**
     * Start mark in server milliseconds. -1 means unmarked, and reportPlayDuration posts only when
     * the mark is above 0.
     */
    private long startTime = -1;

    /**
     * Replaced on every reportPrevuePlayClick call, even when that call posts nothing, so passing
     * null there silences all later playback reports.
     */
    private PrevueItem currentPrevue;

    /**
     * Null until reportSessionStart runs. The later "video_play" reports put it as is, so any of
     * them sent before that carry a null session_id.
     */
    private String sessionId;

    public PrevueStatReporter(Context context) {
        this.context = context;
    }

    public final void reportModuleClick(IBackendService backend) {
        try {
            if (backend != null && context != null) {
                Map<String, Object> data = new HashMap<String, Object>();
                // String concatenation: a server time of 12345 gives "prevue_module12345".
                data.put("session_id", "prevue_module"
                        + SystemUtil.getServerTimeMillis());
                data.put("session_type", "prevue");
                data.put("event", "prevue_module");
                data.put("stat_id", "23");
                data.put("click_count", 1);
                data.put("time_stamp", SystemUtil.getServerTimeMillis());
                data.put("device_id", AccountApi.getDeviceId(context));
                backend.postSessionEvent(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void reportBuyTicketClick(IBackendService backend, PrevueItem prevue) {
        try {
            if (backend != null && prevue != null && context != null) {
                Map<String, Object> data = new HashMap<String, Object>();
                // Time first, then id, joined as text: 12345 and "ab" give "12345ab", and a null
                // id yields "12345null".
                data.put("session_id", SystemUtil.getServerTimeMillis()
                        + prevue.getPrevueId());
                data.put("session_type", "prevue");
                data.put("event", "buy_ticket_click");
                data.put("prevue_id", prevue.getPrevueId());
                data.put("prevue_title", prevue.getTitle());
                data.put("stat_id", "24");
                data.put("stat_value", 1);
                data.put("time_stamp", SystemUtil.getServerTimeMillis());
                data.put("device_id", AccountApi.getDeviceId(context));
                backend.postSessionEvent(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void reportPrevuePlayClick(IBackendService backend, PrevueItem prevue) {
        try {
            // Stored before the null checks so the choice sticks even when backend or context is
            // missing.
            this.currentPrevue = prevue;

            if (backend != null && currentPrevue != null && context != null) {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("session_id", SystemUtil.getServerTimeMillis() + currentPrevue.getPrevueId());
                data.put("session_type", "prevue");
                data.put("event", "prevue_play_click");
                data.put("prevue_id", currentPrevue.getPrevueId());
                data.put("prevue_title", currentPrevue.getTitle());
                data.put("stat_id", "24");
                data.put("stat_value", 1);
                data.put("time_stamp", SystemUtil.getServerTimeMillis());
                data.put("device_id", AccountApi.getDeviceId(context));
                backend.postSessionEvent(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not wrapped in try. Calling it again just moves the mark, so only the latest start counts.
     */
    public final void markStart() {
        startTime = SystemUtil.getServerTimeMillis();
    }

    public final void reportPlayDuration(IBackendService backend, long videoPlayTime) {
        try {
            // Without a prior markStart the mark is -1 and nothing is posted.
            if (backend != null && startTime > 0 && currentPrevue != null && context != null) {
                Map<String, Object> data = new HashMap<String, Object>();
                // Elapsed server time since markStart, e.g. 9000 ms after the mark. With
                // videoPlayTime 7000 the cap below reports 7000.
                long playTime = SystemUtil.getServerTimeMillis() - startTime;
                data.put("session_id", SystemUtil.getServerTimeMillis() + currentPrevue.getPrevueId());
                data.put("session_type", "prevue");
                data.put("event", "play_duration");
                data.put("prevue_id", currentPrevue.getPrevueId());
                data.put("prevue_title", currentPrevue.getTitle());
                data.put("stat_id", "24");
                // reported duration is capped at the video's own play time
                data.put("stat_value",
                        playTime <= videoPlayTime ? playTime : videoPlayTime);
                data.put("time_stamp", SystemUtil.getServerTimeMillis());
                data.put("device_id", AccountApi.getDeviceId(context));
                backend.postSessionEvent(data);
                // Cleared only after a post, so each mark gives at most one duration report. A
                // skipped call keeps the mark for a later attempt.
                startTime = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void reportSessionStart(IBackendService backend, int decoder) {
        try {
            if (currentPrevue != null && backend != null) {
                // Id first, then time, the reverse of the prevue-event ids: "ab" at 12345 gives
                // "ab12345". Each call makes a new id, which the end, prepared, error and enriched
                // events then carry.
                sessionId = new StringBuilder().append(currentPrevue.getPrevueId())
                        .append(SystemUtil.getServerTimeMillis()).toString();
                // No context check here; shared fields are added by StatisticUtils.appendBasicInfo
                // just before posting.
                Map<String, Object> commonData = new HashMap<String, Object>();

                commonData.put("session_type", "video_play");
                commonData.put("session_id", sessionId);
                commonData.put("event_type", "event_session_start");
                commonData.put("time_stamp", SystemUtil.getServerTimeMillis());

                commonData.put("category", currentPrevue.getCategoryId());
                commonData.put("program_id", currentPrevue.getPrevueId());
                commonData.put("program_title", currentPrevue.getTitle());
                commonData.put("decoder", decoder);
                StatisticUtils.appendBasicInfo(commonData);
                backend.postSessionEvent(commonData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void reportSessionEnd(IBackendService backend) {
        try {
            // Leaves sessionId and currentPrevue set, so events sent after the end still carry the
            // same ids.
            if (backend != null && currentPrevue != null) {
                Map<String, Object> commonData = new HashMap<String, Object>();
                commonData.put("session_type", "video_play");
                commonData.put("session_id", sessionId);
                commonData.put("event_type", "event_session_end");
                commonData.put("time_stamp", SystemUtil.getServerTimeMillis());
                backend.postSessionEvent(commonData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void reportPrepared(IBackendService backend, Sources source, int duration) {
        try {
            // A null source posts nothing. program_url and provider come from its source and site
            // fields.
            if (backend != null && currentPrevue != null && source != null) {
                Map<String, Object> commonData = new HashMap<String, Object>();
                commonData.put("session_type", "video_play");
                commonData.put("session_id", sessionId);
                commonData.put("event_type", "prepared");
                commonData.put("program_url", source.source);
                commonData.put("provider", source.site);
                // Definition comes from the prevue item, not from the source.
                commonData.put("definition", currentPrevue.getDefinition());
                commonData.put("time_stamp", SystemUtil.getServerTimeMillis());
                commonData.put("program_duration", duration);
                backend.postSessionEvent(commonData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void reportPlayError(IBackendService backend, int error) {
        try {
            // The error value is passed through unchanged as error_code.
            if (backend != null && currentPrevue != null) {
                Map<String, Object> commonData = new HashMap<String, Object>();
                commonData.put("session_type", "video_play");
                commonData.put("session_id", sessionId);
                commonData.put("event_type", "play_error");
                commonData.put("error_code", error);
                commonData.put("time_stamp", SystemUtil.getServerTimeMillis());
                backend.postSessionEvent(commonData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills in a map the caller built and posts it, but only when its session_type is exactly
     * "video_play". A map with any other or missing type is left untouched and not posted.
     */
    public final void enrichPlayEvent(IBackendService backend, Sources sources,
            Map<String, Object> data) {
        try {
            if (backend != null && sources != null && currentPrevue != null && data != null
                    && "video_play".equals(data
                            .get("session_type"))) {
                // Writes into the caller's map in place, overwriting any session_id, program_url
                // and definition it already held.
                data.put("session_id", sessionId);
                data.put("program_url", sources.source);
                data.put("definition", currentPrevue.getDefinition());
                backend.postSessionEvent(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
