package com.alvilin.common.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArrowViewTest {

    /**
     * The menus' arrow rows wrap at either end; with the delayed policy (sources, episodes) only
     * the item the keys rest on is reported.
     */
    @Test
    public void stepsWrapAndDelayedPolicyReportsLastOnly() {
        ArrowView view = new ArrowView(RuntimeEnvironment.getApplication());
        final List<Integer> reported = new ArrayList<Integer>();
        view.setOnItemSelectedLinstener(new ArrowView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(ArrowView v, int position) {
                reported.add(position);
            }
        });
        view.setData(Arrays.asList("full", "auto", "4:3"), 0);

        view.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(Arrays.asList(2), reported);
        assertEquals("4:3", view.getText().toString());

        view.setNotifyPolicy(1);
        view.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        view.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1, reported.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Arrays.asList(2, 1), reported);
    }
}
