/*
 * Reacts to the boot-completed broadcast by starting the backend service, optionally waiting a
 * configured delay, then launching a screen chosen by the auto-boot setting. Setting 1 opens the
 * TV screen, preceded by the splash screen unless the device is a webbox. Setting 2 opens the
 * splash screen in video mode, and any other value launches nothing.
 */
package com.alvilin.livetv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvilin.backend.BackendService;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.launcher.SplashActivity;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.mediacenter.player.AbsMediaPlayer;

public class AutoStartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Any other broadcast action is ignored.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// The service is started before the delay and before the setting is read, so it starts
			// whatever the auto-boot value is.
			context.startService(new Intent(context, BackendService.class));
			int delayInterval = AppSettings.getAutoStartDelayInterval();
			// A zero or negative delay skips the sleep; otherwise the value is in milliseconds and
			// blocks the thread running onReceive.
			if (delayInterval > 0) {
				try {
					Thread.sleep(delayInterval);
				} catch (Exception e) {
					// Ignore
				}
			}
			if (LauncherSettings.getAutoBoot(context) == 1) {
				boolean isWebbox = AbsMediaPlayer.isWeboxDevice();
					if (!isWebbox) {
						Intent splashIntent = new Intent(context,
								SplashActivity.class);
						// The new-task flag is required because a receiver's context is not an
						// activity.
						splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						SystemUtil.startActivitySafely(context, splashIntent);
					}

					Intent tvIntent = new Intent(context, TvUiActivity.class);
					tvIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// True only when the splash screen was not started just above, so on webbox
					// devices the TV screen acts as the entrance.
					tvIntent.putExtra("intent.extra.is_entrance_actvitiy", isWebbox);
					// These extras tell the launched screen that it came from boot and which mode
					// it was started in.
					tvIntent.putExtra("auto_boot", true);
					tvIntent.putExtra("boot_start_type", "tv");
					SystemUtil.startActivitySafely(context, tvIntent);
			} else if (LauncherSettings.getAutoBoot(context) == 2) {
				Intent videoIntent = new Intent(context,
						SplashActivity.class);
				videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				videoIntent.putExtra("auto_boot", true);
				videoIntent.putExtra("boot_start_type", "video");
				SystemUtil.startActivitySafely(context, videoIntent);
			}
		}
	}
}
