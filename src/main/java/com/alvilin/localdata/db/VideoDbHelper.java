/*
 * Every schema step works on the SQLiteDatabase that the framework hands to onCreate or onUpgrade,
 * and the private static helpers keep no state of their own. onUpgrade is a fall-through switch:
 * it enters at the stored version and runs every later case, and each ALTER is guarded by
 * columnExists, sometimes with tableExists, so an ALTER whose column is already there is skipped.
 * For data older than version 6, history and bookmark rows are read into Bookmark objects and
 * merged into record by migrateBookmarks through recordExists and insertRecord. The latest record
 * is then handed to NotificationDispatcher.
 */
package com.alvilin.localdata.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.alvilin.common.Launcher;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.notification.NotificationDispatcher;
import com.alvilin.common.util.BookmarkJson;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.launcher.util.LauncherSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton helper for alvilin_video.db at schema version 15. A new install gets record,
 * video_player_cache and video_play_log from the create methods, and an existing one reaches the
 * same shape through onUpgrade. A new column therefore goes both in the create statement and in a
 * new upgrade case.
 */
public final class VideoDbHelper extends SQLiteOpenHelper {
    private static final String _TAG = "DBHelper";
    private static final int _VERSION = 15;
    private static final String _DB_NAME = "alvilin_video.db";
    /**
     * Set once by getInstance, then shared for the life of the process.
     */
    private static VideoDbHelper instance;
    /**
     * Application context, read by onUpgrade for the decoder setting and by deleteDb for the
     * package name.
     */
    private Context appContext;

