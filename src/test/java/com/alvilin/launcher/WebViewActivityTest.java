package com.alvilin.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alvilin.launcher.model.ImageData;
import com.alvilin.launcher.util.ItemLinkUtil;
import com.doule.video.R;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A WebView tile opens the page; the page's bridge call startPushServer asks for WeChat binding. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    @Test
    public void tileLoadsPageAndBridgeBindsWeixin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ItemLinkUtil.handleLink(app, new ImageData("WebView", null, null, "活动",
                "http://127.0.0.1/bind%20weixin.html", null, null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(),
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        // Not destroyed: its onDestroy ends the process.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        assertEquals("http://127.0.0.1/bind weixin.html", shadowOf(webView).getLastLoadedUrl());

        // The page calls the bridge's annotated method, as WebView does.
        Object bridge = shadowOf(webView).getJavascriptInterface("JavaScriptInterface");
        Method method = bridge.getClass().getMethod("startPushServer");
        assertTrue(method.isAnnotationPresent(JavascriptInterface.class));
        method.invoke(bridge);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("intent.action.BIND_WEIXIN", sent.get(sent.size() - 1).getAction());
    }
}
