/*
 * Stores songs as rows of one SQLite table named album and reads them back through a single shared
 * instance that holds a writable database from DatabaseHelper. Writes and reopen take a shared
 * lock, while reads run without it. Every operation catches any Throwable, prints it and calls
 * reopen, which closes the current database and gets a fresh writable one. A failed call therefore
 * returns a default result (false, 0, or the list built so far) instead of throwing. Only rows
 * whose state column is 1 are visible to loadAll and hasSong.
 */
package com.alvilin.music.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alvilin.common.util.StringUtil;
import com.alvilin.music.model.Song;

import java.util.ArrayList;

public final class AlbumDao {


    /**
     * Created by the first getInstance call with the Context passed then; contexts passed to later
     * calls are ignored.
     */
    private static AlbumDao instance = null;
    /**
     * Held by insert, deleteBySongId and reopen; loadAll and hasSong do not take it.
     */
    private static final Object lock = new Object();

    private Context context;
    private SQLiteDatabase database;
    private DatabaseHelper helper;

    /**
     * If the helper or database cannot be obtained, the error is only printed and database stays
     * null. Later calls then throw inside their try blocks, which turns into a reopen attempt.
     */
    private AlbumDao(Context context) {
        this.context = context;
        try {
            helper = DatabaseHelper.getInstance(context);
            if (helper != null) {
                database = helper.getWritableDatabase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls build only one instance.
     */
    public static synchronized AlbumDao getInstance(Context context) {
        if (instance == null) {
            instance = new AlbumDao(context);
        }
        return instance;
    }

    /**
     * Closes the current connection before asking for a new one. DatabaseHelper.getInstance is
     * called only when helper is null, so an existing helper is reused. Any Throwable here,
     * including Errors, is printed and swallowed.
     */
    private void reopen() {

        synchronized (lock) {
            try {
                if (database != null) {
                    database.close();
                }
                if (helper == null) {
                    helper = DatabaseHelper.getInstance(context);
                }
                if (helper != null) {
                    database = helper.getWritableDatabase();
                } else {
                    Log.i("DbIO", "get dabase helper failed ?????????");
                }
            } catch (Throwable e) {
                e.printStackTrace();
                Log.i("DbIO", "create db filaied >>>>>>>>>> %%%%%%%%%%%%");
            }
        }
    }

    public final boolean insert(Song album) {
        synchronized (lock) {
            try {
                // The twenty values are bound by position, so their order must match the column
                // order in DatabaseHelper.onCreate, from album_id first to update_time last.
                // Reusing an existing (album_id, song_id) pair breaks the primary key; that
                // failure is caught, triggers reopen and makes insert return false.
                database.execSQL("INSERT INTO album VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[] { album.albumId, album.albumTitle, album.action, album.category,
                        album.songId, album.artist, album.definition, album.intro, album.poster, album.rate,
                        album.site, album.source, album.songTitle, album.area, album.year, album.decoder,
                        album.state, album.lastPosition, album.duration, album.updateTime});
                return true;
            } catch (Throwable e) {
                e.printStackTrace();
                this.reopen();
            }
        }
        return false;
    }

    /**
     * Returns -1 for a blank id without touching the database. Otherwise it returns the number of
     * deleted rows, or 0 if the delete threw. Rows with this song id are removed from every album.
     */
    public final int deleteBySongId(String songId) {

        if (StringUtil.isBlank(songId)) {
            return -1;
        }
        int count = 0;

        synchronized (lock) {
            try {
                count = database.delete("album", "song_id = ?", new String[]{songId});
            } catch (Throwable e) {
                e.printStackTrace();
                this.reopen();
            }
        }
        return count;
    }

    /**
     * Returns the rows with state 1, newest update_time first, and copies each column by name into
     * a new Song. If an error occurs part way through, the songs read so far are still returned.
     */
    public final ArrayList<Song> loadAll() {
        Cursor cursor = null;
        ArrayList<Song> albumList = new ArrayList<Song>();
        Song song;
        try {
            cursor = database.query(
                    "album", null, "state=1", null, null, null, "update_time desc", null);
            while (cursor.moveToNext()) {
                song = new Song();
                if (cursor != null) {
                    song.albumId = cursor.getString(cursor.getColumnIndex("album_id"));
                    song.albumTitle = cursor.getString(cursor.getColumnIndex("album_title"));
                    song.action = cursor.getString(cursor.getColumnIndex("action"));
                    song.category = cursor.getInt(cursor.getColumnIndex("category"));

                    song.songId = cursor.getString(cursor.getColumnIndex("song_id"));
                    song.artist = cursor.getString(cursor.getColumnIndex("artist"));
                    song.definition = cursor.getInt(cursor.getColumnIndex("definition"));
                    song.intro = cursor.getString(cursor.getColumnIndex("intro"));
                    song.poster = cursor.getString(cursor.getColumnIndex("poster"));
                    song.rate = cursor.getString(cursor.getColumnIndex("rate"));
                    song.site = cursor.getString(cursor.getColumnIndex("site"));
                    song.source = cursor.getString(cursor.getColumnIndex("source"));
                    song.songTitle = cursor.getString(cursor.getColumnIndex("song_title"));
                    song.area = cursor.getString(cursor.getColumnIndex("area"));
                    song.year = cursor.getString(cursor.getColumnIndex("year"));
                    song.decoder = cursor.getInt(cursor.getColumnIndex("decoder"));
                    song.state = cursor.getInt(cursor.getColumnIndex("state"));
                    song.lastPosition = cursor.getInt(cursor.getColumnIndex("last_position"));
                    song.duration = cursor.getInt(cursor.getColumnIndex("duration"));
                    song.updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
                }
                albumList.add(song);
            }
            // The cursor is closed here on success and in the catch block on failure, since there
            // is no finally block.
            cursor.close();
        } catch (Throwable e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
            this.reopen();
        }
        return albumList;
    }

    /**
     * Counts the rows for this song id whose state is 1. A blank id, or any error while querying,
     * yields false.
     */
    public final boolean hasSong(String songId) {
        boolean result = false;
        if (!StringUtil.isBlank(songId)) {
            int count = 0;
            Cursor cursor = null;
            try {
                cursor = database.rawQuery(
                        "select count(*) from album where song_id = ? and state = ? ",
                        new String[] { songId, String.valueOf(1) });
                cursor.moveToFirst();
                count = cursor.getInt(0);
                cursor.close();
            } catch (Throwable e) {
                e.printStackTrace();
                if (cursor != null) {
                    cursor.close();
                }
                this.reopen();
            }
            result = count != 0;
        }
        return result;
    }
}
