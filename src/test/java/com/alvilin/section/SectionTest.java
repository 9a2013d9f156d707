package com.alvilin.section;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.AdapterView;

import com.alvilin.livevideo.MovieInfoActivity;
import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StubServer;
import com.doule.video.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * A section's metro pages through the backend, also of a section that only the server has, and a
 * section's program grid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SectionTest {

    /** Starts the app on the "movie" section and waits for its pages' tiles. */
    private static AndroidHost openMovieSection() throws Exception {
        StubServer.start();
        final AndroidHost host = AndroidHost.install();
        AndroidHost.pointApp();
        RuntimeEnvironment.getApplication().startActivity(new Intent("doule.intent.action.SECTION.MAIN")
                .putExtra(Intent.EXTRA_TEXT, "movie").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                Activity top = host.top();
                if (!(top instanceof SectionMainActivity)) {
                    return false;
                }
                ViewPager pager = (ViewPager) top.findViewById(R.id.content);
                return pager.getAdapter() != null && pager.getAdapter().getCount() > 0
                        && pager.getChildCount() > 0;
            }
        }, 60000));
        return host;
    }

    @Test
    public void sectionPagesThenItsProgramGrid() throws Exception {
        final AndroidHost host = openMovieSection();
        host.top().finish();
        RuntimeEnvironment.getApplication().startActivity(new Intent("doule.intent.action.LIVE_VIDEO_PROGRAMS_SECTION")
                .putExtra(Intent.EXTRA_UID, 2).putExtra("intent.extra.api_url", "api/programs/2")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                Activity top = host.top();
                if (!(top instanceof SectionProgramListActivity)) {
                    return false;
                }
                AdapterView<?> grid = (AdapterView<?>) top.findViewById(R.id.program_list);
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 8;
            }
        }, 60000));
    }

    /** From the section's first focus (its tab), Down to its first tile (全部电影), Right to 星空之下, OK opens it. */
    @Test
    public void okOnASectionsTileOpensItsProgram() throws Exception {
        final AndroidHost host = openMovieSection();
        Activity section = host.top();
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER}) {
            AndroidHost.pressKey(section, key);
        }
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return host.top() instanceof MovieInfoActivity;
            }
        }, 60000));
        assertEquals("p201", host.top().getIntent().getStringExtra("intent.extra.PROGRAM_ID"));
    }

    @Test
    public void aSectionOnlyTheServerHasShowsItsPages() throws Exception {
        StubServer.start();
        final AndroidHost host = AndroidHost.install();
        AndroidHost.pointApp();
        RuntimeEnvironment.getApplication().startActivity(new Intent("doule.intent.action.SECTION.MAIN")
                .putExtra(Intent.EXTRA_TEXT, "sports").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                Activity top = host.top();
                return top instanceof SectionMainActivity
                        && AndroidHost.visibleTexts(top.getWindow().getDecorView()).contains("体育专区");
            }
        }, 60000));
    }
}
