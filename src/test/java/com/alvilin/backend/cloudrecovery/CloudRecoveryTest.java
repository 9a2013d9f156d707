package com.alvilin.backend.cloudrecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alvilin.backend.BackendService;
import com.alvilin.backend.IBackendService;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.entity.livetv.Channel;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.livetv.TvUiActivity;
import com.alvilin.livetv2.ChannelDatabase;
import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StartApp;
import com.alvilin.stubserver.StubServer;
import com.doule.video.R;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;

/** History is backed up to the stand-in server's cloud store and restored into an emptied database. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w1280dp-h720dp-land")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CloudRecoveryTest {

    /**
     * A common-use channel, a favourite and a decoder chosen on the live TV screen reach the cloud
     * store; with the app's data cleared, the next start's sync takes them back.
     */
    @Test
    public void liveTvChoicesBackedUpAndRestored() throws Exception {
        StubServer.start();
        final AndroidHost host = AndroidHost.install();
        final Application app = AndroidHost.pointApp();
        LauncherSettings.setLastChannelId(app, "ch2");
        host.launch();
        assertTrue(host.runUntil(() -> StartApp.isHomeShown(host.top())
                && ChannelDatabase.getInstance(app).getChannel("ch6") != null, 60000));
        // the source is given longer than the 40 s watched below to start
        AppSettings.playerTimeoutConfig = "{\"livetv_prepare_timeout\":600000}";
        // the id that the server gave this device keys its cloud store
        final String device = AccountApi.getDeviceId(app);
        final TvUiActivity tv = openLiveTv(host, app);
        assertTrue(host.runUntil(() -> "ch2".equals(tv.getCurrentChannel().channelId), 10000));
        // ch2 is watched for 40 s, then ch4 (number 21) is made a favourite with the soft decoder
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        tv.swicthChannelByNum(21);
        tv.doFavorite();
        tv.changeDecoderType(0);
        final String url = StubServer.baseUrl() + "/media/live-ch4.wav";
        assertTrue(host.runUntil(() -> StubServer.cloudItems(device, "tv_favorite").contains("ch4")
                && StubServer.cloudItems(device, "tv_common_use").contains("ch2")
                && StubServer.cloudItems(device, "tv_decode").contains(url), 30000));

        // the app's data is cleared: the channel database loses them, the recovery its marks
        tv.finish();
        final ChannelDatabase db = ChannelDatabase.getInstance(app);
        assertTrue(host.runUntil(() -> db.getChannel("ch2").usedTime >= 40, 5000));
        db.clearFavorites();
        db.resetUsage();
        db.deleteAllUrls();
        app.getSharedPreferences("live_tv_recovery_index_pref", 0).edit().clear().commit();
        // the next start of a bound box syncs its cloud data, and live TV takes back its sources
        IBackendService backend = ((BackendService) host.service(BackendService.class.getName())).stubBinder;
        backend.syncCloudData();
        final TvUiActivity again = openLiveTv(host, app);
        assertTrue(host.runUntil(() -> db.getChannel("ch4").favorite && db.getUrl(url) != null
                && db.getRecentlyUsedChannels().contains(db.getChannel("ch2")), 20000));
        assertEquals(0, db.getUrl(url).codec);
        // the channels the screen loads next show it in the list's favourites
        backend.loadChannels();
        assertTrue(host.runUntil(() -> favorites(again).contains("ch4"), 10000));
    }

    private static TvUiActivity openLiveTv(final AndroidHost host, Application app) throws Exception {
        app.startActivity(new Intent("doule.intent.action.LIVE_TV").setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(host.runUntil(() -> host.top() instanceof TvUiActivity
                && ((TvUiActivity) host.top()).getCurrentChannel() != null, 20000));
        return (TvUiActivity) host.top();
    }

    /** The channels of the list's first category, the favourites. */
    private static String favorites(TvUiActivity tv) {
        ListAdapter adapter = ((ListView) tv.findViewById(R.id.channel_listview)).getAdapter();
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.append(((Channel) adapter.getItem(i)).channelId).append(' ');
        }
        return ids.toString();
    }

    /** Watching program "23" after "123" leaves both history entries to be uploaded to the cloud store. */
    @Test
    public void historyOfIdsThatOverlapAllReachTheCloud() throws Exception {
        StubServer.start();
        AndroidHost host = AndroidHost.install();
        Application app = AndroidHost.pointApp();
        Settings.System.putString(app.getContentResolver(), "doule.deviceid.uuid", "cloud-device");
        IBackendService backend = host.bindBackend(app);
        for (String id : new String[] {"123", "23"}) {
            Bookmark bookmark = new Bookmark();
            bookmark.programId = id;
            backend.addBookmarkTo("video_history", "add", bookmark, true);
        }
        backend.uploadData();
        final String device = AccountApi.getDeviceId(app);
        host.runUntil(() -> StubServer.cloudItems(device, "video_history").contains("\"23\""), 10000);
        String items = StubServer.cloudItems(device, "video_history");
        assertTrue(items, items.contains("\"123\"") && items.contains("\"23\""));
    }

    @Test
    public void cloudBackupRestores() throws Exception {
        StubServer.start();
        AndroidHost host = AndroidHost.install();
        Application app = AndroidHost.pointApp();
        Settings.System.putString(app.getContentResolver(), "doule.deviceid.uuid", "cloud-device");
        final BookmarkDb store = BookmarkDb.getInstance(app);
        Bookmark bookmark = new Bookmark();
        bookmark.programId = "cloud-1";
        bookmark.title = "星空之下";
        bookmark.lastPosition = 42000;
        store.saveBookmark(bookmark);
        assertTrue(host.runUntil(() -> store.getBookmark("cloud-1") != null, 5000));

        CloudRecovery.getInstance(app, store).start();
        final String device = AccountApi.getDeviceId(app);
        // the upload is done once its answer has marked the key, not when the server has stored it
        assertTrue(host.runUntil(() -> StubServer.cloudItems(device, "video_history").contains("cloud-1")
                && app.getSharedPreferences("live_video_recovery_index_pref", 0).getBoolean("video_history", false),
                10000));

        // the database is new again (as BookmarkDatabase finds it deleted): the cloud copy comes back
        store.deleteBookmark("cloud-1");
        assertTrue(host.runUntil(() -> store.getBookmark("cloud-1") == null, 5000));
        CloudRecovery.reset(app);
        assertTrue(host.runUntil(() -> store.getBookmark("cloud-1") != null, 10000));
        assertEquals("星空之下", store.getBookmark("cloud-1").title);
        assertEquals(42000, store.getBookmark("cloud-1").lastPosition);
    }
}
