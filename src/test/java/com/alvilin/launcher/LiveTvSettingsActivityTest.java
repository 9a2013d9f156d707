package com.alvilin.launcher;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.alvilin.http.HttpUtil;
import com.alvilin.launcher.widget.MultiValueText;
import com.doule.video.R;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The region chosen in the live-TV settings goes out with every request (http.HttpUtil). */
@RunWith(RobolectricTestRunner.class)
public class LiveTvSettingsActivityTest {
    @Test
    public void chosenRegionIsSentWithRequests() {
        LiveTvSettingsActivity activity = Robolectric.buildActivity(LiveTvSettingsActivity.class).setup().get();
        View row = activity.findViewById(R.id.region_setting);
        MultiValueText region = (MultiValueText) row.findViewById(R.id.setting_multival);

        region.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));

        String chosen = region.getText().toString();
        assertTrue(HttpUtil.buildCommonParams(false, false)
                .contains(new BasicNameValuePair("province", chosen)));
    }
}
