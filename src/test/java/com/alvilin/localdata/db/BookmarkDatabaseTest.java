package com.alvilin.localdata.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.alvilin.common.Launcher;
import com.alvilin.common.entity.livevideo.Bookmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** A bookmark written to the record table reads back; an update keeps the newer time and larger weight. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BookmarkDatabaseTest {

    @Test
    public void bookmarkRoundTripAndUpdate() {
        Launcher.appContext = RuntimeEnvironment.getApplication();
        BookmarkDatabase db = BookmarkDatabase.getInstance(Launcher.appContext);
        Bookmark bookmark = new Bookmark();
        bookmark.programId = "p1";
        bookmark.title = "Film";
        bookmark.imageUrl = "http://127.0.0.1/poster.jpg";
        bookmark.categoryId = 2;
        bookmark.episodeIndex = 3;
        bookmark.lastPosition = 45000;
        bookmark.collected = 1;
        bookmark.updateTime = 200;
        bookmark.posWeight = 5;
        assertTrue(db.addBookmark(bookmark));

        Bookmark read = db.getBookmark("p1");
        assertEquals("Film", read.title);
        assertEquals("http://127.0.0.1/poster.jpg", read.imageUrl);
        assertEquals(2, read.categoryId);
        assertEquals(3, read.episodeIndex);
        assertEquals(45000, read.lastPosition);
        assertTrue(read.isCollected());

        read.lastPosition = 60000;
        read.updateTime = 150;
        read.posWeight = 3;
        assertTrue(db.updateBookmark(read, false));
        Bookmark updated = db.getBookmark("p1");
        assertEquals(60000, updated.lastPosition);
        assertEquals(200, updated.updateTime);
        assertEquals(5, updated.posWeight);
    }

    /** A play history row of a version 5 database is in the play history after the upgrade. */
    @Test
    public void oldHistoryRowSurvivesUpgrade() {
        ReflectionHelpers.setStaticField(BookmarkDatabase.class, "sInstance", null);
        ReflectionHelpers.setStaticField(VideoDbHelper.class, "instance", null);
        Launcher.appContext = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                Launcher.appContext.getDatabasePath("alvilin_video.db"), null);
        old.execSQL("CREATE TABLE history(id TEXT PRIMARY KEY, img_url TEXT, lastposition LONG, "
                + "score FLOAT, category INT, title TEXT, decription TEXT, update_time LONG, "
                + "episodes_index INT, duration LONG, ratio INT, provider TEXT, decoder INT, definition INT)");
        old.execSQL("INSERT INTO history (id, img_url, lastposition, title, update_time) VALUES (?, ?, ?, ?, ?)",
                new Object[] {"h1", "http://127.0.0.1/poster.jpg", 45000, "Film", 100});
        old.setVersion(5);
        old.close();

        List<Bookmark> played = BookmarkDatabase.getInstance(Launcher.appContext).getPlayedBookmarks();
        assertEquals(1, played.size());
        assertEquals("h1", played.get(0).programId);
        assertEquals("Film", played.get(0).title);
        assertEquals(45000, played.get(0).lastPosition);
    }
}
