package com.alvilin.music.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseHelperTest {

    @Test
    public void albumRowsAreKeyedByAlbumAndSong() {
        DatabaseHelper helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        assertSame(helper, DatabaseHelper.getInstance(null));
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues song = new ContentValues();
        song.put("album_id", "a1");
        song.put("song_id", "s1");
        song.put("song_title", "first");
        db.insert("album", null, song);
        song.put("song_title", "again");
        assertEquals(-1, db.insert("album", null, song));
        song.put("album_id", "a2");
        db.insert("album", null, song);
        Cursor c = db.rawQuery("SELECT album_id, song_title FROM album WHERE song_id = ? ORDER BY album_id",
                new String[] {"s1"});
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("first", c.getString(1));
        c.close();
    }
}
