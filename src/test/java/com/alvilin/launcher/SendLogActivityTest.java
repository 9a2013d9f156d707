package com.alvilin.launcher;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StartApp;
import com.alvilin.stubserver.StubServer;
import com.doule.video.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** Reached from the home screen, the button records the log; the second press uploads it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SendLogActivityTest {
    @Test
    public void recordedLogIsUploaded() throws Exception {
        StubServer.start();
        final AndroidHost host = AndroidHost.install();
        AndroidHost.pointApp();
        host.launch();
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return StartApp.isHomeShown(host.top());
            }
        }, 60000));
        host.startActivity(new Intent("doule.intent.action.SETTINGS.SEND_LOG"));
        final SendLogActivity activity = (SendLogActivity) host.top();
        final String upload = activity.getString(R.string.logcat_upload);

        host.step(); // the backend's binder reaches the screen
        activity.findViewById(R.id.button).performClick();
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return AndroidHost.visibleTexts(activity.findViewById(R.id.button)).contains(upload);
            }
        }, 60000));
        activity.findViewById(R.id.button).performClick();

        // the log server took it: the screen shows the upload tips
        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.upload_tips).getVisibility() == View.VISIBLE;
            }
        }, 60000));
    }
}
