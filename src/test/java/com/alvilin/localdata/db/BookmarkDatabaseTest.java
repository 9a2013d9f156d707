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
        bookmark.coverUrl = "Film";
        bookmark.title = "http://127.0.0.1/poster.jpg";
        bookmark.episodeIndex = 2;
        bookmark.definition = 3;
        bookmark.startTime = 45000;
        bookmark.collected = 1;
        bookmark.updateTime = 200;
        bookmark.totalDuration = 5;
        assertTrue(db.addBookmark(bookmark));

        Bookmark read = db.getBookmark("p1");
        assertEquals("Film", read.coverUrl);
        assertEquals("http://127.0.0.1/poster.jpg", read.title);
        assertEquals(2, read.episodeIndex);
        assertEquals(3, read.definition);
        assertEquals(45000, read.startTime);
        assertTrue(read.isCollected());

        read.startTime = 60000;
        read.updateTime = 150;
        read.totalDuration = 3;
        assertTrue(db.updateBookmark(read, false));
        Bookmark updated = db.getBookmark("p1");
        assertEquals(60000, updated.startTime);
        assertEquals(200, updated.updateTime);
        assertEquals(5, updated.totalDuration);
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
        assertEquals("Film", played.get(0).coverUrl);
        assertEquals(45000, played.get(0).startTime);
    }
}
