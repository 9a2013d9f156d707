package com.alvilin.livevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alvilin.backend.IBackendService;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowInstrumentation;

/** A play-history bookmark written through the backend is counted on the screen, cleared, and gone. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DataClearActivityTest {
    private IBackendService backend;

    @Test
    public void playHistoryIsCountedAndCleared() throws Exception {
        StubServer.start();
        AndroidHost host = AndroidHost.install();
        Application app = AndroidHost.pointApp();
        backend = host.bindBackend(app);
        Bookmark bookmark = new Bookmark();
        bookmark.programId = "dc-1";
        bookmark.lastPosition = 4200;
        backend.updateBookmark(bookmark);
        assertTrue(host.runUntil(() -> backend.getHistoryCount() == 1, 5000));

        host.startActivity(new Intent("doule.intent.action.SETTINGS.DATA_CLEAR"));
        DataClearActivity activity = (DataClearActivity) host.top();
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        assertTrue(host.runUntil(() -> "共1条记录".equals(text(grid, 2, R.id.info)), 5000));
        // each cell under its own title, the channels counted as channels, a full cell clearable
        assertEquals("收藏频道", text(grid, 0, R.id.title));
        assertEquals("常用频道", text(grid, 1, R.id.title));
        assertEquals("共0个频道", text(grid, 1, R.id.info));
        assertEquals("播放记录", text(grid, 2, R.id.title));
        assertEquals("按确定键清除", text(grid, 2, R.id.delete));

        // the remote: down to the play history's cell, then OK
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        grid.requestFocus();
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals(2, grid.getSelectedItemPosition());
        assertTrue(host.runUntil(() -> backend.getHistoryCount() == 0, 5000));
        assertEquals("共0条记录", text(grid, 2, R.id.info));
        assertEquals("没有可清除的数据", text(grid, 2, R.id.delete));
    }

    private static String text(GridView grid, int position, int id) {
        View cell = grid.getAdapter().getView(position, null, grid);
        return ((TextView) cell.findViewById(id)).getText().toString();
    }
}
