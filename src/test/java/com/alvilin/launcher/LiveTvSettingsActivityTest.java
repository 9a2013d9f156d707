package com.alvilin.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.alvilin.http.HttpUtil;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.launcher.widget.MultiValueText;
import com.alvilin.livetv.TvUiActivity;
import com.alvilin.mediacenter.player.DefMediaPlayer;
import com.alvilin.mediacenter.player.SoftMediaPlayer;
import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StubServer;
import com.doule.video.R;

import java.lang.reflect.Field;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The region chosen in the live-TV settings goes out with every request (http.HttpUtil). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LiveTvSettingsActivityTest {
    @Test
    public void chosenRegionIsSentWithRequests() {
        LiveTvSettingsActivity activity = Robolectric.buildActivity(LiveTvSettingsActivity.class).setup().get();
        View row = activity.findViewById(R.id.region_setting);
        MultiValueText region = (MultiValueText) row.findViewById(R.id.setting_multival);

        region.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));

        String chosen = region.getText().toString();
        assertTrue(HttpUtil.buildCommonParams(false, false)
                .contains(new BasicNameValuePair("province", chosen)));
    }

    /** The decoder chosen here: the open live TV screen starts again and plays with it. */
    @Test
    public void chosenDecoderPlaysOnTheLiveTvScreen() throws Exception {
        final AndroidHost host = AndroidHost.install();
        StubServer.start();
        Application app = AndroidHost.pointApp();
        host.startActivity(new Intent("doule.intent.action.LIVE_TV"));
        final Activity tv = host.top();
        assertTrue(host.runUntil(() -> player(tv) instanceof SoftMediaPlayer, 30000));
        host.startActivity(new Intent("doule.intent.action.SETTINGS.LIVE_TV"));
        host.step();
        MultiValueText decoder = (MultiValueText) host.top().findViewById(R.id.decoder)
                .findViewById(R.id.setting_multival);

        decoder.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));

        assertTrue(host.runUntil(() -> host.top() instanceof TvUiActivity && host.top() != tv
                && player(host.top()) instanceof DefMediaPlayer, 30000));
        assertTrue(tv.isDestroyed());
        assertEquals(1, LauncherSettings.getTvDecoder(app));
    }

    private static Object player(Activity tv) throws Exception {
        Field player = com.alvilin.livetv.widget.VideoView.class.getDeclaredField("mPlayer");
        player.setAccessible(true);
        return player.get(tv.findViewById(R.id.video_view));
    }
}
