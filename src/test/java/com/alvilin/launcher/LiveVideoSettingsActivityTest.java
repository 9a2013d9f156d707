package com.alvilin.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.launcher.widget.MultiValueText;
import com.alvilin.localdata.db.BookmarkDatabase;
import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StubServer;
import com.doule.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The skip row is stored where the player reads it (LauncherSettings.getSkipConfig). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LiveVideoSettingsActivityTest {
    @Test
    public void skipSettingReachesThePlayer() {
        LiveVideoSettingsActivity activity = Robolectric.buildActivity(LiveVideoSettingsActivity.class).setup().get();
        assertEquals(1, LauncherSettings.getSkipConfig(activity));
        MultiValueText skip = (MultiValueText) activity.findViewById(R.id.skip).findViewById(R.id.setting_multival);

        skip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));

        assertEquals(0, LauncherSettings.getSkipConfig(activity));
    }

    /** The decoder chosen here is stored and reaches the bookmarks (the backend's updateVideoDecoder). */
    @Test
    public void chosenDecoderReachesTheBookmarks() throws Exception {
        final AndroidHost host = AndroidHost.install();
        StubServer.start();
        Application app = AndroidHost.pointApp();
        LauncherSettings.setVideoDecoder(app, 0);
        Bookmark bookmark = new Bookmark();
        bookmark.programId = "p1";
        bookmark.imageUrl = "p1";
        final BookmarkDatabase db = BookmarkDatabase.getInstance(app);
        db.addBookmark(bookmark);
        host.startActivity(new Intent("doule.intent.action.SETTINGS.LIVE_VIDEO"));
        host.step();
        MultiValueText decoder = (MultiValueText) host.top().findViewById(R.id.decoder)
                .findViewById(R.id.setting_multival);

        decoder.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));

        assertTrue(host.runUntil(() -> db.getBookmark("p1").decoder == 1, 10000));
        assertEquals(1, LauncherSettings.getVideoDecoder(app));
    }
}
