package com.alvilin.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alvilin.livevideo.VideoOnDemandTest;
import com.alvilin.music.db.AlbumDao;
import com.alvilin.music.model.Song;
import com.alvilin.music.widget.MusicCategoryAdapter;
import com.alvilin.music.widget.MusicGridView;
import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StubServer;
import com.doule.video.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w1280dp-h720dp-land")
public class MusicActivityTest {
    private AndroidHost mHost;

    @Before
    public void openMusic() throws Exception {
        mHost = AndroidHost.install();
        StubServer.start();
        Application app = AndroidHost.pointApp();
        VideoOnDemandTest.useWiredNetwork();
        app.startActivity(new Intent("doule.intent.action.MUSIC").setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(waitFor(() -> mHost.top() instanceof MusicActivity, 0));
        // the label request falls back to the cache after 2 s: wait with the clock held
        assertTrue(waitFor(() -> labels().size() >= 3, 0));
    }

    /** Runs the app until the condition holds, its clock kept with real time (or held: 0). */
    private boolean waitFor(Callable<Boolean> condition, long advanceMillis) throws Exception {
        for (int i = 0; i < 400; i++) {
            mHost.step();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advanceMillis));
        }
        return false;
    }

    private List<String> labels() {
        MusicCategoryAdapter adapter = (MusicCategoryAdapter)
                ((MusicGridView) mHost.top().findViewById(R.id.music_categories)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(adapter.getItemAt(i).title);
        }
        return names;
    }

    private String songTitle() {
        return ((TextView) mHost.top().findViewById(R.id.mv_title)).getText().toString();
    }

    @Test
    public void showsTheServersLabels() {
        assertTrue(labels().containsAll(Arrays.asList("流行", "民谣", "轻音乐")));
    }

    @Test
    public void playsNextAndLikes() throws Exception {
        // the last label's songs are fetched and one of them is picked and played
        assertTrue(waitFor(() -> songTitle().length() > 0, 50));
        final String first = songTitle();
        mHost.top().findViewById(R.id.next_icon).performClick();
        assertTrue(waitFor(() -> !songTitle().equals(first), 50));

        mHost.top().findViewById(R.id.fav_icon).performClick();
        ArrayList<Song> liked = AlbumDao.getInstance(mHost.top()).loadAll();
        assertEquals(1, liked.size());
        assertEquals(songTitle(), liked.get(0).songTitle);
        assertNotEquals(first, liked.get(0).songTitle);
    }
}
