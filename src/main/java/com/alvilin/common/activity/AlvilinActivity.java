/*
 * Base activity for the app's screens: on create it binds the backend service, records itself in
 * the application's activity stack and registers a connectivity receiver that can prompt about
 * mobile data. Binding is retried by a handler: a check 5 seconds after creation binds again every
 * 3 seconds while mBackendService is still null, and an unexpected disconnect triggers an
 * immediate check. Once connected it may post a one-time boot event and then calls the
 * onBindBackendService hook for subclasses. onDestroy undoes each of these steps.
 */
package com.alvilin.common.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;

import com.doule.video.R;
import com.alvilin.backend.IBackendService;
import com.alvilin.common.AlvilinApplication;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.launcher.NetworkActivity;
import com.alvilin.launcher.SplashActivity;
import com.alvilin.launcher.widget.MobileDialog;
import com.alvilin.livevideo.widget.BackgroundView;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.upgrade.UpgradeServiceInterface;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>基础Activity，负责绑定后台服务、恢复背景视图及移动网络提示。</p>
 */
public class AlvilinActivity extends FragmentActivity {
    private static final String TAG = "AlvilinActivity";

    /**
     * Message code for the backend bind check; it is posted only to this class's private handler.
     */
    private static final int MSG_BIND_BACKEND = 1;

    protected IBackendService mBackendService;
    private boolean mSendBootEvent = false;

    protected BackgroundView mBackgroundView;
    private BroadcastReceiver mMobileReceiver;
    private MobileDialog mMobileDialog;
    /**
     * Static, so it is shared by every instance: once one activity has shown the mobile-data
     * dialog, no other shows it until a later connectivity broadcast resets it to false.
     */
    private static boolean sHasNoticed = false;

