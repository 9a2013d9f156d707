package com.alvilin.launcher;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StubServer;
import com.doule.video.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/** About checks for an upgrade and offers the release that the upgrade server has. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AboutUsActivityTest {
    @Test
    public void offersTheServersRelease() throws Exception {
        StubServer.start();
        final AndroidHost host = AndroidHost.install();
        AndroidHost.pointApp();
        host.startActivity(new Intent("doule.intent.action.MY_BOX.CONTACT_US"));

        final String offer = host.top().getString(R.string.upgrade_has_new_version, "9.9.9");
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && AndroidHost.visibleTexts(
                        dialog.getWindow().getDecorView()).contains(offer);
            }
        }, 60000));
    }
}
