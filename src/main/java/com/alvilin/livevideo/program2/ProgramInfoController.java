/*
 * Loads one program's details, its episode list in pages and its recommendations for a program
 * screen, merges the pages into a single VideoInfo, and reports each stage to one ResponseListener
 * and through sticky broadcasts. The constructor reads the program and category ids from the
 * launching Intent. bindService or loadHistoryData attaches the backend service and the bookmark,
 * and a load method issues requests whose responses come back through onResult, which routes them
 * by request type. The first page received fixes the page count and requests the rest, while the
 * bookmark is either read from the service or built from the first episode. notifiedProgramInfo,
 * historyData and pages are shared across these paths, so movie info may go out from a response
 * handler or later from loadHistoryData, whichever finds the service and all pages present.
 * release detaches the listener and cancels requests still pending.
 */
package com.alvilin.livevideo.program2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alvilin.api.ProgramRequests;
import com.alvilin.a.http.HttpRequest2;
import com.alvilin.a.http.HttpResponse2;
import com.alvilin.a.http.ResultCallback;
import com.alvilin.backend.IBackendService;
import com.alvilin.backend.cache.VideoPlayerCacheManager;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.api.impl.parser.BaseParser;
import com.alvilin.common.api.impl.parser.ListParser;
import com.alvilin.common.api.impl.parser.ProgramParser;
import com.alvilin.common.api.impl.types.Category;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.SourceGroup;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.api.impl.types.VideoItem;
import com.alvilin.common.cache.CategoryCache;
import com.alvilin.common.cache.ConfigurationsCache;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.entity.livevideo.VideoPlayerCacheData;
import com.alvilin.common.notification.PushMessageHandler;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.datacenter.statistic.umeng.FunnelStatistics;
import com.alvilin.livevideo.ArtistProgramActivity;
import com.alvilin.livevideo.VideoActivity;
import com.alvilin.livevideo.support.LiveVideoUtils;
import com.alvilin.livevideo.support.TimedObjectCache;
import com.alvilin.mediacenter.player.AbsMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class ProgramInfoController implements ResultCallback {
    /**
     * Both page constants are 0: the index of the first page, and the lowest index isPagesLoaded
     * accepts.
     */
    private static final int PAGE_NO_PROGRAM_ONLY = 0;
    private static final int PAGE_NO_PROGRAM = 0;
    /**
     * Message codes handed to ResponseListener: onNotifyData gets a VideoInfo for 1, the Bookmark
     * for 2, an ItemList for 3 and a list of SourceGroup for 4, while 5 is only ever sent as an
     * error.
     */
    private static final int MSG_NOTIFY_MOVIE_INFO = 1;
    private static final int MSG_NOTIFY_HISTORY_INFO = 2;
    private static final int MSG_NOTIFY_RECOMEND = 3;
    private static final int MSG_NOTIFY_EPISODES = 4;
    private static final int MSG_NOTIFY_ERROR = 5;

    /**
     * Request type codes. The paged loaders pass theirs to ProgramRequests.loadProgramPage, and
     * onResult switches on the type handed back; soap drama and cartoon responses share one
     * handler.
     */
    private static final int REQUEST_SOAP_DRAMA = 1;
    private static final int REQUEST_PROGRAM = 2;
    private static final int REQUEST_VARIETY = 3;
    private static final int REQUEST_CARTOON = 4;
    private static final int REQUEST_RECOMMEND = 5;

    /**
     * Compared with HttpResponse2.getCode(); any other code is handled as a failed download.
     */
    private static final int RESPONSE_SUCCESS = 1;

    private static final String TAG = "ProgramInfoController";

    /**
     * The hosting Activity starts VideoActivity and ArtistProgramActivity, supplies the context
     * for caches and statistics, and sends the sticky load broadcasts.
     */
    private Activity activity;
    /**
     * Set by bindService only while still null, but loadHistoryData replaces it unconditionally;
     * several delivery paths wait while it is null.
     */
    private IBackendService service = null;
    /**
     * Shared cache keyed by program id; each accepted page is put back, so it holds the VideoInfo
     * as far as it has been merged.
     */
    private TimedObjectCache programCache;

    /**
     * Holder for the program being shown: episodeIndex carries the category id, url the program
     * id, status the created type, and video the merged VideoInfo once the first response is
     * parsed. The page handlers also synchronize on this object so page merges do not interleave.
     */
    private VideoItem programInfo = new VideoItem();
    /**
     * Bookmark for the program, either read from the service or built by initHistoryData; its
     * episodeIndex is passed as the current episode when the default episode is played.
     */
    private volatile Bookmark historyData = null;
    /**
     * Keeps the check for a missing bookmark and its creation under one lock across
     * loadHistoryData, the sync methods and initHistoryData.
     */
    private Object lock = new Object();
    /**
     * Records per data page; replaced by the configured episodes-per-page value when the
     * constructor gets an Intent, and used to turn episode indexes into page numbers.
     */
    private int pageSize = 100;
    /**
     * Set once movie info or a movie-level error (codes 1 and 5) has been delivered; later errors
     * of those kinds are then suppressed, and several success paths check it before sending movie
     * info.
     */
    private volatile boolean notifiedProgramInfo = false;
    /**
     * Page numbers whose download failed; a later success for the same page does not remove them.
     */
    private List<Integer> failedPages = new ArrayList<Integer>();

    private CategoryCache favoriteManager;
    private boolean hasHistoryData = false;

    /**
     * Category state from CategoryCache for this category id; its isFav goes into the player
     * Intents and into LiveVideoUtils.isSingleSource.
     */
    private Category favoriteState;

    /**
     * Episodes per selection tab; with the default pageSize of 100, a tab's 30 items start in one
     * data page and end in that page or the next.
     */
    private int itemsPerTab = 30;
    /**
     * Selected tab, also derived from the bookmark as episodeIndex / itemsPerTab, so episode 65
     * falls in tab 2.
     */
    private int tabIndex;

    /** 选集起始页码*/
    private int startPageIndex = -1;
    /** 选集结束页码*/
    private volatile int endPageIndex = -1;
    /** 计算出的一屏的起始列表位置*/
    private int startItemIndex = -1;
    /** 计算出的一屏的选集个数*/
    private int tabItemCount = -1;

    /**
     * Number of data pages, fixed by the first page received; isPagesLoaded(pageCount) is the
     * all-pages test.
     */
    private int pageCount;
    /**
     * Total episode count as reported by the first page received.
     */
    private int totalEpisodes;
    /**
     * Received pages by page number; a null slot is a page not yet downloaded.
     */
    private VideoInfo[] pages;

    private ResponseListener listener;

    /**
     * Requests issued and not yet answered; release cancels them and then sets the list to null.
     */
    private List<HttpRequest2> pendingRequests = new ArrayList<HttpRequest2>();

    /**
     * Set from service.isRunning() in bindService for push-triggered opens, and left false when
     * that call throws.
     */
    private boolean noMetroCallback = false;
    /**
     * True when the Intent marks the open as coming from a push notification; gates posting
     * pushMessageParams to the service.
     */
    private boolean triggeredByPush = false;

    /**
     * Keeps reportPlayStatistics from posting more than once per controller.
     */
    private boolean playStatisticsReported = false;

    /**
     * Set when updateHistoryEpisodeIndex matches the bookmark to an episode, after which that
     * search is not run again.
     */
    private boolean historyIndexUpdated = false;
    /**
     * Sticky broadcasts with the load-failed and load-complete actions, built once in the
     * constructor and resent as pages fail or complete.
     */
    private Intent failedBroadcast;
    private Intent completeBroadcast;

    /**
     * Session parameters for a push-triggered open, posted by bindService and again with if_play 1
     * when the default episode is played.
     */
    private HashMap<String, Object> pushMessageParams;

    /**
     * With a null intent only the activity and an empty parameter map are set; programCache and
     * favoriteManager stay null and the page size keeps its default.
     */
    public ProgramInfoController(Activity activity, Intent intent) {
        this.activity = activity;
        this.pushMessageParams = new HashMap<String, Object>();

        if (intent != null) {
            this.programCache = TimedObjectCache.getInstance();
            this.favoriteManager = CategoryCache.getInstance();
            // The category id goes into programInfo.episodeIndex and the program id into
            // programInfo.url; every request and Intent below reads them from there.
            this.programInfo.episodeIndex = intent.getIntExtra("intent.extra.CATEGORY_ID", 0);
            this.programInfo.url = intent.getStringExtra("intent.extra.PROGRAM_ID");
            Bundle bundle = intent.getExtras();
            this.programInfo.status = bundle.getInt("created_type");
            ConfigurationsCache config = ConfigurationsCache.getInstance();
            // getConfiguration is called with the activity before the page size is read from the
            // same instance, so pageSize follows the stored configuration.
            config.getConfiguration(this.activity);
            this.pageSize = config.getEpisodesPerPage();
            this.programInfo.count = this.pageSize;
            this.programInfo.sequence = 0;
            this.programInfo.video = null;

            // Looked up by category id; its isFav is later copied into the player Intents.
            this.favoriteState = this.favoriteManager.get(this.activity, this.programInfo.episodeIndex);

            this.failedBroadcast = new Intent();
            this.failedBroadcast.setAction("doule.intent.action.PROGRAM_INFO_LOAD_FAILED");
            this.completeBroadcast = new Intent();
            this.completeBroadcast.setAction("doule.intent.action.PROGRAM_INFO_LOAD_COMPLETE");
            // if_arrive and if_click are fixed at 1 for any push-triggered open, while if_play
            // starts from the Intent and is set to 1 in playDefaultEpisode.
            if (intent.getBooleanExtra("intent.extra.triggered_by_push_msg_notify", false)) {
                this.triggeredByPush = true;
                this.pushMessageParams.put("session_id", intent.getStringExtra("session_id"));
                this.pushMessageParams.put("device_id", intent.getStringExtra("device_id"));
                this.pushMessageParams.put("session_type", intent.getStringExtra("session_type"));
                this.pushMessageParams.put("if_arrive", 1);
                this.pushMessageParams.put("if_click", 1);
                this.pushMessageParams.put("if_play", intent.getIntExtra("if_play", 0));
                this.pushMessageParams.put("time_stamp", intent.getLongExtra("time_stamp", 0L));
                this.pushMessageParams.put("message_type", intent.getStringExtra("message_type"));
            }

            if (intent.getBooleanExtra("intent.extra.triggered_by_push_msg_guess_like", false)) {
                // Runs PushMessageHandler.allowGuessLikeMessages on its own thread so the
                // constructor does not wait for it.
                new Thread() {
                    @Override
                    public final void run() {
                        PushMessageHandler.allowGuessLikeMessages();
                    }
                }.start();
            }
        }
    }

    public final void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the first non-null service, and a null argument changes nothing. For a push-triggered
     * open, each call probes whether the service is running and posts the push session parameters,
     * swallowing any exception from either call.
     */
    public final void bindService(IBackendService service) {
        if (service != null) {
            if (this.service == null) {
                this.service = service;
            }
            if (this.triggeredByPush){
                if(service!=null){
                    try {
                       // A false result sets noMetroCallback, which the host reads through
                       // isNoMetroCallback; an exception leaves it false.
                       if (service.isRunning()) {
                            LogUtil.verbose(TAG,"program info get hasMetroCallback");
                            noMetroCallback = false;
                       } else {
                            LogUtil.verbose(TAG,"program info NO MetroCallback");
                            noMetroCallback = true;
                       }
                    } catch (Exception e) {
                        noMetroCallback = false;
                        e.printStackTrace();
                    }
                }

                if (this.service == null){
                    LogUtil.error(TAG,"triggerStatisticsForPushMessageEvent service is null");
                }
                else{
                    try {
                        LogUtil.debug(TAG,"triggerStatisticsForPushMessageEvent:"+pushMessageParams);
                        this.service.postSessionEvent(pushMessageParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


        }
    }

    public final boolean isNoMetroCallback(){
        return noMetroCallback;
    }

    /**
     * Negative tab indexes are ignored. The needed data pages come from the tab's item range: if
     * every page up to the end page is present the slice is sent at once, if a page in that range
     * failed an episodes error is sent, and otherwise endPageIndex stays set so a page handler
     * sends the slice when the pages arrive.
     */
    public final void onTabSelected(int tabIndex) {
        LogUtil.info(TAG, "onTabSelected, tabIndex : " + tabIndex);

        if (tabIndex >= 0) {
            this.tabIndex = tabIndex;
            // 根据选集页的条目范围计算需要的起止数据页，每个数据页有 pageSize 条
            startPageIndex = this.tabIndex <= 0 ? 0 : ((this.tabIndex * itemsPerTab + 1) / pageSize);
            // With itemsPerTab 30, pageSize 100 and 250 episodes, tab 3 covers items 90 to 119,
            // giving start page (90 + 1) / 100 = 0 and end page 120 / 100 = 1. Tab 8 is capped at
            // 250 and gives pages 2 to 2. When the capped end is a multiple of the page size one
            // is subtracted, so 300 episodes in tab 9 give 300 / 100 - 1 = 2.
            endPageIndex = this.tabIndex <= 0 ? 0
                    : (((this.tabIndex + 1) * itemsPerTab > totalEpisodes ? totalEpisodes
                            : (this.tabIndex + 1) * itemsPerTab) / pageSize + (((this.tabIndex + 1)
                            * itemsPerTab > totalEpisodes ? totalEpisodes : (this.tabIndex + 1) * itemsPerTab) % pageSize == 0 ? -1
                            : 0));

            LogUtil.info(TAG, "mStartPageIndex: " + startPageIndex);
            LogUtil.info(TAG, "mEndPageIndex: " + endPageIndex);

            // isPagesLoaded checks every page from 0, not only from startPageIndex, so an earlier
            // missing page also holds the slice back.
            if (isPagesLoaded(endPageIndex)) {
                notifyListener(MSG_NOTIFY_EPISODES, buildEpisodeList());
                // Resetting to -1 stops the page handlers from sending this slice a second time.
                this.endPageIndex = -1;
            }
            else if (hasFailedPages()) {
                notifyError(MSG_NOTIFY_EPISODES);
            }
        }
    }

    /**
     * Needs a program id and a parsed VideoInfo, otherwise nothing happens. The player starts at
     * the bookmark's episodeIndex, or 0 without a bookmark, and a push-triggered open posts its
     * session parameters again with if_play set to 1.
     */
    public final void playDefaultEpisode() {
        if ((this.programInfo != null) && (!StringUtil.isBlank(this.programInfo.url)) && (this.programInfo.video != null)) {
            LogUtil.info(TAG, "play default epsidoe, programId : " + this.programInfo.url);
            Intent intent = new Intent(this.activity, VideoActivity.class);
            intent.putExtra("intent.extra.PROGRAM_ID", this.programInfo.url);
            if (this.historyData != null) {
                intent.putExtra("intent.extra.CURRENT", this.historyData.episodeIndex);
            } else {
                intent.putExtra("intent.extra.CURRENT", 0);
            }
            intent.putExtra("intent.extra.is_fav", this.favoriteState.isFav);
            // FLAG_ACTIVITY_SINGLE_TOP reuses a VideoActivity already at the top of the task
            // instead of stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.activity.startActivityForResult(intent, 0);

            reportPlayFunnel();
            if(this.service != null && triggeredByPush){
                this.pushMessageParams.put("if_play", 1);
                try {
                    LogUtil.debug(TAG, "setStatisticsAtPlayPushMessageEvent:"+pushMessageParams);
                    this.service.postSessionEvent(pushMessageParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same preconditions as playDefaultEpisode. When the category id modulo 100 is 3, position is
     * used as the episode index itself; otherwise the tab offset is added, so tab 2 and position 5
     * give 2 * 30 + 5 = 65. No push session event is posted here.
     */
    public final void playVideo(int position) {
        if (this.programInfo != null && !StringUtil.isBlank(this.programInfo.url) && this.programInfo.video != null) {
            int videoIndex = 0;
            if(this.programInfo.episodeIndex % 100 == 3){
                videoIndex = position;
                LogUtil.info(TAG, "play video at position : " + position);
            }
            else {
                videoIndex = this.tabIndex * this.itemsPerTab + position;
                LogUtil.info(TAG, "play video at tab : " + this.tabIndex + ", position :" + position);
            }
            Intent intent = new Intent(this.activity, VideoActivity.class);
            intent.putExtra("intent.extra.PROGRAM_ID", this.programInfo.url);
            intent.putExtra("intent.extra.CURRENT", videoIndex);
            intent.putExtra("intent.extra.is_fav", this.favoriteState.isFav);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.activity.startActivityForResult(intent, 0);

            reportPlayFunnel();
        }
    }

    /**
     * The general play funnel event is always recorded; created type 1 adds the artist-play event
     * and 2 the everyone-watch play event. Exceptions are swallowed so a statistics failure does
     * not reach the caller.
     */
    private void reportPlayFunnel(){
        try {
            String funnelState = "";
            LogUtil.verbose("FunnelStatistics", "ProgramInfoController.play() mProgramInfo.createdType = " + this.programInfo.status);
            String funnelEvent = FunnelStatistics.getFunnelEvent(FunnelStatistics.TYPE_PLAY);
            FunnelStatistics.onEvent(this.activity, funnelEvent);
            if (this.programInfo.status == 1) {
                funnelState = FunnelStatistics.getFunnelEvent(FunnelStatistics.TYPE_CO_EVENT_ARTIST_PLAY);
                FunnelStatistics.onEvent(this.activity, funnelState);
            } else if (this.programInfo.status == 2) {
                funnelState = FunnelStatistics.getFunnelEvent(FunnelStatistics.TYPE_CO_EVENT_EVERYONE_WATCH_PLAY);
                FunnelStatistics.onEvent(this.activity, funnelState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until both a bookmark and a service exist. The target table depends on whether
     * the category id is among the favorite manager's visible ids. Adding updates the bookmark,
     * records it in the table and, when AbsMediaPlayer.isWeboxDevice() is true, may register a
     * player cache entry; removing deletes the favorite record by program id and records a
     * discard. Exceptions are swallowed.
     */
    public final void addOrRemoveBookmark(boolean add) {
        LogUtil.info(TAG, "addOrRemoveBookmark() called!");
        if ((this.historyData != null) && (this.service != null)) {
            // The collected flag is set before either branch, so the bookmark sent to the service
            // in both cases carries the new state.
            this.historyData.collected = (add ? 1 : 0);
            try {
                String tableName = null;
                if (this.favoriteManager.getVisibleIds(this.activity).contains(this.programInfo.episodeIndex)) {
                    tableName = "video_favorite";
                } else {
                    tableName = "video_chase_drama";
                }
                if (add) {
                    LogUtil.info(TAG, "set faved");
                    long currentTime = 0l;
                    try {
                        if (this.service != null) {
                            currentTime = this.service.getTimestamp();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // posWeight is raised to one past the service timestamp when it is older:
                    // 1000 with a timestamp of 5000 becomes 5001. A failed timestamp read keeps
                    // currentTime at 0.
                    if (this.historyData != null && this.historyData.posWeight < currentTime) {
                        this.historyData.posWeight = (currentTime + 1l);
                    }
                    this.service.updateBookmark(this.historyData);
                    this.service.addBookmarkTo(tableName, "add", this.historyData, false);

                    // Cache data is only created when the category state counts as single-source;
                    // otherwise the null branch just logs.
                    if (AbsMediaPlayer.isWeboxDevice()) {
                        VideoPlayerCacheData cacheData = null;
                        if (this.favoriteState != null && LiveVideoUtils.isSingleSource(this.favoriteState.isFav)) {
                            cacheData = VideoPlayerCacheManager.createNewEpisodeCacheData(this.activity, this.programInfo.video);
                        }

                        if (cacheData == null) {
                            LogUtil.error(TAG, "addVideoPlayerCacheData cacheData is null-----------");
                        } else {
                            try {
                                VideoPlayerCacheData model = this.service.getCacheData(cacheData.programId, cacheData.episodesIndex);
                                // With no existing record the new cache entry is added; an
                                // existing record with priority 3 makes the new entry's store path
                                // be deleted instead.
                                if (model == null) {
                                    this.service.addCacheData(cacheData);
                                } else {
                                    LogUtil.info(TAG, "cache data is exists");
                                    if (model.priority == 3) {
                                        FileUtil.deleteRecursivelyByPath(cacheData.storePath);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    LogUtil.info(TAG, "remove from faved");
                    this.service.deleteFavoriteRecord(this.programInfo.url);
                    this.service.addBookmarkTo(tableName, "discard", this.historyData, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs a non-blank type and a non-negative position, and returns early when getArtistList
     * finds no list, which happens for types other than "actors", "director" and "presenter" or
     * before the program is parsed. clearCache drops the program from TimedObjectCache before the
     * artist screen opens.
     */
    public final void openArtistProgramActivity(String artistType, int position, boolean clearCache) {
        LogUtil.info(TAG, "openArtistProgramActivity() called!");
        if (!(StringUtil.isBlank(artistType)) && position >= 0) {
            List<String> artistList = getArtistList(artistType);
            if (artistList == null) {
                LogUtil.info(TAG, "artistList is null");
                return;
            }
            Intent intent = new Intent(this.activity, ArtistProgramActivity.class);
            intent.putExtra("intent.extra.PROGRAM_ID", this.programInfo.url);
            intent.putExtra("intent.extra.CATEGORY_ID", this.programInfo.episodeIndex);
            intent.putExtra("intent.extra.ARTIST_TYPE", artistType);
            // The list is copied into an ArrayList because putStringArrayListExtra takes that
            // type.
            intent.putStringArrayListExtra("intent.extra.ARTIST_LIST", new ArrayList<String>(artistList));
            intent.putExtra("intent.extra.POSITION", position);
            if (clearCache) {
                this.programCache.remove(this.programInfo.url);
            }
            SystemUtil.startActivitySafely(this.activity, intent);
        }
    }

    /**
     * Replaces the bound service, then reads the bookmark under the lock. A found bookmark sets
     * the tab, goes to the listener, and has the program's new and recommend flags cleared. If
     * every page is present and movie info has not gone out, a default bookmark is built when none
     * was found and the movie info is sent.
     */
    public final void loadHistoryData(IBackendService service) {
        LogUtil.info(TAG, "loadHistoryData() called, service: " + service);
        if (service != null) {
            synchronized (this.lock) {
                try {
                    this.service = service;
                    this.historyData = this.service.getBookmark(this.programInfo.url);
                    LogUtil.info(TAG, "mService.queryRecord(mProgramInfo.programId), result is : " + this.historyData);
                    if (this.historyData != null) {
                        this.hasHistoryData = true;
                        this.tabIndex = this.historyData.episodeIndex / this.itemsPerTab;
                        LogUtil.info(TAG, "loadHistoryData, mHistoryData.episodesIndex : " + this.historyData.episodeIndex);
                        notifyListener(MSG_NOTIFY_HISTORY_INFO, this.historyData);
                        service.removeNewFlag(this.programInfo.url);
                        service.removeRecommendFlag(this.programInfo.url);
                    }

                    LogUtil.info(TAG, "mHasNotifyProgramInfo : " + this.notifiedProgramInfo + ", hasDownloadToPage: " + isPagesLoaded(this.pageCount));
                    // isPagesLoaded(pageCount) is true only when every page slot is filled; before
                    // the first response pages is null and it is false.
                    if (!this.notifiedProgramInfo && isPagesLoaded(this.pageCount)) {
                        LogUtil.info(TAG, "all program downloaded, not notify yet. notify >>>>>> ");
                        if (this.historyData == null) {
                            initHistoryData();
                        }
                        notifyListener(ProgramInfoController.MSG_NOTIFY_MOVIE_INFO, this.programInfo.video);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Requests page 0 with the soap drama type. The remaining pages are later requested by
     * handleSoapDramaPage through loadCartoonPage, so they come back typed as cartoon and reach
     * the same handler. A false result or an exception is reported as a movie info error;
     * otherwise the request is tracked for release.
     */
    public final void loadSoapDramaInfo() {
        try {
            LogUtil.info(TAG, "loadSoapDramaInfo(), pageNo : 0 , begin >>>>>>");
            HttpRequest2 httpRequest = new HttpRequest2();
            HashMap<String, Object> params = new HashMap<String, Object>();
            boolean result = ProgramRequests.loadProgramPage(httpRequest, REQUEST_SOAP_DRAMA,
                    this, this.programInfo.episodeIndex, this.programInfo.url, this.pageSize, PAGE_NO_PROGRAM, params);
            LogUtil.info(TAG, "loadSoapDramaInfo() finished, download result : " + result);
            if (!result) {
                notifyError(ProgramInfoController.MSG_NOTIFY_MOVIE_INFO);
            } else {
                addPendingRequest(httpRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(ProgramInfoController.MSG_NOTIFY_MOVIE_INFO);
        }
    }

    /**
     * Requests the whole program in one call, with no page number or size; failure is reported as
     * for the paged loaders.
     */
    public final void loadMovieInfo() {
        try {
            LogUtil.info(TAG, "loadMovieInfo() begin >>>>>>");
            HttpRequest2 httpRequest = new HttpRequest2();
            boolean result = ProgramRequests.loadProgram(httpRequest, this, this.programInfo.episodeIndex, this.programInfo.url);
            LogUtil.info(TAG, "loadMovieInfo() finished, download result : " + result);
            if (!result) {
                notifyError(ProgramInfoController.MSG_NOTIFY_MOVIE_INFO);
            } else {
                addPendingRequest(httpRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(ProgramInfoController.MSG_NOTIFY_MOVIE_INFO);
        }
    }

    /**
     * Starts cartoon loading at page 0; handleSoapDramaPage requests the other pages after the
     * first one arrives.
     */
    public final void loadCartoonInfo() {
        loadCartoonPage(PAGE_NO_PROGRAM);
    }

    /**
     * Shared by the first cartoon request and by the follow-up pages of both soap dramas and
     * cartoons.
     */
    private void loadCartoonPage(int pageNo) {
        try {
            LogUtil.info(TAG, "loadCartoonInfo(), pageNo: " + pageNo + " begin >>>>>>");
            HttpRequest2 httpRequest = new HttpRequest2();
            HashMap<String, Object> params = new HashMap<String, Object>();
            boolean result = ProgramRequests.loadProgramPage(httpRequest, REQUEST_CARTOON, this,
                    this.programInfo.episodeIndex, this.programInfo.url, this.pageSize, pageNo, params);
            LogUtil.info(TAG, "loadCartoonInfo() finished, download result : " + result);
            if (!result) {
                notifyError(ProgramInfoController.MSG_NOTIFY_MOVIE_INFO);
            } else {
                addPendingRequest(httpRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(ProgramInfoController.MSG_NOTIFY_MOVIE_INFO);
        }
    }

    /**
     * Starts variety loading at page 0; handleVarietyPage requests the rest.
     */
    public final void loadVarietyInfo() {
        loadVarietyPage(PAGE_NO_PROGRAM);
    }

    /**
     * Each call issues one variety page request and tracks it for release.
     */
    private void loadVarietyPage(int pageNo) {
        try {
            LogUtil.info(TAG, "loadVarietyInfo(), pageNo: " + pageNo + " begin >>>>>>");
            HttpRequest2 httpRequest = new HttpRequest2();
            HashMap<String, Object> params = new HashMap<String, Object>();
            boolean result = ProgramRequests.loadProgramPage(httpRequest, REQUEST_VARIETY, this,
                    this.programInfo.episodeIndex, this.programInfo.url, this.pageSize, pageNo, params);
            LogUtil.info(TAG, "loadVarietyInfo() finished, download result : " + result);
            if (!result) {
                notifyError(ProgramInfoController.MSG_NOTIFY_MOVIE_INFO);
            } else {
                addPendingRequest(httpRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(ProgramInfoController.MSG_NOTIFY_MOVIE_INFO);
        }
    }

    /**
     * Failures here use the recommend code, which notifyError passes to the listener every time
     * rather than once.
     */
    public final void loadRecommend() {
        try {
            LogUtil.info(TAG, "loadRecommend(), begin >>>>>>");
            HttpRequest2 httpRequest = new HttpRequest2();
            boolean result = ProgramRequests.loadSuggestions(httpRequest, this, this.programInfo.episodeIndex,
                    this.programInfo.url);
            LogUtil.info(TAG, "loadRecommend() finished, download result : " + result);
            if (!result) {
                notifyError(ProgramInfoController.MSG_NOTIFY_RECOMEND);
            } else {
                addPendingRequest(httpRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(ProgramInfoController.MSG_NOTIFY_RECOMEND);
        }
    }

    public final Bookmark getHistoryData() {
        return this.historyData;
    }

    /**
     * A null bookmark is ignored; otherwise the tab follows its episodeIndex, as in
     * loadHistoryData.
     */
    public final void setHistoryData(Bookmark historyData) {
        if (null != historyData) {
            this.historyData = historyData;
            this.tabIndex = this.historyData.episodeIndex / this.itemsPerTab;
        }
    }

    public final int getTabIndex() {
        return tabIndex;
    }

    /**
     * The listener is cleared first, so onResult returns early for any response that still
     * arrives. Pending requests are cancelled and the list set to null, after which
     * addPendingRequest stops tracking; an empty list is kept as it is.
     */
    public final void release() {
        this.listener = null;
        try {
            if (!this.pendingRequests.isEmpty()) {
                for (HttpRequest2 request : this.pendingRequests) {
                    request.cancel();
                }
                this.pendingRequests = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null unless a video and a non-blank session id are given. The keys match those the
     * constructor reads, and created_type 2 selects the everyone-watch funnel event in
     * reportPlayFunnel. position_no is "1-" followed by the one-based position, so position 0
     * gives "1-1".
     */
    public static Bundle buildRecommendBundle(VideoInfo video, String sessionId, int position) {
        Bundle bundle = null;
        if ((video != null) && (!StringUtil.isBlank(sessionId))) {
            bundle = new Bundle();
            bundle.putInt("intent.extra.CATEGORY_ID", video.categoryId);
            bundle.putString("intent.extra.PROGRAM_ID", video.id);
            bundle.putString("intent.extra.PROGRAM_POSTER", video.getPosterUrl());
            bundle.putString("intent.extra.PROGRAM_TITLE", video.title);
            bundle.putString("intent.extra.IMAGE_FETCHER_TYPE", "program_info_image_fetcher");
            bundle.putString("session_id", sessionId);
            bundle.putString("session_type", "recommend");
            bundle.putString("position_no", "1-" + (position + 1));
            bundle.putString("position_type", "program_info");
            bundle.putInt("created_type", 2);
        }
        return bundle;
    }

    /**
     * Posts a recommend session event for one suggested video with if_play 0 and the same position
     * format as buildRecommendBundle; nothing is sent without a video and a service, and
     * exceptions are swallowed.
     */
    public final void reportRecommendStatistics(IBackendService service, VideoInfo video, String sessionId, int position) {
        if (video != null && service != null) {
            try {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("session_id", sessionId);
                params.put("session_type", "recommend");
                params.put("position_type", "program_info");
                params.put("category", video.categoryId);
                params.put("device_id", AccountApi.getDeviceId(this.activity));
                params.put("program_id", video.id);
                params.put("program_title", video.title);
                params.put("if_play", 0);
                params.put("position_no", "1-" + (position + 1));
                params.put("time_stamp", SystemUtil.getServerTimeMillis());
                service.postSessionEvent(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts one play event per controller from the session extras of the activity's Intent, and
     * only when both session id and type are present. The flag is set only after a post, so a
     * missing session or a thrown exception leaves later calls free to try again.
     */
    public final void reportPlayStatistics(Activity activity, IBackendService service) {
        try {
            Intent intent = activity.getIntent();
            if (!this.playStatisticsReported && service != null && intent != null) {
                String sessionId = intent.getStringExtra("session_id");
                String sessionType = intent.getStringExtra("session_type");

                if (!StringUtil.isBlank(sessionId) && !StringUtil.isBlank(sessionType)) {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("session_type", sessionType);
                    params.put("session_id", sessionId);
                    params.put("category", intent.getIntExtra("intent.extra.CATEGORY_ID", 0));
                    params.put("program_id", intent.getStringExtra("intent.extra.PROGRAM_ID"));
                    params.put("program_title", intent.getStringExtra("intent.extra.PROGRAM_TITLE"));
                    params.put("if_play", 1);
                    params.put("device_id", AccountApi.getDeviceId(activity));
                    params.put("time_stamp", SystemUtil.getServerTimeMillis());
                    // Recommend sessions add the position fields, search sessions the keyword
                    // fields, and other types send only the common fields.
                    if ("recommend".equals(sessionType)) {
                        params.put("position_no", intent.getStringExtra("position_no"));
                        params.put("position_type", intent.getStringExtra("position_type"));
                    } else {
                        if ("search".equals(sessionType)) {
                            params.put("keywords", intent.getStringExtra("keywords"));
                            params.put("quanpin", intent.getStringExtra("quanpin"));
                            params.put("jianpin", intent.getStringExtra("jianpin"));
                        }
                    }

                    service.postSessionEvent(params);
                    this.playStatisticsReported = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A response arriving after release, or a null response, returns here before the request is
     * removed from the pending list. Otherwise the request is untracked and handled by its type;
     * unknown types are ignored.
     */
    @Override
    public final void onResult(HttpRequest2 request, int type, HttpResponse2 response) {
        LogUtil.info(TAG, "onResponse, request: " + request + " , type: " + type + " response: " + response);

        if (this.listener == null || response == null) {
            return;
        }

        try {
            this.pendingRequests.remove(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int result = response.getCode();
        Object data = response.getData();

        switch (type) {
            case REQUEST_SOAP_DRAMA:
            case REQUEST_CARTOON:
                handleSoapDramaPage(request, result, data);
                break;
            case REQUEST_VARIETY:
                handleVarietyPage(request, result, data);
                break;
            // The whole program is accepted only when its first source group has sources; actors
            // are cut to five, and a one-slot page array is created if none exists so
            // isPagesLoaded(pageCount) later reports the program as fully loaded.
            case REQUEST_PROGRAM:
                if (result == RESPONSE_SUCCESS) {
                    if ((request != null) && (data != null)) {
                        // 直接解析
                        try {
                            ProgramParser parser = new ProgramParser();
                            VideoInfo programInfo = parser.parseProgram(BaseParser.parseJson((String) data));
                            if (programInfo != null) {
                                // A program without source groups, or whose first group has no
                                // sources, is reported with code 5 and the failed broadcast,
                                // unless movie info already went out.
                                if (programInfo.sourceGroups != null && programInfo.sourceGroups.size() > 0) {
                                    if (programInfo.sourceGroups.get(0).sources != null && programInfo.sourceGroups.get(0).sources.size() > 0) {
                                        if (programInfo.actors != null && programInfo.actors.size() > 5) {
                                            programInfo.actors = programInfo.actors.subList(0, 5);
                                        }
                                        this.programInfo.video = programInfo;
                                        if (this.pages == null) {
                                            this.pages = new VideoInfo[1];
                                            this.pages[PAGE_NO_PROGRAM_ONLY] = programInfo;
                                            this.pageCount = 1;
                                        }
                                        this.programCache.put(this.programInfo.url, this.programInfo.video);

                                        // Without a bound service nothing is sent yet.
                                        // loadHistoryData later sees all pages loaded and sends
                                        // the movie info then.
                                        if (this.service != null) {
                                            notifyListener(ProgramInfoController.MSG_NOTIFY_MOVIE_INFO, programInfo);
                                            this.activity.sendStickyBroadcast(this.completeBroadcast);
                                            // The bookmark is built after movie info is sent, so
                                            // on this path the listener sees the movie before the
                                            // default bookmark.
                                            if (this.historyData == null) {
                                                initHistoryData();
                                            }

                                        }
                                    } else if (!this.notifiedProgramInfo) {
                                        notifyError(MSG_NOTIFY_ERROR);
                                        this.activity.sendStickyBroadcast(this.failedBroadcast);
                                    }
                                } else if (!this.notifiedProgramInfo) {
                                    notifyError(MSG_NOTIFY_ERROR);
                                    this.activity.sendStickyBroadcast(this.failedBroadcast);
                                }
                            } else {
                                // A null parse result reports a movie info error without the
                                // failed broadcast.
                                notifyError(MSG_NOTIFY_MOVIE_INFO);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            notifyError(MSG_NOTIFY_MOVIE_INFO);
                            this.activity.sendStickyBroadcast(this.failedBroadcast);
                        }
                    } else {
                        notifyError(MSG_NOTIFY_MOVIE_INFO);
                        this.activity.sendStickyBroadcast(this.failedBroadcast);
                    }
                } else {
                    notifyError(MSG_NOTIFY_MOVIE_INFO);
                    this.activity.sendStickyBroadcast(this.failedBroadcast);
                }
                break;
            // A parsed list that comes back null sends nothing; parse errors, missing data and
            // failure codes send a recommend error.
            case REQUEST_RECOMMEND:
                if (result == RESPONSE_SUCCESS) {
                    if ((request != null) && (data != null)) {
                        // 直接解析
                        try {
                            ListParser listParser = new ListParser(new ProgramParser());
                            ItemList videoList = listParser.parseList(BaseParser.parseJson((String) data));
                            if (videoList != null) {
                                notifyListener(MSG_NOTIFY_RECOMEND, videoList);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            notifyError(ProgramInfoController.MSG_NOTIFY_RECOMEND);
                        }
                    } else {
                        notifyError(ProgramInfoController.MSG_NOTIFY_RECOMEND);
                    }
                } else {
                    notifyError(ProgramInfoController.MSG_NOTIFY_RECOMEND);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Merges one soap drama or cartoon page while holding the programInfo monitor; the page number
     * comes from the request's attachment. The first page received becomes programInfo.video
     * itself, so when that is page 0 the merged episode list and pages[0].sourceGroups are the
     * same list, and later pages are appended to it and sorted. A failed download is recorded in
     * failedPages and fails any waiting tab.
     */
    private void handleSoapDramaPage(HttpRequest2 request, int result, Object data) {
        int pageNo = (Integer) request.getAttachment();
        synchronized (programInfo) {
            if (result == RESPONSE_SUCCESS) {
                if (request != null && data != null) {
                    // 直接解析
                    try {
                        LogUtil.info(TAG, "page downloaded, pageNo: " + pageNo + ", begin to parse program >>>>>> ");
                        ProgramParser parser = new ProgramParser();
                        VideoInfo programPage = parser.parseProgram(BaseParser.parseJson((String) data));
                        if ((programPage != null) && (!StringUtil.isBlank(programPage.id))) {
                            if (programPage.sourceGroups != null && programPage.sourceGroups.size() > 0
                                    && programPage.sourceGroups.get(0).sources != null
                                    && programPage.sourceGroups.get(0).sources.size() > 0) {

                                if ((this.pages == null) || (this.pages.length == 0)) {
                                    // The sourcesLength of the first page received is taken as the
                                    // total episode count. pageCount rounds up, so 250 episodes
                                    // with pageSize 100 give 3 pages. The array is built only
                                    // once, from whichever page arrives first.
                                    this.totalEpisodes = programPage.sourcesLength;
                                    this.pageCount = ((this.totalEpisodes / this.pageSize)
                                            + ((this.totalEpisodes % this.pageSize) > 0 ? 1 : 0));
                                    this.pages = new VideoInfo[this.pageCount];
                                    this.pages[pageNo] = programPage;
                                }

                                // Only the first page received takes this branch: it becomes the
                                // base VideoInfo, syncs the bookmark, and pages 1 to pageCount - 1
                                // are requested here.
                                if (this.programInfo.video == null) {
                                    if (programPage.actors != null && programPage.actors.size() > 5) {
                                        programPage.actors = programPage.actors.subList(0, 5);
                                    }
                                    this.programInfo.video = programPage;
                                    syncSoapDramaProgress();

                                    if ((this.pageCount > 1)) {
                                        for (int i = 1; i < this.pageCount; i++) {
                                            loadCartoonPage(i);
                                        }
                                    }
                                }


                                // A page already stored is skipped, so a repeated response or the
                                // base page does not add its groups twice. Other pages are stored,
                                // their groups appended to the merged list and the list resorted
                                // by SourceGroup's natural order.
                                if (this.pages[pageNo] == null) {
                                    this.pages[pageNo] = programPage;


                                    List<SourceGroup> toBeAddSourceGroups = new ArrayList<SourceGroup>();


                                    for (int i = 0; i < programPage.sourceGroups.size(); i++) {
                                        toBeAddSourceGroups.add(programPage.sourceGroups.get(i));
                                    }
                                    this.programInfo.video.sourceGroups.addAll(toBeAddSourceGroups);

                                    Collections.sort(this.programInfo.video.sourceGroups);
                                }

                                // The cache is refreshed after every page, so readers of
                                // TimedObjectCache may see a partly merged list.
                                this.programCache.put(this.programInfo.url, this.programInfo.video);

                                if (!this.notifiedProgramInfo) {
                                    syncSoapDramaProgress();
                                }

                                // A tab selected before its pages arrived is answered here, then
                                // endPageIndex is reset so the slice goes out once.
                                if (this.endPageIndex >= 0 && isPagesLoaded(this.endPageIndex)) {
                                    List<SourceGroup> episodeList = buildEpisodeList();
                                    Log.d(TAG, "handleSoapDramaOrCartoonRespone    mEndPageIndex = " + this.endPageIndex+ (episodeList == null));
                                    notifyListener(ProgramInfoController.MSG_NOTIFY_EPISODES, episodeList);
                                    this.endPageIndex = -1;
                                    Log.d(TAG, "handleSoapDramaOrCartoonRespone    mEndPageIndex = " + this.endPageIndex);
                                }

                                if (isPagesLoaded(this.pageCount)) {

                                    LogUtil.info(TAG, "all page download finished!");
                                    // When the bookmark was not matched and its index lies past
                                    // the merged list, it is clamped to the last episode: index
                                    // 260 with 250 groups becomes 249, in tab 249 / 30 = 8.
                                    if (!historyIndexUpdated && (historyData != null) && (historyData.episodeIndex >= this.programInfo.video.sourceGroups.size())) {
                                        this.historyData.episodeIndex = (this.programInfo.video.sourceGroups.size() > 0 ? this.programInfo.video.sourceGroups.size() - 1 : 0);
                                        this.tabIndex = this.historyData.episodeIndex / this.itemsPerTab;
                                    }
                                    // Movie info is sent only while a service is bound. Otherwise
                                    // loadHistoryData sends it later, once it sees every page
                                    // loaded.
                                    if (!this.notifiedProgramInfo && this.service != null) {
                                        notifyListener(ProgramInfoController.MSG_NOTIFY_MOVIE_INFO, this.programInfo.video);
                                    }

                                    // The complete broadcast goes out on every response handled
                                    // while all pages are present, repeats included.
                                    this.activity.sendStickyBroadcast(this.completeBroadcast);
                                }
                            } else if (!this.notifiedProgramInfo) {
                                notifyError(MSG_NOTIFY_ERROR);
                                this.activity.sendStickyBroadcast(this.failedBroadcast);
                            }
                        } else if (!this.notifiedProgramInfo) {
                            notifyError(MSG_NOTIFY_MOVIE_INFO);
                            this.activity.sendStickyBroadcast(this.failedBroadcast);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        // Parse errors report a movie error only; unlike the variety handler, no
                        // failed broadcast is sent here.
                        if (!this.notifiedProgramInfo) {
                            notifyError(MSG_NOTIFY_MOVIE_INFO);
                        }
                    }
                } else {
                    if (!this.notifiedProgramInfo) {
                        notifyError(MSG_NOTIFY_MOVIE_INFO);
                    }
                }
            } else {
                // A failed page reports a movie error if none has gone out, fails any waiting tab,
                // and is remembered so hasFailedPages and the sync methods can report it later.
                if (!this.notifiedProgramInfo) {
                    notifyError(MSG_NOTIFY_MOVIE_INFO);
                }
                if (this.endPageIndex >= 0) {
                    notifyError(ProgramInfoController.MSG_NOTIFY_EPISODES);
                    this.endPageIndex = -1;
                }
                LogUtil.info(TAG, "download page failure, pageNo: " + pageNo);
                this.failedPages.add(pageNo);
                this.activity.sendStickyBroadcast(this.failedBroadcast);
            }
        }
    }

    /**
     * Variety counterpart of handleSoapDramaPage: presenters rather than actors are trimmed, the
     * merged list is sorted and then reversed, and the whole merged list is sent as episodes once
     * all pages are present instead of tab slices. The bookmark index is not clamped here, and
     * only the success branch holds the programInfo monitor.
     */
    private void handleVarietyPage(HttpRequest2 request, int result, Object data) {
        int pageNo = (Integer) request.getAttachment();
        if (result == RESPONSE_SUCCESS) {
            synchronized (this.programInfo) {
                if (request != null && data != null) {
                    // 直接解析
                    try {
                        LogUtil.info(TAG, "page downloadeed, pageNo: " + pageNo + ", begin to parse program >>>>>> ");
                        ProgramParser parser = new ProgramParser();
                        VideoInfo programPage = parser.parseProgram(BaseParser.parseJson((String) data));
                        if (programPage != null && !StringUtil.isBlank(programPage.id)) {
                            if (programPage.sourceGroups.size() > 0
                                    && programPage.sourceGroups.get(0).sources.size() > 0) {

                                if ((this.pages == null) || (this.pages.length == 0)) {
                                    this.totalEpisodes = programPage.sourcesLength;
                                    this.pageCount = ((this.totalEpisodes / this.pageSize)
                                            + ((this.totalEpisodes % this.pageSize) > 0 ? 1 : 0));
                                    this.pages = new VideoInfo[this.pageCount];
                                    this.pages[pageNo] = programPage;
                                }

                                if (this.programInfo.video == null) {
                                    // Variety programs trim presenters rather than actors.
                                    // presenters is the list getArtistList returns for
                                    // "presenter", and at most five are kept.
                                    if (programPage.presenters != null && programPage.presenters.size() > 5) {
                                        programPage.presenters = programPage.presenters.subList(0, 5);
                                    }
                                    this.programInfo.video = programPage;
                                    syncVarietyProgress();

                                    if ((this.pageCount > 1)) {
                                        for (int i = 1; i < this.pageCount; i++) {
                                            loadVarietyPage(i);
                                        }
                                    }
                                }

                                if (this.pages[pageNo] == null) {
                                    this.pages[pageNo] = programPage;
                                    this.programInfo.video.sourceGroups.addAll(programPage.sourceGroups);
                                    Collections.sort(this.programInfo.video.sourceGroups);
                                    // Reversing after the sort puts the merged episodes in
                                    // descending SourceGroup order.
                                    Collections.reverse(this.programInfo.video.sourceGroups);
                                }
                                this.programCache.put(this.programInfo.url, this.programInfo.video);

                                if (!this.notifiedProgramInfo) {
                                    syncVarietyProgress();
                                }

                                if (isPagesLoaded(this.pageCount)) {
                                    LogUtil.info(TAG, "all page download finished!");
                                    if (!this.notifiedProgramInfo && this.service != null) {
                                        notifyListener(ProgramInfoController.MSG_NOTIFY_MOVIE_INFO,
                                                this.programInfo.video);
                                    }
                                    // Unlike the movie info above, this list is sent every time
                                    // the all-pages check passes.
                                    notifyListener(ProgramInfoController.MSG_NOTIFY_EPISODES,
                                            this.programInfo.video.sourceGroups);
                                    this.activity.sendStickyBroadcast(this.completeBroadcast);
                                }
                            } else if (!this.notifiedProgramInfo) {
                                notifyError(MSG_NOTIFY_ERROR);
                                this.activity.sendStickyBroadcast(this.failedBroadcast);
                            }
                        } else if (!this.notifiedProgramInfo) {
                            notifyError(MSG_NOTIFY_MOVIE_INFO);
                            this.activity.sendStickyBroadcast(this.failedBroadcast);
                        }
                    } catch (Throwable e) {
                        // A parse error reports an episodes error as well as a movie error, and
                        // sends the failed broadcast.
                        e.printStackTrace();
                        notifyError(ProgramInfoController.MSG_NOTIFY_EPISODES);
                        if (!this.notifiedProgramInfo) {
                            notifyError(ProgramInfoController.MSG_NOTIFY_MOVIE_INFO);
                        }
                        this.activity.sendStickyBroadcast(this.failedBroadcast);
                    }
                } else {
                    notifyError(ProgramInfoController.MSG_NOTIFY_EPISODES);
                    if (!this.notifiedProgramInfo) {
                        notifyError(ProgramInfoController.MSG_NOTIFY_MOVIE_INFO);
                    }
                    this.activity.sendStickyBroadcast(this.failedBroadcast);
                }
            }
        } else {
            if (!this.notifiedProgramInfo) {
                notifyError(ProgramInfoController.MSG_NOTIFY_MOVIE_INFO);
            }
            if (this.endPageIndex >= 0) {
                notifyError(ProgramInfoController.MSG_NOTIFY_EPISODES);
                this.endPageIndex = -1;
            }
            LogUtil.info(TAG, "download page failure, pageNo: " + pageNo);
            this.failedPages.add(pageNo);
            this.activity.sendStickyBroadcast(this.failedBroadcast);
        }
    }

    /**
     * Runs only with a service, a bookmark and pages, and is not run again once a match is found.
     * It looks in each loaded page for the group whose episode equals the bookmark's episodeCount
     * and turns its position into an overall index: position 7 in page 1 gives 7 + 1 * 100 = 107,
     * which is in tab 3.
     */
    private void updateHistoryEpisodeIndex() {
        LogUtil.info(TAG, "updateHistoryEpisodeIndex >>>>>> ");
        if ((!this.historyIndexUpdated) && (this.service != null) && (this.historyData != null) && (this.pages != null)) {
            for (int i = 0; i < this.pages.length; i++) {
                if (this.pages[i] != null) {
                    int index = 0;
                    // Only the first pageSize entries of a page are searched, because page 0's
                    // list doubles as the merged list and grows as other pages are appended.
                    while ((index < this.pages[i].sourceGroups.size()) && (index < this.pageSize)) {
                        SourceGroup group = this.pages[i].sourceGroups.get(index);
                        // A group matches when its episode equals the bookmark's episodeCount,
                        // the same value initHistoryData copies from the first group.
                        if (group != null && group.episode == this.historyData.episodeCount) {
                            this.historyIndexUpdated = true;
                            this.historyData.episodeIndex = (index + (i * this.pageSize));
                            this.tabIndex = this.historyData.episodeIndex / this.itemsPerTab;
                            notifyListener(MSG_NOTIFY_HISTORY_INFO, this.historyData);
                            LogUtil.info(TAG, "updated mHistoryData.episodesIndex = " + this.historyData.episodeIndex);
                            break;
                        }
                        ++index;
                    }
                }
            }
            LogUtil.info(TAG, "updateHistoryEpisodeIndex execute finished!!!!!!");
        } else {
            LogUtil.info(TAG, "stop updateHistoryEpisodeIndex <<<<<<");
        }
    }

    /**
     * Does nothing without a service. A missing bookmark is built from the first episode and movie
     * info is sent at once. Then, after trying to match the bookmark, movie info goes out when
     * pages up to the bookmark's page are present and the match succeeded, and a movie error goes
     * out when that page is among the failed ones.
     */
    private void syncSoapDramaProgress() {
        if (this.service != null) {
            synchronized (this.lock) {
                if (this.historyData == null) {
                    initHistoryData();
                    notifyListener(ProgramInfoController.MSG_NOTIFY_MOVIE_INFO, this.programInfo.video);
                }
            }

            updateHistoryEpisodeIndex();
            // A bookmark at episode 107 with pageSize 100 lies in page 1, so pages 0 and 1 must
            // both be present.
            int historyEpisodeIndex = toPageIndex(this.historyData.episodeIndex);
            if (isPagesLoaded(historyEpisodeIndex) && !this.notifiedProgramInfo
                    && this.historyIndexUpdated) {
                notifyListener(ProgramInfoController.MSG_NOTIFY_MOVIE_INFO, this.programInfo.video);
            }
            else if ((this.failedPages.size() > 0) && failedPages.contains(historyEpisodeIndex)) {
                notifyError(ProgramInfoController.MSG_NOTIFY_MOVIE_INFO);
            }
        }
    }

    /**
     * Same steps as syncSoapDramaProgress, except that each movie info delivery is followed by the
     * whole episode list.
     */
    private void syncVarietyProgress() {
        if (this.service != null) {
            synchronized (this.lock) {
                if (this.historyData == null) {

                    initHistoryData();
                    notifyListener(ProgramInfoController.MSG_NOTIFY_MOVIE_INFO, this.programInfo.video);
                    notifyListener(ProgramInfoController.MSG_NOTIFY_EPISODES, this.programInfo.video.sourceGroups);
                }
            }

            updateHistoryEpisodeIndex();
            int historyEpisodeIndex = toPageIndex(this.historyData.episodeIndex);
            if (isPagesLoaded(historyEpisodeIndex) && !this.notifiedProgramInfo && this.historyIndexUpdated)
            {
                notifyListener(ProgramInfoController.MSG_NOTIFY_MOVIE_INFO, this.programInfo.video);
                notifyListener(ProgramInfoController.MSG_NOTIFY_EPISODES, this.programInfo.video.sourceGroups);
            }
            else if ((this.failedPages.size() > 0) && this.failedPages.contains(historyEpisodeIndex)) {
                notifyError(ProgramInfoController.MSG_NOTIFY_MOVIE_INFO);
            }
        }
    }

    /**
     * Builds a default bookmark at episode 0 from the merged VideoInfo and its first source group,
     * adds the device fields from LiveVideoUtils and sends it to the listener; each caller runs it
     * after a page with at least one source group was accepted. historyData is assigned before its
     * fields are filled, so an exception leaves a partly filled bookmark in place.
     */
    private void initHistoryData() {
        try {
            synchronized (this.lock) {
                LogUtil.info(TAG, "initHistoryData : begin >>>>>> ");
                this.historyData = new Bookmark();
                this.historyData.categoryId = this.programInfo.video.categoryId;
                this.historyData.imageUrl = this.programInfo.video.getPosterUrl();
                this.historyData.description = this.programInfo.video.infoText;
                this.historyData.score = this.programInfo.video.rating;
                this.historyData.programId = this.programInfo.video.id;
                this.historyData.updateTime = SystemUtil.getServerTimeMillis();
                this.historyData.type = LiveVideoUtils.getDeviceLevel();
                this.historyData.typeId = LiveVideoUtils.getDeviceCode();
                this.historyData.name = LiveVideoUtils.getDeviceSuffix();
                this.historyData.avatarUrl = LiveVideoUtils.getDeviceTag();
                this.historyData.episodesUpdateNum = this.programInfo.video.curEpisode;
                this.historyData.title = this.programInfo.video.title;
                this.historyData.episodeTitle = this.programInfo.video.sourceGroups.get(0).name;
                this.historyData.episodeCount = this.programInfo.video.sourceGroups.get(0).episode;
                this.historyData.episodeIndex = 0;
                LogUtil.info(TAG, "initHistoryData, mHistoryData.episodesIndex : " + this.historyData.episodeIndex);
                notifyListener(ProgramInfoController.MSG_NOTIFY_HISTORY_INFO, this.historyData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a listener the data is dropped and notifiedProgramInfo stays false, so a deferred
     * path can still deliver movie info once a listener is set. Only code 1 sets the flag.
     */
    private void notifyListener(int msg, Object data) {
        LogUtil.info(TAG, "responseSucess, msg : " + msg + ", mListener : " + this.listener + ", mHasNotifyProgramInfo : " + this.notifiedProgramInfo);
        if (listener != null) {
            listener.onNotifyData(msg, data);
            if (msg == MSG_NOTIFY_MOVIE_INFO) {
                this.notifiedProgramInfo = true;
            }
        }
    }

    /**
     * Codes 1 and 5 share the flag with successful movie info: only the first of them reaches the
     * listener, and none do after movie info was sent. Other codes pass through every time.
     */
    private void notifyError(int msg) {
        LogUtil.info(TAG, "responserError, msg : " + msg + ", mListener : " + this.listener);
        if (listener != null) {
            if (msg == MSG_NOTIFY_MOVIE_INFO || msg == MSG_NOTIFY_ERROR) {
                if (!this.notifiedProgramInfo) {
                    listener.onResponseError(msg);
                    this.notifiedProgramInfo = true;
                }
            } else {
                listener.onResponseError(msg);
            }
        }
    }

    /**
     * Returns the VideoInfo's own list for "actors", "director" or "presenter", and null for other
     * types or before the program is parsed.
     */
    private List<String> getArtistList(String artistType) {
        List<String> artistList = null;

        LogUtil.info(TAG, "getArtistList, artistType : " + artistType);
        if ((this.programInfo.video != null) && (!StringUtil.isBlank(artistType))) {
            if(artistType.equals("actors")){
                artistList = this.programInfo.video.actors;
            }else if(artistType.equals("director")){
                artistList = this.programInfo.video.directors;
            }
            else if(artistType.equals("presenter")){
                artistList = this.programInfo.video.presenters;
            }

            LogUtil.info(TAG, "artistList : " + artistList);
        }

        return artistList;
    }

    /**
     * After release the list is null and new requests go untracked, so release can no longer
     * cancel them.
     */
    private void addPendingRequest(HttpRequest2 request) {
        if (this.pendingRequests != null) {
            this.pendingRequests.add(request);
        }
    }

    /**
     * True when pages 0 through pageIndex, capped at pageCount - 1, are all present; false for a
     * negative index, an index past pages.length, or before any page. With 3 pages, an index of 1
     * checks pages 0 and 1, and an index of 3 checks all three.
     */
    private boolean isPagesLoaded(int pageIndex) {
        boolean result = false;
        if ((pageIndex >= PAGE_NO_PROGRAM_ONLY) && (pages != null) && (pageIndex <= pages.length)) {

            if (pages != null) {
                result = true;
                for (int i = 0; (i <= pageIndex) && (i < this.pageCount); i++) {
                    if (pages[i] == null) {
                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * True when any page from 0 to endPageIndex failed; with endPageIndex -1 the loop does not run
     * and the result is false.
     */
    private boolean hasFailedPages() {
        boolean result = false;
        for (int i = 0; i <= this.endPageIndex; i++) {
            if (this.failedPages.contains(i)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Negative item indexes map to page 0; with pageSize 100, item 107 maps to page 1.
     */
    private int toPageIndex(int itemIndex) {
        return (itemIndex < 0) ? 0 : (itemIndex / this.pageSize);
    }

    /**
     * Returns the current tab's episodes, or null without pages, without a waiting tab, or when
     * the start page or any page in the range is missing. An endPageIndex of at least 0 means
     * onTabSelected has set startPageIndex. The pages from start to end are joined and the tab's
     * part is cut out of the joined list.
     */
    private List<SourceGroup> buildEpisodeList() {
        List<SourceGroup> result = null;

        if ((this.pages != null) && (this.endPageIndex >= 0) && (pages[this.startPageIndex] != null)) {
            // startItemIndex is the offset inside the start page, and tabItemCount is the number
            // of items in the tab. With itemsPerTab 30 and pageSize 100, tab
            // 3 gives offset 90 and count 30. With totalEpisodes 250, tab 8 gives offset 40 and
            // count 10, because only 250 - 240 items remain.
            if (this.tabIndex != -1) {
                // 计算选集起始列表索引
                this.startItemIndex = this.tabIndex <= 0 ? 0 : ((this.tabIndex * this.itemsPerTab) % this.pageSize);
                // 计算选集个数
                this.tabItemCount = this.tabIndex < 0 ? 0
                        : (((this.tabIndex + 1) * itemsPerTab > this.totalEpisodes) ? (this.totalEpisodes - (this.tabIndex * this.itemsPerTab))
                        : ((this.tabIndex + 1) * this.itemsPerTab - this.tabIndex * this.itemsPerTab));

                LogUtil.info(TAG, "mStartItemIndex: " + this.startItemIndex);
                LogUtil.info(TAG, "mEndItentIndex: " + this.tabItemCount);
            }

            List<SourceGroup> episodeList = new ArrayList<SourceGroup>();
            for (int pageIndex = this.startPageIndex; pageIndex <= this.endPageIndex; pageIndex++) {
                if (pages[pageIndex] == null) {
                    episodeList = null;
                    break;
                } else {
                    // Page 0 is limited to its first pageSize entries because its list is also the
                    // merged list holding the appended pages.
                    if (pageIndex == 0) {
                        if (pages[0].sourceGroups.size() > this.pageSize) {
                            List<SourceGroup> soceGroupList = new ArrayList<SourceGroup>();
                            for (int i = 0; i < this.pageSize; i++) {
                                soceGroupList.add(pages[0].sourceGroups.get(i));
                            }

                            episodeList.addAll(soceGroupList);
                        } else {
                            episodeList.addAll(pages[pageIndex].sourceGroups);
                        }
                    } else {
                        episodeList.addAll(pages[pageIndex].sourceGroups);
                    }
                }
            }

            if (episodeList != null) {
                // For tab 3, pages 0 and 1 give up to 200 entries and the slice runs from 90 up to
                // but not including 120; subList returns a view of the list built in this call.
                result = episodeList.subList(this.startItemIndex, this.startItemIndex + this.tabItemCount);
            }

            return result;
        }

        return result;
    }

    /**
     * Receives the controller's results: onNotifyData carries success data keyed by message code,
     * and onResponseError carries the code that failed.
     */
    public static interface ResponseListener {
        public abstract void onNotifyData(int type, Object data);

        public abstract void onResponseError(int type);
    }
}
