/*
 * Saves video play logs to BookmarkDb on a dedicated thread and trims them periodically.
 * insertPlayLog posts message 0 with the log. start posts message 1, which trims the logs to
 * maxPlayLogs and reposts itself every 1800000 ms, that is, 30 minutes. The database is fetched
 * lazily on the first message, and the limit comes from a JSON setting read in the constructor.
 */
package com.alvilin.backend.cache;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alvilin.backend.BaseManager;
import com.alvilin.backend.cloudrecovery.BookmarkDb;
import com.alvilin.common.Launcher;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.entity.livevideo.VideoPlayLog;
import com.alvilin.common.util.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoPlayLogManager extends BaseManager {
    /**
     * Static, so all instances share one limit, and each constructor may overwrite it.
     */
    private static int maxPlayLogs = 5000;
    private BookmarkDb playLogDb;
    private Handler playLogHandler;

    final class PlayLogHandler extends BackendHandler {
        public PlayLogHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 0:
                    if (VideoPlayLogManager.this.playLogDb == null) {
                        // Fetched lazily on the handler thread, so the first message of either
                        // kind initialises it.
                        VideoPlayLogManager.this.playLogDb = BookmarkDb.getInstance(Launcher.appContext);
                    }
                    VideoPlayLogManager.this.playLogDb.saveVideoPlayLog((VideoPlayLog) message.obj);
                    return;
                case 1:
                    if (VideoPlayLogManager.this.playLogDb == null) {
                        VideoPlayLogManager.this.playLogDb = BookmarkDb.getInstance(Launcher.appContext);
                    }
                    VideoPlayLogManager.this.playLogDb.trimPlayLog(maxPlayLogs);
                    // Reposted through getHandler, which recreates the handler if it is null.
                    VideoPlayLogManager.this.getHandler().sendEmptyMessageDelayed(1, 1800000);
                    return;
                default:
                    return;
            }
        }
    }

    public VideoPlayLogManager() {
        try {
            // optInt keeps the current limit when the key is missing, and malformed JSON leaves it
            // unchanged.
            maxPlayLogs = new JSONObject(AppSettings.videoPlayLogNumber).optInt("max_video_play_log_number", maxPlayLogs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void start() {
        super.start();
        // The first trim runs at once; after that, message 1 repeats on its own.
        this.playLogHandler.sendMessage(Message.obtain(this.playLogHandler, 1));
    }

    @Override
    protected final void createHandlers() {
        if (this.playLogHandler == null) {
            HandlerThread handlerThread = new HandlerThread("Video_Play_Log_Thread");
            handlerThread.start();
            this.playLogHandler = new PlayLogHandler(handlerThread.getLooper());
        }
    }

    @Override
    protected final void releaseHandlers() {
        if (this.playLogHandler != null) {
            // Pending messages, including the repeating trim, are dropped before the looper quits.
            this.playLogHandler.removeCallbacksAndMessages(null);
            Looper looper = this.playLogHandler.getLooper();
            if (looper != Looper.getMainLooper()) {
                looper.quit();
            }
        }
    }

    @Override
    protected final Handler getHandler() {
        if (this.playLogHandler == null) {
            createHandlers();
        }
        return this.playLogHandler;
    }

    @Override
    protected final String getTag() {
        return "VideoPlayLogManager";
    }

    @Override
    protected final String getMessageName(int msg) {
        switch (msg) {
            case 0:
                return "ACTION_INSERT_VIDEO_PLAY_LOG";
            case 1:
                return "ACTION_CLEAR_OUTDATED_LOGS";
            default:
                // Unknown codes get an empty name.
                return "";
        }
    }

    /**
     * The write happens on the log thread, not on the caller's thread.
     */
    public final void insertPlayLog(VideoPlayLog playLog) {
        this.playLogHandler.sendMessage(SystemUtil.obtainMessage(0, playLog, 0));
    }
}
