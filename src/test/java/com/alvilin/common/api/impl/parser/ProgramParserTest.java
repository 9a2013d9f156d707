package com.alvilin.common.api.impl.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alvilin.common.Launcher;
import com.alvilin.common.api.impl.error.ParseException;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.SourceGroup;
import com.alvilin.common.api.impl.types.VideoInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The content API's program JSON into VideoInfo, a program list, and a hot list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProgramParserTest {
    private static final String PROGRAM = "{\"_id\":\"p1\",\"title\":\"Film\",\"category_id\":2,"
            + "\"all_episode_parse_methods\":[0],\"cur_episode\":\"12\",\"rating\":\"8.5\","
            + "\"providers\":[{\"title\":\"site-a\",\"episode\":\"3\",\"sources\":[{\"episode\":1,"
            + "\"site\":\"a\",\"source\":\"http://127.0.0.1/1.mp4\",\"episode_parse_method\":0}]}]}";

    @Before
    public void setUp() {
        Launcher.appContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void programWithProvidersAndSources() throws Exception {
        VideoInfo video = new ProgramParser().parse(new JSONObject(PROGRAM));
        assertEquals("p1", video.id);
        assertEquals(2, video.categoryId);
        assertEquals(12, video.curEpisode);
        assertEquals(8.5f, video.rating, 0.001f);
        SourceGroup group = video.sourceGroups.get(0);
        assertEquals("site-a", group.name);
        assertEquals(3, group.episode);
        assertEquals("http://127.0.0.1/1.mp4", group.sources.get(0).source);
    }

    @Test
    public void aProviderWithoutAnEpisodeNumberIsDroppedAlone() throws Exception {
        JSONObject json = new JSONObject(PROGRAM);
        json.getJSONArray("providers").put(new JSONObject("{\"title\":\"site-b\"}"));
        VideoInfo video = new ProgramParser().parse(json);
        assertEquals("p1", video.id);
        assertEquals(1, video.sourceGroups.size());
        assertEquals("site-a", video.sourceGroups.get(0).name);
    }

    @Test
    public void providersIgnoredWithoutParseMethods() throws Exception {
        JSONObject json = new JSONObject(PROGRAM);
        json.put("all_episode_parse_methods", new JSONArray());
        assertNull(new ProgramParser().parse(json).sourceGroups);
    }

    @Test
    public void listDropsEntriesThatAreNotObjects() throws Exception {
        JSONArray array = new JSONArray("[" + PROGRAM + ", 5, {\"_id\":\"p2\"}]");
        ItemList<VideoInfo> list = new ListParser<VideoInfo>(new ProgramParser()).parseList(array);
        assertEquals(2, list.size());
        assertEquals("p2", list.get(1).id);
    }

    /** A hot list whose kept item lacks a required key fails, instead of coming back without items. */
    @Test(expected = ParseException.class)
    public void aHotListItemWithoutItsUpdateTimeFailsTheHotList() throws Exception {
        new SeriesParser().parse(new JSONObject("{\"title\":\"hot\",\"items\":[{\"_id\":\"p1\","
                + "\"all_episode_parse_methods\":[0],\"category_id\":2,\"created_at\":1,"
                + "\"one_day_play_count_joined\":3}]}"));
    }

    @Test(expected = ParseException.class)
    public void listRejectsAnObject() throws Exception {
        new ListParser<VideoInfo>(new ProgramParser()).parseList(new JSONObject(PROGRAM));
    }
}
