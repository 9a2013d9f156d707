package com.alvilin.prevue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alvilin.livevideo.VideoOnDemandTest;
import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StubServer;
import com.doule.video.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The trailer list from the stand-in server: a trailer's ticket shows its purchase tip, its poster
 * plays its primary source.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PrevueTest {

    @Test
    public void trailerListThenItsVideo() throws Exception {
        StubServer.start();
        final AndroidHost host = AndroidHost.install();
        AndroidHost.pointApp();
        VideoOnDemandTest.useWiredNetwork();
        final List<String> opened = new ArrayList<String>();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                opened.add(VideoOnDemandTest.url(source));
                return new ShadowMediaPlayer.MediaInfo(120000, 100);
            }
        });
        RuntimeEnvironment.getApplication().startActivity(new Intent("doule.intent.action.PREVUE")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                Activity top = host.top();
                if (!(top instanceof PrevueListActivity)) {
                    return false;
                }
                AdapterView<?> list = (AdapterView<?>) top.findViewById(R.id.list_view);
                return list.getAdapter() != null && list.getAdapter().getCount() == 3
                        && list.getChildCount() > 0;
            }
        }, 60000));
        AdapterView<?> list = (AdapterView<?>) host.top().findViewById(R.id.list_view);
        // the purchase tip: the trailer's ticket with its QR code and the server's hints
        list.getChildAt(0).findViewById(R.id.buy_ticket).performClick();
        View ticket = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("星空之下 预告", ((TextView) ticket.findViewById(R.id.ticket_title)).getText().toString());
        assertEquals("扫码购票", ((TextView) ticket.findViewById(R.id.instruction_1)).getText().toString());
        list.getChildAt(0).findViewById(R.id.poster).performClick();
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                if (host.top() instanceof PrevueVideoActivity) {
                    VideoOnDemandTest.createSurfaces(host.top().getWindow().getDecorView());
                }
                return !opened.isEmpty();
            }
        }, 60000));
        assertTrue(opened.get(0), opened.get(0).endsWith("/media/trailer-v901.wav"));
    }
}
