/*
 * Stores media records and user records in the alvilin_weixin.db SQLite file behind one
 * process-wide instance. getInstance opens the database once through WeixinDatabaseHelper. The
 * public methods then read and write the medias and users tables directly, converting rows to
 * WeixinMediaData and WeixinUser with the two cursorTo helpers. Most writes and several reads hold
 * the instance's lock. Each database call sits in a try block that prints the error and calls
 * reopenDatabase instead of throwing.
 */
package com.alvilin.weixindb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvilin.common.util.StringUtil;
import com.alvilin.weixin.data.WeixinUser;
import com.alvilin.weixin.weixinphoto.data.WeixinMediaData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 微信数据库操作工具类。
 */
public final class WeixinDataStore {
    private WeixinDatabaseHelper helper;

    private SQLiteDatabase database;

    private Context context;

    /**
     * Per-instance lock that serialises the media and user writes and the getAllMedias,
     * getBoundUsers, getUser and getMedia reads. getMediaCount, getAllUsers and updateUser do not
     * take it.
     */
    private final Object lock = new Object();

    private static WeixinDataStore instance = null;

    private WeixinDataStore(Context context) {
        try {
            this.context = context;
            helper = WeixinDatabaseHelper.getInstance(context);
            if (helper != null) {
                database = helper.getWritableDatabase();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * 获取单例 对象。
     */
    public static synchronized WeixinDataStore getInstance(Context context) {
        // Returns null until a call passes a non-null, unrestricted context. The application
        // context is stored rather than the caller's context.
        if (instance == null && context != null && !context.isRestricted()) {
            instance = new WeixinDataStore(context.getApplicationContext());
        }

        return instance;
    }

    private synchronized void reopenDatabase() {
        try {
            File dbFile = this.context.getDatabasePath("alvilin_weixin.db");
            // Rebuilds the handle only when alvilin_weixin.db is missing; getWritableDatabase then
            // recreates both tables through the helper's onCreate. When the file exists, nothing
            // changes.
            if (dbFile == null || !dbFile.exists()) {
                if (database != null) {
                    database.close();
                }

                if (helper == null) {
                    helper = WeixinDatabaseHelper.getInstance(context);
                }

                if (helper != null) {
                    database = helper.getWritableDatabase();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private boolean hasMedia(String mid) {
        boolean has = false;
        if (!StringUtil.isBlank(mid)) {
            try {
                Cursor cursor = database.rawQuery(
                        "SELECT * FROM medias WHERE media_id =?",
                        new String[] {mid });
                // getCount counts every row the query matches, and because media_id is the primary
                // key it is 0 or 1. Blank ids and query errors give false.
                cursor.moveToFirst();
                int mediaCount = cursor.getCount();
                cursor.close();
                if (mediaCount != 0) {
                    has = true;
                }
            } catch (Throwable th) {
                th.printStackTrace();
                reopenDatabase();
            }
        }

        return has;
    }

    public boolean saveMedia(WeixinMediaData media) {
        boolean success = false;
        if (media != null) {
            synchronized (lock) {
                try {
                    // media_id is the table's primary key, so this check keeps a second save of
                    // the same id from failing on insert. A duplicate returns false and changes
                    // nothing.
                    if (!hasMedia(media.mediaId)) {
                        // Positional insert: the values must follow the column order medias was
                        // created with, namely media_id, media_type, weixin_id, device_id,
                        // create_time, media_url, media_path, msg_id, expire.
                        Object[] values = new Object[] {
                                media.mediaId, media.type, media.openid,
                                media.id, media.createTime, media.url,
                                media.path, media.msgId, media.expire
                        };
                        database.execSQL("INSERT INTO medias VALUES(?,?,?,?,?,?,?,?,?)", values);
                        success = true;
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                    reopenDatabase();
                }
            }
        }

        return success;
    }

    public boolean updateMediaPath(String path, String mediaId) {
        synchronized (lock) {
            try {
                ContentValues values = new ContentValues();
                values.put("media_path", path);
                database.update("medias", values, "media_id = ?", new String[] {
                        mediaId
                });
                // Returns true even when no row matched mediaId.
                return true;
            } catch (Throwable th) {
                th.printStackTrace();
                reopenDatabase();
            }
        }
        return false;
    }

    //----------------- 增删改查微信用户信息表 start-------------------

    private boolean insertUser(WeixinUser user) {
        boolean success = false;
        if (user != null) {
            synchronized (lock) {
                try {
                    // Values are inserted in the users column order open_id, nike_name, user_img,
                    // bind_status, and the caller's bindStatus is stored as given. An open_id that
                    // already exists makes the insert throw, so the result is false.
                    Object[] values = new Object[] {
                            user.openId, user.nickName, user.iconUrl, user.bindStatus
                    };
                    database.execSQL("INSERT INTO users VALUES(?,?,?,?)", values);
                    success = true;
                } catch (Throwable th) {
                    th.printStackTrace();
                    reopenDatabase();
                }
            }
        }
        return success;
    }

    /**
     * Runs without the lock; syncUsers calls it while holding the lock. A null user changes only
     * bind_status and keeps the stored nickname and icon. isBind true stores 1 and false stores 0.
     */
    public boolean updateUser(String openId, boolean isBind, WeixinUser user) {
        try {
            ContentValues values = new ContentValues();
            if (user != null) {
                values.put("nike_name", user.nickName);
                values.put("user_img", user.iconUrl);
            }
            values.put("bind_status", isBind ? 1 : 0);
            database.update("users", values, "open_id = ?", new String[] { openId });
            return true;
        } catch (Throwable th) {
            th.printStackTrace();
            reopenDatabase();
        }
        return false;
    }

    public void syncUsers(List<WeixinUser> users) {
        if (users != null) {
            synchronized (lock) {
                // The snapshot is taken before any change, and both passes compare against it. In
                // the first pass, a stored user that appears in the incoming list but is stored as
                // 0 is marked bound with the incoming name and icon. A stored user missing from
                // the list but stored as 1 is marked unbound.
                List<WeixinUser> oldUsers = getAllUsers();
                for (int i = 0; i < oldUsers.size(); i++) {
                    WeixinUser oldUser = oldUsers.get(i);
                    boolean hasNew = false;
                    for (int j = 0; j < users.size(); j++) {
                        if (oldUser.openId.equals(users.get(j).openId)) {
                            hasNew = true;
                            if (oldUser.bindStatus == 0) {
                                updateUser(oldUser.openId, true, users.get(j));
                            }
                            break;
                        }
                    }

                    if (!hasNew && oldUser.bindStatus == 1) {
                        updateUser(oldUser.openId, false, null);
                    }
                }

                // In the second pass, incoming users not yet stored are inserted. Because oldUsers
                // is the pre-update snapshot, a user bound in the first pass is updated again here
                // with the same values. Example: stored A(1) and B(0) with incoming B and C leaves
                // A unbound, B bound with the new details, and C inserted. A user stored as 1 and
                // still present keeps its old name and icon.
                for (int i = 0; i < users.size(); i++) {
                    WeixinUser user = users.get(i);
                    boolean has = false;
                    for (int j = 0; j < oldUsers.size(); j++) {
                        if (user.openId.equals(oldUsers.get(j).openId)) {
                            has = true;

                            if (oldUsers.get(j).bindStatus == 0) {
                                updateUser(user.openId, true, user);
                            }

                            break;
                        }
                    }

                    if (!has) {
                        insertUser(user);
                    }
                }
            }
        }
    }

    public List<WeixinMediaData> getAllMedias() {
        List<WeixinMediaData> medias = new ArrayList<WeixinMediaData>();
        try {
            Cursor cursor = null;
            synchronized (lock) {
                // Rows come newest first, ordered by create_time descending. Rows read before an
                // error are still returned.
                cursor = database.rawQuery("SELECT * FROM medias ORDER BY create_time DESC", null);
                while (cursor.moveToNext()) {
                    WeixinMediaData media = cursorToMedia(cursor);
                    medias.add(media);
                }
                cursor.close();
            }

        } catch (Throwable th) {
            th.printStackTrace();
            reopenDatabase();
        }

        return medias;
    }

    public int getMediaCount() {
        int medias = 0;
        try {

            // Counts every row of medias through the cursor's row count, and gives 0 on error.
            Cursor cursor = database.rawQuery("SELECT * FROM medias", null);
            medias = cursor.getCount();
            cursor.close();

        } catch (Throwable th) {
            th.printStackTrace();
            reopenDatabase();
        }

        return medias;
    }

    public List<WeixinUser> getAllUsers() {
        List<WeixinUser> users = new ArrayList<WeixinUser>();
        try {
            // Reads without taking the lock. It returns every stored user, bound or not, and the
            // list is empty on error.
            Cursor cursor = database.rawQuery("SELECT * FROM users", null);
            while (cursor.moveToNext()) {
                WeixinUser user = cursorToUser(cursor);
                users.add(user);
            }
            cursor.close();
        } catch (Throwable th) {
            th.printStackTrace();
            reopenDatabase();
        }

        return users;
    }

    public List<WeixinUser> getBoundUsers() {
        List<WeixinUser> boundUsers = new ArrayList<WeixinUser>();
        try {
            Cursor cursor = null;
            synchronized (lock) {
                // Returns only rows with bind_status 1, the value updateUser stores for isBind
                // true.
                cursor = database.rawQuery("SELECT * FROM users WHERE bind_status = 1", null);
                while (cursor.moveToNext()) {
                    WeixinUser user = cursorToUser(cursor);
                    boundUsers.add(user);
                }
                cursor.close();
            }
        } catch (Throwable th) {
            th.printStackTrace();
            reopenDatabase();
        }
        return boundUsers;
    }

    public WeixinUser getUser(String openId) {
        WeixinUser user = null;
        synchronized (lock) {
            try {
                Cursor cursor = database.rawQuery("SELECT * FROM users WHERE open_id = ?",
                        new String[] { openId });
                // A missing open_id leaves user null; since open_id is the primary key, at most
                // one row matches.
                if (cursor != null && cursor.moveToFirst()) {
                    user = cursorToUser(cursor);
                }
                cursor.close();
            } catch (Throwable th) {
                th.printStackTrace();
                reopenDatabase();
            }
        }

        return user;
    }

    public void deleteMedia(String mid) {
        synchronized (lock) {
            try {
                // Deleting an id that has no row changes nothing and raises no error.
                database.delete("medias", "media_id = ?", new String[] { mid });
            } catch (Throwable th) {
                th.printStackTrace();
                reopenDatabase();
            }
        }
    }

    public WeixinMediaData getMedia(String mediaId) {
        WeixinMediaData weixinMediaData = null;
        synchronized (lock) {
            try {
                Cursor cursor = database.rawQuery("SELECT * FROM medias WHERE media_id = ?",
                        new String[] { mediaId });
                // Null when no row has this media_id.
                if (cursor != null && cursor.moveToFirst()) {
                    weixinMediaData = cursorToMedia(cursor);
                }
                cursor.close();
            } catch (Throwable th) {
                th.printStackTrace();
                reopenDatabase();
            }
        }
        return weixinMediaData;
    }

    public boolean deleteAllMedias() {
        synchronized (lock) {
            try {
                // A null where clause removes every row in medias and leaves users untouched. The
                // result is false only when the delete throws.
                database.delete("medias", null, null);
            } catch (Throwable th) {
                th.printStackTrace();
                reopenDatabase();
                return false;
            }
        }
        return true;
    }

    private static WeixinMediaData cursorToMedia(Cursor cursor) {
        WeixinMediaData item = new WeixinMediaData();
        if (cursor != null) {
            // Columns are read by name, so their order in the table does not matter here, unlike
            // in saveMedia. A null cursor gives an object with default field values.
            item.mediaId = cursor.getString(cursor.getColumnIndex("media_id"));
            item.type = cursor.getString(cursor.getColumnIndex("media_type"));
            item.openid = cursor.getString(cursor.getColumnIndex("weixin_id"));
            item.id = cursor.getString(cursor.getColumnIndex("device_id"));
            item.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
            item.url = cursor.getString(cursor.getColumnIndex("media_url"));
            item.path = cursor.getString(cursor.getColumnIndex("media_path"));
            item.msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
            item.expire = cursor.getLong(cursor.getColumnIndex("expire"));
        }

        return item;
    }

    private static WeixinUser cursorToUser(Cursor cursor) {
        WeixinUser item = new WeixinUser();
        if (cursor != null) {
            item.openId = cursor.getString(cursor.getColumnIndex("open_id"));
            // nike_name is the column name the helper creates, so reads and writes must use this
            // same spelling. bind_status is 1 for bound and 0 for unbound, as written by
            // updateUser.
            item.nickName = cursor.getString(cursor.getColumnIndex("nike_name"));
            item.iconUrl = cursor.getString(cursor.getColumnIndex("user_img"));
            item.bindStatus = cursor.getInt(cursor.getColumnIndex("bind_status"));
        }

        return item;
    }
    //----------------- 增删改查微信用户信息表 end-------------------

}
