package com.alvilin.backend.cloudrecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.alvilin.common.api.AccountApi;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** History is backed up to the stand-in server's cloud store and restored into an emptied database. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CloudRecoveryTest {

    @Test
    public void cloudBackupRestores() throws Exception {
        StubServer.start();
        AndroidHost host = AndroidHost.install();
        Application app = AndroidHost.pointApp();
        Settings.System.putString(app.getContentResolver(), "doule.deviceid.uuid", "cloud-device");
        final BookmarkDb store = BookmarkDb.getInstance(app);
        Bookmark bookmark = new Bookmark();
        bookmark.programId = "cloud-1";
        bookmark.coverUrl = "星空之下";
        bookmark.startTime = 42000;
        store.saveBookmark(bookmark);
        assertTrue(host.runUntil(() -> store.getBookmark("cloud-1") != null, 5000));

        CloudRecovery.getInstance(app, store).start();
        final String device = AccountApi.getDeviceId(app);
        assertTrue(host.runUntil(() -> StubServer.cloudItems(device, "video_history").contains("cloud-1"), 10000));

        // the database is new again (as BookmarkDatabase finds it deleted): the cloud copy comes back
        store.removeByKey("cloud-1");
        assertTrue(host.runUntil(() -> store.getBookmark("cloud-1") == null, 5000));
        CloudRecovery.reset(app);
        assertTrue(host.runUntil(() -> store.getBookmark("cloud-1") != null, 10000));
        assertEquals("星空之下", store.getBookmark("cloud-1").coverUrl);
        assertEquals(42000, store.getBookmark("cloud-1").startTime);
    }
}
