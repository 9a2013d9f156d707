/*
 * Builds analytics events as maps and posts each one through IBackendService.postSessionEvent. A
 * module session is prepared by startModuleSession and posted once by flushSession. Label viewing
 * time follows a small state machine: onLabelEntered starts the clock, focus and unfocus calls add
 * up focused time, and reportLabelDuration posts the viewing time minus that focus time and then
 * resets. Video play events share one session id set by reportVideoStart, and the later video
 * calls post only for that same song.
 */
package com.alvilin.music.label;

import android.content.Context;

import com.alvilin.backend.IBackendService;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.datacenter.statistic.StatisticUtils;
import com.alvilin.music.model.PlayList;
import com.alvilin.music.model.Song;

import java.util.HashMap;
import java.util.Map;

/**
 * 歌曲默认模块信息收集
 */
public final class MusicStatistics {
    /**
     * onLabelEntered sets VIEWED, onLabelFocused sets FOCUSED, onLabelUnfocused goes back to
     * VIEWED, and reportLabelDuration resets to UNFOCUSED.
     */
    private int focusState = FOCUS_STATE_UNFOCUSED;
    private static final int FOCUS_STATE_UNFOCUSED = 0;
    private static final int FOCUS_STATE_FOCUSED   = 1;
    private static final int FOCUS_STATE_VIEWED    = 2;
    
    private Context context;
    
    /**
     * Module event built by startModuleSession and held until flushSession posts it; it is null
     * when nothing is pending.
     */
    private HashMap<String, Object> pendingParams;
    
    private PlayList currentLabel;
    private Song  currentSong;
    /**
     * Shared by every video_play event for currentSong and set only by reportVideoStart.
     */
    private String videoSessionId;
    
    private long labelEnterTime;
    /**
     * Set to -1 while no focus period is running.
     */
    private long focusStartTime;
    /**
     * Sum of the finished focus periods for the current label, in milliseconds.
     */
    private long accumulatedFocusTime;
    
    public MusicStatistics(Context context) {
        this.context = context;
    }
    
