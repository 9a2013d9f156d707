package com.alvilin.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvilin.stubserver.AndroidHost;
import com.doule.video.R;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** The home screen with the remote's keys: Back through the tabs to the exit prompt and the exit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainActivityTest {
    @Test
    public void backFromATileOfPage2GoesThroughTheTabsToTheExit() throws Exception {
        AndroidHost host = SplashActivityTest.startHome();
        Activity home = host.top();
        ViewPager pager = (ViewPager) home.findViewById(R.id.pagers);
        // with the remote: up to the first tab, right to the third, down to its page's tiles
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN}) {
            AndroidHost.pressKey(home, key);
        }
        assertEquals(2, pager.getCurrentItem());
        assertTrue(pager.hasFocus());

        AndroidHost.pressKey(home, KeyEvent.KEYCODE_BACK);
        assertTrue(home.findViewById(R.id.tab).hasFocus());
        assertEquals(2, pager.getCurrentItem());
        AndroidHost.pressKey(home, KeyEvent.KEYCODE_BACK);
        assertEquals(0, pager.getCurrentItem());
        AndroidHost.pressKey(home, KeyEvent.KEYCODE_BACK);
        PopupWindow prompt = shadowOf(home.getApplication()).getLatestPopupWindow();
        assertTrue(prompt.isShowing());
        assertEquals(home.getString(R.string.exit_prompt),
                ((TextView) prompt.getContentView()).getText().toString());
        assertFalse(home.isFinishing());

        // the exit: the upgrade service is stopped and the process exits (System.exit, refused
        // here so that the test's JVM lives on)
        Service upgrade = host.service("com.alvilin.upgrade.UpgradeService");
        assertFalse(shadowOf(upgrade).isStoppedBySelf());
        final List<Integer> exits = new ArrayList<Integer>();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            AndroidHost.pressKey(home, KeyEvent.KEYCODE_BACK);
            host.step();
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(home.isDestroyed());
        assertTrue(shadowOf(upgrade).isStoppedBySelf());
        assertEquals(Arrays.asList(0), exits);
    }
}
