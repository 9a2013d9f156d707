package com.alvilin.launcher;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alvilin.launcher.widget.AccountStatusFragment;
import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StubServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** An unbound box shows a PIN; once a phone pairs with it, the bind check shows the account. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BindAccountActivityTest {
    @Test
    public void pairedPinLeadsToTheAccount() throws Exception {
        StubServer.start();
        final AndroidHost host = AndroidHost.install();
        AndroidHost.pointApp();
        host.startActivity(new Intent("doule.intent.action.MY_BOX.BIND_ACCOUNT"));
        final BindAccountActivity activity = (BindAccountActivity) host.top();

        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getPincode() != null;
            }
        }, 60000));
        assertTrue(StubServer.pairAccount(activity.getPincode(), "tester"));

        assertTrue(host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager()
                        .findFragmentByTag(AccountStatusFragment.class.getName()) != null;
            }
        }, 60000));
    }
}