    public final void startModuleSession() {
        try {
            // Calling this again discards any map that has not been flushed.
            pendingParams = new HashMap<String, Object>();
            // The id is the prefix followed by the server time, for example music_module12345.
            pendingParams.put("session_id", "music_module" + SystemUtil.getServerTimeMillis());
            pendingParams.put("session_type", "music");
            pendingParams.put("event", "module");
            pendingParams.put("time_stamp", SystemUtil.getServerTimeMillis());
            pendingParams.put("device_id", AccountApi.getDeviceId(context));
        } catch(final Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void flushSession(final IBackendService service) {
        try {
            if(service != null && pendingParams != null) {
                service.postSessionEvent(pendingParams);
                // Cleared after posting, so a second flush posts nothing until startModuleSession
                // runs again.
                pendingParams = null;
            }
        } catch(final Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void reportLabelClick(final IBackendService service, final PlayList label) {
        if(service != null && label != null) {
            try {
                final HashMap<String, Object> map = new HashMap<String, Object>();
                // A long plus a String concatenates, so the id is the server time followed by the
                // label id; for example, 12345 and a7 give 12345a7.
                map.put("session_id", SystemUtil.getServerTimeMillis() + label.id);
                map.put("session_type", "music");
                map.put("event", "label_click");
                map.put("label_id", label.id);
                map.put("label_title", label.title);
                map.put("time_stamp", SystemUtil.getServerTimeMillis());
                map.put("device_id", AccountApi.getDeviceId(context));
                service.postSessionEvent(map);
            } catch(final Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public final void reportLike(final IBackendService service, final Song song) {
        if(service != null && song != null) {
            try {
                final HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("session_id", SystemUtil.getServerTimeMillis() + song.songId);
                map.put("session_type", "music");
                map.put("event", "like");
                map.put("label_id", song.albumId);
                map.put("label_title", song.albumTitle);
                map.put("song_id", song.songId);
                map.put("song_title", song.songTitle);
                map.put("state", song.state);
                map.put("time_stamp", SystemUtil.getServerTimeMillis());
                map.put("device_id", AccountApi.getDeviceId(context));
                service.postSessionEvent(map);
            } catch(final Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public final void onLabelEntered(final PlayList label) {
        // Entering the current label again changes nothing, so its enter time and accumulated
        // focus keep counting until reportLabelDuration.
        if(label != null && !label.equals(currentLabel)) {
            currentLabel = label;
            labelEnterTime = SystemUtil.getServerTimeMillis();
            focusStartTime = -1;
            accumulatedFocusTime = 0;
            focusState = FOCUS_STATE_VIEWED;
        }
    }
    
    public final void onLabelFocused(final PlayList label) {
        if(label != null && label.equals(currentLabel)) {
            // Repeated focus calls do not restart the timer.
            if(focusState != FOCUS_STATE_FOCUSED) {
                focusState = FOCUS_STATE_FOCUSED;
                focusStartTime = SystemUtil.getServerTimeMillis();
            }
        }
    }
    
    public final void onLabelUnfocused(final PlayList label) {
        if(label != null && label.equals(currentLabel)) {
            if(focusState == FOCUS_STATE_FOCUSED) {
                focusState = FOCUS_STATE_VIEWED;
                // Skips the addition when no start time was recorded, since -1 marks an idle
                // timer.
                if(focusStartTime > 0) {
                    accumulatedFocusTime += (SystemUtil.getServerTimeMillis() - focusStartTime);
                    focusStartTime = -1;
                }
            }
        }
    }
    
    public final void reportLabelDuration(final IBackendService service, final PlayList label) {
        try {
        	if(service != null && label != null && label.equals(currentLabel)) {
                if(labelEnterTime > 0) {
                    long duration = SystemUtil.getServerTimeMillis() - labelEnterTime;
                    if(duration > 0) {
                        // For example, a label entered at 1000, focused from 3000 to 7000 (4000
                        // accumulated) and reported at 11000 gives 10000 minus 4000, which is
                        // 6000. When the accumulated focus is not below the total, the full
                        // duration is sent. A focus period still open at report time is not
                        // subtracted, because only onLabelUnfocused adds to the sum.
                        if(accumulatedFocusTime > 0 && accumulatedFocusTime < duration) {
                            duration -= accumulatedFocusTime;
                        }
                        final HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("session_id", SystemUtil.getServerTimeMillis() + label.id);
                        map.put("session_type", "music");
                        map.put("event", "label_duration");
                        map.put("label_id", label.id);
                        map.put("label_title", label.title);
                        map.put("time_stamp", SystemUtil.getServerTimeMillis());
                        map.put("device_id", AccountApi.getDeviceId(context));
                        map.put("duration", duration);
                        service.postSessionEvent(map);
                    }
                }
                // The reset runs for the current label even when no event was posted, so the next
                // onLabelEntered starts fresh; a label other than the current one changes nothing.
                labelEnterTime = -1;
                accumulatedFocusTime = 0;
                focusStartTime = -1;
                currentLabel = null;
                focusState = FOCUS_STATE_UNFOCUSED;
            }
        } catch(final Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void reportVideoStart(final IBackendService service, final Song song, final int decoder) {
        if(song != null && service != null) {
            try {
                // Starting a new song replaces currentSong and the session id, so the equals check
                // drops end, prepared and error events for the previous song.
                currentSong = song;
                // Here the song id comes first, followed by the server time.
                videoSessionId = song.songId + SystemUtil.getServerTimeMillis();
                HashMap<String, Object> map = new HashMap<String, Object> ();
                map.put("session_type", "video_play");
                map.put("session_id", videoSessionId);
                map.put("event_type", "event_session_start");
                map.put("time_stamp", SystemUtil.getServerTimeMillis());
                map.put("category", song.category);
                map.put("program_id", song.songId);
                map.put("program_title", song.songTitle);
                map.put("decoder", decoder);
                // In this class, only the start event receives these basic fields.
                StatisticUtils.appendBasicInfo(map);
                service.postSessionEvent(map);
            } catch(final Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public final void reportVideoEnd(final IBackendService service, final Song song) {
        try {
            if(service != null && song != null && song.equals(currentSong)) {
                final HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("session_type", "video_play");
                map.put("session_id", videoSessionId);
                map.put("event_type", "event_session_end");
                map.put("time_stamp", SystemUtil.getServerTimeMillis());
                service.postSessionEvent(map);
            }
        } catch(final Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void reportPrepared(final IBackendService service, final Song song, final int duration) {
        try {
            if(service != null && song != null && song.equals(currentSong)) {
                final HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("session_type", "video_play");
                map.put("session_id", videoSessionId);
                map.put("event_type", "prepared");
                map.put("program_url", song.source);
                map.put("provider", song.site);
                map.put("definition", song.definition);
                map.put("time_stamp", SystemUtil.getServerTimeMillis());
                map.put("program_duration", duration);
                service.postSessionEvent(map);
            }
        } catch(final Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void reportPlayError(final IBackendService service, final Song song, final int errorCode) {
        try {
            if(service != null && song != null && song.equals(currentSong)) {
                final HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("session_type", "video_play");
                map.put("session_id", videoSessionId);
                map.put("event_type", "play_error");
                map.put("error_code", errorCode);
                map.put("time_stamp", SystemUtil.getServerTimeMillis());
                service.postSessionEvent(map);
            }
        } catch(final Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void appendVideoParams(final IBackendService service, final Song song, final Map<String, Object> map) {
        try {
            // Only maps already tagged video_play for the current song are posted. The caller's
            // map is changed in place, and its session_id is overwritten with the current
            // session's id.
            if(service != null && song != null && song.equals(currentSong) && map != null && "video_play".equals(map.get("session_type"))) {
                map.put("session_id", videoSessionId);
                map.put("program_url", song.source);
                map.put("definition", song.definition);
                service.postSessionEvent(map);
            }
        } catch(final Exception e) {
            e.printStackTrace();
        }
    }
}
