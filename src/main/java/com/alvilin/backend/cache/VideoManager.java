/*
 * Checks bookmarked videos for server-side updates in the background and keeps the category,
 * configuration and constants caches current while the service runs. start registers for network
 * and screen callbacks and loads the caches locally; those callbacks then start or cancel periodic
 * work. Message 1 repeats on a dedicated check-update thread, and messages 2 to 4 run on the task
 * thread through VideoTaskHandler. Each update pass reads favorite bookmarks, fetches their
 * programs per category, merges duplicates and validity into BookmarkDb and the cloud store, finds
 * changed bookmarks and writes them back with this manager as the callback, so onResult can notify
 * and broadcast.
 */
package com.alvilin.backend.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alvilin.backend.BackendService;
import com.alvilin.backend.BaseManager;
import com.alvilin.backend.cloudrecovery.BookmarkDb;
import com.alvilin.backend.cloudrecovery.CloudRecovery;
import com.alvilin.common.Launcher;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.api.ConfigApi;
import com.alvilin.common.api.VideoHttpApi;
import com.alvilin.common.api.impl.error.ApiException;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.Tag;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.cache.CategoryCache;
import com.alvilin.common.cache.ConfigurationsCache;
import com.alvilin.common.cache.ConstantsCache;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.entity.livevideo.BookmarkBundle;
import com.alvilin.common.entity.livevideo.VideoPlayerCacheData;
import com.alvilin.common.notification.NotificationDispatcher;
import com.alvilin.common.notification.PushMessageHandler;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.mediacenter.player.AbsMediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class VideoManager extends BaseManager implements BookmarkDb.QueryCallback, NetworkMonitor.NetworkListener {
    /**
     * Created lazily by scheduleCheckUpdate on its own thread, and handles only message 1;
     * releaseHandlers quits its looper.
     */
    private Handler checkUpdateHandler;
    /**
     * computeUpdates never flags the bookmark whose programId equals this value.
     */
    private String currentPlayingId;
    /**
     * Last state from onNetworkStateChanged, false until the first callback. The handlers for
     * messages 1, 3 and 4 return early while it is false and do not reschedule, so their chains
     * stop until checkUpdate runs again.
     */
    private boolean networkReady;
    /**
     * Counts availability flips since the screen last turned on; only a regain counted at six or
     * below starts a check.
     */
    private int networkChangeCount;
    /**
     * False at first, so a network gain starts no check until the screen has been reported on.
     */
    private boolean screenOn;
    private BackendService backendService;
    private Handler taskHandler;
    private int configRetryCount;
    private NetworkMonitor networkMonitor;
    private VideoPlayerCacheManager playerCacheManager;
    /**
     * Rebuilt on each refreshUpdates pass so that one server request is made per category.
     */
    private HashMap<Integer, ArrayList<String>> programIdsByCategory = new HashMap<>();
    /**
     * Rebuilt on each pass and keyed by programId; if two bookmarks share an id, the later one
     * wins. mergeServerBookmarks renames and removes entries, and computeUpdates looks videos up
     * here.
     */
    private HashMap<String, Bookmark> bookmarksById = new HashMap<>();
    private MetroManager metroManager;
    private CloudStoreManager cloudStoreManager;

    /**
     * Only stores the collaborators; no listener is registered and nothing is scheduled until
     * start.
     */
    public VideoManager(BackendService backendService, NetworkMonitor networkMonitor,
                        MetroManager metroManager, CloudStoreManager cloudStoreManager,
                        VideoPlayerCacheManager playerCacheManager) {
        this.backendService = backendService;
        this.networkMonitor = networkMonitor;
        this.metroManager = metroManager;
        this.cloudStoreManager = cloudStoreManager;
        this.playerCacheManager = playerCacheManager;
    }

    @Override
    public final void start() {
        super.start();
        // Registered here and removed in stop, so network and screen callbacks only arrive
        // between the two.
        this.networkMonitor.addListener(this);
        // Only on devices where this check holds does a check start here; other devices wait for
        // the screen and network callbacks to call checkUpdate.
        if (AbsMediaPlayer.isWeboxDevice()) {
            checkUpdate();
        }
        // With false, each cache takes its local load path. Network fetches happen later:
        // categories in the message 1 pass, configurations and constants in message 3.
        updateCategories(false);
        updateConfigurations(false);
        updateConstants(false);
    }

    @Override
    public final void stop() {
        // Removing the listener stops callbacks from restarting checks. The check-update thread
        // itself is quit only in releaseHandlers.
        super.stop();
        this.networkMonitor.removeListener(this);
    }

    /**
     * BookmarkDb calls this once the bundle built in refreshUpdates has been written. Empty
     * bundles and bundles without an UpdateResult are ignored. A push goes out only when the top
     * activity's class name lacks the package prefix tested below. Chase updates take precedence:
     * when both flags are set, only the chase-drama notification is sent.
     */
    @Override
    public final void onResult(BookmarkBundle bundle) {
        if (bundle != null && bundle.bookmarks != null && bundle.bookmarks.size() > 0
                && bundle.extra instanceof UpdateResult) {
            UpdateResult result = (UpdateResult) bundle.extra;
            String currentActivity = getTopActivityName(this.backendService);
            if (!currentActivity.contains("com.alvilin")) {
                LogUtil.info("VideoManager", "push video record update when app is not in foreground!");
                new PushMessageHandler(this.backendService).pushForProgram(bundle);
            }
            if (result.chaseUpdated) {
                LogUtil.info("VideoManager", "has chase drama update !!!!!!!");
                notifyChaseDrama(true);
            } else if (result.historyUpdated) {
                LogUtil.info("VideoManager", "has history update !!!!!!!");
                notifyChaseDrama(false);
            }
        }
    }

    /**
     * Returns the class name of the top activity of the most recent task. It returns "" for a null
     * context, an empty task list or any exception, so the caller's contains test never receives
     * null.
     */
    private static String getTopActivityName(Context context) {
        String topActivityName;
        if (context == null) {
            topActivityName = "";
        } else {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfoList = activityManager.getRunningTasks(1);
            if (runningTaskInfoList.size() > 0) {
                try {
                    topActivityName = runningTaskInfoList.get(0).topActivity.getClassName();
                } catch (Exception e) {
                    e.printStackTrace();
                    topActivityName = "";
                }
            } else {
                topActivityName = "";
            }
        }
        return topActivityName;
    }

    @Override
    public final void onNetworkStateChanged(boolean isAvailable) {
        LogUtil.verbose("VideoManager", "&&&&&&&&&&& onNetworkStateChanged: " + isAvailable);
        if (this.networkReady != isAvailable) {
            this.networkReady = isAvailable;
            this.networkChangeCount++;
            if (this.networkReady) {
                if (this.networkChangeCount <= 6 && this.screenOn) {
                    checkUpdate();
                }
            } else {
                if (this.checkUpdateHandler != null) {
                    this.checkUpdateHandler.removeMessages(1);
                }
                cancelMessage(3);
                cancelMessage(4);
            }
        }
    }

    @Override
    public final void onScreenStateChanged(boolean isOn) {
        LogUtil.verbose("VideoManager", "&&&&&&&&&&&&&&&&&&& onScreenStateChanged: " + isOn);
        if (this.screenOn != isOn) {
            this.screenOn = isOn;
            if (this.screenOn) {
                this.networkChangeCount = 0;
                if (this.networkReady) {
                    checkUpdate();
                }
            } else {
                if (this.checkUpdateHandler != null) {
                    this.checkUpdateHandler.removeMessages(1);
                }
                cancelMessage(3);
                cancelMessage(4);
            }
        }
    }

    @Override
    protected final void createHandlers() {
        if (this.taskHandler == null) {
            HandlerThread handlerThread = new HandlerThread("Video_Task_Thread");
            handlerThread.start();
            this.taskHandler = new VideoTaskHandler(handlerThread.getLooper());
        }
    }

    @Override
    protected final void releaseHandlers() {
        if (this.taskHandler != null) {
            this.taskHandler.removeCallbacksAndMessages(null);
            Looper looper = this.taskHandler.getLooper();
            if (looper != Looper.getMainLooper()) {
                looper.quit();
            }
        }
        if (this.checkUpdateHandler != null) {
            this.checkUpdateHandler.removeCallbacksAndMessages(null);
            this.checkUpdateHandler.getLooper().quit();
        }
    }

    @Override
    protected final Handler getHandler() {
        if (this.taskHandler == null) {
            createHandlers();
        }
        return this.taskHandler;
    }

    @Override
    protected final String getTag() {
        return "VideoManager";
    }

    @Override
    protected final String getMessageName(int msg) {
        switch (msg) {
            case 1:
                return "MSG_CHECK_UPDATE";
            case 2:
                return "MSG_GET_VIDEO_CONFIG";
            case 3:
                return "MSG_CHECK_CONFIGURATIONS";
            case 4:
                return "MSG_CHECK_PROGRAM_CACHE";
            default:
                return "MSG_UNKNOWN";
        }
    }

    public final void setCurrentPlayingId(String id) {
        this.currentPlayingId = id;
    }

    /**
     * Only a forced request does anything. Resetting the counter gives up to three attempts, the
     * first after the long timeout and each retry 3000 ms later. Example: failures raise the count
     * to 1 and 2 with a retry each time, and at 3 the handler gives up.
     */
    public final void requestVideoConfig(boolean force) {
        if (force) {
            this.configRetryCount = 0;
            scheduleMessage(2, BackendService.getLongTimeout());
        }
    }

    /**
     * Starts all three periodic chains: the update check at once, the configuration check after
     * the medium timeout, and the hot-program cache after 90000 ms. Each handler reschedules
     * itself after it runs.
     */
    public final void checkUpdate() {
        LogUtil.info("VideoManager", "msg check update #############################");
        scheduleCheckUpdate(0);
        scheduleMessage(3, BackendService.getMediumTimeout());
        BackendService.getMediumTimeout();
        scheduleMessage(4, 90000);
    }

    /**
     * true fetches from the server, and false takes the cache's load path.
     */
    private void updateCategories(boolean fromNet) {
        if (fromNet) {
            CategoryCache.getInstance().fetchFromNet(this.backendService);
        } else {
            CategoryCache.getInstance().loadCategories(this.backendService);
        }
    }

    private void updateConfigurations(boolean fromNet) {
        if (fromNet) {
            ConfigurationsCache.getInstance().fetchFromNet(this.backendService);
        } else {
            ConfigurationsCache.getInstance().loadFromFile(this.backendService);
        }
    }

    private void updateConstants(boolean fromNet) {
        if (fromNet) {
            ConstantsCache.getInstance().fetchFromNet(this.backendService);
        } else {
            ConstantsCache.getInstance().loadFromFile(this.backendService);
        }
    }

    /**
     * The same action and bundle go both to the service's notification manager and to the
     * broadcast, and is_chase_drama tells chase updates apart from history updates. CloudRecovery
     * is then told that the database changed.
     */
    private void notifyChaseDrama(boolean isUpdated) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_chase_drama", isUpdated);
        bundle.putBoolean("state", true);
        this.backendService.getNotificationManager().notify("doule.intent.action.CHASE_DRAMA_NOTIFICATION", bundle);
        NotificationDispatcher.broadcastFromServer(this.backendService, "doule.intent.action.CHASE_DRAMA_NOTIFICATION", bundle);
        CloudRecovery.notifyDatabaseChanged(this.backendService);
    }

    /**
     * Removing any pending message 1 before sending keeps at most one check queued, so calling
     * checkUpdate repeatedly does not stack passes.
     */
    private void scheduleCheckUpdate(int delayMillis) {
        if (this.checkUpdateHandler == null) {
            HandlerThread handlerThread = new HandlerThread("check_update_thread");
            handlerThread.start();
            this.checkUpdateHandler = new Handler(handlerThread.getLooper()) {
                @Override
                public final void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            LogUtil.verbose("VideoManager", "handle MSG_CHECK_UPDATE");
                            // The chain ends here without rescheduling; only checkUpdate restarts
                            // it.
                            if (!VideoManager.this.networkReady) {
                                LogUtil.verbose("VideoManager", "network is not ready, do nothing.");
                                break;
                            } else {
                                // With metro callbacks present, both the update pass and a network
                                // category fetch run. Without them, the pass runs only on matching
                                // devices or when the live video settings allow it. Otherwise
                                // nothing runs, but the check is still rescheduled.
                                if (VideoManager.this.metroManager.hasCallbacks()) {
                                    LogUtil.verbose("VideoManager", "start check if video updated");
                                    VideoManager.this.refreshUpdates();
                                    LogUtil.verbose("VideoManager", "end check if video updated");
                                    VideoManager.this.updateCategories(true);
                                } else if (AbsMediaPlayer.isWeboxDevice() || PushMessageHandler.isAllowedByLiveVideoSettings(VideoManager.this.backendService)) {
                                    LogUtil.verbose("VideoManager", "check update without metro callback");
                                    VideoManager.this.refreshUpdates();
                                }
                                // The next pass follows after the refresh interval. refreshUpdates
                                // catches its own exceptions, so a failed pass does not break this
                                // loop.
                                VideoManager.this.scheduleCheckUpdate(BackendService.getRefreshInterval());
                                break;
                            }
                    }
                }
            };
        }
        LogUtil.info("VideoManager", "handle message :" + getMessageName(1) + " delay:" + delayMillis);
        this.checkUpdateHandler.removeMessages(1);
        this.checkUpdateHandler.sendEmptyMessageDelayed(1, delayMillis);
    }

    /**
     * A bookmark qualifies when it was watched far enough OR long enough, is not already locked
     * (isRecommend 0), and has isLike 1. Example: duration 3600 with likeFilterProgress 80 needs
     * lastPosition >= 2880. The product is computed before dividing by 100.
     */
    private boolean applyLikeRule(Bookmark history, long updateTime) {
        boolean validPosition = false;
        // A duration of 0 or less never passes on position, so such a bookmark can qualify only
        // through cumulative play time.
        if (history.duration > 0 && history.lastPosition >= history.duration * AppSettings.likeFilterProgress / 100) {
            validPosition = true;
        }
        boolean validPlayTime = history.cumulativePlayTime >= AppSettings.likeFilterCumulativePlayerTime;
        boolean validRefScore = history.isRecommend == 0;
        boolean validContentType = history.isLike == 1;
        LogUtil.launchVerbose("VideoManager",
                "isPlayPosition : " + validPosition + "; isNotRecommend = "
                        + validRefScore + "; isLike = " + validContentType + " history.lastPosition : "
                        + history.lastPosition + "; history.duration : "
                        + history.duration + "; Settings.LIKE_FILTER_PROGRESS = "
                        + AppSettings.likeFilterProgress + "; history.cumulativePlayerTime = "
                        + history.cumulativePlayTime + "; Settings.LIKE_FILTER_CUMULATIVE_PLAYER_TIME = "
                        + AppSettings.likeFilterCumulativePlayerTime);
        if ((validPosition || validPlayTime) && validRefScore && validContentType) {
            // Setting isRecommend to 1 means the same bookmark cannot pass this rule again.
            history.isRecommend = 1;
            history.updateTime = SystemUtil.getServerTimeMillis();
            // Keeps posWeight strictly above updateTime. Example: updateTime 1000 and
            // posWeight 900 gives posWeight 1001.
            if (history.posWeight < updateTime) {
                history.posWeight = 1 + updateTime;
            }
            // Reported as a guess_you_like event, because isSeriesUpdate is false.
            reportUpdate(history, false);
            return true;
        }
        return false;
    }

    /**
     * Any exception, such as one failed category request, is printed, and the rest of this pass is
     * skipped; the stored bookmarks are then left as they were.
     */
    private void refreshUpdates() {
        try {
            BookmarkDb bookmarkDb = BookmarkDb.getInstance(this.backendService);
            List<Bookmark> dbBookmarks = bookmarkDb.getFavoriteBookmarks();
            // Both maps are cleared so that bookmarks removed since the last pass do not linger.
            this.programIdsByCategory.clear();
            this.bookmarksById.clear();
            for (Bookmark bookmark : dbBookmarks) {
                // Program ids are grouped by categoryId, which is passed to getProgramsByIds as
                // the category id.
                if (this.programIdsByCategory.containsKey(bookmark.categoryId)) {
                    ArrayList<String> programIds = this.programIdsByCategory.get(bookmark.categoryId);
                    programIds.add(bookmark.programId);
                } else {
                    ArrayList<String> programIds = new ArrayList<>();
                    programIds.add(bookmark.programId);
                    this.programIdsByCategory.put(bookmark.categoryId, programIds);
                }
                this.bookmarksById.put(bookmark.programId, bookmark);
            }
            VideoHttpApi videoHttpApi = VideoHttpApi.getInstance();
            ItemList<VideoInfo> updatedVideos = new ItemList<>();
            UpdateResult result = new UpdateResult();
            List<Bookmark> unseenBookmarks = new ArrayList<>();
            // One request is made per category, and the results are concatenated into one list.
            for (Integer categoryId : this.programIdsByCategory.keySet()) {
                updatedVideos.addAll(videoHttpApi.getProgramsByIds(categoryId, this.programIdsByCategory.get(categoryId)));
            }
            // Merging must come first: it renames bookmarks to the server's video id and drops
            // duplicates from bookmarksById, and computeUpdates looks bookmarks up by video id.
            mergeServerBookmarks(updatedVideos);
            computeUpdates(updatedVideos, result, unseenBookmarks);
            if (unseenBookmarks.size() > 0) {
                // The bundle carries this manager as its callback and the UpdateResult as its
                // extra, which onResult reads back.
                BookmarkBundle bundle = new BookmarkBundle(unseenBookmarks, this, result);
                bookmarkDb.updateBookmarks(bundle);
            }
            // Runs even when nothing changed; an empty list does nothing.
            recordBookmarks(unseenBookmarks);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void recordBookmarks(List<Bookmark> unseenBookmarks) {
        for (Bookmark bookmark : unseenBookmarks) {
            // Collected bookmarks outside the visible categories go to the chase-drama list. Any
            // bookmark with a positive lastPosition also goes to history.
            if (bookmark.isCollected() && !CategoryCache.getInstance().getVisibleIds(this.backendService).contains(bookmark.categoryId)) {
                this.cloudStoreManager.putBookmark("video_chase_drama", "add", bookmark, false);
            }
            if (bookmark.lastPosition > 0) {
                this.cloudStoreManager.putBookmark("video_history", "add", bookmark, true);
            }
        }
    }

    /**
     * Reconciles local bookmarks with the server's view, where a video may list other site ids in
     * mergedIds as the same program. Example: video A with mergedIds [B, C] and local bookmarks B
     * and C only: B is renamed to A and becomes primary, then C is deleted and, if collected, its
     * collected flag moves to A.
     */
    private void mergeServerBookmarks(List<VideoInfo> networkVideos) {
        BookmarkDb bookmarkDb = BookmarkDb.getInstance(this.backendService);
        List<Integer> visibleCategories = CategoryCache.getInstance().getVisibleIds(this.backendService);
        for (VideoInfo video : networkVideos) {
            Bookmark primaryRecord = null;
            if (this.bookmarksById.containsKey(video.id)) {
                primaryRecord = this.bookmarksById.get(video.id);
                if (primaryRecord != null) {
                    // A status of 0 or less marks the local bookmark invalid. Its alternate site
                    // ids are then not merged.
                    boolean serverValid = video.status > 0;
                    if (!serverValid) {
                        primaryRecord.valid = 0;
                        bookmarkDb.markBookmarkChanged(primaryRecord);
                        continue;
                    }
                    // Restores a bookmark that an earlier pass marked invalid once the server
                    // reports it valid again.
                    if (!primaryRecord.isValid()) {
                        primaryRecord.valid = 1;
                        bookmarkDb.markBookmarkChanged(primaryRecord);
                    }
                }
            }
            if (video.mergedIds != null && !video.mergedIds.isEmpty()) {
                for (String siteId : video.mergedIds) {
                    if (this.bookmarksById.containsKey(siteId)) {
                        Bookmark duplicate = this.bookmarksById.get(siteId);
                        if (primaryRecord != null) {
                            // Skips a merged id that resolves to the primary itself, so the
                            // primary is never deleted as its own duplicate.
                            if (!StringUtil.isEqual(primaryRecord.programId, duplicate.programId)) {
                                this.bookmarksById.remove(siteId);
                                bookmarkDb.deleteBookmark(duplicate.programId);
                                if (!primaryRecord.isCollected() && duplicate.isCollected()) {
                                    primaryRecord.collected = 1;
                                    bookmarkDb.markBookmarkChanged(primaryRecord);
                                    if (visibleCategories.contains(primaryRecord.categoryId)) {
                                        this.cloudStoreManager.putBookmark("video_favorite", "add", primaryRecord, false);
                                    } else {
                                        this.cloudStoreManager.putBookmark("video_chase_drama", "add", primaryRecord, false);
                                    }
                                }
                                // The duplicate's history and favorite or chase entries are
                                // discarded in the cloud store after its row is deleted.
                                recordChange(duplicate, visibleCategories, true);
                            }
                        } else {
                            // With no primary yet, the row stored under the old id is deleted and
                            // its cloud entries are discarded before the id changes. It is then
                            // re-added under the video id and becomes the primary, so any later
                            // duplicates fold into it.
                            bookmarkDb.deleteBookmark(duplicate.programId);
                            recordChange(duplicate, visibleCategories, true);
                            duplicate.programId = video.id;
                            bookmarkDb.markBookmarkChanged(duplicate);
                            this.bookmarksById.remove(siteId);
                            this.bookmarksById.put(duplicate.programId, duplicate);
                            recordChange(duplicate, visibleCategories, false);
                            primaryRecord = duplicate;
                        }
                    }
                }
            }
        }
    }

    /**
     * force selects "discard" instead of "add". Collected bookmarks are sorted into favorite or
     * chase-drama by category visibility, the same split mergeServerBookmarks uses when it carries
     * a collected flag.
     */
    private void recordChange(Bookmark bookmark, List<Integer> visibleCategories, boolean force) {
        String action = force ? "discard" : "add";
        // A lastPosition of -1 means the bookmark has no history entry to record.
        if (bookmark.lastPosition != -1) {
            this.cloudStoreManager.putBookmark("video_history", action, bookmark, true);
        }
        if (bookmark.isCollected()) {
            if (visibleCategories.contains(bookmark.categoryId)) {
                this.cloudStoreManager.putBookmark("video_favorite", action, bookmark, false);
            } else {
                this.cloudStoreManager.putBookmark("video_chase_drama", action, bookmark, false);
            }
        }
    }

    /**
     * Only bookmarks whose stored description differs from the server's info_text are processed.
     * Each one is appended to updatedBookmarks, with its type at the same index in
     * updateResult.updateTypes.
     */
    private void computeUpdates(List<VideoInfo> versions, UpdateResult updateResult, List<Bookmark> updatedBookmarks) {
        List<Integer> visibleCategories = CategoryCache.getInstance().getVisibleIds(this.backendService);
        List<Integer> regularCategories = CategoryCache.getInstance().getRegularIds(this.backendService);
        BookmarkDb bookmarkDb = BookmarkDb.getInstance(this.backendService);
        // Starts at the largest posWeight stored in the database, so every bookmark bumped below
        // ends up above all stored ones.
        long lastModified = bookmarkDb.getMaxPosWeight();
        for (VideoInfo version : versions) {
            Bookmark bookmark = this.bookmarksById.get(version.id);
            String versionLabel = version.infoText;
            if (bookmark != null && !StringUtil.isEqual(versionLabel, bookmark.description)) {
                // 0 means only the description changed, 1 a collected chase update, and 5 a
                // like-rule history update.
                Integer updateType = 0;
                // A notification needs a higher curEpisode than the stored episodesUpdateNum.
                // Bookmarks in visible or regular categories, and the one currently playing, are
                // excluded.
                if (version.curEpisode > bookmark.episodesUpdateNum && !visibleCategories.contains(bookmark.categoryId) && !regularCategories.contains(bookmark.categoryId) && !StringUtil.isEqual(this.currentPlayingId, bookmark.programId)) {
                    if (bookmark.isCollected()) {
                        bookmark.updateTime = SystemUtil.getServerTimeMillis();
                        bookmark.isNew = true;
                        if (bookmark.posWeight < lastModified) {
                            bookmark.posWeight = 1 + lastModified;
                        }
                        updateResult.chaseUpdated = true;
                        updateType = 1;
                        // The player cache receives a new Bookmark built from this one.
                        if (this.playerCacheManager != null)
                            this.playerCacheManager.addBookmark(new Bookmark(bookmark));
                        reportUpdate(bookmark, true);
                        LogUtil.info("VideoManager", "is fav data update#########");
                    } else if (applyLikeRule(bookmark, lastModified)) {
                        updateResult.historyUpdated = true;
                        updateType = 5;
                        if (this.playerCacheManager != null)
                            this.playerCacheManager.addBookmark(new Bookmark(bookmark));
                    }
                }
                // lastModified ratchets upward through the loop, so later bookmarks get a larger
                // posWeight. Example: with a start of 1000, the first two updates get 1001 and
                // 1002.
                if (lastModified <= bookmark.posWeight) {
                    lastModified = bookmark.posWeight;
                }
                // Stored values are refreshed for every changed bookmark, even unflagged ones. The
                // next pass then compares against the server's latest episode and text and does
                // not notify again for the same change.
                bookmark.episodesUpdateNum = version.curEpisode;
                bookmark.description = versionLabel;
                updatedBookmarks.add(bookmark);
                updateResult.updateTypes.add(updateType);
            }
        }
    }

    /**
     * Builds a session event for one flagged bookmark. Example: programId p1 at server time 1000
     * gives session_id p11000. Any Throwable is swallowed, so reporting never aborts the update
     * pass.
     */
    private void reportUpdate(Bookmark bookmark, boolean isSeriesUpdate) {
        try {
            if (this.backendService != null && bookmark != null) {
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("session_id", bookmark.programId + SystemUtil.getServerTimeMillis());
                data.put("session_type", "video_update");
                data.put("device_id", AccountApi.getDeviceId(this.backendService));
                data.put("program_id", bookmark.programId);
                data.put("model", Build.MODEL);
                data.put("program_title", bookmark.title);
                data.put("update_type", (isSeriesUpdate) ? "chase_drama" : "guess_you_like");
                data.put("is_phone", (SystemUtil.isPhoneAvailable(this.backendService) ? 1 : 0));
                data.put("time_stamp", SystemUtil.getServerTimeMillis());
                this.backendService.postSessionEvent(data);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Collects the outcome of one pass. updateTypes runs parallel to the bookmark list that
     * computeUpdates fills.
     */
    public final class UpdateResult {
        public boolean chaseUpdated;
        public boolean historyUpdated;
        public List<Integer> updateTypes = new ArrayList<>();

        public UpdateResult() {
        }
    }

    /**
     * Message 2 retries the config request. Message 3 refreshes constants and configurations from
     * the network when metro callbacks exist, then repeats at the configurations interval. Message
     * 4 loads hot programs that are not yet pre-cached.
     */
    final class VideoTaskHandler extends BackendHandler {
        public VideoTaskHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 2:
                    LogUtil.verbose("VideoManager", "handle MSG_GET_VIDEO_CONFIG");
                    if (!ConfigApi.updateConfig(VideoManager.this.backendService)) {
                        VideoManager.this.configRetryCount++;
                        if (VideoManager.this.configRetryCount < 3) {
                            VideoManager.this.scheduleMessage(2, 3000);
                            return;
                        }
                        LogUtil.info("VideoManager", "get video config params failed..");
                        return;
                    }
                    LogUtil.info("VideoManager", "get video config params success.");
                    return;
                case 3:
                    LogUtil.verbose("VideoManager", "handle MSG_CHECK_CONFIGURATIONS");
                    LogUtil.verbose("VideoManager", "checkUpdateConfigurations ------");
                    if (!VideoManager.this.networkReady) {
                        LogUtil.verbose("VideoManager", "network is not ready, do nothing.");
                        return;
                    }
                    if (VideoManager.this.metroManager.hasCallbacks()) {
                        VideoManager.this.updateConstants(true);
                        VideoManager.this.updateConfigurations(true);
                    }
                    // Rescheduled even without metro callbacks, so the check keeps polling until
                    // the network drops.
                    VideoManager.this.scheduleMessage(3, BackendService.getConfigurationsCheckInterval());
                    return;
                case 4:
                    if (!VideoManager.this.networkReady) {
                        LogUtil.verbose("VideoManager", "network is not ready, do nothing.");
                        return;
                    }
                    if (VideoManager.this.playerCacheManager != null) {
                        VideoPlayerCacheManager playerCacheManager = VideoManager.this.playerCacheManager;
                        // Without an app context, no loading happens, but the message is still
                        // rescheduled below.
                        if (Launcher.appContext != null) {
                            LogUtil.info("VideoManager", "updateHotProgramCache------");
                            List<VideoPlayerCacheData> cacheList = BookmarkDb.getInstance(Launcher.appContext).getCacheList();
                            // Returns null when the request fails, in which case this round loads
                            // nothing.
                            ItemList<Tag> hotProgramCacheList = VideoManager.fetchHotPrograms();
                            if (hotProgramCacheList != null) {
                                LogUtil.info("VideoManager", "hotProgramCacheList size = " + hotProgramCacheList.size());
                                for (Tag cache : hotProgramCacheList) {
                                    boolean found = false;
                                    // A hot program counts as cached when both the program id
                                    // and the pre-cache episode match an existing cache entry.
                                    Iterator<VideoPlayerCacheData> it = cacheList.iterator();
                                    while (true) {
                                        if (!it.hasNext()) {
                                            break;
                                        }
                                        VideoPlayerCacheData video = it.next();
                                        // episodesIndex is turned into a string so it can be
                                        // compared with the string preCacheEpisode, so 3 matches
                                        // "3".
                                        if (StringUtil.isEqual(video.programId, cache.programId) && StringUtil.isEqual(String.valueOf(video.episodesIndex), cache.preCacheEpisode)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        LogUtil.info("VideoManager", "addLoadProgramInfoData id : " + cache.programId + "; cache.category_id = " + cache.categoryId);
                                        Bookmark bookmark = new Bookmark();
                                        bookmark.programId = cache.programId;
                                        bookmark.categoryId = cache.categoryId;
                                        // Uncached programs are queued for loading, with the
                                        // pre-cache episode parsed as the episode index.
                                        playerCacheManager.loadProgramInfo(bookmark, Integer.parseInt(cache.preCacheEpisode));
                                    }
                                }
                            }
                        }
                    }
                    VideoManager.this.scheduleMessage(4, VideoPlayerCacheManager.WEBOX_CACHE_UPDATE_HOT_PROGRAM_TIME);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Returns null only on ApiException or IOException; any other exception propagates to the
     * caller.
     */
    private static ItemList<Tag> fetchHotPrograms() {
        VideoHttpApi api = VideoHttpApi.getInstance();
        try {
            return api.getPreCaches();
        } catch (ApiException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return null;
    }
}
