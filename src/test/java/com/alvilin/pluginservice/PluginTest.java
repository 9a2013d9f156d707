package com.alvilin.pluginservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.alvilin.plugincenter.PluginUtil;
import com.alvilin.stubplugin.PluginUpdater;
import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The plugin service against the stand-in server: its configs fetched, a clean plugin whose md5
 * is blank reported failed, then the update plugin of update_config.json downloaded, saved and
 * loaded.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PluginTest {
    @Test
    public void badEntryFailsAndTheUpdatePluginIsDownloadedSavedAndLoaded() throws Exception {
        String base = StubServer.start();
        String clean = StubServer.setPluginConfig("clean_config.json", "{\"clean_plugin\":{\"name\":"
                + "\"clean_plugin\",\"priority\":1,\"file_list\":[{\"name\":\"clean_plugin.jar\",\"version\":1,"
                + "\"md5\":\"\",\"url\":\"" + base + "/plugin/files/clean_plugin.jar\"}]}}");
        try {
            final AndroidHost host = AndroidHost.install();
            final Application app = AndroidHost.pointApp();
            // as the backend binds it
            host.bind(app, new Intent(app, PluginService.class));
            assertTrue(host.runUntil(() -> PluginUtil.loadPluginClass(app, "update_plugin") != null, 30000));
            assertEquals(PluginUpdater.class, PluginUtil.loadPluginClass(app, "update_plugin"));
            boolean failed = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PluginController")) {
                failed |= item.msg.startsWith("on download failed :clean_plugin.jar");
            }
            assertTrue(failed);
        } finally {
            StubServer.setPluginConfig("clean_config.json", clean);
        }
    }
}
