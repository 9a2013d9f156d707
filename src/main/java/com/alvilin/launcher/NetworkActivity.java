/*
 * Shows a network-disconnected prompt and watches connectivity through NetworkWatcher, closing
 * itself 3 seconds after a connection is reported. The prompt text depends on the
 * first_network_prompt extra, and a repeat prompt also shows a loading text. On destruction it
 * releases the watcher and asks the top AlvilinActivity to recheck the network type.
 */
package com.alvilin.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.NetworkWatcher;
import com.alvilin.common.AlvilinApplication;
import com.alvilin.common.activity.AlvilinActivity;
import com.alvilin.common.widget.LoadText;

public class NetworkActivity extends AlvilinActivity implements NetworkWatcher.NetworkStateListener {
	private TextView mNetworkPrompt;
	private NetworkWatcher mNetworkWatcher;
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher_layout_network);
		mNetworkWatcher = new NetworkWatcher(this,this);
		initNetworkPromptInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mNetworkWatcher.release();
		Activity activity = ((AlvilinApplication)getApplication()).getTopActivity();
		if (activity != null && activity instanceof AlvilinActivity) {
			((AlvilinActivity) activity).checkNetworkType(activity);
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not finish this activity. It cancels any pending delayed close and broadcasts
		// the application exit action instead.
		mHandler.removeCallbacksAndMessages(null);
		sendBroadcast(new Intent("com.alvilin.ExitApplication"));
	}


	@Override
	public void onNetworkStateChanged(boolean connected) {
		if (connected) {
			// onBackPressed cancels this delayed finish.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 3 * 1000);
		}
	}

	private void initNetworkPromptInfo() {
		mNetworkPrompt = (TextView) findViewById(R.id.network_status);
		boolean isFirst = this.getIntent().getBooleanExtra("intent.extra.first_network_prompt",false);
		if (isFirst) {
			mNetworkPrompt.setText(R.string.network_disconnect_1);
		} else {
			mNetworkPrompt.setText(R.string.network_disconnect_2);
			LoadText load = (LoadText) findViewById(R.id.load_text_view);
			load.show();
		}
	}
}
