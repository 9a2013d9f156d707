package com.alvilin.livetv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alvilin.common.Launcher;
import com.alvilin.common.entity.livetv.Channel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Channels from the server stored in tvchannels and read back; disabled new ones are not stored. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChannelDatabaseTest {

    @Test
    public void channelsStoredAndReadBack() {
        Launcher.appContext = RuntimeEnvironment.getApplication();
        ChannelDatabase db = ChannelDatabase.getInstance(Launcher.appContext);
        Channel news = new Channel("c1", 7, 12, "News", "http://127.0.0.1/news.png", "hd",
                Arrays.asList("2", "5"), Arrays.asList("http://127.0.0.1/a.ts", "http://127.0.0.1/b.ts"),
                "bj", true);
        Channel off = new Channel("c2", 8, 13, "Off", "", "", Arrays.asList("2"),
                Arrays.asList("http://127.0.0.1/c.ts"), "", false);
        db.updateChannels(Arrays.asList(news, off));

        Channel read = db.getChannel("c1");
        assertEquals("News", read.name);
        assertEquals("http://127.0.0.1/news.png", read.logo);
        assertEquals(7, read.oid);
        assertEquals(12, read.num);
        assertEquals(Arrays.asList("2", "5"), read.categories);
        assertEquals(Arrays.asList("http://127.0.0.1/a.ts", "http://127.0.0.1/b.ts"), read.urls);
        assertEquals("c1", ChannelDatabase.toChannelUrls(read).get(1).channelId);
        assertNull(db.getChannel("c2"));
        assertFalse(db.isChannelTableEmpty());
    }
}
