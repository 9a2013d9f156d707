/*
 * Builds the Live TV settings screen: each row is a MultiValueText whose labels and values come
 * from resource arrays and whose current value is read from LauncherSettings, ConfigApi or default
 * shared preferences. This activity is registered as the change listener on the rows that accept
 * input, and onValueChange writes the new choice back to the matching store. onCreate starts a
 * HandlerThread and binds LiveTvCodecHandler to it before initView runs, because decoder changes
 * are posted to that worker instead of being applied on the UI thread. The worker stops playback,
 * stores the decoder and notifies the backend. onDestroy quits the worker's looper.
 */
package com.alvilin.launcher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.api.ConfigApi;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.launcher.widget.MultiValueText;
import com.alvilin.mediacenter.player.AbsMediaPlayer;

public class LiveTvSettingsActivity extends AlvilinActivity implements
        MultiValueText.ValueChangeListener {
    private static final String TAG = "LiveTvSettings";
    /**
     * Identifies a decoder-change message on mHandler; onValueChange removes queued messages of
     * this kind before posting a new one, so at most one decoder change waits in the queue.
     */
    private static final int MSG_UPDATE_CODEC = 123;
    /**
     * onValueChange tells rows apart by comparing the reporting view against these references by
     * identity, so each field must hold the exact widget its init method registered.
     */
    private MultiValueText mDecoder;
    private MultiValueText mP2p;
    private MultiValueText mAutoStart;
    private MultiValueText mLeftRightKey;
    private MultiValueText mSmartDecoder;
    private MultiValueText mSmartChangeSource;
    private MultiValueText mRegionSetting;
    private MultiValueText mEndemicChannelSetting;

    /**
     * Bound to mWorkThread's looper, so LiveTvCodecHandler.handleMessage and its backend calls run
     * on the worker thread, not on the UI thread.
     */
    private Handler mHandler;
    private HandlerThread mWorkThread;
    private MultiValueText mCaching;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings_livetv);
        
        // The thread is started before getLooper() is called, which waits until the looper exists;
        // initView comes after, because the listeners it registers may post to mHandler.
        mWorkThread = new HandlerThread("live_tv_settings");
        mWorkThread.start();
        mHandler = new LiveTvCodecHandler(mWorkThread.getLooper());
        
        initView();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(null);
        // quit() ends the worker looper and drops any messages still queued, so a decoder change
        // that has not been handled yet is never stored.
        mWorkThread.quit();
    }

    private void initView() {
        // A caller can replace the screen heading with Intent.EXTRA_TITLE; when the extra is
        // absent, the layout's own text stays.
        String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        if (title != null) {
            TextView top_title = (TextView) findViewById(R.id.top);
            top_title.setText(title);
        }
        // Each init method looks up its row in the layout set in onCreate, so this must run after
        // setContentView.
        initDecoder();
        initP2p();
        initAutoStart();
        initLeftRightKey();

        initSmartDecoder();
        initSmartChangeSource();
        initRegionSetting();
        initEcdemicChannelSetting();
        initCaching();
    }

    private void initSmartChangeSource() {
        View smartChangeSourceRow = findViewById(R.id.smart_change_source);
        smartChangeSourceRow.setVisibility(View.VISIBLE);
        TextView title = (TextView) smartChangeSourceRow.findViewById(R.id.title);
        title.setText(R.string.smart_change_source);
        mSmartChangeSource = (MultiValueText) smartChangeSourceRow
                .findViewById(R.id.setting_multival);
        // Reuses the smart-decoder label and value arrays; setCurrentValue gets String.valueOf of
        // the stored int, so the value array's entries are matched as decimal strings of stored
        // ints.
        mSmartChangeSource.setNamesAndValues(getResources().getStringArray(
                R.array.SettingSmartDecoderNames), getResources()
                .getStringArray(R.array.SettingSmartDecoderValues));
        // Read through LauncherSettings, but onValueChange writes this setting straight to
        // Settings.System under its own key.
        int smartChangeSource = LauncherSettings
                .getTvSmartChangeSource(LiveTvSettingsActivity.this);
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
        int smartDecoder = LauncherSettings
                .getTvSmartDecoder(LiveTvSettingsActivity.this);
        mSmartDecoder.setCurrentValue(String.valueOf(smartDecoder));
        mSmartDecoder.setOnValueChangeListener(this);
    }

    private void initLeftRightKey() {
        View leftRightKey = findViewById(R.id.left_right_key);
        leftRightKey.setVisibility(View.VISIBLE);
        TextView title = (TextView) leftRightKey.findViewById(R.id.title);
        title.setText(R.string.left_right_key_settings);
        mLeftRightKey = (MultiValueText) leftRightKey
                .findViewById(R.id.setting_multival);
        // When system volume is used, the row gets the single-choice arrays, is pinned to value 0
        // and gets no listener, so the stored left/right key setting cannot be changed from this
        // screen.
        if (AbsMediaPlayer.isUseSystemVolume()) {
            // 名称
            mLeftRightKey.setNamesAndValues(getResources().getStringArray(
                    R.array.SettingLeftRightKeySingleNames), getResources()
                    .getStringArray(R.array.SettingLeftRightKeySingleValues));
            mLeftRightKey.setCurrentValue(String.valueOf(0));
        } else {
            // 名称
            mLeftRightKey.setNamesAndValues(getResources().getStringArray(
                    R.array.SettingLeftRightKeyNames), getResources()
                    .getStringArray(R.array.SettingLeftRightKeyValues));
            int leftRightKeySetting = LauncherSettings
                    .getLeftRightKeySetting(LiveTvSettingsActivity.this);
            mLeftRightKey.setCurrentValue(String.valueOf(leftRightKeySetting));
            mLeftRightKey.setOnValueChangeListener(this);
        }
    }

    private void initP2p() {
        View p2p = findViewById(R.id.p2p_setting);
        p2p.setVisibility(View.VISIBLE);
        TextView title = (TextView) p2p.findViewById(R.id.title);
        title.setText(R.string.p2p);
        mP2p = (MultiValueText) p2p.findViewById(R.id.setting_multival);
        mP2p.setNamesAndValues(getResources().getStringArray(
                R.array.SettingSmartDecoderNames), getResources()
                .getStringArray(R.array.SettingSmartDecoderValues));
        int p2pMode = LauncherSettings.getP2pMode(LiveTvSettingsActivity.this);
        mP2p.setCurrentValue(String.valueOf(p2pMode));
        mP2p.setOnValueChangeListener(this);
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
                    .getTvDecoder(LiveTvSettingsActivity.this);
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
        // Pairs the shared SettingAutoStartNames labels with the TV-specific value array; the Live
        // Video screen reads and writes the same getAutoBoot/setAutoBoot setting with its own
        // values.
        mAutoStart.setNamesAndValues(getResources().getStringArray(
                R.array.SettingAutoStartNames), getResources().getStringArray(
                R.array.SettingTvAutoStartValues));
        int autoStartSetting = LauncherSettings
                .getAutoBoot(LiveTvSettingsActivity.this);
        mAutoStart.setCurrentValue(String.valueOf(autoStartSetting));
        mAutoStart.setOnValueChangeListener(this);
    }

    private void initRegionSetting() {
        View regionSetting = findViewById(R.id.region_setting);
        regionSetting.setVisibility(View.VISIBLE);
        TextView title = (TextView) regionSetting.findViewById(R.id.title);
        title.setText(R.string.region_setting);
        mRegionSetting = (MultiValueText) regionSetting
                .findViewById(R.id.setting_multival);
        // Province strings serve as both labels and values, so the stored region is the displayed
        // text, and onValueChange saves newValue without parsing it.
        mRegionSetting
                .setNamesAndValues(
                        getResources().getStringArray(R.array.Provinces),
                        getResources().getStringArray(R.array.Provinces));
        // Never null, because getLocalRegion falls back to a resource string.
        String region = getLocalRegion();
        mRegionSetting.setCurrentValue(region);
        mRegionSetting.setOnValueChangeListener(this);
    }

    private void initEcdemicChannelSetting() {
        View ecdemicChannel = findViewById(R.id.ecdemic_channel_setting);
        ecdemicChannel.setVisibility(View.VISIBLE);
        TextView title = (TextView) ecdemicChannel.findViewById(R.id.title);
        title.setText(R.string.ecdemic_channel_program);
        mEndemicChannelSetting = (MultiValueText) ecdemicChannel
                .findViewById(R.id.setting_multival);
        mEndemicChannelSetting
                .setNamesAndValues(getResources().getStringArray(R.array.ShowHideName), getResources().getStringArray(R.array.ShowHideValue));
        int endemicChannel = LauncherSettings.getShowEcdemicChannel(this);
        mEndemicChannelSetting.setCurrentValue(String.valueOf(endemicChannel));
        mEndemicChannelSetting.setOnValueChangeListener(this);
    }
    
    private void initCaching() {
        View cachingLayout = findViewById(R.id.caching_layout);
		// On devices without TV caching, the row is hidden and mCaching stays null. The null check
		// in onValueChange keeps a null field from ever matching.
		if (AbsMediaPlayer.isSupportTvCaching(this)) {
			cachingLayout.setVisibility(View.VISIBLE);
			
			TextView title = (TextView) cachingLayout.findViewById(R.id.title);
			title.setText(R.string.caching_setting);
			mCaching = (MultiValueText) cachingLayout.findViewById(R.id.setting_multival);
			mCaching.setNamesAndValues(
	                getResources().getStringArray(R.array.SettingSmartDecoderNames),
	                getResources().getStringArray(R.array.SettingSmartDecoderValues));
			
			int caching = LauncherSettings.getSupportTvCaching(this);
			mCaching.setCurrentValue(String.valueOf(caching));
			mCaching.setOnValueChangeListener(this);
		} else {
			cachingLayout.setVisibility(View.GONE);
		}
	}


    private String getLocalRegion() {
        // When ConfigApi has no region, the region_default resource string is used, so the region
        // row always gets a non-null current value.
        String region = ConfigApi.getRegion(LiveTvSettingsActivity.this);
        if (region == null) {
            region = getResources().getString(R.string.region_default);
        }
        return region;
    }

    /**
     * Parses a row's value string as an int and returns 0 when parsing fails. For example, null or
     * "abc" both give 0, and the caller stores that 0 like any real choice.
     */
    private int getValue(String newValue) {
        int value = 0;
        try {
            value = Integer.parseInt(newValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public void onValueChange(View producer, View outter, String oldValue,
            String newValue) {
        // A null reporting view cannot match any row field, and returning here also keeps the null
        // fields of hidden rows from matching.
        if (outter == null) {
            return;
        }
        if (outter == mP2p) {
            int value = getValue(newValue);
            LauncherSettings.setP2pMode(LiveTvSettingsActivity.this, value);
        } else if (outter == mDecoder) {
            // If the user changes the decoder several times before the worker handles the first
            // message, for example 0 then 1 then 2, only the message carrying 2 remains queued.
            mHandler.removeMessages(MSG_UPDATE_CODEC);
            Message message = mHandler.obtainMessage(MSG_UPDATE_CODEC);
            message.arg1 = getValue(newValue);
            message.sendToTarget();
        } else if (outter == mAutoStart) {
            int value = getValue(newValue);
            LauncherSettings.setAutoBoot(LiveTvSettingsActivity.this, value);
        } else if (outter == mLeftRightKey) {
            int value = getValue(newValue);
            LauncherSettings.setLeftRightKeySetting(LiveTvSettingsActivity.this, value);
        } else if (outter == mSmartDecoder) {
            int value = getValue(newValue);
            LauncherSettings.setTvSmartDecoder(LiveTvSettingsActivity.this, value);
        } else if (outter == mSmartChangeSource) {
            int value = getValue(newValue);
            // Written directly to Settings.System rather than through LauncherSettings, even
            // though the row's initial value was read through
            // LauncherSettings.getTvSmartChangeSource.
            Settings.System.putInt(getContentResolver(),
                    "doule_tv_smart_change_source", value);
        } else if (outter == mRegionSetting) {
            // The region string is written under two system keys, and both receive the same
            // province text.
            Settings.System
                    .putString(
                            getContentResolver(),
                            "doule_key_local_region",
                            newValue);
            // http.HttpUtil sends the region it reads here with every request.
            Settings.System.putString(getContentResolver(), "doule_local_region", newValue);
        } else if (outter == mCaching) {
            LauncherSettings.setSupportTvCaching(this,
                    getValue(newValue));
        } else if (outter == mEndemicChannelSetting) {
            int value = getValue(newValue);
            // The show/hide choice goes to the default shared preferences; commit() writes
            // synchronously on the UI thread.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            sp.edit().putInt("show_ecdemic_channel", value).commit();
        }
    }
    
    // Applies a decoder change on the worker thread: stops the backend, stores the value, then notifies it
    final class LiveTvCodecHandler extends Handler{
		public LiveTvCodecHandler(Looper looper) {
			super(looper);
		}
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_UPDATE_CODEC:
					int value = msg.arg1;
					// Nothing happens when the new value equals the stored TV decoder, so
					// selecting the current entry again does not stop playback.
					if(value != LauncherSettings.getTvDecoder(LiveTvSettingsActivity.this)){
						try {
							// Any exception from stopping playback is printed and swallowed,
							// including one from a null mBackendService, so the new value is still
							// stored and announced.
							mBackendService.stopPlayback();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Stored before notifySettingChanged("tv_decode") is sent, so the new
						// decoder value is already saved when the backend is told about the
						// change.
						LauncherSettings.setTvDecoder(LiveTvSettingsActivity.this, value);
						try {
							mBackendService.notifySettingChanged("tv_decode");
						} catch (RemoteException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Logged whenever the stored value differed, whether or not either backend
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
