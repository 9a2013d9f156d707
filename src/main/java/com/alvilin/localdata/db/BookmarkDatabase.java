/*
 * Stores video bookmarks (the record table), download cache entries (video_player_cache) and play
 * logs (video_play_log) in one SQLite database, reached through a single shared instance from
 * getInstance. Every public method runs its SQL on the shared mDatabase handle. Any throwable is
 * printed and followed by reopenDatabase, so callers get a default value instead of an exception.
 * Methods that change bookmarks refresh the history notification with the row getLatestBookmark
 * picks. Batch methods wrap per-item calls in one transaction and refresh once at the end, while
 * the per-item calls run with their own refresh turned off.
 */
package com.alvilin.localdata.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.alvilin.backend.cloudrecovery.CloudRecovery;
import com.alvilin.common.cache.CategoryCache;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.entity.livevideo.VideoPlayLog;
import com.alvilin.common.entity.livevideo.VideoPlayerCacheData;
import com.alvilin.common.notification.NotificationDispatcher;
import com.alvilin.common.util.CollectionUtils;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.livevideo.support.LiveVideoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 书签数据库管理
 */
public final class BookmarkDatabase {

    /**
     * Lazily created by getInstance and kept for the life of the process.
     */
    private static BookmarkDatabase sInstance = null;

    /**
     * Source of the writable handle; it is fetched again in reopenDatabase if it was never
     * obtained.
     */
    private VideoDbHelper mHelper;
    /**
     * The one connection every query uses. It stays null if the constructor failed to open it, and
     * then each method falls into its catch block.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Serializes writes to the record table. Reads are not locked, and Java monitors are
     * reentrant, so updateBookmark can call insertBookmark while already holding this lock.
     */
    private final static Object BOOKMARK_LOCK = new Object();
    /**
     * Serializes add, update and delete on video_player_cache, so the existence check and the
     * insert or update that follows it stay together.
     */
    private final static Object CACHE_LOCK = new Object();
    /**
     * Guards inserts into video_play_log; trim and the statistics queries run without it.
     */
    private final static Object PLAYLOG_LOCK = new Object();
    /**
     * Always the application context, as passed by getInstance. It is used for the database path,
     * the category cache and notifications.
     */
    private Context mContext;

