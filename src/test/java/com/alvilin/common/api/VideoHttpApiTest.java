package com.alvilin.common.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.onlineparams.ParamsStore;
import com.alvilin.stubserver.StubServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The content API's rules, asked of the stand-in server through VideoHttpApi and its parsers. */
@RunWith(RobolectricTestRunner.class)
public class VideoHttpApiTest {

    private VideoHttpApi api;

    @Before
    public void pointAtStandInServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StubServer.start();
        StubServer.pointApp(context);
        ParamsStore.loadParams(context);
        api = VideoHttpApi.getInstance();
    }

    @Test
    public void pagesFollowTheOrder() throws Exception {
        // movies by rating (orderBy 3), two a page
        assertEquals(ids("p201", "p204"), ids(api.getPrograms(2, 2, 1, 3, null, false, false)));
        assertEquals(ids("p207", "p202"), ids(api.getPrograms(2, 2, 2, 3, null, false, false)));
    }

    @Test
    public void filterKeepsMatchingPrograms() throws Exception {
        Map<String, Object> filter = new HashMap<String, Object>();
        filter.put("area", "美国");
        assertEquals(ids("p201", "p208", "p205"), ids(api.getPrograms(2, 10, 1, 3, filter, false, false)));
    }

    @Test
    public void pinyinSearchFindsByInitials() throws Exception {
        Map<String, Object> query = new HashMap<String, Object>();
        query.put("pinyin", "xk");
        ItemList<VideoInfo> found = api.searchPrograms(0, 10, 1, -1, query);
        assertEquals(ids("p201"), ids(found));
        assertEquals("星空之下", found.get(0).title);
    }

    @Test
    public void searchCountCountsEveryMatch() throws Exception {
        assertEquals(5, api.getCountSearch(0, "x").count);
        assertEquals(2, api.getCountSearch(4, "x").count);
    }

    private static List<String> ids(String... ids) {
        List<String> list = new ArrayList<String>();
        for (String id : ids) {
            list.add(id);
        }
        return list;
    }

    private static List<String> ids(ItemList<VideoInfo> programs) {
        List<String> list = new ArrayList<String>();
        for (VideoInfo program : programs) {
            list.add(program.id);
        }
        return list;
    }
}
