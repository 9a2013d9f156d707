/*
 * Builds the Live Video settings screen: each row is a MultiValueText filled from resource arrays,
 * with its current value read from LauncherSettings or PushMessageHandler. This activity listens
 * for changes on the rows that accept input, and onValueChange writes each one back. onCreate
 * starts a HandlerThread and binds LiveVideoCodecHandler to it before initView, so decoder changes
 * can be posted to that worker; every other change is stored directly on the UI thread. Some rows
 * are shown only on suitable devices or in touch mode, and some show a fixed value with no
 * listener. onDestroy quits the worker's looper.
 */
package com.alvilin.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.notification.PushMessageHandler;
import com.alvilin.common.util.LogUtil;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.launcher.widget.MultiValueText;
import com.alvilin.mediacenter.player.AbsMediaPlayer;

public class LiveVideoSettingsActivity extends AlvilinActivity implements
        MultiValueText.ValueChangeListener {
    private static final String TAG = "LiveVideoSettings";
    /**
     * Identifies a decoder-change message on mHandler; onValueChange removes any queued one before
     * posting, so only the latest decoder choice waits for the worker.
     */
    private static final int MSG_UPDATE_CODEC = 123;
    private MultiValueText mDecoder;
    private MultiValueText mDefinition;
    private MultiValueText mRatio;
    private MultiValueText mSkip;
    private MultiValueText mAutoStart;
    private MultiValueText mSmartDecoder;
    private MultiValueText mSmartChangeSource;
    /**
     * These stay null when their rows are hidden or not set up; onValueChange returns early on a
     * null view, so a null field is never matched.
     */
    private MultiValueText mCaching;
    private MultiValueText mUpDownKey;
    private MultiValueText mPreCaching;
    private MultiValueText mAllowPushMsg;

    private Handler mHandler;
    private HandlerThread mWorkThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings_livevideo);

        // The thread is started before its looper is requested; initView runs afterwards because
        // the listeners it registers may post decoder changes to mHandler.
        mWorkThread = new HandlerThread("live_video_settings");
        mWorkThread.start();
        mHandler = new LiveVideoCodecHandler(mWorkThread.getLooper());

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(null);
        // quit() stops the worker looper and discards queued messages, so a pending decoder change
        // is lost at this point.
        mWorkThread.quit();
    }

    private void initView() {
        String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        if (title != null) {
            TextView top_title = (TextView) findViewById(R.id.top);
            top_title.setText(title);
        }
        // Each init method looks up its row in the layout set in onCreate, so this has to follow
        // setContentView.
        initDecoder();
        initAutoStart();
        initDefinition();
        initRatio();
        initSkip();
        initSmartDecoder();
        initSmartChangeSource();
        initCaching();
        initPreCaching();
        
        initUpDownKeyConfig();
		initAllowPushMsg();
    }

    private void initAllowPushMsg() {
    	View allowPushMsgLayout = findViewById(R.id.allow_push_msg_layout);
    	// The push-message row is offered only while the layout is in touch mode. Otherwise it is
    	// hidden and mAllowPushMsg stays null.
    	if (!allowPushMsgLayout.isInTouchMode()) {
    		allowPushMsgLayout.setVisibility(View.GONE);
		} else {
			allowPushMsgLayout.setVisibility(View.VISIBLE);
			TextView title = (TextView)allowPushMsgLayout.findViewById(R.id.title);
			title.setText(R.string.allow_push_msg_setting);
			mAllowPushMsg = (MultiValueText) allowPushMsgLayout.findViewById(R.id.setting_multival);
			mAllowPushMsg.setNamesAndValues(getResources().getStringArray(R.array.AllowPushMsgName),
											getResources().getStringArray(R.array.AllowPushMsgValues));
			// Read from PushMessageHandler rather than LauncherSettings, and written back there in
			// onValueChange.
			int allowPush = PushMessageHandler.getLiveVideoPushAllowed();
			mAllowPushMsg.setCurrentValue(String.valueOf(allowPush));
			mAllowPushMsg.setOnValueChangeListener(this);
		}
	}

	private void initUpDownKeyConfig() {
    	View upDownLayout = findViewById(R.id.up_down_layout);
    	// This row's visibility is not set here, unlike most rows, so it keeps whatever the layout
    	// declares.
    	TextView title = (TextView) upDownLayout.findViewById(R.id.title);
		title.setText(R.string.up_down_key_setting);
		mUpDownKey = (MultiValueText) upDownLayout.findViewById(R.id.setting_multival);
		// When system volume is used, the single-choice arrays are shown pinned at 0 with no
		// listener, so the stored up/down key setting cannot change here.
		if (AbsMediaPlayer.isUseSystemVolume()) {
            //名称
            mUpDownKey.setNamesAndValues(getResources().getStringArray(
                    R.array.SettingUpDownKeySingleNames),
                    getResources().getStringArray(R.array.SettingUpDownKeySingleValues));
            mUpDownKey.setCurrentValue(String.valueOf(0));
        } else {
            //名称
            mUpDownKey.setNamesAndValues(getResources().getStringArray(
                    R.array.SettingUpDownKeyNames),
                    getResources().getStringArray(R.array.SettingUpDownKeyValues));
            int upDownSetting = LauncherSettings.getUpDownKeySetting(LiveVideoSettingsActivity.this);
            mUpDownKey.setCurrentValue(String.valueOf(upDownSetting));
            mUpDownKey.setOnValueChangeListener(this);
        }
	}

	private void initPreCaching() {
		View cachingLayout = findViewById(R.id.precaching_layout);
		// Pre-caching is offered only when AbsMediaPlayer.isWeboxDevice() is true; on any other
		// device the row is hidden and mPreCaching stays null.
		if (AbsMediaPlayer.isWeboxDevice()) {
			cachingLayout.setVisibility(View.VISIBLE);
			
			TextView title = (TextView) cachingLayout.findViewById(R.id.title);
			title.setText(R.string.precaching_setting);
			mPreCaching = (MultiValueText) cachingLayout.findViewById(R.id.setting_multival);
			mPreCaching.setNamesAndValues(
	                getResources().getStringArray(R.array.SettingSmartDecoderNames),
	                getResources().getStringArray(R.array.SettingSmartDecoderValues));
			
			// Read through LauncherSettings, but onValueChange writes the flag directly to
			// Settings.System and may then clear the cache.
			int preCaching = LauncherSettings.getOpenPreparatoryCaching(this);
			mPreCaching.setCurrentValue(String.valueOf(preCaching));
			mPreCaching.setOnValueChangeListener(this);
		} else {
			cachingLayout.setVisibility(View.GONE);
		}
	}

	private void initCaching() {
		View cachingLayout = findViewById(R.id.caching_layout);
		// Hidden, with mCaching left null, when the device lacks video caching support.
		if (AbsMediaPlayer.isSupportVideoCaching(this)) {
			cachingLayout.setVisibility(View.VISIBLE);
			
			TextView title = (TextView) cachingLayout.findViewById(R.id.title);
			title.setText(R.string.caching_setting);
			mCaching = (MultiValueText) cachingLayout.findViewById(R.id.setting_multival);
			mCaching.setNamesAndValues(
	                getResources().getStringArray(R.array.SettingSmartDecoderNames),
	                getResources().getStringArray(R.array.SettingSmartDecoderValues));
			
			int caching = LauncherSettings.getSupportVideoCaching(this);
			mCaching.setCurrentValue(String.valueOf(caching));
			mCaching.setOnValueChangeListener(this);
		} else {
			cachingLayout.setVisibility(View.GONE);
		}
	}

	private void initSmartChangeSource() {
        View smartChangeSourceRow = findViewById(R.id.smart_change_source);
        smartChangeSourceRow.setVisibility(View.VISIBLE);
        TextView title = (TextView) smartChangeSourceRow.findViewById(R.id.title);
        title.setText(R.string.smart_change_source);
        mSmartChangeSource = (MultiValueText) smartChangeSourceRow
                .findViewById(R.id.setting_multival);
        mSmartChangeSource.setNamesAndValues(getResources().getStringArray(
                R.array.SettingSmartDecoderNames), getResources()
                .getStringArray(R.array.SettingSmartDecoderValues));
        // Read through LauncherSettings, but onValueChange writes it straight to Settings.System
        // under the video-specific key.
        int smartChangeSource = LauncherSettings.getVideoSmartChangeSource(LiveVideoSettingsActivity.this);
        mSmartChangeSource.setCurrentValue(String.valueOf(smartChangeSource));
        mSmartChangeSource.setOnValueChangeListener(this);
    }

    private void initSmartDecoder() {
        View smartDecoderRow = findViewById(R.id.smart_decoder);
        smartDecoderRow.setVisibility(View.VISIBLE);
        TextView title = (TextView) smartDecoderRow.findViewById(R.id.title);
        title.setText(R.string.smart_decoder);
        mSmartDecoder = (MultiValueText) smartDecoderRow
                .findViewById(R.id.setting_multival);
        mSmartDecoder.setNamesAndValues(getResources().getStringArray(
                R.array.SettingSmartDecoderNames), getResources()
                .getStringArray(R.array.SettingSmartDecoderValues));
        int smartDecoder = LauncherSettings.getVideoSmartDecoder(LiveVideoSettingsActivity.this);
        mSmartDecoder.setCurrentValue(String.valueOf(smartDecoder));
        mSmartDecoder.setOnValueChangeListener(this);
    }

    private void initDefinition() {
        View definition = findViewById(R.id.definition);
        definition.setVisibility(View.VISIBLE);
        TextView title = (TextView) definition.findViewById(R.id.title);
        title.setText(R.string.definition);
        mDefinition = (MultiValueText) definition
                .findViewById(R.id.setting_multival);
        mDefinition.setNamesAndValues(getResources().getStringArray(
                R.array.SettingDefinitionNames), getResources()
                .getStringArray(R.array.SettingDefinitionValues));
        // The definition setting is read and written through the same LauncherSettings pair of
        // methods.
        int definitionSetting = LauncherSettings.getVideoSmartDefinition(LiveVideoSettingsActivity.this);
        mDefinition.setCurrentValue(String.valueOf(definitionSetting));
        mDefinition.setOnValueChangeListener(this);
    }

    private void initDecoder() {
        View decoder = findViewById(R.id.decoder);
        decoder.setVisibility(View.VISIBLE);
        TextView title = (TextView) decoder.findViewById(R.id.title);
        title.setText(R.string.decoder);
        mDecoder = (MultiValueText) decoder.findViewById(R.id.setting_multival);
        // Only soft-decode capable devices can choose a decoder
        if (AbsMediaPlayer.isSupportSoftDecode()) {
            mDecoder.setNamesAndValues(
                    getResources().getStringArray(
                            R.array.SettingDecoderPriorityNames), getResources()
                            .getStringArray(R.array.SettingDecoderValues));
            int decoderSetting = LauncherSettings
                    .getVideoDecoder(LiveVideoSettingsActivity.this);
            mDecoder.setCurrentValue(String.valueOf(decoderSetting));
            mDecoder.setOnValueChangeListener(this);
        } else {
            mDecoder.setNamesAndValues(getResources().getStringArray(
                    R.array.SettingDecoderNoNeonNames), getResources()
                    .getStringArray(R.array.SettingDecoderNoNeonValues));
            mDecoder.setCurrentValue(String.valueOf(0));
        }
    }

    private void initAutoStart() {
        View autoStart = findViewById(R.id.auto_start);
        autoStart.setVisibility(View.VISIBLE);
        TextView title = (TextView) autoStart.findViewById(R.id.title);
        title.setText(R.string.autoboot);
        mAutoStart = (MultiValueText) autoStart
                .findViewById(R.id.setting_multival);
        // Shares getAutoBoot/setAutoBoot with the Live TV screen but pairs the labels with
        // SettingVideoAutoStartValues.
        mAutoStart.setNamesAndValues(getResources().getStringArray(
                R.array.SettingAutoStartNames), getResources().getStringArray(
                R.array.SettingVideoAutoStartValues));
        int autoStartSetting = LauncherSettings
                .getAutoBoot(LiveVideoSettingsActivity.this);
        mAutoStart.setCurrentValue(String.valueOf(autoStartSetting));
        mAutoStart.setOnValueChangeListener(this);
    }

    private void initRatio() {
        View ratio = findViewById(R.id.ratio);
        ratio.setVisibility(View.VISIBLE);
        TextView title = (TextView) ratio.findViewById(R.id.title);
        title.setText(R.string.ratio);
        mRatio = (MultiValueText) ratio.findViewById(R.id.setting_multival);
        mRatio.setNamesAndValues(getResources().getStringArray(
                R.array.SettingRatioNames), getResources().getStringArray(
                R.array.SettingRatioValues));
        // Read through getLivevideoRatio, but onValueChange writes the ratio directly to a
        // Settings.System key.
        int ratioSetting = LauncherSettings
                .getLivevideoRatio(LiveVideoSettingsActivity.this);
        mRatio.setCurrentValue(String.valueOf(ratioSetting));
        mRatio.setOnValueChangeListener(this);
    }

    private void initSkip() {
        View skip = findViewById(R.id.skip);
        skip.setVisibility(View.VISIBLE);
        TextView title = (TextView) skip.findViewById(R.id.title);
        title.setText(R.string.ask_do_skip);
        mSkip = (MultiValueText) skip.findViewById(R.id.setting_multival);
        mSkip.setNamesAndValues(getResources().getStringArray(
                R.array.SettingSkipNames), getResources().getStringArray(
                R.array.SettingSkipValues));
        // Read through getSkipConfig, while changes go straight to Settings.System under the skip
        // key.
        int skipSetting = LauncherSettings
                .getSkipConfig(LiveVideoSettingsActivity.this);
        mSkip.setCurrentValue(String.valueOf(skipSetting));
        mSkip.setOnValueChangeListener(this);
    }

    @Override
    public void onValueChange(View producer, View outter, String oldValue,
            String newValue) {
        if (outter == null) {
            return;
        }
        // Every row here stores an int. A value that fails to parse, such as null, is printed and
        // the change is dropped, so nothing is stored for that change.
        int value = 0;
        try {
            value = Integer.parseInt(newValue);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (outter == mDefinition) {
            LauncherSettings.setVideoSmartDefinition(this, value);
        } else if (outter == mDecoder) {
            // Quick successive changes, for example 0 then 1 then 2, leave only the message
            // carrying 2 queued if the worker has not yet handled the earlier ones.
            mHandler.removeMessages(MSG_UPDATE_CODEC);
            Message message = mHandler.obtainMessage(MSG_UPDATE_CODEC);
            message.arg1 = value;
            message.sendToTarget();
        } else if (outter == mAutoStart) {
            LauncherSettings.setAutoBoot(LiveVideoSettingsActivity.this, value);
        } else if (outter == mSkip) {
            // Written directly to Settings.System instead of through LauncherSettings.
            Settings.System.putInt(getContentResolver(),
                    "doule_skip_config", value);
        } else if (outter == mSmartDecoder) {
            LauncherSettings.setVideoSmartDecoder(LiveVideoSettingsActivity.this, value);
        } else if (outter == mSmartChangeSource) {
            // Uses the video-specific system key, which is separate from the Live TV screen's
            // smart change source key.
            Settings.System.putInt(getContentResolver(),
                    "doule_video_smart_change_source", value);
        } else if (outter == mCaching) {
            LauncherSettings.setSupportVideoCaching(LiveVideoSettingsActivity.this, value);
        } else if (outter == mPreCaching) {
        	// The flag is stored before the cache is cleared. 0 is on (the backend's isOpen), so
        	// only switching pre-caching off (1) clears the cache.
        	Settings.System.putInt(getContentResolver(), "doule_open_preparatory_caching", value);
        	if (value == 1) {
        		clearAllVideoCaching();
			}
        } else if (outter == mUpDownKey) {
        	LauncherSettings.setUpDownKeySetting(this, value);
        } else if (outter == mRatio) {
        	// The ratio is stored straight into system settings.
        	Settings.System.putInt(getContentResolver(), "doule_livevideo_ratio", value);
        } else if (outter == mAllowPushMsg) {
        	// The push permission is stored through PushMessageHandler, the same place
        	// initAllowPushMsg reads it from.
        	PushMessageHandler.setLiveVideoPushAllowed(value);
        	LogUtil.debug(TAG,"allow push set by settings OK!");
        }
    }

    private void clearAllVideoCaching() {
		// Does nothing when mBackendService is null; a RemoteException from the backend is only
		// printed, and the flag already stored stays as it is.
		if (mBackendService != null) {
			try {
				mBackendService.clearVideoCaching();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	// Applies a decoder change on the worker thread: informs the backend, then stores the value
	final class LiveVideoCodecHandler extends Handler{
		public LiveVideoCodecHandler(Looper looper) {
			super(looper);
		}
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_UPDATE_CODEC:
					int value = msg.arg1;
					// Skips the backend call and the store when the value already matches the
					// stored video decoder.
					if(value != LauncherSettings.getVideoDecoder(LiveVideoSettingsActivity.this)){
						try {
							// Every exception, including one from a null mBackendService, is
							// swallowed without logging, so the new value is stored even if the
							// backend was never informed.
							mBackendService.updateVideoDecoder(value);
						} catch (Exception e) {}
						// Stored after the backend call, which is the reverse of the Live TV
						// handler, where the value is stored before the backend is notified.
						LauncherSettings.setVideoDecoder(LiveVideoSettingsActivity.this, value);
						// Logged whenever the value differed, regardless of whether the backend
						// call threw.
						Log.d(TAG, "update codec to " + value + " success");
					}
					break;
				default:
					break;
			}
		}
	}
}
