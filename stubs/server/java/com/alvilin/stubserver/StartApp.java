package com.alvilin.stubserver;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.doule.video.R;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The start command (README): runs the app under Robolectric as Android would, against the
 * stand-in server, until the home screen shows its pages; prints the activity shown and its
 * visible texts and writes target/start-screen.png. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("[start] stand-in server: " + StubServer.start());
        final AndroidHost host = AndroidHost.install();
        AndroidHost.pointApp();
        host.launch();
        boolean home = host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return isHomeShown(host.top());
            }
        }, 120000);
        System.out.println("[start] home screen " + (home ? "shown" : "NOT shown (time-out)"));
        if (home) {
            // The bundled pages show first; the backend then hands over the server's.
            final List<String> first = tabs(host.top());
            boolean replaced = host.runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return !first.equals(tabs(host.top()));
                }
            }, 60000);
            host.runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return false;
                }
            }, 3000);
            System.out.println("[start] pages: " + (replaced ? "the server's" : "bundled only (time-out)"));
        }
        Activity shown = host.top();
        System.out.println("[start] activity: " + (shown == null ? "none" : shown.getClass().getName()));
        if (shown != null) {
            for (String text : AndroidHost.visibleTexts(shown.getWindow().getDecorView())) {
                System.out.println("[start]   text: " + text);
            }
            File png = new File("target/start-screen.png");
            AndroidHost.screenshot(shown, png);
            System.out.println("[start] screenshot: " + png.getAbsolutePath());
        }
    }

    public static List<String> tabs(Activity activity) {
        return AndroidHost.visibleTexts(activity.findViewById(R.id.tab));
    }

    /** The launcher's home screen with at least one page. */
    public static boolean isHomeShown(Activity activity) {
        if (activity == null || !"com.alvilin.launcher.MainActivity".equals(activity.getClass().getName())) {
            return false;
        }
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pagers);
        return pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() > 0;
    }
}
