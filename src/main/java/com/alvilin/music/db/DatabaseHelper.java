/*
 * Opens the SQLite file music.db at schema version 1 and creates the album table that AlbumDao
 * reads and writes. The upgrade and downgrade hooks are empty, so a version change runs no
 * migration and leaves the existing table untouched.
 */
package com.alvilin.music.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, "music.db", null, 1);
    }

    /**
     * Builds a new helper on every call that passes a non-null context and stores it in the static
     * field. A null context returns the most recent helper, or null if none has been built.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (context != null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // This column order fixes the positional order of AlbumDao.insert's values. The composite
        // primary key lets a song id appear once per album. update_time is declared LONG, which
        // SQLite gives numeric affinity.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS album(" +
                        "album_id VARCHAR, " +
                        "album_title VARCHAR, " +
                        "action VARCHAR, " +
                        "category INTEGER, " +
                        "song_id VARCHAR, " +
                        "artist VARCHAR, " +
                        "definition INTEGER, " +
                        "intro VARCHAR, " +
                        "poster VARCHAR, " +
                        "rate VARCHAR, " +
                        "site VARCHAR, " +
                        "source VARCHAR, " +
                        "song_title VARCHAR, " +
                        "area VARCHAR, " +
                        "year VARCHAR, " +
                        "decoder INTEGER, " +
                        "state INTEGER, " +
                        "last_position INTEGER, " +
                        "duration INTEGER, " +
                        "update_time LONG, " +
                        "PRIMARY KEY (album_id, song_id))"
        );
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
