/*
 * Gives the app one access point to BookmarkDatabase: every write is posted as a Message to a
 * single background HandlerThread, and every read calls the database directly on the caller's
 * thread. The handler dispatches on msg.what, codes 1 to 21, to the matching database call. The
 * payload travels in msg.obj, or in arg1 for the integer of codes 13 and 20. Because one looper
 * drains the queue, writes are applied one at a time in the order they were sent. A read issued
 * right after a write can therefore run before that write lands. getInstance builds the sole
 * instance from the application context.
 */
package com.alvilin.backend.cloudrecovery;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.entity.livevideo.BookmarkBundle;
import com.alvilin.common.entity.livevideo.VideoPlayLog;
import com.alvilin.common.entity.livevideo.VideoPlayerCacheData;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.localdata.db.BookmarkDatabase;

import java.util.List;
import java.util.Map;

public final class BookmarkDb {
    /**
     * Only this code has a named constant; the rest are literals, so a sender and its case in
     * handleMessage must be kept on the same number by hand.
     */
    private static final int DB_CHANGE_DECODER_ALL = 13;
    /**
     * One thread, held in the static field, serves every write in the process; nothing in this
     * class ever quits it.
     */
    private static HandlerThread dbThread = new HandlerThread("TvChannelDbThread");
    private static BookmarkDb instance = null;

    static {
        // Runs during class initialization, so the thread is already alive when the first
        // instance's handler field asks for its looper; a HandlerThread that was never started
        // yields no looper.
        dbThread.start();
    }

    /**
     * Set once in the constructor. It is used from the database thread for writes and from
     * callers' threads for reads.
     */
    private BookmarkDatabase db;
    /**
     * Bound to dbThread's looper, so each handleMessage call, and thus each queued write, runs on
     * that thread rather than the sender's.
     */
    private Handler handler = new Handler(dbThread.getLooper()) {
        public final void handleMessage(Message msg) {
            // Codes that carry an object skip the call when msg.obj is null, so a null argument is
            // dropped without error; codes 6, 7, 8, 13 and 20 read no object. A code with no case
            // does nothing.
            switch (msg.what) {
                case 1:
                    if (msg.obj != null) {
                        db.addBookmark((Bookmark) msg.obj);
                    }
                    break;
                case 2:
                    if (msg.obj != null) {
                        db.addBookmarks((List<Bookmark>) msg.obj);
                    }
                    break;
                case 3:
                    if (msg.obj != null) {
                        db.deleteBookmark((String) msg.obj);
                    }
                    break;
                case 4:
                    if (msg.obj != null) {
                        db.removeBookmark((String) msg.obj);
                    }
                    break;
                case 5:
                    if (msg.obj != null) {
                        db.updateBookmarkPosition((Bookmark) msg.obj);
                    }
                    break;
                case 6:
                    db.clearFavoritesInCategories();
                    break;
                case 7:
                    db.clearFavoritesOutsideCategories();
                    break;
                case 8:
                    db.clearLastPositions();
                    break;
                case 9:
                    if (msg.obj != null) {
                        db.markAsRead((String) msg.obj);
                    }
                    break;
                case 10:
                    if (msg.obj != null) {
                        db.markNotRecommended((String) msg.obj);
                    }
                    break;
                case 11:
                    if (msg.obj != null) {
                        db.updateBookmark((Bookmark) msg.obj, true);
                    }
                    break;
                case 12:
                    if (msg.obj != null) {
                        // The callback runs on the database thread, and only when
                        // updateBookmarks returns true. A failed batch produces no callback.
                        BookmarkBundle event = (BookmarkBundle) msg.obj;
                        if (db.updateBookmarks(event.bookmarks)) {
                            if (event.callback != null) {
                                event.callback.onResult(event);
                            }
                        }
                    }
                    break;
                case DB_CHANGE_DECODER_ALL:
                    db.updateDecoderAll(msg.arg1);
                    break;
                case 14:
                    if (msg.obj != null) {
                        db.addCacheData((VideoPlayerCacheData) msg.obj);
                    }
                    break;
                case 15:
                    if (msg.obj != null) {
                        db.addCacheDataList((List<VideoPlayerCacheData>) msg.obj);
                    }
                    break;
                case 16:
                    if (msg.obj != null) {
                        db.deleteCacheData((VideoPlayerCacheData) msg.obj);
                    }
                    break;
                case 17:
                    if (msg.obj != null) {
                        db.deleteCacheDataList((List<VideoPlayerCacheData>) msg.obj);
                    }
                    break;
                case 18:
                    if (msg.obj != null) {
                        db.updateCacheData((VideoPlayerCacheData) msg.obj);
                    }
                    break;
                case 19:
                    if (msg.obj != null) {
                        db.addPlayLog((VideoPlayLog) msg.obj);
                    }
                    break;
                case 20:
                    // arg1 is the maxCount passed to trimPlayLog.
                    db.trimPlayLog(msg.arg1);
                    break;
                case 21:
                    if (msg.obj != null) {
                        db.updateEpisodesIndex((Bookmark) msg.obj);
                    }
                    break;
            }
        }
    };

