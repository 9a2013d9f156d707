package com.alvilin.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alvilin.backend.BackendService;
import com.alvilin.launcher.SplashActivity;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.stubserver.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Boot with auto-boot set to video starts the backend and the splash in video mode. */
@RunWith(RobolectricTestRunner.class)
public class AutoStartReceiverTest {
    @Test
    public void bootStartsBackendAndSplash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        while (host.getNextStartedService() != null) { }
        LauncherSettings.setAutoBoot(app, 2);

        assertEquals(1, AndroidHost.deliverToManifestReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED)));

        Intent service = host.getNextStartedService();
        assertEquals(BackendService.class.getName(), service.getComponent().getClassName());
        Intent splash = host.getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("video", splash.getStringExtra("boot_start_type"));
        assertTrue(splash.getBooleanExtra("auto_boot", false));
    }
}
