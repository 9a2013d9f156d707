package com.alvilin.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.alvilin.launcher.loader.MetroController;
import com.alvilin.launcher.model.ItemData;
import com.alvilin.launcher.model.Page;
import com.alvilin.launcher.model.SplashData;
import com.alvilin.launcher.util.ItemLinkUtil;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StartApp;
import com.alvilin.stubserver.StubServer;
import com.doule.video.R;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The start: the splash, then the home screen with its bundled page, then the stand-in server's
 * pages from the backend; a tile's link opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SplashActivityTest {
    /** Starts the app and runs it until the home screen shows the server's pages. */
    static AndroidHost startHome() throws Exception {
        StubServer.start();
        final AndroidHost host = AndroidHost.install();
        AndroidHost.pointApp();
        host.launch();
        assertTrue(host.top() instanceof SplashActivity);
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return StartApp.isHomeShown(host.top());
            }
        }, 60000));
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return StartApp.tabs(host.top()).equals(Arrays.asList("推荐", "精选", "我的"));
            }
        }, 60000));
        return host;
    }

    @Test
    public void splashThenHomeWithTheServersPages() throws Exception {
        AndroidHost host = startHome();
        ViewPager pager = (ViewPager) host.top().findViewById(R.id.pagers);
        assertEquals(3, pager.getAdapter().getCount());
        // the page in view is the server's first page, no longer the bundled one
        assertTrue(AndroidHost.visibleTexts(pager).contains("星空之下"));
        // the server's layout is kept for the next start
        assertTrue(LauncherSettings.loadLayout(host.top(), "").hasValidPages());

        // the bundled page's search tile
        Activity home = host.top();
        ItemData search = null;
        for (Page page : MetroController.getInstance().getPages().getPages()) {
            for (ItemData item : page.getItems()) {
                if ("MyBox:Search".equals(item.link)) {
                    search = item;
                }
            }
        }
        ItemLinkUtil.handleLink(home, search);
        Intent started = shadowOf(home.getApplication()).peekNextStartedActivity();
        assertEquals("com.alvilin.livevideo.SearchActivity", home.getPackageManager()
                .resolveActivity(started, 0).activityInfo.name);
    }

    /** Splash data whose images the server gives no weight picks the default image. */
    @Test
    public void splashImagesWithoutWeightPickTheDefault() {
        SplashData splash = new Gson().fromJson("{\"default\":\"http://127.0.0.1/img/224488-1280x720.png\","
                + "\"images\":[{\"start_time\":\"2014-01-01 00:00:00\",\"end_time\":\"2099-12-31 23:59:59\","
                + "\"on_webox\":true,\"url\":\"http://127.0.0.1/img/336699-1280x720.png\"}]}", SplashData.class);
        assertEquals("http://127.0.0.1/img/224488-1280x720.png", splash.pickRandomImageUrl());
    }
}
