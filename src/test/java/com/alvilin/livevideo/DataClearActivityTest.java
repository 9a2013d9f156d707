package com.alvilin.livevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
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
        app.bindService(new Intent("doule.intent.action.MEDIATUBE.BACKENDSERVICE").setPackage(app.getPackageName()),
                new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        backend = IBackendService.Stub.asInterface(binder);
                    }
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        assertTrue(host.runUntil(() -> backend != null, 5000));
        Bookmark bookmark = new Bookmark();
        bookmark.programId = "dc-1";
        bookmark.startTime = 4200;
        backend.updateBookmark(bookmark);
        assertTrue(host.runUntil(() -> backend.getHistoryCount() == 1, 5000));

        host.startActivity(new Intent("doule.intent.action.SETTINGS.DATA_CLEAR"));
        DataClearActivity activity = (DataClearActivity) host.top();
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        String counted = activity.getString(R.string.dc_item_info_tv, 1);
        assertTrue(host.runUntil(() -> counted.equals(infoText(grid, 2)), 5000));

        // the remote: down to the play history's cell, then OK
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        grid.requestFocus();
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals(2, grid.getSelectedItemPosition());
        assertTrue(host.runUntil(() -> backend.getHistoryCount() == 0, 5000));
        assertEquals(activity.getString(R.string.dc_item_info_tv, 0), infoText(grid, 2));
    }

    private static String infoText(GridView grid, int position) {
        View cell = grid.getAdapter().getView(position, null, grid);
        return ((TextView) cell.findViewById(R.id.info)).getText().toString();
    }
}
