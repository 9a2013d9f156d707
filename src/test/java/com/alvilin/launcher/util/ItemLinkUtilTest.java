package com.alvilin.launcher.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.alvilin.launcher.model.ImageData;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A tile of a landscape (non-portrait) category opens the sports list, the others the program list. */
@RunWith(RobolectricTestRunner.class)
public class ItemLinkUtilTest {
    @Test
    public void landscapeCategoryOpensTheSportsList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OutputStream out = app.openFileOutput("categorys.json", Context.MODE_PRIVATE);
        out.write(("[{\"_id\":\"c101\",\"category_id\":101,\"title\":\"体育\",\"update_at\":0,"
                + "\"update_count\":0,\"is_fav\":1,\"update_play_btn\":1,\"show_detail\":0,"
                + "\"program_list_sidebar\":1,\"episodes_per_page_for_client\":30}]").getBytes("UTF-8"));
        out.close();

        ItemLinkUtil.handleLink(app, new ImageData("LiveVideo:101", null, null, "体育", null, null, null));

        assertEquals("doule.intent.action.LIVE_VIDEO.SPORTS_LIST",
                shadowOf(app).getNextStartedActivity().getAction());
    }
}
