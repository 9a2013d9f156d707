package com.alvilin.backend.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.alvilin.backend.IBackendService;
import com.alvilin.backend.TvChannelCallback;
import com.alvilin.common.entity.livetv.Channel;
import com.alvilin.common.entity.livetv.ChannelCategory;
import com.alvilin.common.entity.livetv.ChannelUrl;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.livetv2.ChannelDatabase;
import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The backend's channel sync stores the stand-in server's channels, with the favourite that the cloud
 * store keeps for this device; a second sync is not modified.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TvChannelManagerTest {

    private IBackendService backend;

    @Test
    public void syncStoresServerChannelsThenNotModified() throws Exception {
        StubServer.start();
        AndroidHost host = AndroidHost.install();
        final Application app = AndroidHost.pointApp();
        backend = host.bindBackend(app);
        // this device backed up ch2 as a favourite before its channel database was lost
        Settings.System.putString(app.getContentResolver(), "doule.deviceid.uuid", "tv-device");
        Channel favorite = new Channel();
        favorite.channelId = "ch2";
        favorite.categories = Arrays.asList("1");
        CloudStoreManager.uploadDataToServer(app, "tv_favorite", "add",
                new JSONArray().put(CloudStoreManager.channelToJson(favorite, false, "tv_favorite")));
        LauncherSettings.setCloudStoreInit(app, true);
        LauncherSettings.markUploaded(app, "tv_favorite");

        final List<Boolean> loaded = new ArrayList<Boolean>();
        backend.registerEventCallback(new TvChannelCallback.Stub() {
            @Override public void onCategoriesChanged(List<ChannelCategory> list) {}
            @Override public void onChannelChanged(Channel channel) {}
            @Override public void onChannelsChanged(List<Channel> list, boolean done) {
                if (done) {
                    loaded.add(done);
                }
            }
            @Override public void onOnlineChannelsChanged(int i) {}
        });
        backend.syncRemoteChannels(0);
        assertTrue(host.runUntil(() -> !loaded.isEmpty(), 20000));

        Channel stored = ChannelDatabase.getInstance(app).getChannel("ch4");
        assertEquals("东方卫视", stored.name);
        assertEquals(21, stored.num);
        assertEquals(StubServer.baseUrl() + "/media/live-ch4.wav", stored.urls.get(0));
        // the stored channels take back the favourite from the cloud store
        assertTrue(host.runUntil(() -> ChannelDatabase.getInstance(app).getChannel("ch2").favorite, 10000));
        // the server's ETag is kept and sent again: the second sync is answered "not modified"
        final String etag = SystemUtil.getSystemSetting(app, "doule_default_channel_sequence");
        assertFalse(StringUtil.isBlank(etag));
        final int logged = ShadowLog.getLogsForTag("HttpUtil").size();
        backend.syncRemoteChannels(0);
        assertTrue(host.runUntil(() -> notModifiedSince(logged), 10000));
        assertEquals(1, loaded.size());
        assertEquals(etag, SystemUtil.getSystemSetting(app, "doule_default_channel_sequence"));
        assertEquals("东方卫视", ChannelDatabase.getInstance(app).getChannel("ch4").name);
    }

    /** Before any sync, a screen that registers gets the bundled categories after the favourites. */
    @Test
    public void registeredScreenGetsTheBundledCategories() throws Exception {
        AndroidHost host = AndroidHost.install();
        Application app = AndroidHost.pointApp();
        backend = host.bindBackend(app);
        ChannelDatabase.getInstance(app).clearCategories(0);
        final List<ChannelCategory> categories = new ArrayList<ChannelCategory>();
        backend.registerEventCallback(new TvChannelCallback.Stub() {
            @Override public void onCategoriesChanged(List<ChannelCategory> list) {
                categories.addAll(list);
            }
            @Override public void onChannelChanged(Channel channel) {}
            @Override public void onChannelsChanged(List<Channel> list, boolean done) {}
            @Override public void onOnlineChannelsChanged(int i) {}
        });
        assertTrue(host.runUntil(() -> !categories.isEmpty(), 5000));
        assertEquals(3, categories.size());
        assertEquals(-1, categories.get(0).category);
        assertEquals("央视", categories.get(1).title);
        assertEquals(2, categories.get(2).category);
    }

    /** A source's decoder chosen again replaces the one stored before. */
    @Test
    public void sourceDecoderChosenAgainIsKept() throws Exception {
        AndroidHost host = AndroidHost.install();
        final Application app = AndroidHost.pointApp();
        backend = host.bindBackend(app);
        ChannelUrl url = new ChannelUrl("http://127.0.0.1/media/live-x.wav", "x", 9, "x", Arrays.asList("1"));
        url.codec = 1;
        backend.addChannelUrl(url);
        url.codec = 0;
        backend.addChannelUrl(url);
        assertTrue(host.runUntil(() -> backend.getChannelUrl(url.url) != null
                && backend.getChannelUrl(url.url).codec == 0, 5000));
    }

    /** A channel the server has since disabled is removed when a screen registers; enabled ones stay. */
    @Test
    public void disabledChannelRemovedWhenScreenRegisters() throws Exception {
        AndroidHost host = AndroidHost.install();
        Application app = AndroidHost.pointApp();
        backend = host.bindBackend(app);
        final ChannelDatabase db = ChannelDatabase.getInstance(app);
        Channel news = new Channel("c1", 1, 11, "News", "", "", Arrays.asList("2"),
                Arrays.asList("http://127.0.0.1/a.ts"), "", true);
        Channel gone = new Channel("c2", 2, 12, "Gone", "", "", Arrays.asList("2"),
                Arrays.asList("http://127.0.0.1/b.ts"), "", true);
        db.updateChannels(Arrays.asList(news, gone));
        gone.enabled = false;
        db.updateChannels(Arrays.asList(gone));
        backend.registerEventCallback(new TvChannelCallback.Stub() {
            @Override public void onCategoriesChanged(List<ChannelCategory> list) {}
            @Override public void onChannelChanged(Channel channel) {}
            @Override public void onChannelsChanged(List<Channel> list, boolean done) {}
            @Override public void onOnlineChannelsChanged(int i) {}
        });
        assertTrue(host.runUntil(() -> !db.hasChannel("c2"), 5000));
        assertTrue(db.hasChannel("c1"));
    }

    private static boolean notModifiedSince(int from) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("HttpUtil");
        for (ShadowLog.LogItem item : items.subList(from, items.size())) {
            if (item.msg.endsWith("= 304")) {
                return true;
            }
        }
        return false;
    }
}