    /** initialize database */
    private BookmarkDatabase(Context context) {
    	// If the helper or the open throws, the helper's deleteDb is called and mDatabase stays
    	// null; nothing is retried here.
    	mContext = context;
        try {
            mHelper = VideoDbHelper.getInstance(context);
            if (mHelper != null) {
                mDatabase = mHelper.getWritableDatabase();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (mHelper != null) {
                mHelper.deleteDb();
            }
        }
    }

    /**
     * get database instance
     */
    public static synchronized BookmarkDatabase getInstance(Context context) {
        // The application context is stored rather than the caller's, so the singleton does not
        // keep an Activity alive. The synchronized modifier keeps two threads from building two
        // instances.
        if (sInstance == null) {
            sInstance = new BookmarkDatabase(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Recovery step called from every catch block in the class. It acts only when the database
     * file is missing, and reopens to recreate it; if the file exists, nothing happens. Errors
     * inside recovery are swallowed.
     */
    private synchronized void reopenDatabase() {
        try {
            // The file name must match the one the helper opens, or the existence check tests the
            // wrong file.
            File f = mContext.getDatabasePath("alvilin_video.db");
            if (f == null || !f.exists()) {
                if (mDatabase != null) {
                    mDatabase.close();
                }
                if (mHelper == null) {
                    mHelper = VideoDbHelper.getInstance(mContext);
                }
                if (mHelper != null) {
                    mDatabase = mHelper.getWritableDatabase();
                }
                // Runs only on the missing-file path, right after a new handle is obtained.
                CloudRecovery.reset(mContext);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    /**
     * add a new bookmark
     */
    public final boolean addBookmark(Bookmark bookmark) {
        // Inserts without looking for an existing row and refreshes the notification right away;
        // use updateBookmark to insert or update.
        return insertBookmark(bookmark, true);
    }

    /**
     * add bookmark in batches
     */
    public final void addBookmarks(final List<Bookmark> books) {
        // Not held under BOOKMARK_LOCK as a whole; each insertBookmark takes the lock per row. A
        // null list throws inside the try and goes through recovery.
        try {
            mDatabase.beginTransaction();
            for (Bookmark bookmark : books) {
                // The refresh flag is off so the notification is rebuilt once after the batch
                // instead of once per row. A failing row is swallowed by insertBookmark, so the
                // batch still commits.
                insertBookmark(bookmark, false);
            }
            mDatabase.setTransactionSuccessful();
            // Runs before endTransaction, on the same connection, so it sees the rows this
            // transaction inserted.
            NotificationDispatcher.updateHistoryNotification(mContext, getLatestBookmark());
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
        } finally {
            try {
                // Runs on both paths. Without setTransactionSuccessful it rolls back. If
                // beginTransaction itself failed, this throws and is routed to recovery.
                mDatabase.endTransaction();
            } catch (Throwable t) {
                reopenDatabase();
            }
        }
    }

    /**
     * delete the bookmark by program ID
     */
    public final int deleteBookmark(String programId) {
        // The refresh flag is on. Returns the deleted row count, or -1 for a blank id.
        return deleteBookmarkById(programId, true);
    }

    /**
     * Handles an un-favorite request. A row with playback history is kept as history but unmarked;
     * any other row is deleted. Returns false for a blank id, a missing row or a failed write.
     */
    public final boolean removeBookmark(String programId) {
        boolean result = false;
        if (StringUtil.isBlank(programId)) {
            return result;
        }

        Bookmark bookmark = null;
        Cursor cursor = null;
        try {
            // The cursor is read and closed before the update or delete, so no open cursor
            // overlaps the write.
            cursor = mDatabase.rawQuery("SELECT * FROM record where id = ?", new String[] {programId});
            if (cursor != null && cursor.moveToFirst()) {
                bookmark = cursorToBookmark(cursor);
            }
            if (cursor != null) {
                cursor.close();
            }

            if (bookmark != null) {
                // A lastPosition of -1 means the record was never played. Played rows that
                // isFavorite() reports as not favorite keep their row with is_fav 0 and is_new 0;
                // all others are deleted.
                if (bookmark.lastPosition != -1 && !bookmark.isFavorite()) { // 有播放记录且未收藏
                    bookmark.collected = 0; // 不收藏了
                    bookmark.isNew = false; // 不是最新的了
                    // The reset flag is false because this method refreshes the notification
                    // itself below.
                    result = updateBookmark(bookmark, false);
                } else {
                    // deleteBookmarkById returns 0 for no match; -1 cannot occur here because
                    // blank ids were rejected above.
                    result = deleteBookmarkById(programId, false) != 0;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
        }

        // The refresh runs outside the try, so a throw from getLatestBookmark's caller chain is
        // not caught here.
        if (result) {
            NotificationDispatcher.updateHistoryNotification(mContext, getLatestBookmark());
        }

        return result;
    }

    /**
     * Records a playback position. A position of -1 deletes the row; any other position overwrites
     * the row through updateBookmark. A null bookmark counts as success.
     */
    public final boolean updateBookmarkPosition(Bookmark bookmark) {
        boolean result = false;
        if (bookmark == null) {
            return true;
        }
        // A blank programId makes deleteBookmarkById return -1, so the "> 0" test reports false.
        if (bookmark.lastPosition == -1) {
        	result = deleteBookmarkById(bookmark.programId, false) > 0;
        } else {
            // The caller's values for these five fields are replaced. is_fav is forced to 0, and
            // type, avatarUrl, typeId and name take the current device values from LiveVideoUtils.
            bookmark.collected = 0; // is_fav
            bookmark.type = LiveVideoUtils.getDeviceLevel();
            bookmark.avatarUrl = LiveVideoUtils.getDeviceTag();
            bookmark.typeId = LiveVideoUtils.getDeviceCode();
            bookmark.name = LiveVideoUtils.getDeviceSuffix();
        	// If no row exists, updateBookmark inserts one but still returns false, so no
        	// notification is refreshed in that case.
        	result = updateBookmark(bookmark, false);
        }
        if (result) {
            NotificationDispatcher.updateHistoryNotification(mContext, getLatestBookmark());
        }
        return result;
    }

    /**
     * Clears favorites whose category is in the visible id list. Three statements cover favorite
     * rows by two flags. A played row with clear_last_position 0 keeps its history and only loses
     * is_fav. An unplayed row is deleted. A played row already marked clear_last_position 1 is
     * deleted. Returns the total rows changed or deleted.
     */
    public final int clearFavoritesInCategories() {
        int result = 0;
        // The joined id list is pasted straight after "in", so it must form a parenthesized list
        // SQLite accepts.
        List<Integer> ids = CategoryCache.getInstance().getVisibleIds(mContext);
        ContentValues values = new ContentValues();
        values.put("is_fav", 0);
        synchronized (BOOKMARK_LOCK) {
            try {
                // Rows with clear_last_position values other than 0 or 1 match none of the three
                // statements and stay favorited.
                result += mDatabase.update("record", values, "lastposition != ? " +
                        "and category in " + CollectionUtils.join(ids) + " and is_fav = ? and clear_last_position=?",
                        new String[]{"-1", "1", String.valueOf(0)});
                // With lastposition -1 there is no history to keep, so the clear flag is not
                // checked.
                result += mDatabase.delete("record", "lastposition = ? " +
                        "and category in " + CollectionUtils.join(ids) + " and is_fav = ?",
                        new String[]{"-1", "1"});
                // clear_last_position 1 is the mark clearLastPositions leaves on favorite rows
                // whose history was already cleared, so clearing the favorite as well leaves
                // nothing to keep. Example: a played favorite with flag 1 in category 3, where 3
                // is visible, is deleted by this statement.
                result += mDatabase.delete("record", "lastposition != ? " +
                                "and category in " + CollectionUtils.join(ids) + " and is_fav = ? and clear_last_position=?",
                        new String[]{"-1", "1", String.valueOf(1)});
            } catch (Throwable t) {
                t.printStackTrace();
                reopenDatabase();
            }
        }

        // A partial failure can still leave a positive count from the statements that ran first,
        // and that still triggers the refresh.
        if (result > 0) {
            NotificationDispatcher.updateHistoryNotification(mContext, getLatestBookmark());
        }
        return result;
    }

    /**
     * Mirror of clearFavoritesInCategories for categories that are not in the visible id list,
     * with the same three row classes and the same summed count.
     */
    public final int clearFavoritesOutsideCategories() {
        int result = 0;
        List<Integer> ids = CategoryCache.getInstance().getVisibleIds(mContext);
        ContentValues values = new ContentValues();
        values.put("is_fav", 0);
        synchronized (BOOKMARK_LOCK) {
            try {
                // The id list is spliced in the same way as in the "in" variant, and the same
                // format requirement applies.
                result += mDatabase.update("record", values, "lastposition != ? " +
                        "and category not in " + CollectionUtils.join(ids) + " and is_fav = ? and clear_last_position=?",
                    new String[]{"-1", "1", String.valueOf(0)});
                result += mDatabase.delete("record", "lastposition = ? " +
                        "and category not in " + CollectionUtils.join(ids) + " and is_fav = ?",
                    new String[]{"-1", "1"});
                result += mDatabase.delete("record", "lastposition != ? " +
                                "and category not in " + CollectionUtils.join(ids) + " and is_fav = ? and clear_last_position=?",
                    new String[]{"-1", "1", String.valueOf(1)});
            } catch (Throwable t) {
                t.printStackTrace();
                reopenDatabase();
            }
        }

        if (result > 0) {
            NotificationDispatcher.updateHistoryNotification(mContext, getLatestBookmark());
        }
        return result;
    }

    /**
     * Clears playback history in every category. Played favorites are kept but flagged with
     * clear_last_position 1. Played non-favorites are deleted. Unplayed rows are untouched.
     * Returns the total rows flagged or deleted.
     */
    public final int clearLastPositions() {
        int result = 0;
        ContentValues values = new ContentValues();
        values.put("clear_last_position", 1);
        synchronized (BOOKMARK_LOCK) {
            try {
                // The flag, not a reset of lastposition, marks the history as cleared.
                // countUnclearedOutsideCategories and the favorite-clearing methods read this
                // flag.
                result += mDatabase.update("record", values, "lastposition != ? " +
                        "and is_fav = ? and clear_last_position=?", new String[]{"-1", "1", String.valueOf(0)});
                // This also matches rows whose clear_last_position is already 1, if their is_fav
                // is 0.
                result += mDatabase.delete("record", "lastposition != ? " +
                        "and is_fav = ?", new String[]{"-1", "0"});
            } catch (Throwable t) {
                t.printStackTrace();
                reopenDatabase();
            }
        }
        if (result > 0) {
            NotificationDispatcher.updateHistoryNotification(mContext, getLatestBookmark());
        }
        return result;
    }

    /**
     * mark the bookmark as no longer new by program ID
     */
    public final boolean markAsRead(String id) {
        // Returns true only if at least one row with that id changed. An unknown id and a failed
        // statement both give false.
        boolean result = false;
        if (StringUtil.isBlank(id)) {
            return result;
        }

        int count = 0;
        synchronized (BOOKMARK_LOCK) {
            try {
                // executeUpdateDelete runs this UPDATE and returns the number of rows it changed.
                SQLiteStatement statement = mDatabase.compileStatement("UPDATE record SET is_new = 0 WHERE id = ? ");
                statement.bindString(1, id);
                count = statement.executeUpdateDelete();
                statement.close();
            } catch (Throwable t) {
                t.printStackTrace();
                reopenDatabase();
            }
        }
        if (count != 0) {
            result = true;
        }
        return result;
    }
    
    /**
     * Same pattern as markAsRead, but clears is_recommend; true only when a row changed.
     */
    public final boolean markNotRecommended(String id) {
        boolean result = false;
        if (StringUtil.isBlank(id)) {
            return result;
        }

        int count = 0;
        synchronized (BOOKMARK_LOCK) {
            try {
                // As in markAsRead, executeUpdateDelete returns the number of rows it changed.
                SQLiteStatement statement = mDatabase.compileStatement("UPDATE record SET is_recommend = 0 WHERE id = ? ");
                statement.bindString(1, id);
                count = statement.executeUpdateDelete();
                statement.close();
            } catch (Throwable t) {
                t.printStackTrace();
                reopenDatabase();
            }
        }
        if (count != 0) {
            result = true;
        }
        return result;
    }

    /**
     * update the episodes index of the bookmark
     */
    public final boolean updateEpisodesIndex(Bookmark bookmark) {
        // The update count is ignored, so an id with no row still returns true. False comes only
        // from a null bookmark, a negative index or a thrown error.
        boolean result = true;
        // Negative episode indexes are rejected before any SQL runs.
        if (bookmark == null || bookmark.episodeIndex < 0) {
            return false;
        }
        synchronized (BOOKMARK_LOCK) {
            try {
                ContentValues values = new ContentValues();
                values.put("episodes_index", bookmark.episodeIndex);
                mDatabase.update("record", values, "id = ?", new String[] { bookmark.programId });
            } catch (Throwable t) {
                t.printStackTrace();
                reopenDatabase();
                result = false;
            }
        }
        return result;
    }

    /**
     * update bookmark
     */
    public final boolean updateBookmark(Bookmark bookmark, boolean reset) {
        // Upsert on the record table. An existing row gets most columns overwritten; a missing row
        // is inserted with an immediate notification refresh. The return value is true only when
        // an existing row was updated, so the insert path returns false. The reset flag decides
        // whether this method refreshes the notification after an update.
        boolean result = false;
        if (bookmark == null) {
            return result;
        }

        int count = 0;

        synchronized (BOOKMARK_LOCK) {
            try {
                // The read runs inside the lock, so another write to the record table cannot slip
                // in between the read and the update.
                Bookmark existingBook = getBookmark(bookmark.programId);
                if (existingBook != null) {
                    ContentValues values = new ContentValues();
                    values.put("lastposition", bookmark.lastPosition);
                    values.put("duration", bookmark.duration);
                    values.put("episodes_index", bookmark.episodeIndex);
                    // Timestamps never go backwards. Example: stored 2000 and incoming 1500 keep
                    // 2000; incoming 2500 replaces it.
                    values.put("update_time",
                            bookmark.updateTime > existingBook.updateTime ? // 取较新的日期
                                    bookmark.updateTime : existingBook.updateTime);
                    values.put("is_new", bookmark.isNew ? 1 : 0);
                    values.put("ratio", bookmark.ratio);
                    values.put("provider", bookmark.provider);
                    values.put("decoder", bookmark.decoder);
                    values.put("decription", bookmark.description);
                    values.put("title", bookmark.title);
                    values.put("definition", bookmark.definition);
                    values.put("is_recommend", bookmark.isRecommend);
                    values.put("is_like", bookmark.isLike);
                    values.put("is_fav", bookmark.collected);
                    values.put("type", bookmark.type);
                    values.put("type_id", bookmark.typeId);
                    values.put("name", bookmark.name);
                    values.put("avatar_url", bookmark.avatarUrl);
                    values.put("episode_title", bookmark.episodeTitle);
                    values.put("episode_num", bookmark.episodeCount);
                    values.put("episodes_update_num", bookmark.episodesUpdateNum);
                    values.put("cumulative_player_time", bookmark.cumulativePlayTime);
                    // The Bookmark field favorite is stored in clear_last_position, and
                    // cursorToBookmark reads it back the same way.
                    values.put("clear_last_position", bookmark.favorite);
                    values.put("wx_openid", bookmark.wxOpenId);
                    values.put("status", bookmark.valid);
                    // Like update_time, pos_weight only grows. Example: stored 9 and incoming 4
                    // keep 9.
                    values.put("pos_weight",
	                    bookmark.posWeight > existingBook.posWeight ? // 使用更大的值
                                bookmark.posWeight : existingBook.posWeight);
                    // img_url, score and category are not in the values, so an update never
                    // changes them.
                    count = mDatabase.update("record", values, "id = ?", new String[] { bookmark.programId });
                } else {
                    // The insert refreshes the notification itself, whatever the reset flag is.
                    insertBookmark(bookmark, true);
                }
            } catch (Throwable t) {
                t.printStackTrace();
                reopenDatabase();
            }
        }

        // Both a positive count and reset are needed, so batch callers pass false to avoid one
        // refresh per row.
        if (count > 0 && reset) {
            NotificationDispatcher.updateHistoryNotification(mContext, getLatestBookmark());
        }
        if (count != 0) {
            result = true;
        }

        return result;
    }

    /**
     * update multiple bookmarks
     */
    public final boolean updateBookmarks(List<Bookmark> bookmarks) {
        // An empty or null list returns true without touching the database.
        boolean result = true;

        if (bookmarks == null || bookmarks.isEmpty()) {
            return result;
        }

        synchronized (BOOKMARK_LOCK) {
            try {
                // Runs under BOOKMARK_LOCK for the whole batch, so other record writers wait until
                // the commit. The nested lock taken in updateBookmark is reentrant.
                mDatabase.beginTransaction();
                for (Bookmark bookmark : bookmarks) {
                    // updateBookmark catches its own errors, so a failing row neither aborts the
                    // batch nor turns the result false.
                    updateBookmark(bookmark, false);
                }
                mDatabase.setTransactionSuccessful();
                try {
                    // A notification failure is handled separately, so it cannot skip the commit
                    // already marked above.
                    NotificationDispatcher.updateHistoryNotification(mContext, getLatestBookmark());
                } catch (Throwable t) {
                    t.printStackTrace();
                    reopenDatabase();
                }
            } catch (Throwable t) {
                result = false;
                t.printStackTrace();
                reopenDatabase();
            } finally {
                try {
                    mDatabase.endTransaction();
                } catch (Throwable t) {
                    reopenDatabase();
                }
            }
        }
        return result;
    }

    /**
     * Sets the decoder column on every record row. The result is false only if the transaction
     * throws.
     */
    public final boolean updateDecoderAll(int decoder) {
        boolean result = true;
        synchronized (BOOKMARK_LOCK) {
            try {
                mDatabase.beginTransaction();
                ContentValues values = new ContentValues();
                values.put("decoder", decoder);
                // A null where clause matches all rows.
                mDatabase.update("record", values, null, null);
                mDatabase.setTransactionSuccessful();
            } catch (Throwable t) {
                result = false;
                t.printStackTrace();
                reopenDatabase();
            } finally {
                try {
                    mDatabase.endTransaction();
                } catch (Throwable t) {
                    reopenDatabase();
                }
            }
        }
        return result;
    }

    /**
     * get bookmark by program Id
     */
    public final Bookmark getBookmark(String id) {
        // Returns the first row for the id, or null for a blank id, no match or an error.
        Bookmark result = null;
        if (StringUtil.isBlank(id)) {
            return result;
        }
        Cursor cursor;
        try {
            cursor = mDatabase.rawQuery("SELECT * FROM record where id = ?",
                    new String[] { id });

            if (cursor.moveToFirst()) {
                result = cursorToBookmark(cursor);
            }
            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
        }
        return result;
    }

    /**
     * get bookmarks outside the regular categories
     */
    public final List<Bookmark> getOtherCategoryBookmarks() {
        // Ids come from getRegularIds here, not from the visible ids that the favorite-clearing
        // methods use. Rows are returned newest first.
        String selection = "category not in " + CollectionUtils.join(CategoryCache.getInstance().getRegularIds(mContext));
        List<Bookmark> bookmarks = new ArrayList<>();
        try {
            Cursor cursor = mDatabase.query("record", null, selection, null,
                    null, null, "update_time desc", null);
            while (cursor.moveToNext()) {
                bookmarks.add(cursorToBookmark(cursor));
            }
            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
        }
        return bookmarks;
    }

    /**
     * 获取播放过的书签
     */
    public final List<Bookmark> getPlayedBookmarks() {
        // "-1" is the stored position of never-played rows, so this selects rows with playback
        // history, newest first.
        String selection = "lastposition != ?";
        String[] selectionArgs = new String[] { "-1" };

        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        try {
            Cursor cursor = mDatabase.query("record", null, selection,
                    selectionArgs, null, null, "update_time desc", null);
            while (cursor.moveToNext()) {
                bookmarks.add(cursorToBookmark(cursor));
            }
            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
        }
        return bookmarks;
    }


    /**
     * get all bookmark
     */
    public final List<Bookmark> getAllBookmarks() {
        // No filter and no order, so the row order is whatever SQLite returns.
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        try {
            Cursor cursor = mDatabase.query("record", null, null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                bookmarks.add(cursorToBookmark(cursor));
            }
            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
        }
        return bookmarks;
    }


    /**
     * get bookmarks in categories
     */
    public final List<Bookmark> getBookmarksInCategories(List<Integer> categoryIds, boolean isFavCondition) {
        // The extra condition is appended right after the joined id list, and no ordering is
        // applied.
        String sql = "";
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        if (isFavCondition) {
            sql += "and is_fav == 1";
        }
        try {
            // categoryIds is concatenated into the SQL, so its joined form must be valid SQL.
            Cursor cursor = mDatabase.rawQuery("SELECT * FROM record where category in " + CollectionUtils.join(categoryIds) + sql, null);
            while (cursor.moveToNext()) {
                bookmarks.add(cursorToBookmark(cursor));
            }
            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
        }
        return bookmarks;
    }


    /**
     * get bookmarks outside categories
     */
    public final List<Bookmark> getBookmarksOutsideCategories(List<Integer> categoryIds, boolean isFavCondition) {
        String sql = "";
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        if (isFavCondition) {
            sql += "and is_fav == 1";
        }
        try {
            Cursor cursor = mDatabase.rawQuery("SELECT * FROM record where category not in "
                + CollectionUtils.join(categoryIds) + sql + " order by update_time desc", null);
            while (cursor.moveToNext()) {
                bookmarks.add(cursorToBookmark(cursor));
            }
            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
        }
        return bookmarks;
    }

    /**
     * Every notification refresh in this class passes this method's result. It is the most
     * recently updated row outside the regular categories, or null when none exists or the query
     * fails.
     */
    public final Bookmark getLatestBookmark() {
        String sql = "SELECT * FROM record where category not in "
                     + CollectionUtils.join(CategoryCache.getInstance().getRegularIds(mContext))
                     + " order by update_time desc limit 1";

        Bookmark result = null;
        try {
            Cursor cursor = mDatabase.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                result = cursorToBookmark(cursor);
            }

            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
        }
        return result;
    }

    public final long getMaxPosWeight() {
        // The value goes through a floor of 1. Example: an empty table or a maximum of 0 gives 1;
        // a maximum of 7 gives 7.
        long ret = 1; // 1 as default
        try {
            Cursor cursor = mDatabase.rawQuery("SELECT MAX(pos_weight) AS pos_weight FROM record", null);
            if (cursor.moveToNext()) {
                ret = cursor.getLong(cursor.getColumnIndex("pos_weight"));
            }

            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
        }
        // This floor also covers the failure path, where ret keeps its starting value of 1.
        return ret >= 1 ? ret : 1;
    }

    /** get the count of favorites out of categories */
    public final int countFavoritesOutsideCategories() {
        // Counts favorite rows outside the visible ids by loading the full rows and taking the
        // cursor's row count.
        List<Integer> ids = CategoryCache.getInstance().getVisibleIds(mContext);
        int count = 0;
        try {
            // An error returns 0, the same value as a real empty result.
            Cursor cursor = mDatabase.rawQuery("SELECT * FROM record where category not in " + CollectionUtils.join(ids) + " and is_fav = 1", null);
            count = cursor.getCount();
            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
        }
        return count;
    }

    /** get the count of favorites in categories */
    public final int countFavoritesInCategories() {
        List<Integer> ids = CategoryCache.getInstance().getVisibleIds(mContext);
        int count = 0;
        try {
            Cursor cursor = mDatabase.rawQuery("SELECT * FROM record where category in " + CollectionUtils.join(ids) + " and is_fav = 1", null);
            count = cursor.getCount();
            cursor.close();
        } catch (Throwable t) {
            Log.d("sql", t.getMessage());
            t.printStackTrace();
            reopenDatabase();
        }
        return count;
    }

    /** get the count of uncleared records out of categories */
    public final int countUnclearedOutsideCategories() {
        // Counts played rows outside the regular ids whose history has not been cleared (flag 0).
        // Rows flagged by clearLastPositions are excluded.
        String selection = "category not in " + CollectionUtils.join(CategoryCache.getInstance().getRegularIds(mContext))
                + " and lastposition != ?" + " and clear_last_position =?";
        String[] selectionArgs = new String[] { "-1", String.valueOf(0) };
        int count = 0;
        try {
            Cursor cursor = mDatabase.query("record", null, selection,
                selectionArgs, null, null, null);
            count = cursor.getCount();
            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
        }
        return count;
    }

    /** get the count of records out of categories */
    public final int countBookmarksOutsideCategories() {
        // Counts every row outside the regular ids, with no favorite or position filter.
        String selection = "category not in "
                           + CollectionUtils.join(CategoryCache.getInstance().getRegularIds(mContext));
        int count = 0;
        try {
            Cursor cursor = mDatabase.query("record", null, selection,
            null, null, null, null);
            count = cursor.getCount();
            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
        }
        return count;
    }

    /**
     * Writes a full row bound by position, so the array order must match the record table's column
     * order. The array holds 30 values with one placeholder each. The refresh flag lets batch
     * callers skip the per-row notification refresh.
     */
    private boolean insertBookmark(Bookmark bookmark, boolean refreshNotification) {
        boolean result = true;
        synchronized (BOOKMARK_LOCK) {
            try {
                // No existence check is made. Any failure, such as a constraint violation, is
                // caught, triggers recovery and returns false.
                mDatabase.execSQL("INSERT INTO record VALUES" +
                                "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[] {
                                bookmark.programId,
                                bookmark.imageUrl,
                                bookmark.lastPosition,
                                bookmark.score,
                                bookmark.categoryId,
                                bookmark.title,
                                bookmark.description,
                                bookmark.updateTime,
                                bookmark.isNew ? 1 : 0,
                                bookmark.episodeIndex,
                                bookmark.duration,
                                bookmark.ratio,
                                bookmark.provider,
                                bookmark.decoder,
                                bookmark.definition,
                                bookmark.type,
                                bookmark.typeId,
                                bookmark.name,
                                bookmark.avatarUrl,
                                bookmark.collected, // is_fav
                                bookmark.isRecommend,
                                bookmark.isLike,
                                bookmark.episodeTitle,
                                bookmark.episodeCount,
                                bookmark.episodesUpdateNum,
                                bookmark.cumulativePlayTime, //cumulative_player_time
                                bookmark.favorite, //clear_last_position
                                bookmark.wxOpenId, //wx_open_id
                                bookmark.valid,
                                bookmark.posWeight,
                            }
                );
                // Runs inside BOOKMARK_LOCK, after the row is written, so the refresh sees the new
                // row.
                if (refreshNotification) {
                    NotificationDispatcher.updateHistoryNotification(mContext, getLatestBookmark());
                }
            } catch (Throwable t) {
                t.printStackTrace();
                reopenDatabase();
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns the deleted row count, or -1 for a blank id so callers can tell invalid input from
     * "no match". A failed delete returns 0.
     */
    private int deleteBookmarkById(String id, boolean refreshNotification) {
        int count = 0;
        if (StringUtil.isBlank(id)) {
            // Callers test "> 0" or "!= 0", so -1 counts as failure for the first and as success
            // for the second.
            return -1;
        }
        synchronized (BOOKMARK_LOCK) {
            try {
                count = mDatabase.delete("record", "id = ?",
                        new String[] { id });
            } catch (Throwable t) {
                t.printStackTrace();
                reopenDatabase();
            }
        }
        // The refresh runs outside the lock, only when a row was removed and the caller asked for
        // it.
        if (count > 0 && refreshNotification) {
            NotificationDispatcher.updateHistoryNotification(mContext, getLatestBookmark());
        }
        return count;
    }

    /**
     * Columns are looked up by name, so column order does not matter here, unlike in
     * insertBookmark. A null cursor yields a default Bookmark.
     */
    private static Bookmark cursorToBookmark(Cursor cursor) {
        Bookmark bookmark = new Bookmark();
        if (cursor != null) {
            bookmark.programId = cursor.getString(cursor.getColumnIndex("id"));
            bookmark.categoryId = cursor.getInt(cursor.getColumnIndex("category"));
            bookmark.title = cursor.getString(cursor.getColumnIndex("title"));
            bookmark.imageUrl = cursor.getString(cursor.getColumnIndex("img_url"));
            bookmark.description = cursor.getString(cursor.getColumnIndex("decription"));
            bookmark.lastPosition = cursor.getLong(cursor.getColumnIndex("lastposition"));
            bookmark.score = cursor.getFloat(cursor.getColumnIndex("score"));
            // Only the stored value 1 maps to true; 0 or any other number gives false.
            int isNew = cursor.getInt(cursor.getColumnIndex("is_new"));
            bookmark.isNew = (isNew == 1) ? true : false;
            bookmark.updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
            bookmark.duration = cursor.getLong(cursor.getColumnIndex("duration"));
            bookmark.episodeIndex = cursor.getInt(cursor.getColumnIndex("episodes_index"));

            bookmark.ratio = cursor.getInt(cursor.getColumnIndex("ratio"));
            bookmark.provider = cursor.getString(cursor.getColumnIndex("provider"));
            bookmark.decoder = cursor.getInt(cursor.getColumnIndex("decoder"));
            bookmark.definition = cursor.getInt(cursor.getColumnIndex("definition"));
            bookmark.type = cursor.getInt(cursor.getColumnIndex("type"));
            bookmark.typeId = cursor.getString(cursor.getColumnIndex("type_id"));
            bookmark.name = cursor.getString(cursor.getColumnIndex("name"));
            bookmark.avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
            bookmark.collected  = cursor.getInt(cursor.getColumnIndex("is_fav"));
            bookmark.isRecommend = cursor.getInt(cursor.getColumnIndex("is_recommend"));
            bookmark.isLike = cursor.getInt(cursor.getColumnIndex("is_like"));
            bookmark.episodeCount = cursor.getInt(cursor.getColumnIndex("episode_num"));
            bookmark.episodeTitle = cursor.getString(cursor.getColumnIndex("episode_title"));
            bookmark.episodesUpdateNum = cursor.getInt(cursor.getColumnIndex("episodes_update_num"));
            bookmark.cumulativePlayTime = cursor.getLong(cursor.getColumnIndex("cumulative_player_time"));
            // This reads the reverse of the mapping in updateBookmark and insertBookmark: the
            // clear_last_position column goes into the favorite field.
            bookmark.favorite = cursor.getInt(cursor.getColumnIndex("clear_last_position"));
            bookmark.wxOpenId = cursor.getString(cursor.getColumnIndex("wx_openid"));
            bookmark.valid = cursor.getInt(cursor.getColumnIndex("status"));
            bookmark.posWeight = cursor.getLong(cursor.getColumnIndex("pos_weight"));
        }
        return bookmark;
    }

    /**
     * Builds a cache entry from the current row by column name; a null cursor gives a default
     * object.
     */
    private static VideoPlayerCacheData cursorToCacheData(Cursor cursor) {
        VideoPlayerCacheData data = new VideoPlayerCacheData();
        if (cursor != null) {
            data.programId = cursor.getString(cursor.getColumnIndex("program_id"));
            data.episodesIndex = cursor.getInt(cursor.getColumnIndex("episodes_index"));
            data.definition = cursor.getInt(cursor.getColumnIndex("definition"));
            data.startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
            data.doneTime = cursor.getLong(cursor.getColumnIndex("done_time"));
            data.updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
            data.fileSize = cursor.getFloat(cursor.getColumnIndex("file_size"));
            // The provider column is read into providerSite, and provider_parse_method into
            // parseMethod.
            data.providerSite = cursor.getString(cursor.getColumnIndex("provider"));
            data.storePath = cursor.getString(cursor.getColumnIndex("store_path"));
            data.priority = cursor.getInt(cursor.getColumnIndex("priority"));
            data.providerUrl = cursor.getString(cursor.getColumnIndex("provider_url"));
            data.providerPlayerUrl = cursor.getString(cursor.getColumnIndex("provider_player_url"));
            data.parseMethod = cursor.getInt(cursor.getColumnIndex("provider_parse_method"));
            data.qqVid = cursor.getString(cursor.getColumnIndex("qq_vid"));
            data.qqDefinition = cursor.getInt(cursor.getColumnIndex("qq_definition"));
            data.downloadState = cursor.getInt(cursor.getColumnIndex("download_state"));
            data.downloadType = cursor.getInt(cursor.getColumnIndex("download_type"));
        }
        return data;
    }

    /**
     * Adds entries in one transaction. Items that already exist are skipped inside addCacheData,
     * so true means the batch committed, not that every item was inserted. Null or empty lists
     * return false.
     */
    public final boolean addCacheDataList(List<VideoPlayerCacheData> list) {
        if (list == null || list.size() == 0) {
            return false;
        }
        boolean succ = false;
        try {
            mDatabase.beginTransaction();
            for (VideoPlayerCacheData item : list) {
                // addCacheData swallows its own errors, so one bad item does not stop the loop or
                // the commit.
                addCacheData(item);
            }
            mDatabase.setTransactionSuccessful();
            succ = true;
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
            succ = false;
        } finally {
            try {
                mDatabase.endTransaction();
            } catch (Throwable t) {
                reopenDatabase();
            }
        }
        return succ;
    }

    /**
     * Inserts an entry only if no row exists with the same program id and episode index. Returns
     * false for null, an existing row or an error.
     */
    public final boolean addCacheData(VideoPlayerCacheData data) {
        boolean result = false;
        if (data != null) {
            synchronized (CACHE_LOCK) {
                try {
                    // The existence check and the insert share CACHE_LOCK, so two threads cannot
                    // both pass the check for the same key.
                    if (hasCacheData(data.programId, String.valueOf(data.episodesIndex))) {
                        LogUtil.info("DbIO", "insertVideoPlayerCacheData CacheRecord Exist : data.program_id = " + data.programId + "; data.episodes_index" + data.episodesIndex);
                    } else {
                        // The 17 values are bound by position, so their order must match the
                        // video_player_cache column order, which differs from the field order
                        // cursorToCacheData reads.
                        mDatabase.execSQL("INSERT INTO video_player_cache VALUES" +
                                        "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                                new Object[] {
                                        data.programId,
                                        data.episodesIndex,
                                        data.providerSite,
                                        data.definition,
                                        data.startTime,
                                        data.doneTime,
                                        data.updateTime,
                                        data.fileSize,
                                        data.providerUrl,
                                        data.storePath,
                                        data.priority,
                                        data.providerPlayerUrl,
                                        data.parseMethod,
                                        data.qqVid,
                                        data.qqDefinition,
                                        data.downloadState,
                                        data.downloadType
                                }
                        );

                        result = true;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    reopenDatabase();
                }
            }
        }
        return result;
    }

    /**
     * Returns the total rows deleted across the list; an error partway through rolls the whole
     * batch back, yet still returns the partial sum.
     */
    public final int deleteCacheDataList(List<VideoPlayerCacheData> list) {
        int result = 0;
        if (list == null || list.size() == 0) {
            return result;
        }
        try {
            mDatabase.beginTransaction();
            for (VideoPlayerCacheData item : list) {
                // Each item removes every row matching its program id and episode index.
                result += deleteCacheData(item);
            }
            mDatabase.setTransactionSuccessful();
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
        } finally {
            try {
                mDatabase.endTransaction();
            } catch (Throwable t) {
                reopenDatabase();
            }
        }
        return result;
    }

    public final int deleteCacheData(VideoPlayerCacheData data) {
        int result = 0;
        if (data != null) {
            synchronized (CACHE_LOCK) {
                try {
                    // The episode index is passed as a string and compared as a bound argument.
                    result = mDatabase.delete("video_player_cache",
                            "program_id = ? and episodes_index = ? ",
                            new String[] { data.programId, String.valueOf(data.episodesIndex) });
                } catch (Throwable t) {
                    t.printStackTrace();
                    reopenDatabase();
                }
            }
        }
        return result;
    }

    public final List<VideoPlayerCacheData> getAllCacheData() {
        List<VideoPlayerCacheData> cacheDataList = new ArrayList<VideoPlayerCacheData>();
        try {
            // Every cache row, in no particular order.
            Cursor cursor = mDatabase.rawQuery("SELECT * FROM video_player_cache", null);
            while (cursor.moveToNext()) {
                cacheDataList.add(cursorToCacheData(cursor));
            }
            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
        }
        return cacheDataList;
    }

    /**
     * Returns the entry for one program and episode, or null for a blank id, no match or an error.
     */
    public final VideoPlayerCacheData getCacheData(String id, int index) {
        VideoPlayerCacheData ret = null;
        if (StringUtil.isBlank(id)) {
            return ret;
        }
        try {
            Cursor cursor = mDatabase.rawQuery("SELECT * FROM video_player_cache where program_id = ?" +
                    " and episodes_index = ? ", new String[] { id, String.valueOf(index) });
            if (cursor.moveToFirst()) {
                ret = cursorToCacheData(cursor);
            }
            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
        }
        return ret;
    }

    /**
     * Upsert on the cache table. If the key exists, every column is overwritten; otherwise
     * addCacheData inserts it. As with updateBookmark, the insert path returns false because count
     * stays 0.
     */
    public final boolean updateCacheData(VideoPlayerCacheData data) {
        boolean result = false;
        if (data == null) {
            return result;
        }

        int count = 0;
        synchronized (CACHE_LOCK) {
            try {
                // The check and the write run under the same lock that addCacheData takes again,
                // which is reentrant.
                if (hasCacheData(data.programId, String.valueOf(data.episodesIndex))) {
                    ContentValues values = new ContentValues();
                    values.put("program_id", data.programId);
                    values.put("episodes_index", data.episodesIndex);
                    values.put("update_time", data.updateTime);
                    values.put("provider", data.providerSite);
                    values.put("definition", data.definition);
                    values.put("provider_url", data.providerUrl);
                    values.put("store_path", data.storePath);
                    values.put("done_time", data.doneTime);
                    values.put("start_time", data.startTime);
                    values.put("file_size", data.fileSize);
                    values.put("priority", data.priority);
                    values.put("provider_player_url", data.providerPlayerUrl);
                    values.put("provider_parse_method", data.parseMethod);
                    values.put("qq_vid", data.qqVid);
                    values.put("qq_definition", data.qqDefinition);
                    values.put("download_state", data.downloadState);
                    values.put("download_type", data.downloadType);

                    // The key columns are also in values; since they equal the where arguments,
                    // the row keeps its key.
                    count = mDatabase.update("video_player_cache", values,
                            "program_id = ? and episodes_index = ? ",
                            new String[] { data.programId,
                                    String.valueOf(data.episodesIndex) });
                } else {
                    // Any problem in the insert is swallowed by addCacheData and is not reported
                    // to this method's caller.
                    addCacheData(data);
                }
            } catch (Throwable t) {
                t.printStackTrace();
                reopenDatabase();
            }
        }
        if (count != 0) {
            result = true;
        }
        return result;
    }

    /**
     * Tests whether a row exists for the key. Blank input and query errors both give false, which
     * makes callers try an insert.
     */
    private boolean hasCacheData(String id, String index) {
        boolean result = false;
        if (StringUtil.isBlank(id) || StringUtil.isBlank(index)) {
            return result;
        }
        int count = 0;
        try {
            Cursor cursor = mDatabase.rawQuery("select count(*) from video_player_cache where "
                                           + "program_id = ? and episodes_index = ? ",
                                           new String[] { id, index });
            cursor.moveToFirst();
            // count(*) always returns exactly one row, so reading column 0 after moveToFirst is
            // valid even when nothing matches.
            count = cursor.getInt(0);
            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
        }
        if (count != 0) {
            result = true;
        }
        return result;
    }
    /**
     * Unfinished means started (start_time above 0) but not done (done_time at most 0). Entries
     * are sorted by ascending priority.
     */
    public final List<VideoPlayerCacheData> getUnfinishedCacheData() {
        List<VideoPlayerCacheData> datas = new ArrayList<VideoPlayerCacheData>();
        try {
            // The bound "0" arguments are compared against numeric columns.
            Cursor cursor = mDatabase.rawQuery("SELECT * FROM video_player_cache where start_time > ? and"
                                           + " done_time <= ? "
                                           + " order by priority asc",
                                           new String[] { "0", "0" });
            while (cursor.moveToNext()) {
                datas.add(cursorToCacheData(cursor));
            }
            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
        }
        return datas;
    }

    /**
     * Pending means not yet started (start_time at most 0), sorted by ascending priority. Started
     * but unfinished entries are excluded.
     */
    public final List<VideoPlayerCacheData> getPendingCacheData() {
        List<VideoPlayerCacheData> datas = new ArrayList<VideoPlayerCacheData>();
        try {
            Cursor cursor = mDatabase.rawQuery("SELECT * FROM video_player_cache where start_time <= ?"
                                            + " order by priority asc",
                                           new String[] { "0" });
            while (cursor.moveToNext()) {
                datas.add(cursorToCacheData(cursor));
            }
            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
        }
        return datas;
    }

    /**
     * Picks one finished entry (done_time above 0) other than the given one. Highest priority
     * wins, and ties go to the earliest done_time. Example: candidates with (priority 2, done 50)
     * and (priority 2, done 30) return the second.
     */
    public final VideoPlayerCacheData getNextCacheData(VideoPlayerCacheData data) {
        VideoPlayerCacheData ret = null;
        if (StringUtil.isBlank(data.programId)) {
            return ret;
        }
        try {
            // The "not (...)" excludes only the exact program and episode pair, so other episodes
            // of the same program can still be returned.
            Cursor cursor = mDatabase.rawQuery("SELECT * FROM video_player_cache where done_time > 0"
                                           + " and not (program_id == ? and episodes_index == ?)"
                                           + " order by priority desc,done_time asc limit 1",
                                           new String[] { data.programId, String.valueOf(data.episodesIndex) });
            if (cursor.moveToFirst()) {
                ret = cursorToCacheData(cursor);
            }
            cursor.close();
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
        }
        return ret;
    }

    /**
     * Appends one play-log row; log_id is not set here, so it is left for the table to fill.
     */
    public final boolean addPlayLog(VideoPlayLog log) {
        boolean result = false;
        if (log != null) {
            synchronized (PLAYLOG_LOCK) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("program_id", log.getProgramId());
                    // The source type goes into the definition column, and the source name goes
                    // into site_name.
                    values.put("definition", log.getSourceType());
                    values.put("site_name", log.getSourceName());
                    values.put("start_time", log.getStartTime());
                    // The duration column receives getEndTime(); getSiteDurations sums this
                    // column.
                    values.put("duration", log.getEndTime());
                    mDatabase.insert("video_play_log", null, values);

                    // result means only that no exception was thrown; the row id returned by
                    // insert is not inspected.
                    result = true;
                } catch (Throwable t) {
                    t.printStackTrace();
                    reopenDatabase();
                }
            }
        }
        return result;
    }

    /**
     * Keeps the keepTopNRecords newest rows by start_time and deletes the rest. Example: 150 rows
     * with N=100 deletes the 50 oldest. N=0 deletes every row, and, following SQLite's LIMIT
     * rules, a negative N keeps them all.
     */
    public final void trimPlayLog(int keepTopNRecords) {
        try {
            // The count is concatenated into the SQL; being an int, it can only add digits and a
            // minus sign.
            String sql = "delete from video_play_log where log_id not in (select log_id from " +
                    "video_play_log order by start_time desc limit " + keepTopNRecords + ");";
            mDatabase.execSQL(sql);
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
        }
    }

    /**
     * Maps each site_name to its rank by number of plays: 1 for the most played, then 2, 3 and so
     * on. The map holds ranks, not counts. Returns null for an empty log or an error.
     */
    public final Map<String, Integer> getSitePlayCounts() {
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery("select site_name, count(1) total_times from " +
                    "video_play_log group by site_name order by total_times desc;", null);
            // An empty result returns null rather than an empty map; the finally block still
            // closes the cursor.
            if (!cursor.moveToFirst()) {
                return null;
            }

            Map<String, Integer> counts = new HashMap<String, Integer>();
            int rank = 1;
            String site;
            while (true) {
                site = cursor.getString(0);
                // Ranks follow the row order the query returns, so ties in total_times get
                // different ranks in whatever order SQLite emits them.
                counts.put(site, rank++);
                if (!cursor.moveToNext()) {
                    break;
                }
            }
            cursor.close();
            return counts;
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same ranking as getSitePlayCounts, but ordered by the summed duration column (the stored end
     * times). The values are ranks starting at 1; null means no rows or an error.
     */
    public final Map<String, Integer> getSiteDurations() {
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery("select site_name, sum(duration) total_duration " +
                    "from video_play_log group by site_name order by total_duration desc;", null);
            if (!cursor.moveToFirst()) {
                return null;
            }

            Map<String, Integer> durations = new HashMap<String, Integer>();
            int rank = 1;
            String site;
            while (true) {
                site = cursor.getString(0);
                // Example: sums of 900 for one site and 300 for another map to 1 and 2.
                durations.put(site, rank++);
                if (!cursor.moveToNext()) {
                    break;
                }
            }
            cursor.close();
            return durations;
        } catch (Throwable t) {
            t.printStackTrace();
            reopenDatabase();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Returns the number of play-log rows, or 0 when the query fails.
     */
    public final int getPlayLogCount() {
    	Cursor cursor = null;
    	try{
	    	cursor = mDatabase.rawQuery("select count(1) from " + "video_play_log;", 
    		    null);
	    	// count(1) always yields one row, so the branch that returns 0 here covers only an
	    	// unexpected empty cursor.
	    	if (!cursor.moveToFirst()) {
	    		return 0;
	    	}else{
	    		int count = cursor.getInt(0);
	    		cursor.close();
	    		return count;
	    	}
    	}catch(Throwable t){
    		 t.printStackTrace();
             reopenDatabase();
    	}finally{
    		if (cursor != null) {
                 cursor.close();
            }
    	}
    	return 0;
    }
}