    protected UpgradeServiceInterface mUpgradeService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding is asynchronous; mBackendService stays null until onServiceConnected, which is
        // why the delayed check below exists.
        bindBackendService();
        ((AlvilinApplication) getApplication()).pushActivity(this);
        initReceiver();
        // If no connection has arrived within 5 seconds, the handler binds again and keeps
        // retrying every 3 seconds.
        mHandler.sendEmptyMessageDelayed(MSG_BIND_BACKEND, 5000);
        // Keep-screen-on is set only when the device has no phone, is not on mobile data and is
        // not a Webox device; onDestroy clears it.
        if(!SystemUtil.isPhoneAvailable(this) && !SystemUtil.isMobileNetwork(this) && !AbsMediaPlayer.isWeboxDevice()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // findViewById returns null when the layout lacks this id; a view of another type throws
        // ClassCastException, which is swallowed and leaves the previous value.
        try {
            mBackgroundView = (BackgroundView) findViewById(R.id.background);
        } catch(Exception e) {
            // ignore
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        ((AlvilinApplication) getApplication()).moveActivityToTop(this);
        if(mBackgroundView != null) {
        	mBackgroundView.resume();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The handler is emptied and set to null before unbinding, so a disconnect callback
        // arriving afterwards finds no handler and reBindBackendService does nothing.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        // unbindBackendService sets mIsRealDisconnect first, so onServiceDisconnected will not try
        // to rebind.
        unbindBackendService();
        unregisterReceiver(mMobileReceiver);
        ((AlvilinApplication) getApplication()).popActivity(this);
    }

    // 具体操作交由子类实现
    protected void onBindBackendService() {
    }

    protected void onUnbindBackendService() {
    }
    
    protected void onRebindBackendService() {
    }

    protected void onBindUpgradeService() {};
    
    protected void disconnectedUpgradeService() {};

    private ServiceConnection mBackendConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.verbose(TAG, "backend service disconnected");
            mBackendService = null;
            // mIsRealDisconnect is true only after unbindBackendService; any other disconnect
            // schedules an immediate bind check with delay 0.
            if(!mIsRealDisconnect) {
                reBindBackendService(0);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.verbose(TAG, "backend service connected");
        	mBackendService = IBackendService.Stub.asInterface(service);
        	// Runs before the subclass hook, on every connection including reconnections.
        	sendBootStartEvent();
            onBindBackendService();
        }
    };

    /**
     * On mobile data the dialog is created lazily and shown only if it is not already showing, no
     * activity has shown it since the last reset, and the context is neither NetworkActivity nor
     * SplashActivity; on any other network a showing dialog is dismissed. Example: a switch from
     * mobile to Wi-Fi dismisses it, and the switch back shows it again because the receiver reset
     * sHasNoticed.
     */
    public void checkNetworkType(Context context) {
        if (SystemUtil.isMobileNetwork(this)) {
            if (mMobileDialog == null) {
                mMobileDialog = new MobileDialog(this);
            }
            if (!mMobileDialog.isShowing() && !sHasNoticed && !(context instanceof NetworkActivity) && !(context instanceof SplashActivity)) {
                showMobileDialog();
                sHasNoticed = true;
            }
        } else {
            if (mMobileDialog != null && mMobileDialog.isShowing()) {
                mMobileDialog.dismiss();
            }
        }
    }

    private void initReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mMobileReceiver = new BroadcastReceiver() {
            // The first broadcast after registration is ignored, so only later connectivity
            // changes reset sHasNoticed and re-check the network.
            private boolean isFirst = true;

            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isFirst) {
                    sHasNoticed = false;
                    try {
						// Only the activity the application reports as top handles the change, so
						// stacked activities do not each show the dialog; a null top activity
						// throws here and is ignored.
						if (((AlvilinApplication) getApplication()).getTopActivity().equals(context)) {
						    checkNetworkType(context);
						}
					} catch (Exception e) {
						//有可能会为null
					}
                }
                isFirst = false;
            }
        };
        registerReceiver(mMobileReceiver, filter);
    }

    /**
     * Separates the initial bind from later retries.
     */
    private boolean mIsFirstTimeBindService = true;

    private void bindBackendService() {
        Intent serviceIntent = new Intent("doule.intent.action.MEDIATUBE.BACKENDSERVICE");
        serviceIntent.setPackage(this.getPackageName());
        // Only a successful bindService counts: the first one just clears the flag, and every
        // later one, coming from the retry handler, calls onRebindBackendService.
        if (bindService(serviceIntent, mBackendConnection, BIND_AUTO_CREATE)) {
            if (mIsFirstTimeBindService) {
                mIsFirstTimeBindService = false;
            } else {
                onRebindBackendService();
            }
        }
    }

    /**
     * Set by unbindBackendService and never reset, so disconnects after onDestroy do not rebind.
     */
    private boolean mIsRealDisconnect = false;

    private void unbindBackendService() {
        mIsRealDisconnect = true;
        onUnbindBackendService();
        unbindService(mBackendConnection);
    }
    
	private void reBindBackendService(int delay) {
		if(mHandler != null) {
			// Removing pending messages first keeps at most one bind check queued.
			mHandler.removeMessages(MSG_BIND_BACKEND);
			mHandler.sendEmptyMessageDelayed(MSG_BIND_BACKEND, delay);
		}
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_BIND_BACKEND:
				// A check that finds a connection stops the retry loop, because nothing is
				// rescheduled.
				if(mBackendService == null) {
					bindBackendService();
					reBindBackendService(3000);
				}
				break;
			}
		}
	};

    private void sendBootStartEvent() {
        try {
            // The boot event goes out at most once per instance and only when started with
            // auto_boot true. If postSessionEvent throws, the next connection tries again.
            if(!mSendBootEvent && mBackendService != null) {
                Intent intent = getIntent();
                boolean autoBoot = false;
                if(intent != null && intent.getBooleanExtra("auto_boot", false)) {
                    autoBoot = true;
                }
                if(autoBoot) {
                    Map<String, String> startMap = new HashMap<String, String>();
                    
                    // session_id and time_stamp come from two separate server-time reads, so they
                    // can differ slightly.
                    String sessionID = String.valueOf(SystemUtil.getServerTimeMillis());

                    startMap.put("session_id", sessionID);
                    startMap.put("session_type", "startup_set");
                    startMap.put("model", Build.MODEL);
                    // Copied from the launching intent and may be null.
                    startMap.put("boot_start_type", intent.getStringExtra("boot_start_type"));
                    startMap.put("device_id", AccountApi.getDeviceId(this));
                    startMap.put("time_stamp", String.valueOf(SystemUtil.getServerTimeMillis()));
                    
                    mBackendService.postSessionEvent(startMap);
                    
                    mSendBootEvent = true;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void showMobileDialog() {
        try {
            mMobileDialog.setDialogTitle(R.string.mobile_notice_title);
            mMobileDialog.setInfo(R.string.mobile_notice_info);
            mMobileDialog.setOkeyButtonTitle(R.string.mobile_notice_ok_button);
            mMobileDialog.setOkeyListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMobileDialog.dismiss();
                }
            });
            mMobileDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
