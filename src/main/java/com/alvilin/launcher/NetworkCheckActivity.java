/*
 * Runs a network diagnostic screen. On creation it inflates the layout, builds a NetworkChecker
 * and a NetworkWatcher, and starts a check in both the main view and the checker. The checker
 * reports router, internet, service and speed results, as well as disconnects, through the
 * CheckListener callbacks. Each callback logs the value and passes it to the matching
 * NetworkCheckMainView method on the UI thread. When the watcher reports that the connection is
 * back, the running check is cancelled and a fresh one is started. Both helpers are released in
 * onDestroy.
 */
package com.alvilin.launcher;

import android.app.Activity;
import android.os.Bundle;

import com.doule.video.R;
import com.alvilin.common.NetworkWatcher;
import com.alvilin.common.util.LogUtil;
import com.alvilin.datacenter.statistic.OnStateChangeCallback;
import com.alvilin.launcher.util.NetworkChecker;
import com.alvilin.launcher.widget.NetworkCheckMainView;

import java.util.Map;

public class NetworkCheckActivity extends Activity implements
        NetworkWatcher.NetworkStateListener, OnStateChangeCallback, NetworkChecker.CheckListener {

    private static final String TAG = "NetworkCheck";

    private NetworkCheckMainView mMainView;
    private NetworkChecker mCheckManager;
    private NetworkWatcher mNetworkWatcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // create() must run first, because startNetworkCheck uses the view and the checker that it
        // assigns.
        create();
        startNetworkCheck();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        mCheckManager.release();
        mNetworkWatcher.release();
    }
    
    private void create() {
        setContentView(R.layout.network_check_layout);
        
        mMainView = (NetworkCheckMainView)findViewById(R.id.network_check_main_view);
        mCheckManager = new NetworkChecker(this);
        mNetworkWatcher = new NetworkWatcher(this, this);
    }
    
    private void startNetworkCheck() {
        mMainView.startNetworkCheck();
        // The activity is passed as the CheckListener, so results come back to the on...Finish
        // methods below.
        mCheckManager.startCheck(NetworkCheckActivity.this);
    }
    
    /**
     * Resets the view before cancelling the checker; its only caller restarts the check straight
     * afterwards.
     */
    private void stopNetworkCheck() {
        mMainView.stopNetworkCheck();
        mCheckManager.cancel();
    }

    @Override
    public void onRouterCheckFinish(final int responseCode) {
        LogUtil.info(TAG, "@@@@@@@@@ router check finished. responseCode -- " + responseCode);
        
        // The view is only touched on the UI thread, so the result is posted there rather than
        // applied on the calling thread; responseCode is final so the Runnable can capture it.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mMainView.routerCheckFinished(responseCode);
            }
        });
    }

    @Override
    public void onInternetCheckFinish(final int responseCode) {
        LogUtil.info(TAG, "@@@@@@@@@ internet check finished. responseCode -- " + responseCode);
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mMainView.internetCheckFinished(responseCode);
            }
        });
    }

    @Override
    public void onAlvilinServicesCheckFinish(final int responseCode) {
        LogUtil.info(TAG, "@@@@@@@@@ alvilin services check finished. responseCode -- " + responseCode);
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mMainView.alvilinServicesCheckFinished(responseCode);
            }
        });
    }

    @Override
    public void onNetworkDisconnect() {
        LogUtil.info(TAG, "@@@@@@@@@ network disconnect.");
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mMainView.networkDisconnect();
            }
        });
    }
    
    @Override
    public void onTestNetworkSpeedFinish(final double speed) {
        LogUtil.info(TAG, "@@@@@@@@@ get network speed -- " + speed);

        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mMainView.networkSpeedCheckFinished(speed);
            }
        });
    }

    @Override
    public void onNetworkStateChanged(boolean isConnected) {
        LogUtil.info(TAG, "@@@@@@@@@ network state change -- " + isConnected);
        // A lost connection does nothing here; only a reconnect cancels the check in progress and
        // starts the whole check again from the beginning.
        if (isConnected) {
            stopNetworkCheck();
            startNetworkCheck();
        }
    }

    @Override
    public void onStateChange(Map<String, Object> map) {
        
    }


}
