package com.alvilin.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.recommend.data.RecommendProgram;
import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StubServer;
import com.doule.video.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Live-TV recommendations: the cells with their progress bars; a programme on air tunes live TV to
 * its channel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecommendTest {

    @Test
    public void tappingALiveProgrammeTunesItsChannel() throws Exception {
        StubServer.start();
        final AndroidHost host = AndroidHost.install();
        AndroidHost.pointApp();
        // A TV has no touch screen: not in touch mode, as with the remote's keys.
        new Instrumentation().setInTouchMode(false);
        RuntimeEnvironment.getApplication().startActivity(new Intent("doule.intent.action.RECOMMEND")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                Activity top = host.top();
                if (!(top instanceof RecommendActivity)) {
                    return false;
                }
                AdapterView<?> list = (AdapterView<?>) top.findViewById(R.id.recommend_list_view);
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        }, 60000));
        Activity recommend = host.top();
        AdapterView<?> list = (AdapterView<?>) recommend.findViewById(R.id.recommend_list_view);
        int live = -1;
        for (int i = 0; i < list.getAdapter().getCount() && live < 0; i++) {
            if (((RecommendProgram) list.getAdapter().getItem(i)).type == 100) {
                live = i;
            }
        }
        assertTrue(live >= 0);
        // the live cell shows its progress bar, with nothing drawn over it
        host.step();
        ViewGroup cell = (ViewGroup) list.getChildAt(live);
        View bar = cell.findViewById(R.id.program_progress);
        Bitmap drawn = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
        cell.draw(new Canvas(drawn));
        Bitmap own = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(own));
        Rect at = new Rect(0, 0, bar.getWidth(), bar.getHeight());
        cell.offsetDescendantRectToMyCoords(bar, at);
        assertEquals(own.getPixel(1, at.height() / 2), drawn.getPixel(at.left + 1, at.centerY()));
        RecommendProgram item = (RecommendProgram) list.getAdapter().getItem(live);
        list.performItemClick(null, live, live);
        assertEquals(item.channelId, LauncherSettings.getLastChannelId(recommend));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("com.alvilin.livetv.TvUiActivity", started.getComponent().getClassName());
    }
}
