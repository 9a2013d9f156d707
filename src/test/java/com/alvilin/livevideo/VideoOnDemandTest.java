package com.alvilin.livevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvilin.backend.IBackendService;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.livevideo.widget.SportsItem;
import com.alvilin.stubserver.AndroidHost;
import com.alvilin.stubserver.StubServer;
import com.doule.video.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * Video on demand against the stand-in server: a category's list page, the sports list, search by
 * pinyin, a program's details with its favourite, buttons and suggestions, a series' episode
 * selection, playing its first episode into the history, and a failing source.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VideoOnDemandTest {
    private AndroidHost mHost;
    private final List<String> mOpened = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        mHost = AndroidHost.install();
        AndroidHost.pointApp();
        useWiredNetwork();
        // the device's player: every source opens and plays for ten minutes
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                mOpened.add(url(source));
                return new ShadowMediaPlayer.MediaInfo(600000, 100);
            }
        });
    }

    private Activity open(Intent intent, final Class<?> shown) throws Exception {
        RuntimeEnvironment.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shown.isInstance(mHost.top());
            }
        });
        return mHost.top();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        assertTrue(mHost.runUntil(condition, 60000));
    }

    /** The URL that the player was given (what DataSource keeps, which it does not show). */
    public static String url(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The box is on its wired network, not on a metered one. */
    public static void useWiredNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** The display gives the player views their surfaces, as the device does once they show. */
    public static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The details of the movie p201, once they have loaded. */
    private Activity openDetails() throws Exception {
        return openDetails("p201", "星空之下");
    }

    private Activity openDetails(String id, final String name) throws Exception {
        return openDetails(2, id, name, MovieInfoActivity.class);
    }

    /** The details of a program of that category, on the screen of that class, once they have loaded. */
    private Activity openDetails(int category, String id, final String name,
            Class<? extends Activity> screen) throws Exception {
        final Activity details = open(SystemUtil.buildDetailIntent(RuntimeEnvironment.getApplication(),
                category, id, null, name, null), screen);
        final TextView title = (TextView) details.findViewById(R.id.program_title);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return name.equals(title.getText().toString());
            }
        });
        return details;
    }

    /** Waits, giving the player its surface whenever it is in front. */
    private void waitWhilePlaying(final Callable<Boolean> condition) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (mHost.top() instanceof VideoActivity) {
                    createSurfaces(mHost.top().getWindow().getDecorView());
                }
                return condition.call();
            }
        });
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> titles(AdapterView<?> list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((VideoInfo) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    @Test
    public void categoryListShowsThePagesOfItsPrograms() throws Exception {
        Activity list = open(new Intent("doule.intent.action.LIVE_VIDEO.PROGRAM_LIST")
                .putExtra(Intent.EXTRA_UID, 2), ProgramListActivity.class);
        final AdapterView<?> grid = (AdapterView<?>) list.findViewById(R.id.program_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 8;
            }
        });
        assertTrue(titles(grid).contains("星空之下"));
        assertTrue(!titles(grid).contains("长河落日"));
        // 海上明月's corner tag is green
        final int position = titles(grid).indexOf("海上明月");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildAt(position - grid.getFirstVisiblePosition()) != null;
            }
        });
        View tag = grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.program_tag);
        assertEquals(R.drawable.program_tag_green_bg, shadowOf(tag.getBackground()).getCreatedFromResId());
    }

    @Test
    public void sportsListShowsItsProgramsAsSportsItems() throws Exception {
        Activity list = open(new Intent("doule.intent.action.LIVE_VIDEO.SPORTS_LIST")
                .putExtra(Intent.EXTRA_UID, 2), SportsListActivity.class);
        final AdapterView<?> grid = (AdapterView<?>) list.findViewById(R.id.program_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 8 && grid.getChildCount() > 0;
            }
        });
        assertTrue(grid.getChildAt(0) instanceof SportsItem);
    }

    /**
     * From the list's own first focus, Right, Right and Down to the grid, then OK: the screen
     * started carries the selected program's id.
     */
    private void okOnTheGridOpensTheSelectedProgram(Intent intent, Class<?> shown, final Class<?> opened)
            throws Exception {
        Activity list = open(intent, shown);
        final AdapterView<?> grid = (AdapterView<?>) list.findViewById(R.id.program_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() > 0;
            }
        });
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN}) {
            AndroidHost.pressKey(list, key);
        }
        VideoInfo selected = (VideoInfo) grid.getSelectedItem();
        AndroidHost.pressKey(list, KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return opened.isInstance(mHost.top());
            }
        });
        assertEquals(selected.id, mHost.top().getIntent().getStringExtra("intent.extra.PROGRAM_ID"));
    }

    @Test
    public void okOnAProgramOfTheCategoryListOpensItsDetails() throws Exception {
        okOnTheGridOpensTheSelectedProgram(new Intent("doule.intent.action.LIVE_VIDEO.PROGRAM_LIST")
                .putExtra(Intent.EXTRA_UID, 2), ProgramListActivity.class, MovieInfoActivity.class);
    }

    @Test
    public void okOnAProgramOfTheSportsListPlaysIt() throws Exception {
        okOnTheGridOpensTheSelectedProgram(new Intent("doule.intent.action.LIVE_VIDEO.SPORTS_LIST")
                .putExtra(Intent.EXTRA_UID, 2), SportsListActivity.class, PlayLoadActivity.class);
    }

    /**
     * The category list's top row shows that category's recommended programs (the list asks for
     * them outside touch mode); Right from the first focus enters the row, Right again, OK opens
     * the second.
     */
    @Test
    public void okOnATopRecommendationOfTheCategoryListOpensIt() throws Exception {
        Activity list = open(new Intent("doule.intent.action.LIVE_VIDEO.PROGRAM_LIST")
                .putExtra(Intent.EXTRA_UID, 2), ProgramListActivity.class);
        final View row = list.findViewById(R.id.fetcher);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row.getVisibility() == View.VISIBLE;
            }
        });
        List<String> texts = AndroidHost.visibleTexts(row);
        assertTrue(texts.containsAll(Arrays.asList("星空之下", "海上明月", "风起云涌")));
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER}) {
            AndroidHost.pressKey(list, key);
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mHost.top() instanceof MovieInfoActivity;
            }
        });
        assertEquals("p202", mHost.top().getIntent().getStringExtra("intent.extra.PROGRAM_ID"));
    }

    @Test
    public void searchByPinyinKeys() throws Exception {
        final Activity search = open(new Intent("doule.intent.action.MY_BOX.SEARCH"),
                SearchActivity.class);
        // from the first key, A: down to S and right to X, OK; up to R, L, left to K, OK
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER}) {
            AndroidHost.pressKey(search, key);
        }
        assertEquals("XK", text(search, R.id.search_key));
        final AdapterView<?> grid = (AdapterView<?>) search.findViewById(R.id.program_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 1;
            }
        });
        assertEquals("星空之下", titles(grid).get(0));
        // down to 清空, OK: the box asks for the initials
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER}) {
            AndroidHost.pressKey(search, key);
        }
        assertEquals("请输入片名首字母", text(search, R.id.search_key));
    }

    @Test
    public void varietyDetailsListThePresenters() throws Exception {
        final Activity details = openDetails(3, "p301", "欢乐周末", VarietyInfoActivity.class);
        waitFor(() -> text(details, R.id.program_genre).length() > 0);
        AdapterView<?> presenters = (AdapterView<?>) details.findViewById(R.id.program_actor);
        assertEquals("小周", presenters.getAdapter().getItem(0));
    }

    @Test
    public void detailsPlayTheFirstEpisodeAndKeepItsPositionAsHistory() throws Exception {
        Activity details = openDetails();
        assertEquals("类型：科幻  剧情", text(details, R.id.program_genre));
        assertEquals("收藏", text(details, R.id.fav));
        // favourite, then play
        details.findViewById(R.id.fav).performClick();
        assertEquals("已收藏", text(details, R.id.fav));
        details.findViewById(R.id.play).performClick();
        waitWhilePlaying(new Callable<Boolean>() {
            public Boolean call() {
                return !mOpened.isEmpty();
            }
        });
        assertTrue(mOpened.get(0), mOpened.get(0).endsWith("/media/p201-site_a-1.wav"));
        // play on for a while, then leave the player
        mHost.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        }, 3000);
        mHost.top().finish();
        Activity favor = open(new Intent("doule.intent.action.LIVE_VIDEO_PROGRAM_MY_FAVOR"),
                MyFavorActivity.class);
        final AdapterView<?> shelf = (AdapterView<?>) favor.findViewById(R.id.list_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shelf.getAdapter() != null && shelf.getAdapter().getCount() > 0 && shelf.getAdapter()
                        .getItem(shelf.getAdapter().getCount() - 1) instanceof Bookmark;
            }
        });
        // the shelf's first tab holds every record, after the WeChat tile: the program, favoured, at its position
        Bookmark record = (Bookmark) shelf.getAdapter().getItem(shelf.getAdapter().getCount() - 1);
        assertEquals("p201", record.programId);
        assertEquals(1, record.collected);
        assertTrue(record.lastPosition > 0);
    }

    @Test
    public void playedAgainUnderTheSoftDecoderItResumesWhereItWasLeft() throws Exception {
        // the decoder as it comes (0, the soft decoder); OK on the details' first focus, 播放, and
        // watched past the player's first position report (every 10 s)
        final Activity details = openDetails();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return details.findViewById(R.id.play).isFocused();
            }
        });
        AndroidHost.pressKey(details, KeyEvent.KEYCODE_DPAD_CENTER);
        waitWhilePlaying(new Callable<Boolean>() {
            public Boolean call() {
                return playerView() != null && playerView().getCurrentPosition() > 12000;
            }
        });
        AndroidHost.pressKey(mHost.top(), KeyEvent.KEYCODE_BACK);
        final IBackendService backend = mHost.bindBackend(RuntimeEnvironment.getApplication());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Bookmark history = backend.getBookmark("p201");
                return mHost.top() == details && details.findViewById(R.id.play).isFocused()
                        && history != null && history.lastPosition > 0;
            }
        });
        // played again, the first position it reports is where it was left, not the start
        long left = backend.getBookmark("p201").lastPosition;
        AndroidHost.pressKey(details, KeyEvent.KEYCODE_DPAD_CENTER);
        waitWhilePlaying(new Callable<Boolean>() {
            public Boolean call() {
                return playerView() != null && playerView().getCurrentPosition() > 0;
            }
        });
        assertTrue(left + " " + playerView().getCurrentPosition(), playerView().getCurrentPosition() >= left);
    }

    /** The video view of the player in front, or null. */
    private com.alvilin.videoplayer.widget.VideoView playerView() {
        List<View> views = new ArrayList<View>(Arrays.asList(mHost.top().getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof com.alvilin.videoplayer.widget.VideoView) {
                return (com.alvilin.videoplayer.widget.VideoView) views.get(i);
            }
            for (int j = 0; views.get(i) instanceof ViewGroup && j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                views.add(((ViewGroup) views.get(i)).getChildAt(j));
            }
        }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detailsNameTheIntroButtonAndDrawTheFirstSuggestionUncovered() throws Exception {
        Activity details = openDetails();
        assertEquals("简介", ((TextView) details.findViewById(R.id.intro)).getText().toString());
        final ViewGroup row = (ViewGroup) details.findViewById(R.id.recommend_programs);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row.getChildCount() > 0;
            }
        });
        // the row, not focused, draws its first item (poster and title) as the item draws itself
        View first = row.getChildAt(0);
        Bitmap drawn = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(drawn));
        Bitmap own = Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888);
        first.draw(new Canvas(own));
        for (int y = 0; y < own.getHeight(); y += 4) {
            assertEquals("y " + y, own.getPixel(own.getWidth() / 2, y),
                    drawn.getPixel(first.getLeft() + own.getWidth() / 2, first.getTop() + y));
        }
    }

    @Test
    public void okOnASeriesEpisodeSelectionShowsItsTabsAndEpisodes() throws Exception {
        // from the first focus (播放), Right to 选集 and OK
        final Activity details = openDetails(1, "p105", "红楼旧梦", SoapDramaInfoActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return details.findViewById(R.id.play).isFocused();
            }
        });
        AndroidHost.pressKey(details, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("选集", text(details, R.id.episode_selection));
        AndroidHost.pressKey(details, KeyEvent.KEYCODE_DPAD_CENTER);
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        final View popup = window.getContentView().getRootView();
        final AdapterView<?> grid = (AdapterView<?>) popup.findViewById(R.id.episode_grid);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getCount() == 30 && grid.getSelectedItemPosition() == 0;
            }
        });
        List<String> texts = AndroidHost.visibleTexts(popup);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("1-30", "31-40", "1", "30")));
        // rows of six, as the page turns count: Down from episode 1 is 7; Right six times from 7
        // passes 12, the row's last, to the next page's same row, 37; OK plays it
        AndroidHost.pressKey(popup, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(6, grid.getSelectedItemPosition());
        for (int i = 0; i < 6; i++) {
            AndroidHost.pressKey(popup, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getCount() == 10 && grid.getSelectedItemPosition() == 6;
            }
        });
        AndroidHost.pressKey(popup, KeyEvent.KEYCODE_DPAD_CENTER);
        waitWhilePlaying(new Callable<Boolean>() {
            public Boolean call() {
                return !mOpened.isEmpty();
            }
        });
        assertTrue(mOpened.get(0), mOpened.get(0).endsWith("/media/p105-site_a-37.wav"));
    }

    @Test
    public void aFailingSourceLeadsToTheFailureScreenAndTheNextSource() throws Exception {
        // no source of this device ever gets ready to play
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                mOpened.add(url(source));
                return new ShadowMediaPlayer.MediaInfo(600000, -1);
            }
        });
        openDetails().findViewById(R.id.play).performClick();
        waitWhilePlaying(new Callable<Boolean>() {
            public Boolean call() {
                return mHost.top() instanceof VideoPlayFailActivity;
            }
        });
        // the movie's next site, named once
        assertEquals("播放失败，即将播放乙站", text(mHost.top(), R.id.network_tips_textview));
        assertTrue(mOpened.get(0), mOpened.get(0).endsWith("/media/p201-site_a-1.wav"));
        // the other site's source is tried too, before the failure screen or once it has counted down
        waitWhilePlaying(new Callable<Boolean>() {
            public Boolean call() {
                return mOpened.get(mOpened.size() - 1).endsWith("/media/p201-site_b-1.wav");
            }
        });
    }

    @Test
    public void aSourceThatCannotBeOpenedLeadsToTheFailureScreen() throws Exception {
        // the player can't take the first site's address; the other site's plays
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                mOpened.add(url(source));
                return url(source).contains("site_a") ? null : new ShadowMediaPlayer.MediaInfo(600000, 100);
            }
        });
        final Activity details = openDetails();
        waitFor(() -> details.findViewById(R.id.play).isFocused());
        AndroidHost.pressKey(details, KeyEvent.KEYCODE_DPAD_CENTER);
        waitWhilePlaying(() -> mHost.top() instanceof VideoPlayFailActivity);
        assertEquals("播放失败，即将播放乙站", text(mHost.top(), R.id.network_tips_textview));
    }

    @Test
    public void theDefinitionRowSwitchesToTheSourceOfAnotherDefinition() throws Exception {
        // the site lists three definitions, each a source of its own; the player starts on 高清
        openDetails("p202", "海上明月").findViewById(R.id.play).performClick();
        waitWhilePlaying(new Callable<Boolean>() {
            public Boolean call() {
                return !mOpened.isEmpty();
            }
        });
        assertTrue(mOpened.get(0), mOpened.get(0).endsWith("/media/p202-site_a-1-2.wav"));
        // the menu's source row: Right steps to 超清, which plays its own source
        mHost.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View row = menu.findViewById(R.id.source);
        row.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        row.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        waitWhilePlaying(new Callable<Boolean>() {
            public Boolean call() {
                return mOpened.get(mOpened.size() - 1).endsWith("/media/p202-site_a-1-3.wav");
            }
        });
    }
}
