/*
 * Shows a splash image and moves on to MainActivity only when two conditions hold: the image has
 * been shown for its display time (or there is no image), and the metro pages have loaded. The
 * image loader and MetroController report back through listener callbacks. Every step goes through
 * mHandler messages, so the view work and the transition run on the main thread in order. The
 * display time comes from online configuration, and once the backend service binds, a statistic
 * event carrying the splash image URL is posted.
 */
package com.alvilin.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.doule.video.R;
import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.util.DateUtils;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.CachedBitmapDrawable;
import com.alvilin.common.widget.RecycleSafeImageView;
import com.alvilin.launcher.loader.MetroController;
import com.alvilin.launcher.model.Pages;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.launcher.util.SplashImageLoader;
import com.alvilin.launcher.widget.SplashTipView;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.onlineparams.OnlineParamsManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AlvilinActivity implements View.OnClickListener,
        MetroController.PagesListener, SplashImageLoader.ImageLoadListener {
    private static final String TAG = "SplashActivity";

    private static final int MESSAGE_SHOW_SPLASH_IMAGE = 1;
    private static final int MESSAGE_TO_MAIN_ACTIVITY = 2;
    private static final int MESSAGE_FINISH_ACTIVITY = 3;
    private static final int MESSAGE_SEND_SPLASH_STATISTIC = 4;

    private static final int DURATION_FINISH_DELAY = 5000;
    private static final int DURATION_STATISTIC_DELAY = 500;

    private static final int MODEL_NEVER_SHOW = 0;
    private static final int MODEL_FIRST_TIME_SHOW = 1;
    private static final int MODEL_ALWAYS_SHOW = 2;
    /**
     * Static, so the value set by readOnlineParam outlives this activity instance.
     */
    private static int sShowModel = MODEL_FIRST_TIME_SHOW;

    private RecycleSafeImageView mImageView;
    private boolean mShowImage;
    private boolean mPagesReady;
    /**
     * Milliseconds the image stays on screen before the transition is tried; readOnlineParam
     * overwrites it.
     */
    private int mShowTime = 3000;

    private SplashTipView mSplashTipView;

    private boolean mFirstTimeInApp;

    private Bitmap mSplashBitmap;
    private String mUrl;

    private static boolean sFirstTimeInSplash = true;

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SHOW_SPLASH_IMAGE:
                    showSpalshBitmap();
                    break;
                case MESSAGE_TO_MAIN_ACTIVITY:
                    toMainActivity();
                    break;
                case MESSAGE_FINISH_ACTIVITY:
                    finish();
                    break;
                case MESSAGE_SEND_SPLASH_STATISTIC:
                    sendSpalshStatistic();
                    break;
            }
            
        }
        
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences signInPefer = getSharedPreferences("first_sign_app_pref",
                Context.MODE_PRIVATE);
        // A missing key reads as true, so a fresh install counts as the first time in the app.
        mFirstTimeInApp = signInPefer == null ? false : signInPefer.getBoolean(
                "key_first_sign_in", true);

        // 展示画面
        SplashImageLoader.preloadSplashBitmap(this, this, mFirstTimeInApp);

        // 显示展示界面
        showSplash();

        // 如果是程序第一次打开，则重置第一次打开app标记
        if (mFirstTimeInApp) {
            LauncherSettings.resetFirstSignIn(this);
        }

        readOnlineParam();

        // 预加载metro数据
        registerMetroCallback();
    }

    private void readOnlineParam() {
        // 获取展示模式
        try {
            String config = AppSettings.splashConfig;
            if (StringUtil.isBlank(config)) {
                config = OnlineParamsManager.getStringParam(this, "splash_config", "");
            }
            // An empty or invalid config makes the JSONObject constructor throw; the exception is
            // caught and the field defaults are kept.
            JSONObject onlineConfigJSONObject = new JSONObject(config);
            // Where isWeboxDevice is true, the webox_ keys are read with a 2000 ms default time;
            // otherwise the no_webox_ keys are read with a 3000 ms default.
            if (AbsMediaPlayer.isWeboxDevice()) {
                sShowModel = onlineConfigJSONObject.optInt(
                        "webox_splash_show_model", MODEL_FIRST_TIME_SHOW);

                mShowTime = onlineConfigJSONObject.optInt(
                        "webox_splash_show_time", 2000);
            } else {
                sShowModel = onlineConfigJSONObject.optInt(
                        "no_webox_splash_show_model", MODEL_ALWAYS_SHOW);

                mShowTime = onlineConfigJSONObject.optInt(
                        "no_webox_splash_show_time", 3000);
            }
            LogUtil.launchVerbose(TAG, "mShowTime = " + mShowTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showSplash() {
        setContentView(R.layout.launcher_layout_splash);

        mImageView = (RecycleSafeImageView) findViewById(R.id.splash_image);
        showSpalshBitmap();
    }

    /**
     * Called both from showSplash and from the image-loaded message, because either the view or
     * the bitmap may be ready first. mShowImage makes it act only once, so the transition timer is
     * posted once.
     */
    private void showSpalshBitmap() {
        if (mShowImage) {
            return;
        }
        if (mSplashBitmap != null && mImageView != null) {
            mShowImage = true;
            mImageView.setImageDrawable(new CachedBitmapDrawable(getResources(), mSplashBitmap));
            // After mShowTime (for example 3000 ms) the transition is tried; it goes ahead only if
            // the pages have also loaded.
            mHandler.sendEmptyMessageDelayed(MESSAGE_TO_MAIN_ACTIVITY, mShowTime);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.read_tip_no) {
            finish();
        } else if (viewId == R.id.read_tip_yes) {
            showSplash();
            LauncherSettings.resetFirstSignIn(this);
        } else if (viewId == R.id.checkbox) {
            mSplashTipView.onCheckTextViewClick();
        }
    }

    @Override
    public void onImageLoadFinish(Bitmap bitmap, String url) {
        mSplashBitmap = bitmap;
        mUrl = url;
        // With no splash image there is nothing to show: the splash is done.
        mShowImage = bitmap == null;
        // A loaded bitmap is displayed through the handler on the main thread; with no bitmap, the
        // transition is tried at once.
        mHandler.sendEmptyMessage(bitmap == null ? MESSAGE_TO_MAIN_ACTIVITY : MESSAGE_SHOW_SPLASH_IMAGE);
    }

    private void registerMetroCallback() {
        try {
            // A failure here is swallowed, which leaves mPagesReady false.
            MetroController.getInstance().init(this);
            MetroController.getInstance().requestAllPages(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadAllPages(Pages pages) {
        mPagesReady = true;

        // 预加载banner/top图片
        SplashImageLoader.preloadPageResources(pages);

        // If the image timer is still pending, no extra message is sent, so the image keeps its
        // full display time. For example, if the image shows at 0.5 s for 3000 ms and the pages
        // arrive at 1 s, the timer at 3.5 s does the transition. If the timer already fired, this
        // message makes the transition happen now.
        if (mHandler != null && !mHandler.hasMessages(MESSAGE_TO_MAIN_ACTIVITY)) {
            mHandler.sendEmptyMessage(MESSAGE_TO_MAIN_ACTIVITY);
        }
    }

    private void toMainActivity() {
        // If the pages come first, the message they send finds mShowImage false and does nothing,
        // and the later image timer succeeds. If the image timer fires first, it does nothing, and
        // onLoadAllPages then sends the message that succeeds.
        if (mPagesReady && mShowImage) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            // 动画效果
            overridePendingTransition(R.anim.launcher_fade_in, R.anim.launcher_fade_out);

            // The splash is finished 5000 ms after MainActivity starts, not immediately.
            mHandler.sendEmptyMessageDelayed(MESSAGE_FINISH_ACTIVITY, DURATION_FINISH_DELAY);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
			
            if (mSplashTipView != null) {
                mSplashTipView.recycle();
            }
            if (mSplashBitmap != null) {
                mSplashBitmap.recycle();
            }
            // Drops any pending transition, finish or statistic message so none of them runs after
            // destruction.
            mHandler.removeCallbacksAndMessages(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onBindBackendService() {
        mHandler.sendEmptyMessage(MESSAGE_SEND_SPLASH_STATISTIC);
    }
    
    private void sendSpalshStatistic() {
        try {
            // The URL arrives with the image load. Until then this reschedules itself every 500
            // ms, and the loop ends once a URL is set or onDestroy clears the queue.
            if (mUrl == null) {
                mHandler.sendEmptyMessageDelayed(MESSAGE_SEND_SPLASH_STATISTIC, DURATION_STATISTIC_DELAY);
            } else {
                Map<String, Object> statisticEvent = new HashMap<String, Object>();
                // Both the session id suffix and date_time come from the server time.
                statisticEvent.put("session_id", "splash" + SystemUtil.getServerTimeMillis());
                statisticEvent.put("session_type", "welcome");
                statisticEvent.put("device_id", AccountApi.getDeviceId(this));
                statisticEvent.put("pic_url", mUrl);
                statisticEvent.put("date_time", DateUtils.formatDateTime(SystemUtil.getServerTimeMillis()));
                mBackendService.postSessionEvent(statisticEvent);
                LogUtil.debug(TAG, "event = " + statisticEvent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
