/*
 * Keeps one process-wide handle to the region.db database and maps region names to numeric codes.
 * The first getInstance call builds the object and opens the database through
 * RegionDatabaseHelper. If the encode table has no rows, it then fills the table from the
 * region_encode.txt asset in one transaction. After that, getEncodeNum is the only public lookup.
 * Each database step catches its errors, prints them and calls reopenDatabase, which rebuilds the
 * handle only when the database file has disappeared.
 */
package com.alvilin.region;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * 地区编码数据库操作工具类。
 */
public final class RegionCache {
    private RegionDatabaseHelper helper;

    private SQLiteDatabase database;

    private Context context;

    /**
     * Static lock shared by getInstance and insertEncodes. Because getInstance constructs the
     * object while holding it, the constructor and the initial asset load run under this lock.
     */
    private static Object lock = new Object();

    private static RegionCache instance = null;

    private RegionCache(Context context) {
        try {
            this.context = context;
            helper = RegionDatabaseHelper.getInstance(context);
            if (helper != null) {
                database = helper.getWritableDatabase();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        loadEncodes();
    }

    /**
     * 获取单例 对象。
     */
    public static RegionCache getInstance(Context context) {
        // Creation and seeding happen under the lock, so two first callers cannot both load the
        // asset. The context from the first call is the one stored.
        synchronized (lock) {
            if (instance == null) {
                instance = new RegionCache(context);
            }
        }
        return instance;
    }

    private synchronized void reopenDatabase() {
        try {
            File dbFile = this.context.getDatabasePath("region.db");
            // Acts only when the database file is gone; while the file exists, a failed query
            // leaves the current handle as it is. getWritableDatabase then recreates the file and
            // the encode table through the helper's onCreate.
            if (dbFile == null || !dbFile.exists()) {
                if (database != null) {
                    database.close();
                }

                if (helper == null) {
                    helper = RegionDatabaseHelper.getInstance(context);
                }

                if (helper != null) {
                    database = helper.getWritableDatabase();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** 判断地区编码表是否为空。查询失败时也视为空。 */
    private boolean isEmpty() {
        int count = 0;
        try {
            Cursor c = database.rawQuery("SELECT COUNT(*) FROM encode", null);
            if (c != null) {
                c.moveToFirst();
                count = c.getInt(0);
                c.close();
            }

        } catch (Throwable th) {
            th.printStackTrace();
            reopenDatabase();
        }
        // The result is also zero when the cursor is null or the query throws, so a failed count
        // leads loadEncodes to read the asset.
        return count == 0;
    }

    /** 获取编码。未找到时返回默认编码1000。 */
    public int getEncodeNum(String name) {
        int encode_num = 1000;
        if (!StringUtil.isBlank(name)) {

            String sql = "SELECT * FROM encode WHERE name=?;";
            Cursor c = null;
            try {
                c = database.rawQuery(sql, new String[] {
                        name
                });
                if (c != null) {
                    // Only the first matching row is read; a name with no row keeps the default
                    // 1000.
                    if (c.moveToNext()) {
                        encode_num = c.getInt(c.getColumnIndex("encode_num"));
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
                reopenDatabase();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return encode_num;
    }

    /** 事物方式插入。 */
    private boolean insertEncodes(ArrayList<String[]> items) {
        boolean success = false;
        if (items != null && items.size() > 0) {
            synchronized (lock) {
                database.beginTransaction();
                try {
                    // 执行事物
                    for (String[] item : items) {
                        insertEncode(item);
                    }
                    database.setTransactionSuccessful();
                    success = true;
                } catch (Throwable th) {
                    th.printStackTrace();
                    reopenDatabase();
                } finally {
                    try {
                        // endTransaction must follow beginTransaction even after a failure; when
                        // setTransactionSuccessful was not reached, it rolls back every row of the
                        // batch.
                        database.endTransaction();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return success;
    }

    /** 插入城市编码。 */
    private boolean insertEncode(String[] cityEncode) {
        boolean success = true;
        try {
            // Positional insert: item[0] goes to encode_num and item[1] to name, matching the
            // code:name layout of each asset line.
            Object[] values = new Object[] {
                    cityEncode[0], cityEncode[1]
            };
            database.execSQL("INSERT INTO encode VALUES(?, ?)", values);

        } catch (Throwable th) {
            th.printStackTrace();
            reopenDatabase();
            success = false;
        }
        return success;
    }

    /** 加载城市编码。 */
    private void loadEncodes() {
        /** 编码文件名 */
        String fileName = "region_encode.txt";
        BufferedReader br = null;
        try {
            if (isEmpty()) {
                ArrayList<String[]> items = new ArrayList<String[]>();
                br = new BufferedReader(new InputStreamReader(context.getAssets()
                        .open(fileName, AssetManager.ACCESS_STREAMING)));
                String line = null;
                // 每行格式为 编码:名称
                while ((line = br.readLine()) != null) {
                    if (line.length() > 0) {
                        String[] item = line.split(":");
                        // Lines are split on every colon, so "a:b:c" gives three parts and is
                        // skipped, as is a line with no colon at all.
                        if (item.length == 2) {
                            items.add(item);
                        }
                    }
                }
                insertEncodes(items);
            }
        } catch (Throwable th) {
            th.printStackTrace();
            reopenDatabase();
        } finally {
            if (br != null) {
                FileUtil.closeQuietly(br);
            }
        }
    }
}
