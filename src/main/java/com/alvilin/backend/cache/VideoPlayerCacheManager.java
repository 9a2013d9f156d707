/*
 * Pre-caches video episodes on the device. Loaded programs become cache records in
 * VideoRecordManager, and downloadNext picks a record not already in flight. It makes room on
 * /media/, parses the record's playlist on a PlaylistParseThread, and hands the first URL to
 * DownloadServer through MSG_START_DOWNLOAD. DownloadServer callbacks are posted back as messages
 * to one handler thread, so the two in-flight maps, the running-task count and the cache state are
 * changed mostly from that thread. Completion stores the measured size and time and schedules the
 * next download. The handler must be created before addCacheData, removeCacheData or any download
 * callback, because those send through mHandler directly.
 */
package com.alvilin.backend.cache;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alvilin.backend.BackendService;
import com.alvilin.backend.BaseManager;
import com.alvilin.common.api.impl.types.Category;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.SourceGroup;
import com.alvilin.common.api.impl.types.Sources;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.cache.CategoryCache;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.entity.livevideo.VideoPlayerCacheData;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.livevideo.support.LiveVideoUtils;
import com.alvilin.livevideo.support.PlaylistParseThread;
import com.alvilin.livevideo.support.ProgramLoader;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.mediacenter.server.DownloadServer;
import com.alvilin.plugincenter.livevideo.videoplayer.PlayerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the three callback interfaces so ProgramLoader, PlaylistParseThread and
 * DownloadServer report back to this one instance, which turns each report into a handler message
 * or a direct state change.
 */
