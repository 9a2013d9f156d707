package com.alvilin.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.alvilin.common.util.Md5Util;
import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** An upgrade record on the stand-in server: checked, downloaded, MD5-checked, then installed. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpgradeServiceTest {

    private UpgradeServiceInterface upgrade;

    @Test
    public void serverUpgradeIsDownloadedCheckedAndInstalled() throws Exception {
        StubServer.start();
        AndroidHost host = AndroidHost.install();
        Application app = AndroidHost.pointApp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        // The device's package installer.
        ComponentName installer = new ComponentName("android.packageinstaller", "InstallStart");
        IntentFilter installs = new IntentFilter(Intent.ACTION_VIEW);
        installs.addDataScheme("file");
        installs.addDataType("application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, installs);
        // As EntranceActivity binds it.
        Intent intent = new Intent("doule.intent.action.MEDIATUBE.UPGRADESERVER");
        intent.setPackage(app.getPackageName());
        upgrade = UpgradeServiceInterface.Stub.asInterface(host.bind(app, intent));
        assertNotNull(upgrade);

        final List<String> versions = new ArrayList<String>();
        upgrade.registerCallback(new UpgradeCallback.Stub() {
            @Override
            public void onUpgradeStatus(int status, String newVersion, String downloadUrl,
                    boolean isForceUpgrade, String changelog) {
                versions.add(newVersion);
            }
        });
        assertTrue(waitFor(() -> !versions.isEmpty(), 10000));
        Map<String, String> info = upgrade.getUpgradeInfo();

        // "Upgrade now": download, MD5 check, then the installer is started with the file.
        upgrade.startUpgrade();
        final Intent[] install = new Intent[1];
        assertTrue(waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null, 20000));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        File apk = new File(install[0].getData().getPath());
        assertEquals(info.get("md5").toLowerCase(), Md5Util.md5File(apk).toLowerCase());
    }

    // The upgrade runs on the manager's own thread; the clock moves 100 ms a step, so that its
    // delayed messages come due.
    private static boolean waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
