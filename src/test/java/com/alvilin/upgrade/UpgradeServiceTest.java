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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

/** An upgrade record on the stand-in server: checked, downloaded, MD5-checked, then installed. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpgradeServiceTest {

    private UpgradeServiceInterface upgrade;

    @Test
    public void serverUpgradeIsDownloadedCheckedAndInstalled() throws Exception {
        StubServer.start();
        Map<String, String> info = checkForUpgrade();
        assertEquals(info.get("md5").toLowerCase(), Md5Util.md5File(upgradeNow()).toLowerCase());
    }

    /**
     * The connection drops halfway through the package with a plain end of stream: the download
     * goes on from there, and the whole package is installed.
     */
    @Test
    public void aDownloadCutShortGoesOnWhereItStopped() throws Exception {
        final byte[] apk = new byte[200000];
        new Random(7).nextBytes(apk);
        final ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        final String base = "http://127.0.0.1:" + server.getLocalPort();
        final String md5 = Md5Util.md5Stream(new ByteArrayInputStream(apk));
        new Thread(() -> serveUpgrade(server, apk, md5, base)).start();
        StubServer.start();
        StubServer.setParameter("alvilin_upgrade_domain", base + "/up");
        try {
            checkForUpgrade();
            assertEquals(md5, Md5Util.md5File(upgradeNow()));
        } finally {
            StubServer.setParameter("alvilin_upgrade_domain", StubServer.baseUrl() + "/up");
            server.close();
        }
    }

    /**
     * The upgrade server on a socket of its own: it answers the query with the package, and sends
     * only half of the first download of the package before it closes the connection.
     */
    private static void serveUpgrade(ServerSocket server, byte[] apk, String md5, String base) {
        boolean cut = true;
        while (true) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                boolean query = in.readLine().split(" ")[1].startsWith("/up/upgrade/query");
                int from = 0;
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    if (line.toLowerCase().startsWith("range: bytes=")) {
                        from = Integer.parseInt(line.substring(13, line.indexOf('-')));
                    }
                }
                byte[] body = query ? ("{\"upgrade\":true,\"version\":\"9.9\",\"md5\":\"" + md5 + "\",\"url\":\""
                        + base + "/up/files/app.apk\"}").getBytes("UTF-8") : Arrays.copyOfRange(apk, from, apk.length);
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 " + (from > 0 ? "206 Partial Content" : "200 OK") + "\r\nContent-Length: "
                        + body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                out.write(body, 0, cut && !query ? body.length / 2 : body.length);
                cut &= query;
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Binds the upgrade service as the home screen does, and waits for the server's upgrade. */
    private Map<String, String> checkForUpgrade() throws Exception {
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
            public void onUpgradeStatus(int requestId, String version, String updateLog,
                    boolean notify, String md5) {
                versions.add(version);
            }
        });
        assertTrue(waitFor(() -> !versions.isEmpty(), 10000));
        return upgrade.getUpgradeInfo();
    }

    /** "Upgrade now": download, MD5 check, then the installer is started with the file. */
    private File upgradeNow() throws Exception {
        upgrade.startUpgrade();
        final Intent[] install = new Intent[1];
        assertTrue(waitFor(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null, 20000));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        return new File(install[0].getData().getPath());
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
