package com.alvilin.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alvilin.backend.BackendService;
import com.alvilin.common.entity.livetv.Channel;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.livetv2.ChannelDatabase;
import com.doule.video.R;
import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StartApp;
import com.alvilin.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w1280dp-h720dp-land")
public class TvUiActivityTest {

    @Test
    public void fromTheHomeScreenTheServersChannelsShowByCategory() throws Exception {
        StubServer.start();
        final AndroidHost host = AndroidHost.install();
        final Application app = AndroidHost.pointApp();
        LauncherSettings.setLastChannelId(app, "ch4");
        host.launch();
        assertTrue(host.runUntil(() -> StartApp.isHomeShown(host.top()), 60000));
        // the home screen's backend start syncs the server's categories and channels
        assertTrue(host.runUntil(() -> ChannelDatabase.getInstance(app).getChannel("ch6") != null, 30000));
        app.startActivity(new Intent("doule.intent.action.LIVE_TV").setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(host.runUntil(() -> host.top() instanceof TvUiActivity
                && ((TvUiActivity) host.top()).getCurrentChannel() != null
                && ((TextView) host.top().findViewById(R.id.category_title)).getText().length() > 0, 30000));
        TvUiActivity tv = (TvUiActivity) host.top();
        TextView title = (TextView) tv.findViewById(R.id.category_title);

        // once the channel number hides, Enter opens the list on the playing channel's category;
        // the arrows move through the others
        assertTrue(host.runUntil(() -> !tv.findViewById(R.id.channel_title).isShown(), 10000));
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("卫视", title.getText().toString());
        assertEquals(Arrays.asList("ch4", "ch5"), listed(tv));
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("地方", title.getText().toString());
        assertEquals(Arrays.asList("ch6"), listed(tv));
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("收藏频道", title.getText().toString());
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("央视", title.getText().toString());
        assertEquals(Arrays.asList("ch1", "ch2", "ch3"), listed(tv));
    }

    private static List<String> listed(TvUiActivity tv) {
        ListAdapter adapter = ((android.widget.ListView) tv.findViewById(R.id.channel_listview)).getAdapter();
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((Channel) adapter.getItem(i)).channelId);
        }
        return ids;
    }

    @Test
    public void playsTheLastChannelThenSwitchesByNumber() throws Exception {
        final AndroidHost host = AndroidHost.install();
        StubServer.start();
        Application app = AndroidHost.pointApp();
        LauncherSettings.setLastChannelId(app, "ch4");
        app.startActivity(new Intent("doule.intent.action.LIVE_TV").setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // the channel sync that the home screen starts (initBackend) brings the server's channels
        assertTrue(host.runUntil(() -> host.service(BackendService.class.getName()) != null, 10000));
        ((BackendService) host.service(BackendService.class.getName())).stubBinder.syncRemoteChannels(0);
        assertTrue(host.runUntil(() -> host.top() instanceof TvUiActivity
                && ((TvUiActivity) host.top()).getCurrentChannel() != null, 30000));
        TvUiActivity tv = (TvUiActivity) host.top();
        assertEquals("ch4", tv.getCurrentChannel().channelId);
        // before the sync lands it may be the default list's ch4 (res/raw/logo, on port 18770)
        assertTrue(Settings.System.getString(app.getContentResolver(), "doule_last_channel_url")
                .endsWith("/media/live-ch4.wav"));
        assertTrue(host.runUntil(() -> ChannelDatabase.getInstance(app).getChannel("ch5") != null, 10000));

        // "2", "2" on the remote: the title shows the number, and after its 3 s pause the channel
        // numbered 22 plays
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        assertTrue(host.runUntil(() -> "ch5".equals(tv.getCurrentChannel().channelId), 10000));
        assertEquals("ch5", LauncherSettings.getLastChannelId(app));
    }

    @Test
    public void aSourceThatNeverStartsShowsTheTipAndMovesToTheNext() throws Exception {
        final AndroidHost host = AndroidHost.install();
        StubServer.start();
        StubServer.setParameter("player_timeout_config", "{\"livetv_prepare_timeout\":1000}");
        final Application app = AndroidHost.pointApp();
        Settings.System.putInt(app.getContentResolver(), "doule_tv_smart_change_source", 1);
        LauncherSettings.setLastChannelId(app, "ch1");
        app.startActivity(new Intent("doule.intent.action.LIVE_TV").setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(host.runUntil(() -> host.top() instanceof TvUiActivity
                && ((TvUiActivity) host.top()).getCurrentChannel() != null, 30000));
        final TvUiActivity tv = (TvUiActivity) host.top();
        assertEquals("ch1", tv.getCurrentChannel().channelId);

        // the player never prepares (no media for it here): the video thread's time-out
        assertTrue(host.runUntil(() -> tv.findViewById(R.id.tips).getVisibility() == View.VISIBLE
                && Settings.System.getString(app.getContentResolver(), "doule_last_channel_url")
                        .endsWith("/media/live-ch1b.wav"), 10000));
    }
}
