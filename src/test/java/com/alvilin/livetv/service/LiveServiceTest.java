package com.alvilin.livetv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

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
    @Test
    public void parseTvGivesThePlayAddressOfAChannelThatAnswers() throws Exception {
        AndroidHost host = AndroidHost.install();
        StubServer.start();
        Application app = AndroidHost.pointApp();
        ILiveService service = ILiveService.Stub.asInterface(
                host.bind(app, new Intent().setClassName(app, LiveService.class.getName())));

        String url = StubServer.baseUrl() + "/media/live-ch1.wav";
        assertEquals(url, service.execteTask(parseTv(url)).getString("playUrl"));
        // nothing listens on port 1
        assertNull(service.execteTask(parseTv("http://127.0.0.1:1/media/live-ch1.wav")));
    }

    private static Bundle parseTv(String url) {
        Bundle command = new Bundle();
        command.putString("command", "parse_tv");
        command.putString("url", url);
        return command;
    }
}
