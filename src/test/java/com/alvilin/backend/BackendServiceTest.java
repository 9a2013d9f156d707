package com.alvilin.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.launcher.model.ItemData;
import com.alvilin.launcher.model.Page;
import com.alvilin.launcher.model.Pages;
import com.alvilin.launcher.model.TvData;
import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The backend bound as the application binds it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BackendServiceTest {

    private AndroidHost host;
    private IBackendService backend;

    @Before
    public void bindBackend() throws Exception {
        StubServer.start();
        host = AndroidHost.install();
        Application app = AndroidHost.pointApp();
        // The application has bound the backend on its own; this binds it the same way.
        backend = host.bindBackend(app);
        assertNotNull(backend);
    }

    @Test
    public void serverHomeLayoutReachesMetroCallback() throws Exception {
        final List<Pages> set = new ArrayList<Pages>();
        final List<List<String>> names = new ArrayList<List<String>>();
        MetroCallback.Stub callback = new MetroCallback.Stub() {
            @Override public void onLoadFailed() {}
            @Override public void onBackgroundChanged(String background) {}
            @Override public void onAllPagesRefreshed(Pages pages) { set.add(pages); }
            @Override public void onLayoutChanged(Pages pages) {}
            @Override public void onPageReplaced(int index, Page page) {}
            @Override public void onPageInserted(int index, Page page) {}
            @Override public void onPageRemoved(int index, Page page) {}
            @Override public void onImageUrls(List<String> values) { names.add(values); }
            @Override public void onPageListChanged(List<Page> pages) {}
        };
        // The launcher registers with the pages it already shows; the backend then reads the
        // server's layout and holds it until the launcher has its images (setForceRefreshAllPages).
        // The launcher runs in another process than the backend: the pages travel as parcels.
        IBackendService remote = IBackendService.Stub.asInterface(acrossProcesses(backend.asBinder()));
        remote.setLauncherRunning(true);
        remote.registerMetroCallback(MetroCallback.Stub.asInterface(acrossProcesses(callback)), shownPages());
        assertTrue(host.runUntil(() -> !names.isEmpty(), 20000));
        remote.setForceRefreshAllPages(true);
        assertTrue(host.runUntil(() -> !set.isEmpty(), 5000));

        List<String> labels = new ArrayList<String>();
        for (Page page : set.get(0).getPages()) {
            for (ItemData item : page.getItems()) {
                labels.add(item.label);
            }
        }
        assertTrue(labels.toString(), labels.contains("星空之下"));
    }

    @Test
    public void bookmarkWrittenThroughBinderReadsBack() throws Exception {
        IBackendService remote = IBackendService.Stub.asInterface(acrossProcesses(backend.asBinder()));
        Bookmark bookmark = new Bookmark();
        bookmark.programId = "bm-1";
        bookmark.title = "星空之下";
        bookmark.lastPosition = 4200;
        remote.updateBookmark(bookmark);
        assertTrue(host.runUntil(() -> remote.getBookmark("bm-1") != null, 5000));
        Bookmark read = remote.getBookmark("bm-1");
        assertEquals("星空之下", read.title);
        assertEquals(4200, read.lastPosition);
        List<String> ids = new ArrayList<String>();
        for (Bookmark each : remote.getBookmarks()) {
            ids.add(each.programId);
        }
        assertTrue(ids.contains("bm-1"));
    }

    @Test
    public void eventPutToTheBackendReachesTheStatisticsAgent() throws Exception {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("event_id", "play_start_p201");
        backend.postSessionEvent(event);
        assertTrue(host.runUntil(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatisticAgent")) {
                if (item.msg.contains("play_start_p201")) {
                    return true;
                }
            }
            return false;
        }, 5000));
    }

    /** A binder as another process sees it: every call is marshalled by the Proxy and the Stub. */
    private static IBinder acrossProcesses(final IBinder local) {
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    private static Pages shownPages() {
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("label", "shown");
        attrs.put("index", "0");
        TvData tile = new TvData(attrs);
        tile.width = 170;
        tile.height = 170;
        Page page = new Page();
        page.label = "shown";
        page.columns = 4;
        page.addItem(tile);
        Pages pages = new Pages();
        pages.addPage(page);
        return pages;
    }
}