    private VideoDbHelper(Context context) {
        super(context, _DB_NAME, null, _VERSION);
        appContext = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls build only one helper; later calls ignore their
     * context argument.
     */
    public static synchronized VideoDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new VideoDbHelper(context);
        }
        return instance;
    }

    /**
     * A fresh install gets all three tables in their current shape, so no upgrade step has to run
     * after it.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        createRecordTable(db);
        createVideoCacheTable(db);
        createVideoPlayLogTable(db);
    }

    /**
     * The cases have no break, so control enters at oldv and falls through to case 14. Example: a
     * database at version 9 runs cases 9, 10, 11, 12, 13 and 14, one at version 14 only adds
     * pos_weight, and an oldv outside 1 to 14 matches no case and changes nothing.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
        Log.d("-----------------------", String.format("onUpgrade from v%d to v%d", oldv, newv));
        // Computed once and reused by cases 2 to 5, so a database older than 6 with no history
        // table skips every history change instead of failing on a missing table.
        boolean needReserveOldData = oldv < 6 && tableExists(db, "history");
        switch (oldv) {
            case 1:
                // bookmark is altered only when it exists; is_new must be present because
                // cursorToBookmark reads it during the case 6 migration.
                if (tableExists(db, "bookmark") && !columnExists(db, "bookmark", "is_new")) {
                    db.execSQL("alter table bookmark add column is_new INT;");
                }
            // Cases 2 to 4 bring history up to the columns that cursorToHistoryBookmark reads in
            // case 6, adding each one only when it is missing.
            case 2:
                if (needReserveOldData && !columnExists(db, "history", "ratio")) {
                    db.execSQL("alter table history add column ratio INT;");
                }
            case 3:
                if (needReserveOldData && !columnExists(db, "history", "provider")) {
                    db.execSQL("alter table history add column provider TEXT;");
                }
                if (needReserveOldData && !columnExists(db, "history", "decoder")) {
                    db.execSQL("alter table history add column decoder INT;");
                }
            case 4:
                if (needReserveOldData && !columnExists(db, "history", "definition")) {
                    db.execSQL("alter table history add column definition INT;");
                }
            case 5:
                // Stamps every history row with the decoder currently chosen in LauncherSettings,
                // so the migrated records carry that decoder.
                if (needReserveOldData) {
                    db.execSQL("update history set decoder = " + LauncherSettings.getVideoDecoder(appContext) + ";");
                }
            case 6:
                // If record does not exist yet, it is created with every current column, so the
                // record ALTERs in cases 7 to 14 then find their columns and skip.
                createRecordTable(db);
                // Both Exception and Error are caught and printed, so a failed migration still
                // lets cases 7 onward run and the upgrade completes.
                try {
                    boolean migrated = false;
                    // history goes first: its rows are inserted into record, and the bookmark pass
                    // that follows finds those ids and overwrites only the bookmark-side columns,
                    // merging the two tables into one row per program id.
                    if (tableExists(db, "history")) {
                        List<Bookmark> historyList = queryHistory(db);
                        migrateBookmarks(db, historyList, true, false);
                        // Only the rows are deleted; the history table itself stays.
                        db.delete("history", null, null);
                        migrated = true;
                    }
                    if (tableExists(db, "bookmark")) {
                        List<Bookmark> starlist = queryBookmarks(db);
                        migrateBookmarks(db, starlist, false, true);
                        db.delete("bookmark", null, null);
                        migrated = true;
                    }
                    // The notification is refreshed only when at least one old table was present;
                    // latest is null when record is empty or the query fails.
                    if (migrated) {
                        Bookmark latest = queryLatestRecord(db);
                        NotificationDispatcher
                                .updateHistoryNotification(Launcher.appContext, latest);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
            case 7:
                // A column added with a DEFAULT makes existing rows read that default, so old
                // records come out as not recommended and as liked.
                if (!columnExists(db, "record", "is_recommend")) {
                    db.execSQL("alter table record add column is_recommend INT DEFAULT 0;");
                }
                if (!columnExists(db, "record", "is_like")) {
                    db.execSQL("alter table record add column is_like INT DEFAULT 1;");
                }
            case 8:
                if (!columnExists(db, "record", "episode_title")) {
                    db.execSQL("alter table record add column episode_title TEXT;");
                }
                if (!columnExists(db, "record", "episode_num")) {
                    db.execSQL("alter table record add column episode_num INT;");
                }
                if (!columnExists(db, "record", "episodes_update_num")) {
                    db.execSQL("alter table record add column episodes_update_num INT;");
                }
                // Reads every record through cursorToBookmark, which doesn't read the episode
                // columns, passes the list through BookmarkJson.normalizeBookmarks and writes
                // title and the three episode columns back by id; failures are printed and the
                // upgrade goes on.
                try {
                    if (tableExists(db, "record")) {
                        List<Bookmark> records = queryAllRecords(db);
                        BookmarkJson.normalizeBookmarks(records);
                        updateRecordDetails(db, records);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
                // Placed at the end of case 8 so that upgrades from 8 or earlier get
                // video_player_cache with all current columns, and the ALTERs in cases 9 and 10
                // then skip.
                createVideoCacheTable(db);
            case 9:
                // These checks only add columns when video_player_cache already existed at version
                // 9 or 10; a table made in case 8 has them already.
                if (!columnExists(db, "video_player_cache", "provider_parse_method")) {
                    db.execSQL("alter table video_player_cache add column provider_parse_method INT;");
                }
                if (!columnExists(db, "video_player_cache", "qq_vid")) {
                    db.execSQL("alter table video_player_cache add column qq_vid TEXT;");
                }
                if (!columnExists(db, "video_player_cache", "qq_definition")) {
                    db.execSQL("alter table video_player_cache add column qq_definition INT;");
                }
                if (!columnExists(db, "record", "cumulative_player_time")) {
                    db.execSQL("alter table record add column cumulative_player_time LONG;");
                }
            case 10:
                if (!columnExists(db, "video_player_cache", "download_state")) {
                    db.execSQL("alter table video_player_cache add column download_state INT;");
                }
                if (!columnExists(db, "video_player_cache", "download_type")) {
                    db.execSQL("alter table video_player_cache add column download_type INT;");
                }
            case 11:
                if (!columnExists(db, "record", "clear_last_position")) {
                    // Added without a default, so existing rows would hold NULL; the update right
                    // after sets every row to 0, and it runs only in the branch that added the
                    // column, so a second run leaves later values alone.
                    db.execSQL("alter table record add column clear_last_position INT;");
                    ContentValues values = new ContentValues();
                    values.put("clear_last_position", 0);
                    db.update("record", values, null, null);
                }
                if (!columnExists(db, "record", "wx_openid")) {
                    db.execSQL("alter table record add column wx_openid TEXT;");
                }
            case 12:
                createVideoPlayLogTable(db); // add table video_play_log
            case 13:
                if (!columnExists(db, "record", "status")) {
                    // Same pattern as clear_last_position: every existing record gets status 1,
                    // matching the default a newly created table gives.
                    db.execSQL("alter table record add column status INT;");
                    ContentValues values = new ContentValues();
                    values.put("status", 1);
                    db.update("record", values, null, null);
                }
            case 14:
                if (!columnExists(db, "record", "pos_weight")) {
                    // Every existing record starts at pos_weight 0, the same as the create-time
                    // default.
                    db.execSQL("alter table record add column pos_weight LONG;");
                    ContentValues values = new ContentValues();
                    values.put("pos_weight", 0);
                    db.update("record", values, null, null);
                }
        }
    }

    /**
     * An empty body replaces SQLiteOpenHelper's default, which throws on downgrade, so opening
     * with a lower version keeps the data and schema unchanged.
     */
    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Counts sqlite_master entries of type table with the trimmed name. A null name, an empty
     * result or any exception gives false, and the cursor is closed in finally either way.
     */
    private static boolean tableExists(SQLiteDatabase db, String tableName) {
        boolean result = false;
        Cursor cursor = null;
        if (tableName != null) {
            try {
                cursor = db.rawQuery(
                        "select count(*) as c from Sqlite_master where type ='table' and name ='"
                                + tableName.trim() + "' ", null);
                if (cursor.moveToNext()) {
                    int count = cursor.getInt(0);
                    if (count > 0) {
                        result = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Deletes the database file under the system data directory by package name and logs whether
     * delete returned true; exceptions are printed and swallowed.
     */
    public final void deleteDb() {
        try {
            File file = new File(
                    Environment.getDataDirectory().toString() + "/data/"
                            + appContext.getPackageName() + "/databases/" + _DB_NAME);
            boolean isDelete = file.delete();
            LogUtil.info(_TAG, "deleteDB isDelete = " + isDelete);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false both when the column is missing and when the query fails, for instance because
     * the table itself doesn't exist; either way the result is logged with the database name as
     * the tag.
     */
    private static boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        boolean exists = false;
        Cursor cursor = null;
        try {
            // LIMIT 0 returns no rows, but the cursor still carries the table's column names,
            // which is all getColumnIndex needs; it returns -1 for a name that isn't one of them.
            StringBuilder sb = new StringBuilder()
                    .append("SELECT * ")
                    .append("FROM ")
                    .append(tableName)
                    .append(" LIMIT 0");
            cursor = db.rawQuery(sb.toString(), null);
            if (cursor != null) {
                int idx = cursor.getColumnIndex(columnName);
                exists = idx != -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Example: columnExists(db, "record", "status") logs "column status exists in table
        // record" or "column status is not exists in table record".
        StringBuilder sb = new StringBuilder()
                .append("column ").append(columnName).append(exists ? "" : " is not")
                .append(" exists in table ").append(tableName);
        Log.d(_DB_NAME, sb.toString());

        return exists;
    }

    // ------------------------------------------------------
    // record table
    // ------------------------------------------------------
    private static void createRecordTable(SQLiteDatabase db) {
        // IF NOT EXISTS makes this a no-op on an existing record table, its columns included.
        // Exceptions and Errors are swallowed so that onCreate and case 6 go on after a failure.
        try {
            StringBuilder sb = new StringBuilder()
                    .append("CREATE TABLE IF NOT EXISTS record(")
                    .append("id TEXT PRIMARY KEY, ").append("img_url TEXT, ")
                    .append("lastposition LONG, ").append("score FLOAT, ")
                    .append("category INT, ").append("title TEXT, ").append("decription TEXT,")
                    .append("update_time LONG,").append("is_new INT,")
                    .append("episodes_index INT, ")
                    .append("duration LONG, ")
                    .append("ratio INT,")
                    .append("provider TEXT,")
                    .append("decoder INT,")
                    .append("definition INT,")
                    .append("type INT,")
                    .append("type_id TEXT,").append("name TEXT,")
                    .append("avatar_url TEXT,")
                    .append("is_fav INT,")
                    .append("is_recommend INT DEFAULT 0,") // 1 true, 0 false
                    .append("is_like INT DEFAULT 1,") // 1 true, 0 false
                    .append("episode_title TEXT,") //剧集项 title
                    .append("episode_num INT,") //剧集项的个数
                    .append("episodes_update_num INT,")
                    .append("cumulative_player_time LONG,")// 累计播放时间
                    .append("clear_last_position INT DEFAULT 0,")// 是否清除上次历史记录
                    .append("wx_openid TEXT,")// 微信用户openid
                    .append("status INT DEFAULT 1,")// 本地剧状态
                    .append("pos_weight LONG DEFAULT 0") // 追剧&&看过位置权重
                    .append(");");
            db.execSQL(sb.toString());
            // The index on update_time serves the order by update_time desc in queryLatestRecord.
            String sql = String.format("CREATE INDEX IF NOT EXISTS updatetime_idx ON %s(%s);",
                    "record", "update_time");
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------
    // video player cache table
    // ------------------------------------------------------
    private static void createVideoCacheTable(SQLiteDatabase db) {
        // One row per program and episode: the composite key on program_id and episodes_index
        // makes a second row for the same pair a conflict.
        try {
            StringBuilder sql = new StringBuilder()
                    .append("CREATE TABLE IF NOT EXISTS video_player_cache(")
                    .append("program_id TEXT, ").append("episodes_index INT, ")
                    .append("provider TEXT, ").append("definition INT, ")
                    .append("start_time LONG, ").append("done_time LONG, ")
                    .append("update_time LONG, ").append("file_size FLOAT, ")
                    .append("provider_url TEXT, ").append("store_path TEXT, ")
                    .append("priority INT, ")
                    .append("provider_player_url TEXT, ").append("provider_parse_method INT, ")
                    .append("qq_vid TEXT, ").append("qq_definition INT, ")
                    .append("download_state INT, ").append("download_type INT, ")
                    .append("primary key (program_id,episodes_index) ")
                    .append(");");

            db.execSQL(sql.toString());
            LogUtil.info(_TAG, "createVideoCacheTable ---");
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    private static void createVideoPlayLogTable(SQLiteDatabase db) {
        // log_id is AUTOINCREMENT, so each play log row gets a new id that is not reused even
        // after deletes.
        try {
            // 统计播放行为
            StringBuilder sql = new StringBuilder()
                    .append("CREATE TABLE IF NOT EXISTS video_play_log(")
                    .append("log_id INTEGER PRIMARY KEY AUTOINCREMENT, ")
                    .append("program_id TEXT, ")
                    .append("definition INT, ")
                    .append("site_name TEXT, ")
                    .append("start_time LONG, ")
                    .append("duration LONG ")
                    .append(")");

            db.execSQL(sql.toString());
            LogUtil.info(_TAG, "createVideoPlayLogTable ---");
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------
    // record table as bookmark and history
    // ------------------------------------------------------

    /**
     * 旧表数据迁移至record表,bookmark与history表合并
     *
     * @param bookmarks 旧表数据
     * @param updateHistory 是否迁移历史
     * @param updateBookmark 是否迁移书签
     * @return 出错时返回false
     */
    private static boolean migrateBookmarks(SQLiteDatabase db, List<Bookmark> bookmarks,
            boolean updateHistory, boolean updateBookmark) {
        // The list is written in one transaction; an exception before setTransactionSuccessful
        // rolls back every row of this call and the method returns false. A null or empty list
        // returns true without touching the database.
        boolean success = true;
        if (bookmarks != null && !bookmarks.isEmpty()) {
            try {
                db.beginTransaction();
                for (Bookmark bookmark : bookmarks) {
                    // recordExists is false for a blank id, so such items always take the insert
                    // path.
                    if (!recordExists(db, bookmark.programId)) {
                        // A new history row keeps play state such as position, duration, episode,
                        // decoder and definition; an updateTime of 0 or less is replaced with the
                        // server time.
                        if (updateHistory) {
                            Bookmark record = new Bookmark();
                            record.programId = bookmark.programId;
                            record.imageUrl = bookmark.imageUrl;
                            record.categoryId = bookmark.categoryId;
                            record.lastPosition = bookmark.lastPosition;
                            record.duration = bookmark.duration;
                            record.episodeIndex = bookmark.episodeIndex;
                            record.updateTime = (bookmark.updateTime > 0) ? bookmark.updateTime
                                    : SystemUtil.getServerTimeMillis();
                            record.ratio = bookmark.ratio;
                            record.provider = bookmark.provider;
                            record.decoder = bookmark.decoder;
                            record.description = bookmark.description;
                            record.title = bookmark.title;
                            record.definition = bookmark.definition;
                            insertRecord(db, record);
                        }
                        // A new bookmark row keeps display and favourite fields instead and sets
                        // no play position.
                        if (updateBookmark) {
                            Bookmark record = new Bookmark();
                            record.programId = bookmark.programId;
                            record.categoryId = bookmark.categoryId;
                            record.title = bookmark.title;
                            record.ratio = bookmark.ratio;
                            record.description = bookmark.description;
                            record.imageUrl = bookmark.imageUrl;
                            record.isNew = bookmark.isNew;
                            record.collected = bookmark.collected;
                            record.type = bookmark.type;
                            record.typeId = bookmark.typeId;
                            record.name = bookmark.name;
                            record.avatarUrl = bookmark.avatarUrl;
                            record.updateTime = bookmark.updateTime > 0 ? bookmark.updateTime
                                    : SystemUtil.getServerTimeMillis();
                            record.description = bookmark.description;
                            insertRecord(db, record);
                        }
                    } else {
                        // For an id already in record, only the history-side columns are
                        // overwritten, matched by id.
                        if (updateHistory && bookmark != null) {
                            ContentValues cv = new ContentValues();
                            cv.put("lastposition", bookmark.lastPosition);
                            cv.put("duration", bookmark.duration);
                            cv.put("episodes_index", bookmark.episodeIndex);
                            cv.put("update_time", (bookmark.updateTime > 0) ? bookmark.updateTime
                                    : SystemUtil.getServerTimeMillis());
                            cv.put("ratio", bookmark.ratio);
                            cv.put("provider", bookmark.provider);
                            cv.put("decoder", bookmark.decoder);
                            cv.put("decription", bookmark.description);
                            cv.put("title", bookmark.title);
                            cv.put("definition", bookmark.definition);
                            cv.put("cumulative_player_time", bookmark.cumulativePlayTime);
                            db.update("record", cv, "id = ?", new String[] {
                                    bookmark.programId, });
                        }
                        // The bookmark pass writes description, time, is_new, is_fav, type,
                        // type_id, name and avatar_url, and leaves the play position and decoder
                        // from the history pass untouched.
                        if (updateBookmark && bookmark != null) {
                            ContentValues cv = new ContentValues();
                            cv.put("decription", bookmark.description);
                            cv.put("update_time", (bookmark.updateTime > 0) ? bookmark.updateTime
                                    : SystemUtil.getServerTimeMillis());
                            // isNew is stored as 1 or 0, and the readers treat only 1 as true.
                            cv.put("is_new", bookmark.isNew ? 1 : 0);
                            cv.put("is_fav", bookmark.collected);
                            cv.put("type", bookmark.type);
                            cv.put("type_id", bookmark.typeId);
                            cv.put("name", bookmark.name);
                            cv.put("avatar_url", bookmark.avatarUrl);
                            db.update("record", cv, "id = ?", new String[] {
                                    bookmark.programId, });
                        }
                    }
                }
                // Reached only when every item went through without an exception escaping;
                // endTransaction in finally then commits, and otherwise rolls back.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        return success;
    }

    /**
     * Reads every history row with cursorToHistoryBookmark; the cursor is closed in finally even
     * when mapping throws, and the exception then reaches case 6's catch.
     */
    private static List<Bookmark> queryHistory(SQLiteDatabase db) {
        List<Bookmark> list = new ArrayList<Bookmark>();
        Cursor c = db.rawQuery("SELECT * FROM history", null);
        try {
            while (c.moveToNext()) {
                Bookmark item = cursorToHistoryBookmark(c);
                list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Each old bookmark is marked collected = 1, so after migration it lands in record with is_fav
     * set to 1.
     */
    private static List<Bookmark> queryBookmarks(SQLiteDatabase db) {
        List<Bookmark> list = new ArrayList<Bookmark>();
        Cursor c = db.rawQuery("SELECT * FROM bookmark", null);
        while (c.moveToNext()) {
            Bookmark item = cursorToBookmark(c);
            item.collected = 1;
            list.add(item);
        }
        c.close();
        return list;
    }

    /**
     * Also reads record rows in queryLatestRecord. ratio, provider, decoder and definition come
     * from columns added in cases 2 to 4.
     */
    private static Bookmark cursorToHistoryBookmark(Cursor cursor) {
        Bookmark item = new Bookmark();
        if (cursor != null) {
            item.programId = cursor.getString(cursor.getColumnIndex("id"));
            item.categoryId = cursor.getInt(cursor.getColumnIndex("category"));
            item.title = cursor.getString(cursor.getColumnIndex("title"));
            item.imageUrl = cursor.getString(cursor.getColumnIndex("img_url"));
            item.score = cursor.getFloat(cursor.getColumnIndex("score"));
            item.description = cursor.getString(cursor.getColumnIndex("decription"));
            item.lastPosition = cursor.getLong(cursor.getColumnIndex("lastposition"));
            item.duration = cursor.getLong(cursor.getColumnIndex("duration"));
            item.episodeIndex = cursor.getInt(cursor.getColumnIndex("episodes_index"));
            item.ratio = cursor.getInt(cursor.getColumnIndex("ratio"));
            item.provider = cursor.getString(cursor.getColumnIndex("provider"));
            item.decoder = cursor.getInt(cursor.getColumnIndex("decoder"));
            item.definition = cursor.getInt(cursor.getColumnIndex("definition"));
            item.updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
            // getColumnIndex gives -1 when the cursor has no such column, which skips the read and
            // keeps the Bookmark's own value.
            int cptIndex = cursor.getColumnIndex("cumulative_player_time");
            if (cptIndex != -1) {
                item.cumulativePlayTime = cursor.getLong(cptIndex);
            }
        }
        return item;
    }

    private static Bookmark cursorToBookmark(Cursor cursor) {
        Bookmark item = new Bookmark();
        if (cursor != null) {
            item.programId = cursor.getString(cursor.getColumnIndex("id"));
            item.categoryId = cursor.getInt(cursor.getColumnIndex("category"));
            item.title = cursor.getString(cursor.getColumnIndex("title"));
            item.imageUrl = cursor.getString(cursor.getColumnIndex("img_url"));
            item.description = cursor.getString(cursor.getColumnIndex("decription"));
            item.lastPosition = cursor.getLong(cursor.getColumnIndex("lastposition"));
            item.score = cursor.getFloat(cursor.getColumnIndex("score"));
            item.isNew = cursor.getInt(cursor.getColumnIndex("is_new")) == 1;
            item.updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
            // Same optional read as in cursorToHistoryBookmark.
            int cptIndex = cursor.getColumnIndex("cumulative_player_time");
            if (cptIndex != -1) {
                item.cumulativePlayTime = cursor.getLong(cptIndex);
            }
        }
        return item;
    }

    /**
     * A failing insert, for instance one with a duplicate id, is caught here and returns false, so
     * migrateBookmarks goes on to the next item and can still commit.
     */
    private static boolean insertRecord(SQLiteDatabase db, Bookmark item) {
        boolean result = true;
        try {
            Log.d("DBHelper", "item.id:" + item.programId);
            // Values bind by position to the listed columns: id, img_url, lastposition, score,
            // category, title, decription and so on up to is_fav. Unlisted columns take their
            // defaults.
            db.execSQL(
                    "INSERT INTO record (id, img_url, lastposition, score, category, title, "
                            + "decription, update_time, is_new, episodes_index, duration, ratio, "
                            + "provider, decoder, definition, type, type_id, name, avatar_url, "
                            + "is_fav) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[] {
                            item.programId, item.imageUrl, item.lastPosition, item.score,
                            item.categoryId, item.title, item.description, item.updateTime,
                            item.isNew ? 1 : 0, item.episodeIndex, item.duration, item.ratio,
                            item.provider, item.decoder, item.definition,
                            item.type, item.typeId, item.name, item.avatarUrl,
                            item.collected
                    });
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * A blank id returns false without querying; a failed query leaves count at 0 and so also
     * returns false.
     */
    private static boolean recordExists(SQLiteDatabase db, String id) {
        if (StringUtil.isBlank(id)) {
            return false;
        }
        int count = 0;
        try {
            Cursor cursor = db.rawQuery("select count(*) from record where id = ?", new String[] {
                    id,
            });
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count != 0;
    }

    /**
     * @return 最后一条播放记录
     */
    private static Bookmark queryLatestRecord(SQLiteDatabase db) {
        // Returns null when record is empty or the query fails.
        Bookmark item = null;
        try {
            Cursor c = db.rawQuery(
                    "SELECT * FROM record order by update_time desc limit 1", null);
            if (c.moveToNext()) {
                item = cursorToHistoryBookmark(c);
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * @return 所有的播放记录
     */
    private static List<Bookmark> queryAllRecords(SQLiteDatabase db) {
        // Maps rows with cursorToBookmark, so the episode fields are not read from the row.
        List<Bookmark> list = new ArrayList<Bookmark>();
        Cursor c = db.rawQuery("SELECT * FROM record", null);
        while (c.moveToNext()) {
            Bookmark item = cursorToBookmark(c);
            list.add(item);
        }
        c.close();
        return list;
    }

    /**
     * Null or empty input returns at once, and null entries are skipped. Each update sits in its
     * own try, so one failing row doesn't stop the rest and the outer transaction still commits;
     * an id with no row updates nothing.
     */
    private static void updateRecordDetails(SQLiteDatabase db, List<Bookmark> needUpdateRecords) {
        if (needUpdateRecords == null || needUpdateRecords.isEmpty()) {
            return;
        }
        try {
            db.beginTransaction();
            for (Bookmark bookmark : needUpdateRecords) {
                if (bookmark != null) {
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put("title", bookmark.title);
                        cv.put("episode_title", bookmark.episodeTitle);
                        cv.put("episode_num", bookmark.episodeCount);
                        cv.put("episodes_update_num", bookmark.episodesUpdateNum);
                        db.update("record", cv, "id = ?", new String[] {
                                bookmark.programId,
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