    /**
     * Private so that getInstance is the only way to get an instance; the wrapped database comes
     * from BookmarkDatabase.getInstance with the context passed in.
     */
    private BookmarkDb(Context context) {
        this.db = BookmarkDatabase.getInstance(context);
    }

    /**
     * Only the first call's context is used, and later calls return the same object whatever they
     * pass. The database is built from context.getApplicationContext(), so an Activity passed here
     * is not what it receives.
     */
    public static synchronized BookmarkDb getInstance(Context context) {
        BookmarkDb bookmarkDb;
        synchronized (BookmarkDb.class) {
            if (instance == null) {
                instance = new BookmarkDb(context.getApplicationContext());
            }
            bookmarkDb = instance;
        }
        return bookmarkDb;
    }

    /**
     * Queues code 1 and returns at once; the insert happens later on dbThread, and a null bookmark
     * is dropped there.
     */
    public final void saveBookmark(Bookmark bookmark) {
        sendDbMessage(1, bookmark, 0);
    }

    public final void saveBookmarks(List<Bookmark> bookmarks) {
        sendDbMessage(2, bookmarks, 0);
    }

    /**
     * Queues code 3, deleteBookmark, keyed by programId; removeBookmark below uses code 4 and a
     * different database call.
     */
    public final void deleteBookmark(String programId) {
        sendDbMessage(3, programId, 0);
    }

    public final void removeBookmark(String programId) {
        sendDbMessage(4, programId, 0);
    }

    /**
     * Queues code 5, which runs updateBookmarkPosition rather than updateBookmark; the handler's
     * updateBookmark(bookmark, true) call is reached through markBookmarkChanged, code 11.
     */
    public final void updateBookmark(Bookmark bookmark) {
        sendDbMessage(5, bookmark, 0);
    }

    /**
     * Codes 6, 7 and 8 carry no payload, and the handler runs each clear call unconditionally.
     */
    public final void clearFavoritesInCategories() {
        sendDbMessage(6, null, 0);
    }

    public final void clearFavoritesOutsideCategories() {
        sendDbMessage(7, null, 0);
    }

    public final void clearLastPositions() {
        sendDbMessage(8, null, 0);
    }

    public final void markAsRead(String programId) {
        sendDbMessage(9, programId, 0);
    }

    public final void markNotRecommended(String programId) {
        sendDbMessage(10, programId, 0);
    }

    public final void markBookmarkChanged(Bookmark bookmark) {
        sendDbMessage(11, bookmark, 0);
    }

    /**
     * Queues code 21, which calls updateEpisodesIndex with this bookmark.
     */
    public final void saveBookmarkOrder(Bookmark bookmark) {
        sendDbMessage(21, bookmark, 0);
    }

    /**
     * Queues code 12, a batch update. The bundle's callback fires only when that update
     * succeeds.
     */
    public final void updateBookmarks(BookmarkBundle data) {
        sendDbMessage(12, data, 0);
    }

    public final void updateDecoderAll(int decoder) {
        // decoder travels in arg1 with a null obj. Code 13 passes it to updateDecoderAll.
        sendDbMessage(DB_CHANGE_DECODER_ALL, null, decoder);
    }

    /**
     * Reads from here down bypass the queue and call the database on the caller's thread, so they
     * block it and can miss writes still waiting on dbThread.
     */
    public final Bookmark getBookmark(String programId) {
        return this.db.getBookmark(programId);
    }