public final class VideoPlayerCacheManager extends BaseManager implements ProgramLoader.LoadCallback,
PlaylistParseThread.ParseCallback, DownloadServer.OnMediaCachingCallback {
    
    private static final String TAG = "VideoPlayerCacheManager";

    /**
     * Message codes handled by CacheHandler; getMessageName maps each one back to its name for
     * logging.
     */
    static final int MSG_ADD_PROGRAM = 0x3001;
    static final int MSG_ADD_CACHE_DATA = 0x3002;
    static final int MSG_REMOVE_CACHE_DATA = 0x3003;

    /**
     * Download lifecycle codes: next pick, start after parsing, completion, pause, resume, error
     * and full clear.
     */
    static final int MSG_DOWNLOAD_NEXT = 0x3004;
    static final int MSG_START_DOWNLOAD = 0x3005;
    static final int MSG_DOWNLOAD_COMPLETE = 0x3006;
    static final int MSG_DOWNLOAD_PAUSE = 0x3007;
    static final int MSG_DOWNLOAD_RESUME = 0x3008;
    static final int MSG_DOWNLOAD_ERROR = 0x3009;
    static final int MSG_CLEAR_ALL_CACHE =  0x300a;

    /**
     * Runs ensureAvailableSpace on the cache thread instead of on the caller's thread.
     */
    static final int MSG_CLEAR_CACHE = 0x4001;


    /**
     * Created by createHandlers on its own HandlerThread; several senders below use the field
     * without going through getHandler, so it must already exist when they run.
     */
    private Handler mHandler;
    private BackendService backendService;
    /**
     * Persistent store of cache records, keyed by program id and episode index.
     */
    private VideoRecordManager cacheDatabase;

    private DownloadServer downloadServer;
    /**
     * Loaded programs waiting to become cache records; every access synchronizes on the list
     * itself, because onProgramLoaded fills it and addProgramListCacheData drains it.
     */
    private List<ProgramInfo> cacheProgramList = new ArrayList<ProgramInfo>();
    /**
     * Entries already handed to DownloadServer, keyed by makeCacheId, e.g. "42_6"; clearing,
     * pausing, resuming and error handling all look entries up here by that id.
     */
    private Map<String, VideoPlayerCacheData> mCurrentDownloadDataMap = new HashMap<String, VideoPlayerCacheData>();
    /**
     * Entries picked by downloadNext whose playlist is still being parsed; MSG_START_DOWNLOAD
     * moves an entry from here into the current map, and getDownloadableData checks both maps so
     * no entry is picked twice.
     */
    private Map<String, VideoPlayerCacheData> mPreCacheDataMap = new HashMap<String, VideoPlayerCacheData>();

    /**
     * Tunables overwritten by loadConfig; the size and thread count also set the free-space
     * reserve in isSpaceInsufficient, which compares them with megabyte values.
     */
    public static int WEBOX_CACHE_SIZE = 100;
    /**
     * Percentage of the total /media/ space the cache may use; isSpaceInsufficient divides it by
     * 100.
     */
    public static int WEBOX_CACHE_UESR_SPACE = 75;
    public static int WEBOX_CACHE_MAX_THREAD_NUMBER = 1;
    
    public static int WEBOX_CACHE_IDLE_TIME = 180;
    public static int WEBOX_CACHE_IDLE_NETWORK_SPEED = 102400;
    public static int WEBOX_CACHE_UPDATE_HOT_PROGRAM_TIME = 1800000;

    // mbyte
    public static int WEBOX_CACHE_MIN_SPACE = 300;

    /**
     * Expiry ages in milliseconds used by ensureAvailableSpace: 86400000 is 24 hours after
     * updateTime, 604800000 is 7 days after doneTime.
     */
    public static long WEBOX_CACHE_DELETED_AFTER_VIEWING_TIME = 86400000;
    public static long WEBOX_CACHE_DELETED_NOT_AFTER_VIEWING_TIME = 604800000;

    public static int WEBOX_CACHE_DELETED_PLAYER_PROGRESS = 80;

    /**
     * Counts entries from parse start until they finish, fail to parse, abort or are cleared;
     * downloadNext refuses new work while it is at WEBOX_CACHE_MAX_THREAD_NUMBER.
     */
    private int mCurrentRunTaskNumber = 0;
    /**
     * 0 idle, 1 downloading, 2 paused, as read by isDownloading and isPause.
     */
    private int mCacheState = 0;
    /**
     * Pause requested through setPausePreCaching; it blocks startDownloadCache and downloadNext,
     * and makes onPlaylistParsed drop a finished parse.
     */
    private boolean mIsPausePreCaching = false;

    /**
     * Each key missing from the JSON keeps the current value through the optInt and optLong
     * defaults. A parse failure only prints the stack trace and leaves any values assigned before
     * it in place.
     */
    public void loadConfig() {
        String configInfo = AppSettings.weboxCacheConfig;
        try {
            if (!StringUtil.isBlank(configInfo)) {
                JSONObject configObject = new JSONObject(configInfo);
                WEBOX_CACHE_UESR_SPACE = configObject.optInt("webox_cache_user_space", WEBOX_CACHE_UESR_SPACE);
                WEBOX_CACHE_SIZE = configObject.optInt("webox_cache_file_size", WEBOX_CACHE_SIZE);
                WEBOX_CACHE_MAX_THREAD_NUMBER = configObject.optInt("webox_cache_max_thread_number",
                        WEBOX_CACHE_MAX_THREAD_NUMBER);
                WEBOX_CACHE_IDLE_TIME = configObject.optInt("webox_cache_idle_time", WEBOX_CACHE_IDLE_TIME);
                WEBOX_CACHE_IDLE_NETWORK_SPEED = configObject.optInt("webox_cache_idle_network_speed",
                        WEBOX_CACHE_IDLE_NETWORK_SPEED);
                WEBOX_CACHE_UPDATE_HOT_PROGRAM_TIME = configObject.optInt("webox_cache_update_hot_program_time",
                        WEBOX_CACHE_UPDATE_HOT_PROGRAM_TIME);
                WEBOX_CACHE_MIN_SPACE = configObject.optInt("webox_cache_min_space", WEBOX_CACHE_MIN_SPACE);
                WEBOX_CACHE_DELETED_AFTER_VIEWING_TIME = configObject.optLong(
                        "webox_cache_deleted_after_viewing_time", WEBOX_CACHE_DELETED_AFTER_VIEWING_TIME);
                WEBOX_CACHE_DELETED_NOT_AFTER_VIEWING_TIME = configObject.optLong(
                        "webox_cache_deleted_not_after_viewing_time", WEBOX_CACHE_DELETED_NOT_AFTER_VIEWING_TIME);
                WEBOX_CACHE_DELETED_PLAYER_PROGRESS = configObject.optInt("webox_cache_deleted_player_progress",
                        WEBOX_CACHE_DELETED_PLAYER_PROGRESS);
                LogUtil.i(TAG,
                        "WEBOX_CACHE_SIZE = " + WEBOX_CACHE_SIZE + "; WEBOX_CACHE_UESR_SPACE = "
                                + WEBOX_CACHE_UESR_SPACE + "; WEBOX_CACHE_IDLE_TIME = " + WEBOX_CACHE_IDLE_TIME
                                + "; WEBOX_CACHE_IDLE_NETWORK_SPEED = " + WEBOX_CACHE_IDLE_NETWORK_SPEED
                                + "; WEBOX_CACHE_UPDATE_HOT_PROGRAM_TIME = " + WEBOX_CACHE_UPDATE_HOT_PROGRAM_TIME
                                + "; WEBOX_CACHE_MAX_THREAD_NUMBER = " + WEBOX_CACHE_MAX_THREAD_NUMBER
                                + "; WEBOX_CACHE_DELETED_AFTER_VIEWING_TIME = "
                                + WEBOX_CACHE_DELETED_AFTER_VIEWING_TIME
                                + "; WEBOX_CACHE_DELETED_NOT_AFTER_VIEWING_TIME = "
                                + WEBOX_CACHE_DELETED_NOT_AFTER_VIEWING_TIME + "; WEBOX_CACHE_DELETED_PLAYER_PROGRESS = "+ WEBOX_CACHE_DELETED_PLAYER_PROGRESS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtil.i(TAG, "checkDataBase----");
        List<VideoPlayerCacheData> dataList = cacheDatabase.getPlayerCacheList();
        // With no records in the database, files in either cache directory belong to no entry, so
        // both trees are deleted.
        if (dataList.size() == 0) {
            LogUtil.i(TAG, "deleteVideoPlayerCacheFilePath");
            FileUtil.deleteRecursivelyByPath("/media/VideoplayerCache/");
            FileUtil.deleteRecursivelyByPath("/media/VideoplayerCacheTemp/");
        }
    }

    public boolean isOpen() {
        // Caching counts as enabled only on a device that passes the device check and when the
        // launcher setting reads 0.
        return AbsMediaPlayer.isWeboxDevice() && LauncherSettings.getOpenPreparatoryCaching(backendService) == 0;
    }

    public boolean isPausePreCaching() {
        return mIsPausePreCaching;
    }

    /**
     * Registers as the caching callback right away; the handler and its thread are not created
     * here, only in createHandlers or getHandler.
     */
    public VideoPlayerCacheManager(BackendService service, VideoRecordManager recordManager) {
        super();
        backendService = service;
        cacheDatabase = recordManager;
        downloadServer = DownloadServer.getInstance();
        downloadServer.setOnMediaCachingCallback(this);

    }

    @Override
    public void start() {
        super.start();
        // The download server is created only after the base start has run, and stop mirrors this
        // order.
        downloadServer.create();
    }

    @Override
    public void stop() {
        super.stop();
        downloadServer.stop();
    }

    /**
     * Idempotent; a dedicated thread keeps database and file work off the callers' threads.
     */
    @Override
    protected void createHandlers() {
        if (mHandler == null) {
            HandlerThread videoplayerCacheHandlerThread = new HandlerThread("Videoplayer_cache_Thread");
            videoplayerCacheHandlerThread.start();
            mHandler = new CacheHandler(videoplayerCacheHandlerThread.getLooper());
        }
    }

    @Override
    protected void releaseHandlers() {
        // Drops every pending message and callback before quitting the looper; a main-thread
        // looper is never quit.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            Looper looper = mHandler.getLooper();
            if (looper != Looper.getMainLooper()) {
                looper.quit();
            }
        }
    }

    @Override
    protected Handler getHandler() {
        // Creates the handler on first use, so scheduleMessage callers need no separate setup.
        if (mHandler == null) {
            createHandlers();
        }
        return mHandler;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getMessageName(int msg) {
        // Codes not listed here are logged as "MSG_NULL".
        String name = "MSG_NULL";
        switch (msg) {
            case MSG_ADD_PROGRAM:
                name = "MSG_ADD_PROGRAM";
                break;
            case MSG_ADD_CACHE_DATA:
                name = "MSG_ADD_CACHE_DATA";
                break;
            case MSG_REMOVE_CACHE_DATA:
                name = "MSG_REMOVE_CACHE_DATA";
                break;
            case MSG_DOWNLOAD_NEXT:
                name = "MSG_DOWNLOAD_NEXT";
                break;
            case MSG_START_DOWNLOAD:
                name = "MSG_START_DOWNLOAD";
                break;
            case MSG_DOWNLOAD_COMPLETE:
                name = "MSG_DOWNLOAD_COMPLETE";
                break;
            case MSG_DOWNLOAD_PAUSE:
                name = "MSG_DOWNLOAD_PAUSE";
                break;
            case MSG_DOWNLOAD_RESUME:
                name = "MSG_DOWNLOAD_RESUME";
                break;
            case MSG_DOWNLOAD_ERROR:
                name = "MSG_DOWNLOAD_ERROR";
                break;
            case MSG_CLEAR_ALL_CACHE:
                name = "MSG_CLEAR_ALL_CACHE";
                break;
            case MSG_CLEAR_CACHE:
                name = "MSG_CLEAR_CACHE";
                break;
        }
        return name;
    }

    /**
     * Dispatches each message on the cache thread after the base handling; cases that carry an
     * object ignore a message whose obj is null.
     */
    final class CacheHandler extends BackendHandler {

        public CacheHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_ADD_PROGRAM:
                    // Converts every program queued so far in one batch.
                    addProgramListCacheData();
                    break;
                case MSG_ADD_CACHE_DATA:
                    if (msg.obj != null) {
                        cacheDatabase.insertPlayerCache((VideoPlayerCacheData) msg.obj);
                    }
                    break;
                case MSG_REMOVE_CACHE_DATA:
                    if (msg.obj != null) {
                        VideoPlayerCacheData cacheData = (VideoPlayerCacheData) msg.obj;
                        clearCacheForId(cacheData.programId, cacheData.episodesIndex);
                    }
                    break;
                case MSG_DOWNLOAD_NEXT:
                    downloadNext();
                    break;
                // Stamps startTime and persists it, then moves the id from the pre-cache map to
                // the current map. The server is started last, so the entry is already in
                // mCurrentDownloadDataMap when onDownloadError or onEmptySpace look it up by id.
                case MSG_START_DOWNLOAD:
                    if (msg.obj != null) {
                        VideoPlayerCacheData cacheData = (VideoPlayerCacheData) msg.obj;
                        cacheData.startTime = SystemUtil.getServerTimeMillis();
                        cacheDatabase.updatePlayerCache(cacheData);
                        String id = makeCacheId(cacheData.programId, cacheData.episodesIndex);
                        LogUtil.i(TAG, "start---- id " + id);
                        mCurrentDownloadDataMap.put(id, cacheData);
                        mPreCacheDataMap.remove(id);
                        downloadServer.start(id, cacheData.providerPlayerUrl, cacheData.storePath,
                                WEBOX_CACHE_SIZE);
                    }
                    break;
                // Type is 0 when reported through onCompleted and 1 through onDownloadFinish; it
                // is stored as the record's downloadState.
                case MSG_DOWNLOAD_COMPLETE:
                    if (msg.obj != null) {
                        DownloadResult returnData = (DownloadResult) msg.obj;
                        completeDownloadService(returnData.downloadId, returnData.type);
                    }
                    break;
                case MSG_DOWNLOAD_PAUSE:
                    pause();
                    break;
                case MSG_DOWNLOAD_RESUME:
                    resume();
                    break;
                case MSG_DOWNLOAD_ERROR:
                    if (msg.obj != null) {
                        onDownloadError((String) msg.obj);
                    }
                    break;
                case MSG_CLEAR_ALL_CACHE:
                    clearAllCache();
                    break;
                case MSG_CLEAR_CACHE:
                    ensureAvailableSpace();
                    break;
            }
        }

    }

    /**
     * Pairs a loaded program with the bookmark whose load produced it, for later conversion by
     * createCacheDataForProgram.
     */
    final class ProgramInfo {
        public VideoInfo program;
        public Bookmark oldRecord;

        public ProgramInfo(VideoInfo program, Bookmark oldRecord) {
            this.program = program;
            this.oldRecord = oldRecord;
        }
    }

    /**
     * fileSize is carried along, but completeDownloadService measures the directory on disk
     * instead of using it.
     */
    final class DownloadResult {
        public String downloadId;
        public float fileSize;
        public int type;

        public DownloadResult(String id, float size, int type) {
            downloadId = id;
            this.fileSize = size;
            this.type = type;
        }
    }

    public void addBookmark(Bookmark oldRecord) {
        // -1 means no assigned episode, so the bookmark decides which episode is cached.
        loadProgramInfo(oldRecord, -1);
    }

    /**
     * oldRecord must be non-null because its programId is logged first. The loader is only
     * constructed here with this instance as callback, and its result comes back through
     * onProgramLoaded.
     */
    public void loadProgramInfo(Bookmark oldRecord, int assignCacheEpisode) {
        LogUtil.i(TAG, "addLoadProgramInfoData------ id = " + oldRecord.programId);
        if (!isOpen()) {
            LogUtil.i(TAG, "no open...");
            return;
        }

        new ProgramLoader(oldRecord, assignCacheEpisode, this);
    }

    @Override
    public void onProgramLoaded(VideoInfo result, Bookmark oldRecord) {
        LogUtil.i(TAG, "onProgramInfoLoadComplete-----");
        if (result == null) {
            LogUtil.i(TAG, "addProgramInfoData : result is null");
            return;
        }
        LogUtil.i(TAG, "addProgramInfoData-----");
        synchronized (cacheProgramList) {
            cacheProgramList.add(new ProgramInfo(result, oldRecord));
            scheduleMessage(MSG_ADD_PROGRAM, 2000);
        }
    }

    /**
     * Holds the queue lock for the whole batch, so no program is added between conversion and
     * clear. All new records go to the database in one insert call.
     */
    private void addProgramListCacheData() {
        LogUtil.i(TAG, "addProgramListCacheData-------");
        synchronized (cacheProgramList) {
            List<ProgramInfo> programList = cacheProgramList;
            List<VideoPlayerCacheData> dataList = new ArrayList<VideoPlayerCacheData>();
            LogUtil.i(TAG, "addProgramListCacheData : mCacheProgramList.size() = " + cacheProgramList.size());
            for (ProgramInfo singleProgram : programList) {
                dataList.add(createCacheDataForProgram(singleProgram.program, singleProgram.oldRecord));
            }

            cacheProgramList.clear();
            if (dataList.size() > 0) {
                cacheDatabase.insertPlayerCacheList(dataList);
            }
        }

    }

    /**
     * Returns null for a null program, an unknown category, or a cacheType other than 1, 2 or 3.
     */
    private VideoPlayerCacheData createCacheDataForProgram(VideoInfo program, Bookmark oldRecord) {
        VideoPlayerCacheData cacheData = null;

        if (program == null) {
            LogUtil.i(TAG, "load program info result is null");
            return null;
        }

        // The same category lookup is repeated inside both builders, which rely on this null check
        // having passed.
        Category category = CategoryCache.getInstance()
                .get(backendService, program.categoryId);
        if (category == null) {
            LogUtil.i(TAG, "setData : category is null");
            return null;
        }

        // cacheType 1 缓存下一集，2、3 缓存最新剧集
        switch (category.cacheType) {
            case 1:
                cacheData = getNextEpisodeCacheData(backendService, program, oldRecord);
                break;
            case 2:
            case 3:
                cacheData = createNewEpisodeCacheData(backendService, program);
                break;
            default:
                break;
        }
        if (cacheData == null) {
            LogUtil.i(TAG, "program2CacheData : cacheData is null----------- category.cacheType = "
                    + category.cacheType);
            return null;
        }

        return cacheData;
    }

    /**
     * Database lookup only; in-memory download state is not consulted.
     */
    public VideoPlayerCacheData getCacheData(String id, int episodeIndex) {
        return cacheDatabase.getPlayerCache(id, episodeIndex);
    }

    public void updateCacheData(VideoPlayerCacheData cacheData) {
        cacheDatabase.updatePlayerCache(cacheData);
    }

    /**
     * Posts the insert to the cache thread; a null record is ignored there.
     */
    public void addCacheData(VideoPlayerCacheData cacheData) {
        Message msg = SystemUtil.obtainMessage(MSG_ADD_CACHE_DATA, cacheData, 0);
        mHandler.sendMessage(msg);
    }

    /**
     * Posts removal to the cache thread, where it becomes clearCacheForId by program id and
     * episode; a null record is ignored, which covers onEmptySpace passing a missing record.
     */
    public void removeCacheData(VideoPlayerCacheData cacheData) {
        Message msg = SystemUtil.obtainMessage(MSG_REMOVE_CACHE_DATA, cacheData, 0);
        mHandler.sendMessage(msg);
    }

    /**
     * An entry that is downloading is stopped at the server, removed from the map, and frees its
     * task slot. Otherwise the database record supplies the data. Either way the record is deleted
     * and its store directory removed; with no record at all nothing happens.
     */
    public void clearCacheForId(String id, int episodeIndex) {
        String programId = makeCacheId(id, episodeIndex);
        LogUtil.i(TAG, "clearCacheFormId programId = " + programId);
        VideoPlayerCacheData temp = null;
        if (mCurrentDownloadDataMap.containsKey(programId)) {
            temp = mCurrentDownloadDataMap.get(programId);
            downloadServer.clear(programId);
            mCurrentDownloadDataMap.remove(programId);
            mCurrentRunTaskNumber--;
        }

        if (temp == null) {
            temp = cacheDatabase.getPlayerCache(id, episodeIndex);
            if (temp == null) {
                LogUtil.i(TAG, "clearCacheFormId : database not " + id + " data");
                return;
            }
        }

        cacheDatabase.removePlayerCache(temp);
        FileUtil.deleteRecursivelyByPath(temp.storePath);
    }

    /**
     * Needs at least one parse method that supports pre-caching. An assigned episode wins with
     * priority 2; otherwise the bookmark decides with priority 1. Returns null when there is
     * neither, when the next episode is not yet out, or when no sorted group has that episode
     * number.
     */
    private VideoPlayerCacheData getNextEpisodeCacheData(Context context, VideoInfo program,
            Bookmark singleProgram) {

        LogUtil.i(TAG, "getNextEpisodeCacheData -----");
        if (program == null) {
            LogUtil.i(TAG, "getNextEpisode : program is null");
            return null;
        }

        if (!anySupportsPrecache(program.allParseMethods)) {
            LogUtil.i(TAG, program.title + " do not support precache");
            return null;
        }

        int nextEpisodesNum = 0;
        int priority = 0;

        // episodesOrderDirection 1 tells sortedProviders which ordering to use; the category is
        // non-null here because createCacheDataForProgram checked the same id first.
        boolean episodesOrderDirection = CategoryCache.getInstance()
                .get(context, program.categoryId).episodesOrderDirection == 1;

        List<SourceGroup> episodes = LiveVideoUtils.sortedProviders(program, episodesOrderDirection);

        // The assigned episode is used as given, without checking it against curEpisode.
        if (program.assignCacheEpisode != -1) {
            nextEpisodesNum = program.assignCacheEpisode;
            priority = 2;
            LogUtil.i(TAG, "program.assign_cache_episode : " + program.assignCacheEpisode);
        } else if (singleProgram == null) {
            LogUtil.i(TAG, "oldRecord is null id + " + program.id);
            return null;
        } else {
            priority = 1;
            // A lastPosition of -1 means no play history, so episodesUpdateNum is used instead of
            // episodeCount. In both cases the next episode must exist: episodeCount 5 with
            // updateEpisodesNum 8 caches episode 6, and 8 with 8 caches nothing.
            if (singleProgram.lastPosition == -1) {
                LogUtil.i(TAG, "not player history. oldRecord.episodesUpdateNum = " + singleProgram.episodesUpdateNum
                        + "; program.curEpisode = " + program.curEpisode);
                if (singleProgram.episodesUpdateNum >= program.curEpisode) {
                    LogUtil.i(TAG, "episodesUpdateNum is not valid.");
                    return null;
                }
                nextEpisodesNum = singleProgram.episodesUpdateNum + 1;
            } else {
                LogUtil.i(TAG, "oldRecord.episodeNum : " + singleProgram.episodeCount + "; program.episodesUpdateNum : "
                        + program.curEpisode);
                if (singleProgram.episodeCount >= program.curEpisode) {
                    LogUtil.i(TAG,
                            "episodeNum = updateEpisodesNum");
                    return null;
                }
                nextEpisodesNum = singleProgram.episodeCount + 1;
            }
        }

        LogUtil.i(TAG, "nextEpisode : " + nextEpisodesNum);

        // Linear search by episode number; the first group with that number is used.
        for (SourceGroup tempProvider : episodes) {
            if (tempProvider.episode == nextEpisodesNum) {
                return createCacheData(program.id, tempProvider, priority);
            }
        }

        LogUtil.i(TAG, "all episode not nextEpisode : " + nextEpisodesNum);

        return null;
    }

    /**
     * Builds a record with priority 3 and downloadType 2, stored under the temporary cache root.
     * clearAllCache keeps priority 3 records, so entries made here survive a full clear.
     */
    public static VideoPlayerCacheData getCacheData(String id, int index, Sources singleSource) {
        if (singleSource == null) {
            LogUtil.i(TAG, "getCacheData : source is null");
            return null;
        }

        VideoPlayerCacheData data = new VideoPlayerCacheData();
        data.programId = id;
        data.episodesIndex = index;
        data.providerUrl = singleSource.source;
        data.definition = singleSource.alvilin_definition;
        data.providerSite = singleSource.site;
        data.priority = 3;
        data.parseMethod = singleSource.episode_parse_method;
        // Priority 3 selects the VideoplayerCacheTemp root in getCacheDirPath.
        data.storePath = getCacheDirPath(id, index, 3);
        data.downloadType = 2;
        data.downloadState = 0;

        if (StringUtil.isBlank(data.storePath)) {
            LogUtil.i(TAG, "getCacheData : createVideoPlaerCacheFilePath is null");
            return null;
        }
        LogUtil.i(TAG, "getCacheData : cacheData.storePath : " + data.storePath);

        return data;
    }


    /**
     * episodesIndex is taken from the group's episode. Returns null when no source qualifies or
     * no directory path is produced.
     */
    private static VideoPlayerCacheData createCacheData(String id, SourceGroup episode, int priority) {
        // A null group gives null before any record is built.
        if (episode == null) {
            LogUtil.i(TAG, "getCacheData : cacheEpisode is null");
            return null;
        }
        VideoPlayerCacheData data = new VideoPlayerCacheData();
        data.programId = id;
        data.episodesIndex = episode.episode;

        ItemList<Sources> sources = episode.sources;

        // Picks the first eligible source in list order; a group with no eligible source gives
        // null.
        Sources temp = getHighDefinitionSources(sources);

        if (temp == null) {
            LogUtil.i(TAG, "getCacheData :" + episode.name + " not legal sources");
            return null;
        }

        data.providerUrl = temp.source;
        data.definition = temp.alvilin_definition;
        data.providerSite = temp.site;
        data.priority = priority;
        data.parseMethod = temp.episode_parse_method;
        // Example: id "42", episode 6, priority 1 gives "/media/VideoplayerCache/42_6/".
        data.storePath = getCacheDirPath(id, episode.episode, priority);
        data.downloadState = 0;
        // downloadState 0 marks the record as not yet downloaded; downloadType 1 separates these
        // records from the type 2 records built by getCacheData.
        data.downloadType = 1;

        if (StringUtil.isBlank(data.storePath)) {
            LogUtil.i(TAG, "getCacheData : createVideoPlaerCacheFilePath is null");
            return null;
        }
        LogUtil.i(TAG, "getCacheData : cacheData.storePath : " + data.storePath);

        return data;
    }
    
    private static Sources getHighDefinitionSources(ItemList<Sources> sources) {
        // Despite the name, no definitions are ranked: the first loop only logs, and the second
        // returns the first source that supports pre-caching and is not a Blu-ray definition, so
        // list order decides.
        LogUtil.i(TAG, "getHighDefinitionSources ----");
        for (Sources source : sources) {
            LogUtil.i(TAG, "sources.site " + source.site +"; sources.alvilin_definition " + source.alvilin_definition);
        }
        for (Sources source : sources) {
            LogUtil.i(TAG, "sources.site " + source.site +"; sources.alvilin_definition " + source.alvilin_definition);
            if (source.supportPrecache()) {
                if (!VideoInfo.isBlueRayDefinition(source.alvilin_definition)) {
                    return source;
                }
            }
        }
        return null;
    }

    /**
     * An assigned episode is looked up first with priority 2. If it is missing, the method falls
     * through to the first sorted episode with priority 1, so the order direction decides which
     * episode counts as newest.
     */
    public static VideoPlayerCacheData createNewEpisodeCacheData(Context context, VideoInfo program) {
        LogUtil.i(TAG, "getNewEpisodeCacheData -----");

        if (program == null) {
            LogUtil.i(TAG, "getNewEpisode : program is null");
            return null;
        }
        LogUtil.i(TAG, "cacheNewEpisode title : " + program.title);
    
        if (!anySupportsPrecache(program.allParseMethods)) {
            LogUtil.i(TAG, program.title + " do not support precache");
            return null;
        }

        boolean episodesOrderDirection = CategoryCache.getInstance()
                .get(context, program.categoryId).episodesOrderDirection == 1;

        List<SourceGroup> episodes = LiveVideoUtils.sortedProviders(program, episodesOrderDirection);

        if (program.assignCacheEpisode != -1) {
            for (SourceGroup tempProvider : episodes) {
                if (tempProvider.episode == program.assignCacheEpisode) {
                    return createCacheData(program.id, tempProvider, 2);
                }
            }
            LogUtil.i(TAG, "episodes not  program.assign_cache_episode = " + program.assignCacheEpisode);
        }

        if (episodes.size() == 0) {
            LogUtil.i(TAG, program.title + " episodes size is 0");
            return null;
        }

        return createCacheData(program.id, episodes.get(0), 1);
    }

    /**
     * True as soon as one method's source type supports pre-caching; an empty list gives false.
     */
    private static boolean anySupportsPrecache(List<Integer> allParseMethods) {
        for (Integer parseMethod : allParseMethods) {
            if (PlayerFactory.getSources(parseMethod.intValue()).supportPrecache()) {
                return true;
            }
        }
        return false;
    }

    public void startDownloadCache() {
        LogUtil.i(TAG, "startDownloadCache----");
        // downloadNext repeats this gate with >=, so a count equal to the maximum is still refused
        // there.
        if (mCurrentRunTaskNumber > WEBOX_CACHE_MAX_THREAD_NUMBER || !isOpen() || mIsPausePreCaching) {
            LogUtil.i(TAG, "current run task number is max number or not webox or not open : mCurrentRunTaskNumber = "
                    + mCurrentRunTaskNumber +"; WEBOX_CACHE_MAX_THREAD_NUMBER = " + WEBOX_CACHE_MAX_THREAD_NUMBER +"; isOpen() = " + isOpen() + "; isPausePreCaching() = " + mIsPausePreCaching);
            return;
        }

        // While paused, a start request resumes the current downloads instead of picking new work.
        if (isPause()) {
            LogUtil.i(TAG, "startDownload resume Cache----");
            scheduleMessage(MSG_DOWNLOAD_RESUME, 0);
        } else {
            LogUtil.i(TAG, "startDownload next Cache----");
            scheduleMessage(MSG_DOWNLOAD_NEXT, 0);
        }
    }

    public boolean isDownloading() {
        return mCacheState == 1;
    }

    private boolean isPause() {
        return mCacheState == 2;
    }

    /**
     * Deletes every record except priority 3 ones, and only the main cache directory, so temp-root
     * files stay. It then stops each current download at the server. When called directly this
     * runs on the caller's thread; requestClearAll routes it through the handler.
     */
    public void clearAllCache() {
        LogUtil.i(TAG, "clearAllCache----");
        List<VideoPlayerCacheData> playerCacheList = cacheDatabase.getPlayerCacheList();
        if (playerCacheList != null) {
            List<VideoPlayerCacheData> removeList = new ArrayList<VideoPlayerCacheData>();
            for (VideoPlayerCacheData singleCacheData : playerCacheList) {
                if (singleCacheData.priority != 3) {
                    removeList.add(singleCacheData);
                }
            }
            cacheDatabase.removePlayerCacheList(removeList);
            FileUtil.deleteRecursivelyByPath("/media/VideoplayerCache/");
        }

        // In-memory download state is reset after the database. Parses still in flight stay
        // counted and release their slot when they finish.
        for (Map.Entry<String, VideoPlayerCacheData> entry : mCurrentDownloadDataMap.entrySet()) {
            String id = entry.getKey();
            downloadServer.clear(id);
            LogUtil.i(TAG, "clear : id = " + id);
        }
        mCurrentRunTaskNumber -= mCurrentDownloadDataMap.size();
        mCurrentDownloadDataMap.clear();
        mCacheState = 0;
        synchronized (cacheProgramList) {
            cacheProgramList.clear();
        }
    }

    /**
     * true pauses the current downloads unless they are already paused. false posts a resume,
     * which either resumes the current downloads or, with none, starts the next pick.
     */
    public void setPausePreCaching(boolean isPause) {
        mIsPausePreCaching = isPause;
        LogUtil.i(TAG, "setIsPausePreCaching : " + isPause);
        if (isPause) {
            pauseDownloadCache();
        } else {
            scheduleMessage(MSG_DOWNLOAD_RESUME, 0);
        }
    }

    public void pauseDownloadCache() {
        // Skips the message when the state is already 2.
        if (!isPause()) {
            scheduleMessage(MSG_DOWNLOAD_PAUSE, 0);
        }
    }

    public void requestClearAll() {
        // Queues a full clear so it runs on the cache thread, in order with pending downloads.
        scheduleMessage(MSG_CLEAR_ALL_CACHE, 0);
    }

    @Override
    public void onPlaylistParsed(List<String> urls, VideoPlayerCacheData cacheData) {
        String id = makeCacheId(cacheData.programId, cacheData.episodesIndex);
        LogUtil.i(TAG, "onUrlParseComplete-------------");
        if (urls == null || urls.size() == 0) {
            LogUtil.i(TAG, "onUrlParseComplete : url is null");
            cacheDatabase.removePlayerCache(cacheData);
            --mCurrentRunTaskNumber;
            mPreCacheDataMap.remove(id);
            LogUtil.i(TAG, "mPreCacheDataMap.remove id : " + id);
            FileUtil.deleteRecursivelyByPath(cacheData.storePath);
            return;
        }

        if (mIsPausePreCaching || isPause() || !isOpen()) {
            mPreCacheDataMap.remove(id);
            --mCurrentRunTaskNumber;
            LogUtil.i(TAG, "mPreCacheDataMap.remove id : " + id);
            LogUtil.i(TAG, "onUrlParseComplete return  isPausePreCaching() = " + mIsPausePreCaching
                    +"; isPause() = " + isPause() +"; isOpen() =" + isOpen());
            return;
        }

        // Only the first parsed URL is downloaded.
        cacheData.providerPlayerUrl = urls.get(0);
        sendStartDownload(cacheData);
    }

    /**
     * Start is posted rather than run here, so the map moves happen on the cache thread.
     */
    private void sendStartDownload(VideoPlayerCacheData data) {
        Message msg = SystemUtil.obtainMessage(MSG_START_DOWNLOAD, data, 0);
        mHandler.sendMessage(msg);
    }

    private void sendDownloadComplete(String id, float fileSize, int type) {
        Message msg = SystemUtil.obtainMessage(MSG_DOWNLOAD_COMPLETE, new DownloadResult(id, fileSize, type), 0);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onEmptySpace(String id, float param) {
        LogUtil.i(TAG, "onEmptySpace id = " + id + "; var = " + param);
        String[] parts = id.split("_");
        if (parts.length != 2) {
            LogUtil.i(TAG, "id wrong format : " + id);
            return;
        }
        String programId = parts[0];
        int episodeIndex = Integer.valueOf(parts[1]);
        boolean isExistsCachingFile = false;
        VideoPlayerCacheData data = cacheDatabase.getPlayerCache(programId, episodeIndex);
        LogUtil.i(TAG, "isExistsCachingFile id = " + (data != null ? data.programId : null));
        if (data != null && !StringUtil.isBlank(data.storePath)) {
            LogUtil.i(TAG, "data.storePath = " + data.storePath);
            File file = new File(data.storePath);
            LogUtil.i(TAG, "file = "+file +": file.exists() = " + file.exists());
            isExistsCachingFile = file.exists();
        }
        // If the record is gone or its directory no longer exists, the entry is dropped and the
        // server cleared without trying to free space.
        if (!isExistsCachingFile) {
            removeCacheData(data);
            downloadServer.clear(id);
            return;
        }
        // Expired or oldest entries are evicted first; only if that still leaves too little space
        // is the current download itself removed.
        if (!ensureAvailableSpace()) {
            removeCacheData(mCurrentDownloadDataMap.get(id));
            downloadServer.clear(id);
        }
    }

    /**
     * Example: ("42", 6) gives "42_6", which onEmptySpace and completeDownloadService split back
     * into program id and episode.
     */
    private static String makeCacheId(String id, int episodeIndex) {
        return id + "_" + episodeIndex;
    }

    /**
     * The server task is always cleared first. A retry reposts the start for the same entry, which
     * stays in the current map and keeps its slot; otherwise the entry is removed through the
     * handler. An id not in the current map only clears the server.
     */
    public void onDownloadError(String id) {
        LogUtil.i(TAG, "error ---");
        VideoPlayerCacheData data = mCurrentDownloadDataMap.get(id);
        downloadServer.clear(id);
        if (data != null) {
            if (data.shouldRetry()) {
                LogUtil.i(TAG, "onError --- onStartDownload");
                sendStartDownload(data);
            } else {
                LogUtil.i(TAG, "onError --- removeVideoPlayerCacheData");
                removeCacheData(data);
            }
        }

    }

    @Override
    public void onError(String id) {
        Message msg = SystemUtil.obtainMessage(MSG_DOWNLOAD_ERROR, id, 0);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onFileType(String id, float fileType) {
        LogUtil.i(TAG, "onFileType id : " + id + "; var = " + fileType);
    }

    @Override
    public void onCompleted(String id, float fileSize) {
        sendDownloadComplete(id, fileSize, 0);
    }

    /**
     * The record's size is measured on disk with getFileSizeMb. Even when the id is malformed or
     * the record is gone, the entry is removed, the server cleared, the slot freed, and the next
     * pick scheduled 3000 ms later.
     */
    private void completeDownloadService(String id, int type) {
        LogUtil.i(TAG, "onDownloadComplete----");
        String[] parts = id.split("_");
        if (parts.length != 2) {
            LogUtil.i(TAG, "id wrong format : " + id);
        } else {
            String programId = parts[0];
            int episodeIndex = Integer.valueOf(parts[1]);
            VideoPlayerCacheData cacheData = cacheDatabase.getPlayerCache(programId, episodeIndex);
            if (cacheData != null) {
                cacheData.fileSize = (float) FileUtil.getFileSizeMb(cacheData.storePath);
                cacheData.doneTime = SystemUtil.getServerTimeMillis();
                cacheData.downloadState = type;
                cacheDatabase.updatePlayerCache(cacheData);
                LogUtil.i(TAG, "save database");
            } else {
                LogUtil.i(TAG, "data is null, not save database");
            }
        }

        mCurrentDownloadDataMap.remove(id);
        downloadServer.clear(id);
        mCurrentRunTaskNumber--;

        scheduleMessage(MSG_DOWNLOAD_NEXT, 3000);
    }

    @Override
    public void onBufferingRate(String id, float rate) {
    }

    @Override
    public void onDownloadFinish(String id, float fileSize) {
        LogUtil.i(TAG, "onDownloadFinish id : " + id + "; fileSize = " + fileSize);
        sendDownloadComplete(id, fileSize, 1);
    }

    @Override
    public void onBufferingPercentage(String id, float percentage) {
        LogUtil.i(TAG, "onBufferingPercentage id :" + id + "; percentage :" + percentage);
    }

    /**
     * With nothing in flight, the state is set to 0 first so startDownloadCache takes the
     * MSG_DOWNLOAD_NEXT branch rather than posting another resume.
     */
    private void resume() {
        LogUtil.i(TAG, "resume----");
        if (mCurrentDownloadDataMap.size() == 0) {
            mCacheState = 0;
            LogUtil.i(TAG, "size = 0");
            startDownloadCache();
            return;
        }

        for (Map.Entry<String, VideoPlayerCacheData> entry : mCurrentDownloadDataMap.entrySet()) {
            String id = entry.getKey();
            downloadServer.resume(id);
            LogUtil.i(TAG, "resume : id = " + id);
        }
        mCacheState = 1;
    }

    /**
     * With nothing in flight, the state goes to 0 instead of 2, so a later start picks new work.
     */
    private void pause() {
        LogUtil.i(TAG, "pause----");
        if (mCurrentDownloadDataMap.size() == 0) {
            mCacheState = 0;
            LogUtil.i(TAG, "size = 0");
            return;
        }

        for (Map.Entry<String, VideoPlayerCacheData> entry : mCurrentDownloadDataMap.entrySet()) {
            String id = entry.getKey();
            downloadServer.pause(id);
            LogUtil.i(TAG, "pause : id = " + id);
        }
        mCacheState = 2;
    }

    /**
     * The gate is checked again here because conditions may change after startDownloadCache posted
     * the message. Unfinished records are tried before history records. When nothing is left, the
     * state drops to 0 only if no task is still running.
     */
    private void downloadNext() {

        LogUtil.i(TAG, "downloadNext---");
        synchronized (mPreCacheDataMap) {
            if (mCurrentRunTaskNumber >= WEBOX_CACHE_MAX_THREAD_NUMBER || !isOpen() || mIsPausePreCaching) {
                LogUtil.i(TAG, "current run task number is max number mCurrentRunTaskNumber ; "
                        + mCurrentRunTaskNumber +"; WEBOX_CACHE_MAX_THREAD_NUMBER = " + WEBOX_CACHE_MAX_THREAD_NUMBER
                        +"; isOpen() = " + isOpen() + "; isPausePreCaching() = " + mIsPausePreCaching);
                return;
            }

            LogUtil.i(TAG, "getNextCacheData-------");
            List<VideoPlayerCacheData> playerCacheList;
            playerCacheList = cacheDatabase.getPlayerCacheRecords();
            LogUtil.i(TAG, "not complete size : " + playerCacheList.size());
            VideoPlayerCacheData cacheData = getDownloadableData(playerCacheList);
            if (cacheData == null) {
                playerCacheList = cacheDatabase.getPlayerCacheHistory();
                LogUtil.i(TAG, "not start size : " + playerCacheList.size());
                cacheData = getDownloadableData(playerCacheList);
            }

            if (cacheData == null) {
                LogUtil.i(TAG, "not need cache program");
                if (mCurrentRunTaskNumber == 0) {
                    mCacheState = 0;
                }
                return;
            }

            
            // Space is made before the entry is registered, so a failed check leaves no trace in
            // the maps.
            if (!ensureAvailableSpace()) {
                LogUtil.i(TAG, "not available space");
                return;
            }

            
            String id = makeCacheId(cacheData.programId, cacheData.episodesIndex);
            // Registered before the parse starts, so getDownloadableData skips this entry while
            // the parse runs.
            mPreCacheDataMap.put(id, cacheData);
            LogUtil.i(TAG, "mPreCacheDataMap.put id : " + id);

            String path = cacheData.storePath;
            File file = new File(path);
            // A store directory missing from disk, for example after clearAllCache deleted the
            // root, is recreated through getCacheDirPath.
            if (!file.exists() || StringUtil.isBlank(cacheData.storePath)) {
                cacheData.storePath = getCacheDirPath(cacheData.programId, cacheData.episodesIndex,
                        cacheData.priority);
            }

            LogUtil.launchVerbose(TAG,
                    "downloadNext : cacheData.storePath : " + cacheData.storePath + "; provider_url : "
                            + cacheData.providerUrl);
            LogUtil.i(TAG, "cacheData.parseMethod : " + cacheData.parseMethod);

            // 只有解析方式为 -1 或 0 的数据才能预缓存
            if (cacheData.parseMethod != -1
                    && cacheData.parseMethod != 0) {
                LogUtil.i(TAG, "not parse method-----");
                cacheDatabase.removePlayerCache(cacheData);
                mPreCacheDataMap.remove(id);
                LogUtil.i(TAG, "mPreCacheDataMap.remove id : " + id);
                FileUtil.deleteRecursivelyByPath(cacheData.storePath);
                return;
            }
            (new PlaylistParseThread(cacheData, this)).start();
            mCurrentRunTaskNumber++;
            mCacheState = 1;
        }
    }

    /**
     * Returns the first record, in list order, that is in neither the current nor the pre-cache
     * map; an empty list or all-busy list gives null.
     */
    private VideoPlayerCacheData getDownloadableData(List<VideoPlayerCacheData> playerCacheList) {
        boolean isContainsForDownload;
        boolean isContainsForPreCache;
        synchronized (mCurrentDownloadDataMap) {
            for (VideoPlayerCacheData singleCacheData : playerCacheList) {
                String id = makeCacheId(singleCacheData.programId, singleCacheData.episodesIndex);

                isContainsForDownload = mCurrentDownloadDataMap.containsKey(id);
                isContainsForPreCache = mPreCacheDataMap.containsKey(id);
                if (!isContainsForDownload && !isContainsForPreCache) {
                    return singleCacheData;
                }
                LogUtil.i(TAG, "mCurrentDownloadDataMap = " + isContainsForDownload + "; isContainsForPreCache = "
                        + isContainsForPreCache + "; id : " + id);

            }
        }
        return null;
    }


    /**
     * Creates the root and the entry directory when missing, and returns the path even when mkdirs
     * fails. Example: ("42", 6, 3) gives "/media/VideoplayerCacheTemp/42_6/".
     */
    public static String getCacheDirPath(String id, int index, int priority) {
        String cacheRootDir = "/media/VideoplayerCache/";

        if (priority == 3) {
            cacheRootDir = "/media/VideoplayerCacheTemp/";
        }

        File rootFile = new File(cacheRootDir);
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }

        String path = cacheRootDir + id + "_" + index + "/";
        File dirFile = new File(path);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        return path;
    }

    /**
     * Runs two passes and returns whether space is then sufficient. The first drops every record
     * expired by age. The second, only if space is still short, evicts records in their natural
     * sort order until enough is free. Negative sizes count as 0. All dropped records leave the
     * database in one call at the end.
     */
    public boolean ensureAvailableSpace() {

        LogUtil.i(TAG, "isAvailableSpaceClearCache--------");
        boolean isTimeoutAfterViewing = false;
        boolean isTimeoutNotAfterViewing = false;
        List<VideoPlayerCacheData> cacheDatas = cacheDatabase.getPlayerCacheList();
        // With no records, only real free space and the reserve decide, so the result can still be
        // false.
        if (cacheDatas == null || cacheDatas.size() == 0) {
            LogUtil.i(TAG, "clearCache cacheDataList is null or size is 0");
            return !isSpaceInsufficient(0);
        }

        VideoPlayerCacheData data;
        float sum = 0;
        int i = 0, size = cacheDatas.size();
        float sizeForDeleteTotal = 0;
        List<VideoPlayerCacheData> deleteCacheList = new ArrayList<VideoPlayerCacheData>();
        // Indices are added at the front, so they come out in descending order. Removing 3 before
        // 1 keeps index 1 pointing at the same element.
        LinkedList<Integer> removeList = new LinkedList<Integer>();
        for (i = 0; i < size; ++i) {
            data = cacheDatas.get(i);
            sum += data.fileSize > 0 ? data.fileSize : 0;
            isTimeoutAfterViewing = false;
            isTimeoutNotAfterViewing = false;
            // Expired when the record is more than WEBOX_CACHE_DELETED_AFTER_VIEWING_TIME past a
            // positive updateTime, 24 hours by default.
            if (data.updateTime > 0
                    && SystemUtil.getServerTimeMillis() > data.updateTime
                    + WEBOX_CACHE_DELETED_AFTER_VIEWING_TIME) {
                isTimeoutAfterViewing = true;
            }

            // Or when it is more than WEBOX_CACHE_DELETED_NOT_AFTER_VIEWING_TIME past a positive
            // doneTime, 7 days by default.
            if (data.doneTime > 0
                    && SystemUtil.getServerTimeMillis() > data.doneTime
                    + WEBOX_CACHE_DELETED_NOT_AFTER_VIEWING_TIME) {
                isTimeoutNotAfterViewing = true;
            }
            LogUtil.i(TAG, "isTimeoutAfterViewing : " + isTimeoutAfterViewing +"; isTimeoutNotAfterViewing : " + isTimeoutNotAfterViewing 
                    +"; data.updateTime : " + data.updateTime +"; data.doneTime : " + data.doneTime + "; System.currentTimeMillis() : "+ SystemUtil.getServerTimeMillis());
            if (isTimeoutAfterViewing || isTimeoutNotAfterViewing) {
                deleteCacheList.add(data);
                sizeForDeleteTotal += data.fileSize > 0 ? data.fileSize : 0;
                removeList.addFirst(i);
                LogUtil.i(TAG,
                        "clearCache isTimeoutAfterViewing = " + isTimeoutAfterViewing
                        +"; isTimeoutNotAfterViewing = " + isTimeoutNotAfterViewing
                        +"; id : " + data.programId +" episode : " + data.episodesIndex);
            }
        }

        // x is an int, so remove(int) deletes by position rather than by equal element.
        for (int x : removeList) {
            cacheDatas.remove(x);
        }

        removeList.clear();

        for (VideoPlayerCacheData singleCache : deleteCacheList) {
            FileUtil.deleteRecursivelyByPath(singleCache.storePath);
        }

        if (isSpaceInsufficient(sum - sizeForDeleteTotal)) {
            // Sorting uses VideoPlayerCacheData's own compareTo, so that ordering decides which
            // records are evicted first.
            Collections.sort(cacheDatas);

            size = cacheDatas.size();
            for (i = 0; i < size && isSpaceInsufficient(sum - sizeForDeleteTotal); ++i) {
                data = cacheDatas.get(i);
                LogUtil.i(TAG, "clearCache getdata i = " + i + "; id = " + data.programId + "; data.doneTime = " + data.doneTime);
                // A record with no size and a negative doneTime stops eviction altogether, even if
                // later records could be freed.
                if (data.fileSize <= 0 && data.doneTime < 0) {
                    break;
                }
                
                FileUtil.deleteRecursivelyByPath(data.storePath);
                LogUtil.i(TAG, "deleteDirsAndFiles -- data.storePath = " + data.storePath);
                sizeForDeleteTotal += data.fileSize > 0 ? data.fileSize : 0;
                deleteCacheList.add(data);
                LogUtil.i(TAG, "clearCache isNotEnoughSurplusSpace id = " + data.programId);
            }
        }

        // Expired and evicted records are deleted from the database together, after their files.
        cacheDatabase.removePlayerCacheList(deleteCacheList);
        return !isSpaceInsufficient(sum - sizeForDeleteTotal);
    }


    /*
     * 分配空间的剩余或实际可用空间小于最小剩余空间时返回true
     */
    private static boolean isSpaceInsufficient(float cachedSizeMb) {

        LogUtil.i(TAG, "getCacheAssignSpace CacheTotalSpace() : " + FileUtil.getTotalSize("/media/"));
        // Total /media/ size is divided by 1024 twice to compare with megabyte sizes. Example:
        // 32768 MB total at 75 percent assigns 24576 MB; with 24400 MB cached, the surplus is 176
        // MB.
        float assignSpace = FileUtil.getTotalSize("/media/") * WEBOX_CACHE_UESR_SPACE / 100 / 1024 / 1024;
        float surplusSpace = assignSpace - cachedSizeMb;

        float realSpace = FileUtil.getAvailableSize("/media/") / 1024 / 1024;
        // The reserve is the larger of two in-flight file sizes per thread and
        // WEBOX_CACHE_MIN_SPACE. With 1 thread and size 100, that is max(200, 300) = 300, so a 176
        // MB surplus is insufficient.
        int tempSize = WEBOX_CACHE_MAX_THREAD_NUMBER * WEBOX_CACHE_SIZE * 2 > WEBOX_CACHE_MIN_SPACE ? WEBOX_CACHE_MAX_THREAD_NUMBER * WEBOX_CACHE_SIZE * 2 : WEBOX_CACHE_MIN_SPACE;

        LogUtil.i(TAG, "assignSpace : " + assignSpace 
                +"; surplusSpace = " + surplusSpace
                +"; minSurplusSpace = " + tempSize
                + "; realSurplusSpace = " + realSpace);

        if (surplusSpace < tempSize || realSpace < tempSize) {
            return true;
        }

        return false;
    }

    @Override
    public void onTimeOut(String id) {
        // A timeout follows the same path as a download error, including the retry check.
        LogUtil.i(TAG, "onTimeOut id : " + id);
        onError(id);
    }

    /**
     * 删除查询到的最早缓存
     */
    public boolean deleteNextCacheProgram(VideoPlayerCacheData data) {
        LogUtil.i(TAG, "deleteNextCacheProgram------");
        boolean isSuccess = true;
        // The database picks which record to drop relative to data; false only when it finds none,
        // otherwise the record is cleared like any single entry.
        VideoPlayerCacheData earliestData = cacheDatabase.queryPlayerCache(data);
        if (earliestData == null) {
            LogUtil.i(TAG, "earliestData is null");
            isSuccess = false;
            return isSuccess;
        }
        clearCacheForId(earliestData.programId, earliestData.episodesIndex);
        LogUtil.i(TAG, "deleteNextCacheProgram done.... filesize = " + earliestData.fileSize);

        return isSuccess;
    }
    
}
