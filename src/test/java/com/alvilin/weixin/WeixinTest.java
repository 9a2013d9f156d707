package com.alvilin.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.alvilin.common.api.AccountApi;
import com.alvilin.common.config.AppSettings;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.livetv.TvUiActivity;
import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.PushServer;
import com.alvilin.stubserver.StubServer;
import com.alvilin.weixin.weixinphoto.WeixinShareActivity;
import com.alvilin.weixin.weixinphoto.data.WeixinMediaData;
import com.alvilin.weixin.weixinphoto.widget.PhotoLayout;
import com.alvilin.weixindb.WeixinDataStore;
import com.doule.video.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w1280dp-h720dp-land")
public class WeixinTest {
    private AndroidHost mHost;
    private Application mApp;
    private String mDevice;
    private PushServer mPush;

    @Before
    public void setUp() throws Exception {
        mHost = AndroidHost.install();
        StubServer.start();
        mApp = AndroidHost.pointApp();
        // the device registers with the server, as the home screen does on its first start
        mDevice = AccountApi.getUuidFromServer(mApp);
        StubServer.weixinBind(mDevice, "o_user1");
    }

    @After
    public void tearDown() throws Exception {
        if (mPush != null) {
            mPush.close();
        }
    }

    private void open(String action) {
        mApp.startActivity(new Intent(action).setPackage(mApp.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Test
    public void bindingShowsTheServersUsers() throws Exception {
        StubServer.weixinBind(mDevice, "o_user2");
        mApp.startActivity(new Intent(mApp, BindWeixinActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(mHost.runUntil(() -> mHost.top() instanceof BindWeixinActivity
                && AndroidHost.visibleTexts(mHost.top().getWindow().getDecorView()).contains("小红"), 20000));
        assertTrue(AndroidHost.visibleTexts(mHost.top().getWindow().getDecorView()).contains("小明"));
    }

    @Test
    public void pushedPhotoShowsAndPlayCommandOpensThePlayer() throws Exception {
        ShadowStatFs.registerStats(mApp.getFilesDir(), 1 << 20, 1 << 19, 1 << 19); // the box's 4 GB flash
        mPush = new PushServer();
        AppSettings.weixinConfig = "{\"push_host\":\"127.0.0.1\",\"push_port\":" + mPush.getPort() + "}";
        open("doule.intent.action.WEIXIN_SHARE");
        // the backend sees the binding on the server and its push client connects
        assertTrue(mHost.runUntil(() -> mPush.awaitWeixinClient(mDevice, 1), 30000));
        final Activity share = mHost.top();
        assertTrue(share instanceof WeixinShareActivity);

        long id = mPush.sendWeixin(mDevice, "{\"type\":\"msg\",\"msg\":\"media\",\"data\":{\"type\":\"image\","
                + "\"id\":\"p9\",\"openid\":\"o_user1\",\"mediaid\":\"m9\",\"CreateTime\":1418601600,"
                + "\"PicUrl\":\"" + StubServer.baseUrl() + "/img/ffcc66-640x360.png\",\"MsgId\":\"9\",\"expire\":0}}");
        assertEquals("hello", mPush.awaitReply(id, 5000));
        final AdapterView<?> strip = (AdapterView<?>) share.findViewById(R.id.listview);
        assertTrue(mHost.runUntil(() -> strip.getAdapter().getCount() == 1, 20000));
        Adapter adapter = strip.getAdapter();
        assertEquals("m9", ((WeixinMediaData) adapter.getItem(0)).mediaId);

        mPush.sendWeixin(mDevice, "{\"type\":\"cmd\",\"cmd\":\"play\",\"data\":{\"pid\":\"ch2\",\"category\":0,"
                + "\"index\":0,\"title\":\"财经频道\",\"wx_openid\":\"o_user1\"}}");
        assertTrue(mHost.runUntil(() -> mHost.top() instanceof TvUiActivity, 20000));
        assertEquals("ch2", LauncherSettings.getLastChannelId(mApp));
    }

    private static String mediaId(AdapterView<?> strip, int position) {
        Object item = position < 0 ? null : strip.getAdapter().getItem(position);
        return item instanceof WeixinMediaData ? ((WeixinMediaData) item).mediaId : null;
    }

    /** One press of a remote's key on the screen in front. */
    private void press(int keyCode) throws Exception {
        mHost.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        mHost.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        mHost.step();
    }

    @Test
    public void okOnAPhotoShowsItFullScreenAndLeftRightMoveBetweenPhotos() throws Exception {
        ShadowStatFs.registerStats(mApp.getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
        WeixinDataStore.getInstance(mApp).deleteAllMedias(); // no photos yet (the store outlives a test)
        ShadowLog.clear();
        ((Instrumentation) Class.forName("androidx.test.platform.app.InstrumentationRegistry")
                .getMethod("getInstrumentation").invoke(null)).setInTouchMode(false); // a remote, no touch
        open("doule.intent.action.WEIXIN_SHARE");
        // the backend has checked the binding, and taken what the server held, once it syncs
        assertTrue(mHost.runUntil(() -> ShadowLog.getLogsForTag("WeixinManager").toString()
                .contains("MSG_SYNC_CLOUD_DATA"), 30000));
        // two photos sent while the screen is closed: it fetches them when opened again
        final Activity first = mHost.top();
        first.finish();
        StubServer.weixinPhoto(mDevice, "o_user1", "m1");
        StubServer.weixinPhoto(mDevice, "o_user1", "m2");
        open("doule.intent.action.WEIXIN_SHARE");
        assertTrue(mHost.runUntil(() -> mHost.top() instanceof WeixinShareActivity && mHost.top() != first, 10000));
        Activity share = mHost.top();
        AdapterView<?> strip = (AdapterView<?>) share.findViewById(R.id.listview);
        // both photos in the strip, each tile built
        assertTrue(mHost.runUntil(() -> strip.getChildCount() == strip.getAdapter().getCount()
                && mediaId(strip, strip.getChildCount() - 2) != null, 20000));
        // the strip shows the photos at a visible size
        assertTrue(strip.getChildAt(strip.getChildCount() - 1).getHeight() > strip.getHeight() / 2);

        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(strip.getChildCount() - 1, strip.getSelectedItemPosition());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        PhotoLayout photos = (PhotoLayout) share.findViewById(R.id.photo_layout);
        assertTrue(photos.isShown());
        assertTrue(mHost.runUntil(() -> photos.getCurrentShowPhotoPosition() == 1, 5000));
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(mHost.runUntil(() -> photos.getCurrentShowPhotoPosition() == 0, 5000));
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(mHost.runUntil(() -> photos.getCurrentShowPhotoPosition() == 1, 5000));
    }
}
