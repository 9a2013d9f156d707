/*
 * Opens the region.db SQLite file at schema version 1 through one shared helper. The first time
 * the file is opened, it creates the single encode table, keyed by encode_num and holding a name
 * column.
 */
package com.alvilin.region;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 地区数据库Helper。
 */
public final class RegionDatabaseHelper extends SQLiteOpenHelper {
    /** 地区数据库名。 */
    private static final String DATABASE_NAME = "region.db";
    /** 版本 */
    private static final int VERSION = 1;

    private static RegionDatabaseHelper instance = null;

    private RegionDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    public static synchronized RegionDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RegionDatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS encode(encode_num INT PRIMARY KEY, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws; this empty override lets a file with a higher
     * stored version open unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
