/*
 * Copies three local bookmark sets (chase dramas, favorites and history) to a cloud store, and
 * later merges the cloud copy of each back into BookmarkDb, one set at a time on a lazily built
 * HandlerThread. start() and reset() queue the check step. When the network is up, that step
 * uploads the first set whose AppUtil upload flag is unset, or hands over to recoverNextPending
 * once all three are flagged. Each successful step queues the next one, so the chain advances by
 * itself until nothing is left. Recovery progress is kept per set in a private SharedPreferences
 * file, and failed network steps retry with an exponential backoff counted in retryCount.
 */
package com.alvilin.backend.cloudrecovery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.alvilin.backend.cache.CloudStoreManager;
import com.alvilin.common.cache.CategoryCache;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.entity.livevideo.BookmarkBundle;
import com.alvilin.common.util.BookmarkJson;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.launcher.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudRecovery {

    public static final String CLOUD_MODULE = "CloudStore";

    /**
     * Readable names used only in the log line written by scheduleMessage.
     */
    private static final String MSG_NAME = "MSG_UNKNOWN";
    private static final String MSG_NAME_CHECK = "MSG_CHECK_UPLOAD_RECOVERY";
    private static final String MSG_NAME_UPLOAD_CHASE = "MSG_UPLOAD_VIDEO_CHASE_DRAMA";
    private static final String MSG_NAME_UPLOAD_FAVORITE = "MSG_UPLOAD_VIDEO_FAVORITE";
    private static final String MSG_NAME_UPLOAD_HISTORY = "MSG_UPLOAD_VIDEO_HISTORY";
    private static final String MSG_NAME_RECOVERY_BOOKMARK = "MSG_RECOVERY_BOOKMARK_DATA";

    /**
     * Message codes handled by the looper built in scheduleMessage; each is also the key
     * removeMessages uses to keep one pending copy per code.
     */
    private static final int MSG_CHECK_UPLOAD_RECOVERY = 0x01;
    private static final int MSG_UPLOAD_VIDEO_CHASE_DRAMA = 0x02;
    private static final int MSG_UPLOAD_VIDEO_FAVORITE = 0x03;
    private static final int MSG_UPLOAD_VIDEO_HISTORY = 0x04;
    private static final int MSG_RECOVERY_BOOKMARK_DATA = 0x05;

    /**
     * Compared with <= in scheduleMessage, so five retries are scheduled and the sixth is refused.
     */
    private static final int MAX_RETRY_COUNT = 5;
    /**
     * In milliseconds; this is the first backoff delay, doubled on each further failure.
     */
    private static final long BASE_DELAY_TIME = 5 * 1000;
    /**
     * Holds one boolean per set key, true once that set counts as recovered; reset() clears the
     * whole file.
     */
    private static final String SP_RECOVERY_NAME = "live_video_recovery_index_pref";

    /**
     * Set keys, passed as the second argument to CloudStoreManager.uploadDataToServer and reused
     * as flag keys in AppUtil and the preference file.
     */
    private static final String KEY_VIDEO_CHASE_DRAMA = "video_chase_drama";
    private static final String KEY_VIDEO_FAVORITE = "video_favorite";
    private static final String KEY_VIDEO_HISTORY = "video_history";
    private static final String STORE_SERVER_ACTION_ADD = "add";
    private static final String STORE_SERVER_ACTION_QUERY = "query";
    /**
     * parseStatus and the query reply's status field must equal this for a step to count as
     * successful.
     */
    private static final int STORE_SERVER_STATUS_SUCCESS = 0;
    /**
     * Action of the broadcast sent by notifyDatabaseChanged after a recovery batch is queued.
     */
    private static final String ACTION_DATABASE_CHANGE = "doule.intent.action.DATABASE_CHANGE";

    private static CloudRecovery sInstance;

    Context context;
    /**
     * thread and handler are created together on the first schedule and dropped together by
     * stop(); a null handler means no worker is running.
     */
    private HandlerThread thread;
    private BookmarkDb store;
    private Handler handler;
    /**
     * Counts consecutive failed network steps across all sets and both phases, not per set, so
     * upload failures use up retries that recovery would otherwise have.
     */
    private int retryCount;

    private CloudRecovery(Context context, BookmarkDb store) {
        this.context = context.getApplicationContext();
        this.store = store;
    }

    /**
     * The first call's context and store are kept; later arguments are ignored.
     */
    public static CloudRecovery getInstance(Context context, BookmarkDb store) {
        if (sInstance == null) {
            sInstance = new CloudRecovery(context, store);
        }
        return sInstance;
    }

    /**
     * Clears the retry budget and queues the check step to run at once.
     */
    public final void start() {
        retryCount = 0;
        scheduleMessage(MSG_CHECK_UPLOAD_RECOVERY, 0);
    }

    /**
     * Drops every pending step and quits the worker thread; a later start() or reset() builds a
     * fresh thread and handler through scheduleMessage.
     */
    public final void stop() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        if (thread != null) {
            thread.quit();
            thread = null;
        }
    }

    /**
     * @param msg   id of the task that need retry
     * @param delay msec
     */
    private void scheduleMessage(int msg, long delay) {
        // After six consecutive failures retryCount is past 5, and every later schedule is only
        // logged. Only a success, start() or reset() clears the counter.
        if (retryCount <= MAX_RETRY_COUNT) {
            // The worker is created lazily here, so a schedule after stop() brings it back.
            if (handler == null) {
                thread = new HandlerThread("cloud_init_recovery_thread");
                thread.start();
                handler = new Handler(thread.getLooper()) {
                    public final void handleMessage(Message msg) {
                        // Any exception a step throws is printed and swallowed here, which keeps
                        // the looper thread alive for later messages.
                        try {
                            switch (msg.what) {
                                case MSG_CHECK_UPLOAD_RECOVERY:
                                    checkUploadAndRecovery(CloudRecovery.this);
                                    break;
                                case MSG_UPLOAD_VIDEO_CHASE_DRAMA:
                                    uploadChaseDramas();
                                    break;
                                case MSG_UPLOAD_VIDEO_FAVORITE:
                                    uploadFavorites();
                                    break;
                                case MSG_UPLOAD_VIDEO_HISTORY:
                                    uploadHistory();
                                    break;
                                case MSG_RECOVERY_BOOKMARK_DATA:
                                    recoverNextPending();
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
            }
            // Removing pending messages of the same code first means a new schedule replaces an
            // earlier waiting one, even if that one had a shorter delay.
            handler.removeMessages(msg);
            handler.sendEmptyMessageDelayed(msg, delay);
            String msgName = MSG_NAME;
            switch (msg) {
                case MSG_CHECK_UPLOAD_RECOVERY:
                    msgName = MSG_NAME_CHECK;
                    break;
                case MSG_UPLOAD_VIDEO_CHASE_DRAMA:
                    msgName = MSG_NAME_UPLOAD_CHASE;
                    break;
                case MSG_UPLOAD_VIDEO_FAVORITE:
                    msgName = MSG_NAME_UPLOAD_FAVORITE;
                    break;
                case MSG_UPLOAD_VIDEO_HISTORY:
                    msgName = MSG_NAME_UPLOAD_HISTORY;
                    break;
                case MSG_RECOVERY_BOOKMARK_DATA:
                    msgName = MSG_NAME_RECOVERY_BOOKMARK;
                    break;
                default:
                    break;
            }
            LogUtil.d(CLOUD_MODULE, "handle msg:" + msgName + " delay:" + delay);
        } else {
            LogUtil.d(CLOUD_MODULE, "retry time more than " + MAX_RETRY_COUNT + ",the servers may not available");
        }
    }

    /**
     * Raises retryCount and returns 5000 * 2^(retryCount - 1) ms, giving 5000, 10000, 20000, 40000
     * and 80000 for failures one to five. The sixth gives 160000, but scheduleMessage then refuses
     * it.
     */
    private long moveOnBackoffDelay() {
        return (long) (BASE_DELAY_TIME * Math.pow(2, (++retryCount - 1)));
    }

    /**
     * Sets both the AppUtil upload flag and this class's recovery flag for the key, so a set
     * uploaded in this run is not queried back unless reset() clears the recovery flags. It then
     * reruns the check step for the next set.
     */
    private void onUploadDone(String key) {
        AppUtil.setCloudUploaded(context, key);
        markRecovered(key);
        scheduleMessage(MSG_CHECK_UPLOAD_RECOVERY, 0);
    }

    /**
     * Uploads the list from getChaseBookmarksByIds with the visible category ids from
     * CategoryCache. An empty local list counts as uploaded without contacting the server, and a
     * failed upload retries this same step after the backoff delay.
     */
    final void uploadChaseDramas() {
        LogUtil.d(CLOUD_MODULE, "tryUploadChaseDramaDatas---");
        CategoryCache cache = CategoryCache.getInstance();
        List<Integer> tagIds = cache.getVisibleIds(this.context);
        List<Bookmark> chaseDramas = this.store.getChaseBookmarksByIds(tagIds, true);
        if (chaseDramas.isEmpty()) {
            onUploadDone(KEY_VIDEO_CHASE_DRAMA);
        } else {
            JSONArray chaseDramasContent = BookmarkJson.toJsonArray(chaseDramas, false);
            // Runs synchronously on the worker thread, so the looper is held until the server call
            // returns.
            String response = CloudStoreManager.uploadDataToServer(this.context, KEY_VIDEO_CHASE_DRAMA,
                    STORE_SERVER_ACTION_ADD, chaseDramasContent);
            LogUtil.d(CLOUD_MODULE, "content book response -- " + response);
            if (CloudStoreManager.parseStatus(response) == STORE_SERVER_STATUS_SUCCESS) {
                onUploadDone(KEY_VIDEO_CHASE_DRAMA);
                retryCount = 0;
            } else {
                scheduleMessage(MSG_UPLOAD_VIDEO_CHASE_DRAMA, moveOnBackoffDelay());
            }
        }
    }

    /**
     * Same flow as uploadChaseDramas, but the list comes from getFavoriteBookmarksByIds.
     */
    final void uploadFavorites() {
        LogUtil.d(CLOUD_MODULE, "tryUploadFavoriteDatas---");
        CategoryCache cache = CategoryCache.getInstance();
        List<Integer> tagIds = cache.getVisibleIds(this.context);
        List<Bookmark> favorites = this.store.getFavoriteBookmarksByIds(tagIds, true);
        if (favorites.isEmpty()) {
            onUploadDone(KEY_VIDEO_FAVORITE);
        } else {
            JSONArray favoritesContent = BookmarkJson.toJsonArray(favorites, false);
            String response = CloudStoreManager.uploadDataToServer(this.context, KEY_VIDEO_FAVORITE,
                    STORE_SERVER_ACTION_ADD, favoritesContent);
            LogUtil.d(CLOUD_MODULE, "content Favorite response -- " + response);
            if (CloudStoreManager.parseStatus(response) == STORE_SERVER_STATUS_SUCCESS) {
                onUploadDone(KEY_VIDEO_FAVORITE);
                retryCount = 0;
            } else {
                scheduleMessage(MSG_UPLOAD_VIDEO_FAVORITE, moveOnBackoffDelay());
            }
        }
    }

    /**
     * History is taken whole, with no category filter. It is serialized with true as the second
     * toJsonArray argument, where the other two sets pass false.
     */
    final void uploadHistory() {
        LogUtil.d(CLOUD_MODULE, "tryUploadHistoryDatas---");
        List<Bookmark> historyData = this.store.getHistoryBookmarks();
        if (historyData.isEmpty()) {
            onUploadDone(KEY_VIDEO_HISTORY);
        } else {
            JSONArray content = BookmarkJson.toJsonArray(historyData, true);
            String response = CloudStoreManager.uploadDataToServer(this.context, KEY_VIDEO_HISTORY,
                    STORE_SERVER_ACTION_ADD, content);
            LogUtil.d(CLOUD_MODULE, "content book response -- " + response);
            if (CloudStoreManager.parseStatus(response) == STORE_SERVER_STATUS_SUCCESS) {
                onUploadDone(KEY_VIDEO_HISTORY);
                retryCount = 0;
            } else {
                scheduleMessage(MSG_UPLOAD_VIDEO_HISTORY, moveOnBackoffDelay());
            }
        }
    }

    /**
     * Queries the cloud copy of one set and merges it into the local store. A blank reply, a
     * nonzero status or any parse exception (including a missing status, data or msg field) ends
     * in a backoff retry of the recovery step, which again picks the first unrecovered set.
     */
    public final void recoverData(String key) {
        String response = CloudStoreManager.uploadDataToServer(this.context, key,
                STORE_SERVER_ACTION_QUERY, null);
        if (StringUtil.isBlank(response)) {
            scheduleMessage(MSG_RECOVERY_BOOKMARK_DATA, moveOnBackoffDelay());
        } else {
            try {
                JSONObject jsonObject = new JSONObject(response);
                int status = jsonObject.getInt("status");
                if (status == STORE_SERVER_STATUS_SUCCESS) {
                    JSONArray dataArray = jsonObject.getJSONArray("data");
                    if (dataArray != null) {
                        BookmarkBundle event = null;
                        // History is applied only from the cloud list: local history is left as
                        // is, and an empty parse queues nothing.
                        if (KEY_VIDEO_HISTORY.equals(key)) {
                            List<Bookmark> bookmarks = BookmarkJson.parseBookmarkList(dataArray, this.store);
                            if (bookmarks != null && !bookmarks.isEmpty()) {
                                event = new BookmarkBundle(bookmarks);
                            }
                        } else {
                            List<Bookmark> cloudBookmarks = BookmarkJson.parseBookmarkListUntilError(dataArray, this.store);
                            CategoryCache cache = CategoryCache.getInstance();
                            List<Integer> tagIds = cache.getVisibleIds(this.context);
                            // Read synchronously from the database, so writes still queued on
                            // BookmarkDb's thread may not be reflected in this list.
                            List<Bookmark> localBookmarks = null;
                            if (KEY_VIDEO_CHASE_DRAMA.equals(key)) {
                                localBookmarks = this.store.getChaseBookmarksByIds(tagIds, true);
                            } else if (KEY_VIDEO_FAVORITE.equals(key)) {
                                localBookmarks = this.store.getFavoriteBookmarksByIds(tagIds, true);
                            }
                            // Local bookmarks missing from the cloud list (membership uses
                            // Bookmark.equals) are dropped locally. Those with negative lastPosition
                            // are deleted. The rest get collected = 0 and are rewritten, keeping
                            // their other data.
                            if (cloudBookmarks != null && !cloudBookmarks.isEmpty()) {
                                if (localBookmarks != null && !localBookmarks.isEmpty()) {
                                    for (Bookmark localBookmark : localBookmarks) {
                                        if (!cloudBookmarks.contains(localBookmark)) {
                                            if (localBookmark.lastPosition < 0) {
                                                this.store.deleteBookmark(localBookmark.programId);
                                            } else {
                                                localBookmark.collected = 0;
                                                this.store.markBookmarkChanged(localBookmark);
                                            }
                                        }
                                    }
                                }
                                // Queued after the per-bookmark deletes and changes above, so
                                // BookmarkDb's single thread applies those first and the cloud
                                // list last.
                                event = new BookmarkBundle(cloudBookmarks);
                            } else if (localBookmarks != null && !localBookmarks.isEmpty()) {
                                List<Bookmark> uncollectedBookmarks = new ArrayList<Bookmark>();
                                for (Bookmark localBookmark : localBookmarks) {
                                    if (localBookmark.lastPosition < 0) {
                                        this.store.deleteBookmark(localBookmark.programId);
                                    } else {
                                        localBookmark.collected = 0;
                                        uncollectedBookmarks.add(localBookmark);
                                    }
                                }
                                if (!uncollectedBookmarks.isEmpty()) {
                                    event = new BookmarkBundle(uncollectedBookmarks);
                                }
                            }
                        }
                        // Queues code 12 in BookmarkDb, then broadcasts the change.
                        if (event != null) {
                            this.store.updateBookmarks(event);
                            notifyDatabaseChanged(context);
                        }
                    }
                    // The set is marked recovered even when nothing was written, and the next
                    // recovery step runs at once for the following set.
                    markRecovered(key);
                    scheduleMessage(MSG_RECOVERY_BOOKMARK_DATA, 0);
                    retryCount = 0;
                    return;
                } else {
                    String msg = jsonObject.getString("msg");
                    LogUtil.d(CLOUD_MODULE, "recover fail -- " + msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // if status != 0, failed or retry
            scheduleMessage(MSG_RECOVERY_BOOKMARK_DATA, moveOnBackoffDelay());
        }
    }

    /**
     * Recovers sets in the fixed order chase dramas, favorites, history; when all three are
     * flagged it schedules nothing, which ends the chain.
     */
    final void recoverNextPending() {
        boolean isDramaDone = isRecovered(KEY_VIDEO_CHASE_DRAMA);
        if (!isDramaDone) {
            recoverData(KEY_VIDEO_CHASE_DRAMA);
        } else if (!isRecovered(KEY_VIDEO_FAVORITE)) {
            recoverData(KEY_VIDEO_FAVORITE);
        } else if (!isRecovered(KEY_VIDEO_HISTORY)) {
            recoverData(KEY_VIDEO_HISTORY);
        }
    }

    /**
     * Runs on the worker for code 1. Without network it polls again every 10000 ms without
     * touching retryCount, so that wait has no limit.
     */
    private static void checkUploadAndRecovery(CloudRecovery recovery) {
        try {
            boolean isNetOK = AppUtil.isNetworkAvailable(recovery.context);
            if (isNetOK) {
                boolean isChaseDone = AppUtil.isCloudUploaded(recovery.context, KEY_VIDEO_CHASE_DRAMA);
                if (!isChaseDone) {
                    recovery.uploadChaseDramas();
                } else {
                    boolean isFavoriteDone = AppUtil.isCloudUploaded(recovery.context, KEY_VIDEO_FAVORITE);
                    if (!isFavoriteDone) {
                        recovery.uploadFavorites();
                    } else {
                        boolean isHistoryDone = AppUtil.isCloudUploaded(recovery.context, KEY_VIDEO_HISTORY);
                        if (!isHistoryDone) {
                            recovery.uploadHistory();
                        } else {
                            // Reached only when all three upload flags are set.
                            recovery.recoverNextPending();
                        }
                    }
                }
            } else {
                recovery.scheduleMessage(MSG_CHECK_UPLOAD_RECOVERY, 10000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * commit() writes synchronously, so the flag is stored before the next step is scheduled.
     */
    private void markRecovered(String key) {
        try {
            SharedPreferences pref = context.getSharedPreferences(SP_RECOVERY_NAME, Context.MODE_PRIVATE);
            pref.edit().putBoolean(key, true).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A read failure reports false, so the set is treated as still pending.
     */
    private boolean isRecovered(String key) {
        try {
            SharedPreferences pref = context.getSharedPreferences(SP_RECOVERY_NAME, Context.MODE_PRIVATE);
            return pref.getBoolean(key, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Clears every flag in the recovery file, then restarts the chain with a fresh retry budget.
     * It builds the singleton here if none exists yet.
     */
    public static void reset(Context context) {
        try {
            SharedPreferences pref = context.getSharedPreferences(SP_RECOVERY_NAME, Context.MODE_PRIVATE);
            pref.edit().clear().commit();
            CloudRecovery recovery = CloudRecovery.getInstance(context, BookmarkDb.getInstance(context));
            recovery.retryCount = 0;
            recovery.scheduleMessage(MSG_CHECK_UPLOAD_RECOVERY, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null context sends nothing; otherwise receivers of ACTION_DATABASE_CHANGE are told that
     * bookmarks changed.
     */
    public static void notifyDatabaseChanged(Context context) {
        if (context != null) {
            context.sendBroadcast(new Intent(ACTION_DATABASE_CHANGE));
            LogUtil.d(CloudRecovery.CLOUD_MODULE, "broadcast database change&&&&&&");
        }
    }

}
