package com.alvilin.onlineparams;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alvilin.common.config.AppSettings;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StubServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemClock;

/** The online parameters: a value changed on the stand-in server reaches the app at its next refresh. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OnlineParamsTest {
    @Test
    public void valueSetOnTheServerReachesTheSettingsAtTheNextRefresh() throws Exception {
        String base = StubServer.start();
        final AndroidHost host = AndroidHost.install();
        final Application app = AndroidHost.pointApp();
        // the app's first load from the server, which keeps the answer's tag
        assertTrue(host.runUntil(() -> SystemUtil.getSystemSetting(app, "doule_alvilin_params") != null, 20000));
        final String url = base + "/my/pair?from=params";
        StubServer.setParameter("account_network_url", url);
        try {
            // the app asks the server again every sync_server_params_time
            ShadowSystemClock.advanceBy(Duration.ofMillis(AppSettings.syncServerParamsTime));
            assertTrue(host.runUntil(() -> url.equals(AppSettings.accountNetworkUrl), 20000));
        } finally {
            StubServer.setParameter("account_network_url", base + "/my/pair");
        }
    }
}
