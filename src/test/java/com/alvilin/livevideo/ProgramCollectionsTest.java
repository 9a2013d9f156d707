package com.alvilin.livevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.livevideo.support.AdController;
import com.alvilin.livevideo.widget.MyFavItemView;
import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StubServer;
import com.alvilin.weixin.BindWeixinActivity;
import com.doule.video.R;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The program collections against the stand-in server, each opened as its link or caller opens
 * it: subjects then one subject, small subjects, the hot lists, an artist's programs and the ad.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProgramCollectionsTest {
    private AndroidHost mHost;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        mHost = AndroidHost.install();
        AndroidHost.pointApp();
        VideoOnDemandTest.useWiredNetwork();
    }

    private Activity open(Intent intent, Class<?> shown) throws Exception {
        RuntimeEnvironment.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return waitFor(shown);
    }

    /** Waits for the screen to be in front and to show all the texts (within its visible texts). */
    private Activity waitFor(final Class<?> shown, final String... texts) throws Exception {
        boolean seenAll = mHost.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                if (!shown.isInstance(mHost.top())) {
                    return false;
                }
                String seen = AndroidHost.visibleTexts(mHost.top().getWindow().getDecorView()).toString();
                for (String text : texts) {
                    if (!seen.contains(text)) {
                        return false;
                    }
                }
                return true;
            }
        }, 60000);
        assertTrue(shown.getSimpleName() + " " + shows(), seenAll);
        return mHost.top();
    }

    private String shows() {
        Activity top = mHost.top();
        return top + " shows " + (top == null ? "" : AndroidHost.visibleTexts(top.getWindow().getDecorView()));
    }

    @Test
    public void subjectListOpensASubjectWithItsPrograms() throws Exception {
        Activity list = open(new Intent("doule.intent.action.LIVE_VIDEO_SUBJECT_LIST"), SubjectListActivity.class);
        waitFor(SubjectListActivity.class, "星空与远方", "一家人", "笑一笑");
        AdapterView<?> subjects = (AdapterView<?>) list.findViewById(R.id.content_view);
        subjects.performItemClick(subjects.getChildAt(0), 0, 0);
        Activity subject = waitFor(SubjectActivity.class, "星空之下", "星际小子", "长河落日");
        // from its first focus, the grid's: Right to the second program (a cartoon), OK opens its details
        AdapterView<?> grid = (AdapterView<?>) subject.findViewById(R.id.program_list);
        AndroidHost.pressKey(subject, KeyEvent.KEYCODE_DPAD_RIGHT);
        VideoInfo selected = (VideoInfo) grid.getSelectedItem();
        AndroidHost.pressKey(subject, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(selected.id, waitFor(CartoonInfoActivity.class).getIntent().getStringExtra("intent.extra.PROGRAM_ID"));
    }

    @Test
    public void smallSubjectsShowTheirPrograms() throws Exception {
        open(new Intent("doule.intent.action.SMALL_SUBJECT"), SmallSubjectActivity.class);
        waitFor(SmallSubjectActivity.class, "周末看什么", "高分经典", "欢乐周末");
    }

    @Test
    public void okOnASmallSubjectsProgramOpensItsDetails() throws Exception {
        Activity subjects = open(new Intent("doule.intent.action.SMALL_SUBJECT"), SmallSubjectActivity.class);
        waitFor(SmallSubjectActivity.class, "周末看什么", "高分经典");
        // down to the last subject, 高分经典, then right to its second program
        int[] keys = {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER};
        for (int key : keys) {
            AndroidHost.pressKey(subjects, key);
        }
        Activity details = waitFor(MovieInfoActivity.class);
        assertEquals("p201", details.getIntent().getStringExtra("intent.extra.PROGRAM_ID"));
    }

    @Test
    public void hotListsShowTheMostPlayedPrograms() throws Exception {
        open(new Intent("doule.intent.action.RANKING_HOTLIST"), HotListActivity.class);
        waitFor(HotListActivity.class, "电影榜", "星空之下", "动漫榜", "小熊历险记");
    }

    @Test
    public void okOnAHotListsProgramOpensItsDetails() throws Exception {
        Activity hot = open(new Intent("doule.intent.action.RANKING_HOTLIST"), HotListActivity.class);
        waitFor(HotListActivity.class, "电视剧榜");
        // the fourth of the first list, 家和万事兴
        for (int i = 0; i < 3; i++) {
            AndroidHost.pressKey(hot, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        AndroidHost.pressKey(hot, KeyEvent.KEYCODE_DPAD_CENTER);
        Activity details = waitFor(SoapDramaInfoActivity.class);
        assertEquals("p103", details.getIntent().getStringExtra("intent.extra.PROGRAM_ID"));
    }

    @Test
    public void anArtistOfTheDetailsShowsTheirPrograms() throws Exception {
        MovieInfoActivity details = (MovieInfoActivity) open(SystemUtil.buildDetailIntent(
                RuntimeEnvironment.getApplication(), 2, "p201", null, "星空之下", null), MovieInfoActivity.class);
        waitFor(MovieInfoActivity.class, "星空之下");
        details.onArtistItemClick("actors", 0);
        waitFor(ArtistProgramActivity.class, "安娜", "马克", "冬夜灯火");
    }

    @Test
    public void theAdTileOfTheFavouritesShowsTheAd() throws Exception {
        // the backend's process has stored the server's ad; this process has read none yet
        AdController.refreshAd(RuntimeEnvironment.getApplication());
        Field read = AdController.class.getDeclaredField("adInfo");
        read.setAccessible(true);
        read.set(null, null);
        Activity favor = open(new Intent("doule.intent.action.LIVE_VIDEO_PROGRAM_MY_FAVOR"), MyFavorActivity.class);
        final AdapterView<?> shelf = (AdapterView<?>) favor.findViewById(R.id.list_view);
        // the ad screen fetches its picture when it has none yet, and shows it when opened again
        boolean shown = mHost.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                Activity top = mHost.top();
                if (top instanceof MyFavorActivity && shelf.getChildCount() > 0) {
                    int ad = shelf.getAdapter().getItemViewType(0) == 1 ? 0 : 1;
                    // the ad tile comes once the ad is read, and its view once the shelf is laid out
                    if (shelf.getAdapter().getItemViewType(ad) == 1 && shelf.getChildAt(ad) != null) {
                        shelf.performItemClick(shelf.getChildAt(ad), ad, 0);
                    }
                } else if (top instanceof AdActivity) {
                    ImageView ad = (ImageView) top.findViewById(R.id.ad_view);
                    if (((BitmapDrawable) ad.getDrawable()).getBitmap().getPixel(0, 0) == 0xFFFF9966) {
                        return true;
                    }
                    top.finish();
                }
                return false;
            }
        }, 60000);
        assertTrue(shows(), shown);
    }

    @Test
    public void eachTabOfTheFavouritesShowsItsOwnKind() throws Exception {
        // a movie favoured, never played
        Activity details = open(SystemUtil.buildDetailIntent(RuntimeEnvironment.getApplication(),
                2, "p201", null, "星空之下", null), MovieInfoActivity.class);
        waitFor(MovieInfoActivity.class, "星空之下");
        details.findViewById(R.id.fav).performClick();
        details.finish();
        final Activity favor = open(new Intent("doule.intent.action.LIVE_VIDEO_PROGRAM_MY_FAVOR"), MyFavorActivity.class);
        waitFor(MyFavorActivity.class, "播放记录", "星空之下");
        // up from the shelf to the tabs, then right along them: 播放记录, 收藏, 追剧
        ((ViewGroup) favor.findViewById(R.id.tab_linear)).getChildAt(0).requestFocus();
        AdapterView<?> shelf = (AdapterView<?>) favor.findViewById(R.id.list_view);
        String[] shown = {"", "p201", ""};
        for (String programs : shown) {
            AndroidHost.pressKey(favor, KeyEvent.KEYCODE_DPAD_RIGHT);
            String ids = "";
            for (int i = 0; i < shelf.getAdapter().getCount(); i++) {
                Object item = shelf.getAdapter().getItem(i);
                ids += item instanceof Bookmark ? ((Bookmark) item).programId : "";
            }
            assertEquals(programs, ids);
        }
    }

    @Test
    public void aLongOkMarksAFavouriteAndTheNextOkRemovesIt() throws Exception {
        final Activity details = open(SystemUtil.buildDetailIntent(RuntimeEnvironment.getApplication(),
                2, "p203", null, "风起云涌", null), MovieInfoActivity.class);
        assertTrue(mHost.runUntil(() -> details.findViewById(R.id.play).isFocused(), 20000));
        AndroidHost.pressKey(details, KeyEvent.KEYCODE_DPAD_RIGHT);
        AndroidHost.pressKey(details, KeyEvent.KEYCODE_DPAD_CENTER);
        details.finish();
        Activity favor = open(new Intent("doule.intent.action.LIVE_VIDEO_PROGRAM_MY_FAVOR"), MyFavorActivity.class);
        waitFor(MyFavorActivity.class, "风起云涌");
        AdapterView<?> shelf = (AdapterView<?>) favor.findViewById(R.id.list_view);
        // Right from the shelf's first focus along to the new favourite
        int count = shelf.getAdapter().getCount();
        for (int i = 0; i <= count && !(shelf.isFocused() && shelf.getSelectedItem() instanceof Bookmark
                && "p203".equals(((Bookmark) shelf.getSelectedItem()).programId)); i++) {
            AndroidHost.pressKey(favor, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        // OK held down until it repeats as a long press
        View decor = favor.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0);
        decor.dispatchKeyEvent(down);
        decor.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, now + 500, 1, KeyEvent.FLAG_LONG_PRESS));
        decor.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        assertEquals("p203", ((Bookmark) shelf.getSelectedItem()).programId);
        assertTrue(((MyFavItemView) shelf.getSelectedView()).isDeleteMode());
        AndroidHost.pressKey(favor, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(count - 1, shelf.getAdapter().getCount());
    }

    @Test
    public void theWeixinTileOfTheFavouritesShowsAsTheServerSays() throws Exception {
        Field read = AdController.class.getDeclaredField("weixinConfig");
        read.setAccessible(true);
        read.set(null, null);
        // the stand-in server's weixin_config has show_in_myfav_status 1
        Activity favor = open(new Intent("doule.intent.action.LIVE_VIDEO_PROGRAM_MY_FAVOR"), MyFavorActivity.class);
        AdapterView<?> shelf = (AdapterView<?>) favor.findViewById(R.id.list_view);
        assertEquals(2, shelf.getAdapter().getItemViewType(0));
        shelf.performItemClick(null, 0, 0);
        waitFor(BindWeixinActivity.class);

        String config = AppSettings.weixinConfig;
        AppSettings.weixinConfig = config.replace("\"show_in_myfav_status\":1", "\"show_in_myfav_status\":0");
        read.set(null, null);
        favor = open(new Intent("doule.intent.action.LIVE_VIDEO_PROGRAM_MY_FAVOR"), MyFavorActivity.class);
        shelf = (AdapterView<?>) favor.findViewById(R.id.list_view);
        AppSettings.weixinConfig = config;
        read.set(null, null);
        assertNotEquals(2, shelf.getAdapter().getItemViewType(0));
    }
}