    /**
     * Chase dramas are whatever getOtherCategoryBookmarks returns.
     */
    public final List<Bookmark> getChaseDramas() {
        return this.db.getOtherCategoryBookmarks();
    }

    public final List<Bookmark> getHistoryBookmarks() {
        return this.db.getPlayedBookmarks();
    }

    public final List<Bookmark> getFavoriteBookmarks() {
        return this.db.getAllBookmarks();
    }

    public final List<Bookmark> getFavoriteBookmarksByIds(List<Integer> categoryIds, boolean exclusive) {
        return this.db.getBookmarksInCategories(categoryIds, exclusive);
    }

    public final List<Bookmark> getChaseBookmarksByIds(List<Integer> categoryIds, boolean exclusive) {
        return this.db.getBookmarksOutsideCategories(categoryIds, exclusive);
    }

    public final Bookmark getLastBookmark() {
        return this.db.getLatestBookmark();
    }

    /**
     * The counts map as follows: chase count to countFavoritesOutsideCategories, favorite count to
     * countFavoritesInCategories, and history count to countUnclearedOutsideCategories.
     */
    public final int getChaseDramaCount() {
        return this.db.countFavoritesOutsideCategories();
    }

    public final int getFavoriteCount() {
        return this.db.countFavoritesInCategories();
    }

    public final int getHistoryCount() {
        return this.db.countUnclearedOutsideCategories();
    }

    public final int countBookmarksOutsideCategories() {
        return this.db.countBookmarksOutsideCategories();
    }

    public final long getMaxPosWeight() {
        return this.db.getMaxPosWeight();
    }

    /**
     * Codes 14 to 18 are the cache-data writes. Code 15 adds a list here and 14 a single item, 17
     * and 16 delete a list or an item, and 18 updates one.
     */
    public final void saveCacheList(List<VideoPlayerCacheData> data) {
        sendDbMessage(15, data, 0);
    }

    public final void saveCache(VideoPlayerCacheData data) {
        sendDbMessage(14, data, 0);
    }

    public final void deleteCacheDataList(List<VideoPlayerCacheData> data) {
        sendDbMessage(17, data, 0);
    }

    public final void deleteCacheData(VideoPlayerCacheData data) {
        sendDbMessage(16, data, 0);
    }

    public final void updateCacheData(VideoPlayerCacheData data) {
        sendDbMessage(18, data, 0);
    }

    public final List<VideoPlayerCacheData> getCacheList() {
        return this.db.getAllCacheData();
    }

    public final VideoPlayerCacheData getCache(String id, int episodeIndex) {
        return this.db.getCacheData(id, episodeIndex);
    }

    public final List<VideoPlayerCacheData> getUnfinishedCacheData() {
        return this.db.getUnfinishedCacheData();
    }

    public final List<VideoPlayerCacheData> getPendingCacheData() {
        return this.db.getPendingCacheData();
    }

    public final void saveVideoPlayLog(VideoPlayLog data) {
        sendDbMessage(19, data, 0);
    }

    public final Map<String, Integer> getSitePlayCounts() {
        return this.db.getSitePlayCounts();
    }

    public final Map<String, Integer> getSiteDurations() {
        return this.db.getSiteDurations();
    }

    /**
     * Queues code 20 with a null obj, which that case never checks because it reads only arg1.
     */
    public final void trimPlayLog(int maxCount) {
        sendDbMessage(20, null, maxCount);
    }

    public final int getPlayLogCount() {
        return this.db.getPlayLogCount();
    }

    public final VideoPlayerCacheData getNextCacheData(VideoPlayerCacheData data) {
        return this.db.getNextCacheData(data);
    }

    /**
     * Every write funnels through here. The message is built by SystemUtil.obtainMessage and
     * posted with no delay, so the looper runs writes in call order. Callers with no integer pass
     * 0 for arg1, and callers with no payload pass null for obj.
     */
    private void sendDbMessage(int what, Object obj, int arg1) {
        Message message = SystemUtil.obtainMessage(what, obj, arg1);
        this.handler.sendMessage(message);
    }

    public interface QueryCallback {
        void onResult(BookmarkBundle bookmarkBundle);
    }
}
