package com.alvilin.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StartApp;
import com.alvilin.stubserver.StubServer;
import com.doule.video.R;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The network screens: the network lost on the home screen opens NetworkActivity, which closes
 * about 3 s after it returns; NetworkCheckActivity's checks run against this machine.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NetworkActivityTest {
    @Test
    public void networkLossOpensPromptThatClosesWhenBack() throws Exception {
        StubServer.start();
        final AndroidHost host = AndroidHost.install();
        Application app = AndroidHost.pointApp();
        host.launch();
        assertTrue(host.runUntil(() -> StartApp.isHomeShown(host.top()), 60000));
        // The device's part: this app's task is in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = host.top().getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(host.runUntil(() -> host.top() instanceof NetworkActivity, 5000));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.step();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        host.step();
        assertTrue(host.top() instanceof NetworkActivity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.step();
        assertFalse(host.top() instanceof NetworkActivity);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void networkCheckPassesRouterInternetServicesAndSpeed() throws Exception {
        StubServer.start();
        final AndroidHost host = AndroidHost.install();
        Application app = AndroidHost.pointApp();
        host.startActivity(new Intent(app, NetworkCheckActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        final String done = app.getString(R.string.network_check_complete_normal);
        assertTrue(host.runUntil(() -> host.top() instanceof NetworkCheckActivity && AndroidHost.visibleTexts(
                host.top().getWindow().getDecorView()).contains(done), 60000));
        assertTrue(AndroidHost.visibleTexts(host.top().getWindow().getDecorView()).toString()
                .contains(app.getString(R.string.check_item_service_nomal)));
        // the screen, its moving icon included, draws
        AndroidHost.screenshot(host.top(), new File("target/network-check.png"));
    }
}
