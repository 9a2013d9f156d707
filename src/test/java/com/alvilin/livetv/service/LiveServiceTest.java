package com.alvilin.livetv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** LiveService, bound by its manifest name, answers "parse_tv" through the TV parser plugin. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LiveServiceTest {
    private ILiveService mService;

    @Test
    public void parseTvGivesThePlayAddressOfAChannelThatAnswers() throws Exception {
        AndroidHost host = AndroidHost.install();
        StubServer.start();
        Application app = AndroidHost.pointApp();
        app.bindService(new Intent().setClassName(app, LiveService.class.getName()), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = ILiveService.Stub.asInterface(binder);
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.step();

        String url = StubServer.baseUrl() + "/media/live-ch1.wav";
        assertEquals(url, mService.execteTask(parseTv(url)).getString("playUrl"));
        // nothing listens on port 1
        assertNull(mService.execteTask(parseTv("http://127.0.0.1:1/media/live-ch1.wav")));
    }

    private static Bundle parseTv(String url) {
        Bundle command = new Bundle();
        command.putString("command", "parse_tv");
        command.putString("url", url);
        return command;
    }
}
