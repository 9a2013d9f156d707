package com.alvilin.launcher;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.launcher.widget.MultiValueText;
import com.doule.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The skip row is stored where the player reads it (LauncherSettings.getSkipConfig). */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoSettingsActivityTest {
    @Test
    public void skipSettingReachesThePlayer() {
        LiveVideoSettingsActivity activity = Robolectric.buildActivity(LiveVideoSettingsActivity.class).setup().get();
        assertEquals(1, LauncherSettings.getSkipConfig(activity));
        MultiValueText skip = (MultiValueText) activity.findViewById(R.id.skip).findViewById(R.id.setting_multival);

        skip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));

        assertEquals(0, LauncherSettings.getSkipConfig(activity));
    }
}
