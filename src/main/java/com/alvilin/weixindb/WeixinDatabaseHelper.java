/*
 * Opens alvilin_weixin.db at schema version 1 through one shared helper. When the file is first
 * created, it builds the medias table keyed by media_id and the users table keyed by open_id.
 */
package com.alvilin.weixindb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 微信数据库Helper。
 */
public final class WeixinDatabaseHelper extends SQLiteOpenHelper {
    /** 微信数据库名。 */
    private static final String DATABASE_NAME = "alvilin_weixin.db";

    /** 版本 */
    private static final int VERSION = 1;

    private static WeixinDatabaseHelper instance = null;

    private WeixinDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    /**
     * Synchronized lazy creation; the helper is built with the context from the first call.
     */
    public static synchronized WeixinDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WeixinDatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS medias(");
        // WeixinDataStore's positional INSERT statements depend on this column order. Reordering
        // columns moves values into the wrong column, and adding one breaks the insert's value
        // count.
        sql.append("media_id TEXT PRIMARY KEY, ").append("media_type TEXT, ")
                .append("weixin_id TEXT, ").append("device_id TEXT, ")
                .append("create_time LONG, ").append("media_url TEXT, ")
                .append("media_path TEXT, ").append("msg_id TEXT, ").append("expire LONG);");

        db.execSQL(sql.toString());
        //创建用户表
        sql = new StringBuilder("CREATE TABLE IF NOT EXISTS users(");
        sql.append("open_id TEXT PRIMARY KEY, ").append("nike_name TEXT, ")
                .append("user_img TEXT, ").append("bind_status INTEGER);");
        db.execSQL(sql.toString());
    }

    /**
     * Empty, so with version 1 and no migration an existing file keeps its tables as they were
     * created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
