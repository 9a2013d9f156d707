package com.alvilin.prevue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvilin.livevideo.VideoOnDemandTest;
import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StubServer;
import com.doule.video.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The trailer list from the stand-in server: a trailer's ticket shows its purchase tip, its poster
 * plays its primary source.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PrevueTest {

    /** Starts the trailer list and waits for its cards. */
    private static void openList(final AndroidHost host) throws Exception {
        RuntimeEnvironment.getApplication().startActivity(new Intent("doule.intent.action.PREVUE")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                Activity top = host.top();
                if (!(top instanceof PrevueListActivity)) {
                    return false;
                }
                AdapterView<?> list = (AdapterView<?>) top.findViewById(R.id.list_view);
                return list.getAdapter() != null && list.getAdapter().getCount() == 3
                        && list.getChildCount() > 0;
            }
        }, 60000));
    }

    @Test
    public void trailerListThenItsVideo() throws Exception {
        StubServer.start();
        final AndroidHost host = AndroidHost.install();
        AndroidHost.pointApp();
        VideoOnDemandTest.useWiredNetwork();
        final List<String> opened = new ArrayList<String>();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                opened.add(VideoOnDemandTest.url(source));
                return new ShadowMediaPlayer.MediaInfo(120000, 100);
            }
        });
        openList(host);
        Activity activity = host.top();
        // the purchase tip: Down from the first trailer's poster to its ticket button, OK
        AndroidHost.pressKey(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        AndroidHost.pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View ticket = window.getContentView();
        assertEquals("星空之下 预告", ((TextView) ticket.findViewById(R.id.ticket_title)).getText().toString());
        assertEquals("扫码购票", ((TextView) ticket.findViewById(R.id.instruction_1)).getText().toString());
        // Back to the ticket's window closes it; Up to the poster, OK plays the trailer
        AndroidHost.pressKey(ticket.getRootView(), KeyEvent.KEYCODE_BACK);
        assertFalse(window.isShowing());
        AndroidHost.pressKey(activity, KeyEvent.KEYCODE_DPAD_UP);
        AndroidHost.pressKey(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                if (host.top() instanceof PrevueVideoActivity) {
                    VideoOnDemandTest.createSurfaces(host.top().getWindow().getDecorView());
                }
                return !opened.isEmpty();
            }
        }, 60000));
        assertTrue(opened.get(0), opened.get(0).endsWith("/media/trailer-v901.wav"));
    }

    /** The colour that view draws at the middle of part (a view inside it). */
    private static int pixelAt(View view, View part) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        Rect rect = new Rect(0, 0, part.getWidth(), part.getHeight());
        if (view != part) {
            ((ViewGroup) view).offsetDescendantRectToMyCoords(part, rect);
        }
        return bitmap.getPixel(rect.centerX(), rect.centerY());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cardsShowTheirTitlesAndRightMovesTheSelection() throws Exception {
        StubServer.start();
        AndroidHost host = AndroidHost.install();
        AndroidHost.pointApp();
        VideoOnDemandTest.useWiredNetwork();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        openList(host);
        Activity activity = host.top();
        AdapterView<?> list = (AdapterView<?>) activity.findViewById(R.id.list_view);
        host.runUntil(() -> false, 2000);
        View card = list.getChildAt(0);
        View title = card.findViewById(R.id.title);
        Rect shown = new Rect();
        assertTrue(title.getGlobalVisibleRect(shown) && shown.height() >= title.getHeight());
        // the device gives the list its focus; Right selects the next card
        assertTrue(list.requestFocus());
        host.runUntil(() -> false, 500);
        // the selected first card shows its poster inside the focus frame
        View poster = card.findViewById(R.id.poster);
        assertEquals(pixelAt(poster, poster), pixelAt(list, poster));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1, list.getSelectedItemPosition());
    }
}
