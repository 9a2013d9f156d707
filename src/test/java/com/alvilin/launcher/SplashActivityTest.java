package com.alvilin.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.alvilin.launcher.loader.MetroController;
import com.alvilin.launcher.model.ItemData;
import com.alvilin.launcher.model.Page;
import com.alvilin.launcher.util.ItemLinkUtil;
import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StartApp;
import com.alvilin.stubserver.StubServer;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** The start: the splash, then the home screen with the stand-in server's pages; a tile's link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SplashActivityTest {
    private AndroidHost mHost;

    @Before
    public void start() throws Exception {
        StubServer.start();
        mHost = AndroidHost.install();
        AndroidHost.pointApp();
        mHost.launch();
        assertTrue(mHost.top() instanceof SplashActivity);
        assertTrue(mHost.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return StartApp.isHomeShown(mHost.top());
            }
        }, 60000));
    }

    @Test
    public void splashThenHomeWithTheServersPages() throws Exception {
        // The bundled page shows first; the backend then hands over the server's pages.
        assertTrue(mHost.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return StartApp.tabs(mHost.top()).containsAll(Arrays.asList("精选", "我的"));
            }
        }, 60000));
    }

    @Test
    public void aTileOpensItsScreen() throws Exception {
        Activity home = mHost.top();
        ItemData search = null;
        for (Page page : MetroController.getInstance().getPages().getPages()) {
            for (ItemData item : page.getItems()) {
                if ("MyBox:Search".equals(item.link)) {
                    search = item;
                }
            }
        }
        ItemLinkUtil.handleLink(home, search);
        Application app = home.getApplication();
        Intent started = shadowOf(app).peekNextStartedActivity();
        assertEquals("com.alvilin.livevideo.SearchActivity",
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
    }
}
