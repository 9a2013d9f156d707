/*
 * Abstract base for entry screens, adding double-press exit, upgrade prompts and network prompts
 * on top of AlvilinActivity. Intent extras decide whether back shows an exit prompt or exits at
 * once. The upgrade service is bound with the same retry scheme as the backend service; on
 * connection a callback is registered, and matching status reports update the About screen, notify
 * the backend if bound and, when flagged, show an upgrade dialog. A NetworkWatcher and the resume
 * check start NetworkActivity on non-Webox devices when the network is down and this app is in the
 * foreground. Subclasses supply getMainView as the anchor for the exit prompt.
 */
package com.alvilin.common.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.PopupWindow;

import com.doule.video.R;
import com.alvilin.backend.IBackendService;
import com.alvilin.common.NetworkWatcher;
import com.alvilin.common.AlvilinApplication;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.ToastPopup;
import com.alvilin.launcher.AboutUsActivity;
import com.alvilin.launcher.NetworkActivity;
import com.alvilin.launcher.widget.UpgradeDialog;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.upgrade.UpgradeCallback;
import com.alvilin.upgrade.UpgradeServiceInterface;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>入口页面，按返回键时第一次提示用户需要再按一次退出，第二次才真正退出。</p>
 * 入口页面{@link #mIsEntrance}
 */
public abstract class EntranceActivity extends AlvilinActivity implements NetworkWatcher.NetworkStateListener {

    private static final String TAG = "EntranceActivity";

    /**
     * Has the same value as the parent's bind code, but each class posts to its own private
     * handler, so the two never meet.
     */
    private static final int MSG_BIND_UPGRADE = 1;

    /**
     * 是否入口页面，入口页面按返回键时先提示再退出
     */
    protected boolean mIsEntrance = true;
    /**
     * 是否不提示直接退出
     */
    protected boolean mExitDirectly = false;

    /**
     * Set true in onDestroy; subclasses can read it.
     */
    protected boolean mActivityDestroyFlag = false;

    /**
     * Popup from the last exit prompt; whether it is still showing decides if the next back press
     * exits.
     */
    private PopupWindow mExitPromptView;

    private NetworkWatcher mNetworkWatcher;
    /**
     * While false, an unexpected disconnect of the upgrade service schedules an immediate bind
     * check.
     */
    private boolean mIsRealDisconnectUpgrade = false;
    private UpgradeDialog mUpgradeDialog;

	/**
	 * Static, so the id from the latest registerCallback is shared by all instances; -1 until a
	 * registration succeeds.
	 */
	private static int sBindId = -1;

    private ServiceConnection mUpgradeConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogUtil.verbose(TAG, "Upgrade service disconnected");
			// The subclass hook runs after the reference is cleared, so it sees a null
			// mUpgradeService.
			mUpgradeService = null;
			disconnectedUpgradeService();
			if(!mIsRealDisconnectUpgrade) {
				reBindUpgradeService(0);
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.verbose(TAG, "Upgrade service connected");
			mUpgradeService = UpgradeServiceInterface.Stub.asInterface(service);
			onBindUpgradeService();
			//向后台绑定回调函数，获取版本信息。
			if (mUpgradeService != null) {
				try {
					// The returned id is what onUpgradeStatus matches against requestId; if the
					// call throws, sBindId keeps its previous value.
					sBindId = mUpgradeService.registerCallback(mUpgradeCallback);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    };

	private UpgradeCallback.Stub mUpgradeCallback = new UpgradeCallback.Stub() {
		@Override
		public void onUpgradeStatus(final int requestId, final String version, final String updateLog, final boolean notify, final String md5) throws RemoteException {
			LogUtil.info(TAG, "bindId == "+sBindId+"  key == "+requestId);
			// Only callbacks whose requestId equals the id returned by registerCallback are handled.
			// While sBindId is still -1 (or any value of 0 or less), every status is ignored.
			if (sBindId > 0 && sBindId == requestId) {
				if(notify) {
					// The callback may arrive on a binder thread, so the dialog is posted to the
					// UI thread; notifyUpgrade below runs on the calling thread and regardless of
					// notify.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showUpgradeDialog(version, updateLog);
						}});
				}
				notifyUpgrade(version, updateLog, md5);
			}
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_BIND_UPGRADE:
				if(mUpgradeService == null) {
					bindUpgradeService();
					// Same loop as the backend binding: bind, then check again after 3 seconds
					// until connected.
					reBindUpgradeService(3000);
				}
				break;
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read early so mIsEntrance and mExitDirectly are set before the first resume
        // and back press.
        handlerIntent(getIntent());
        mNetworkWatcher = new NetworkWatcher(this, this);
        bindUpgradeService();
        mHandler.sendEmptyMessageDelayed(MSG_BIND_UPGRADE, 5000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Re-reads the exit settings from each new intent.
        handlerIntent(intent);
    }

    private void notifyUpgrade(String version, String updateLog, String md5) {
        try {
            Bundle data = new Bundle();
            // The About screen's info is updated whether or not the backend is bound; an exception
            // from sendNotification skips that update.
            data.putBoolean("state", true);
            if (mBackendService != null) {
                //发送升级通知消息。
                mBackendService.sendNotification("doule.intent.action.UPGRADE_NOTIFICATION", data);
            }
            //更新关于界面。
            AboutUsActivity.setUpgradeInfo(version, updateLog, md5);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * One dialog is reused and its text and listeners are reset on every call. The first listener
     * starts the upgrade and clears the backend's notification record. The second cancels the
     * upgrade (the service records the time, so the next prompt waits a week).
     */
    private void showUpgradeDialog(String version, String info) {
		try {
			if(mUpgradeDialog == null) {
				mUpgradeDialog = new UpgradeDialog(this);
			}
			mUpgradeDialog.setDialogTitle(getResources().getString(R.string.upgrade_has_new_version, version));
			mUpgradeDialog.setInfo(info);
			mUpgradeDialog.setOkeyButtonTitle(R.string.upgrade_now);
			mUpgradeDialog.setCancelButtonTitle(R.string.upgrade_a_week_late);
			mUpgradeDialog.setOkeyAndCancelListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (mUpgradeService != null) {
							mUpgradeService.startUpgrade();
						}
						mUpgradeDialog.dismiss();
						List<String> ls = new ArrayList<String>();
						ls.add("doule.intent.action.UPGRADE_NOTIFICATION");
						try {
							if (mBackendService != null) {
								// backend删除广播接收记录
								mBackendService.cancelNotifications(ls);
							}
							// 刷新关于界面
							AboutUsActivity.setHasNoticed(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}}, new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (mUpgradeService != null) {
								mUpgradeService.cancelUpgrade();
							}
							mUpgradeDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}});
			mUpgradeDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    //start the upgrade service.
    private static final String ACTION_UPLAUNCHER_SERVER = "doule.intent.action.MEDIATUBE.UPGRADESERVER";

	private void reBindUpgradeService(int delay) {
		if(mHandler != null) {
			// Keeps at most one bind check queued; does nothing once onDestroy has nulled
			// mHandler.
			mHandler.removeMessages(MSG_BIND_UPGRADE);
			mHandler.sendEmptyMessageDelayed(MSG_BIND_UPGRADE, delay);
		}
	}
	
	private void bindUpgradeService() {
		Intent service = new Intent(ACTION_UPLAUNCHER_SERVER);
		service.setPackage(this.getPackageName());
		// The result of bindService is ignored; the retry handler covers a bind that does not
		// connect.
		bindService(service, mUpgradeConnection, BIND_AUTO_CREATE);
	}

	/**
	 * The callback is unregistered before unbinding. The callback is unregistered only if the
	 * service connected; the binding is always released.
	 */
	private void unbindUpgradeService() {
		try {
			if(mUpgradeService != null) {
				mUpgradeService.unregisterCallback(mUpgradeCallback);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
			unbindService(mUpgradeConnection);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        ToastPopup.cancel();
        checkNetwork();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ToastPopup.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // super.onDestroy runs first, so the parent has already unbound the backend and cleared
        // its own handler.
        mActivityDestroyFlag = true;
        destroyUmeng();
        unbindUpgradeService();
        // Nulling the handler makes later reBindUpgradeService calls do nothing.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mNetworkWatcher.release();
        mNetworkWatcher = null;
    }

    /**
     * 入口页面先提示再退出，否则直接退出
     */
    @Override
    public void onBackPressed() {
        // Any exception, for example from getMainView or ToastPopup, still finishes all
        // activities.
        try {
            if (mExitDirectly) {
                // 快速退出
                ((AlvilinApplication) getApplication()).finishAllActivities();
            } else {
                // Example: the first back press on an entry screen shows the prompt and returns; a
                // second press while it is still visible falls through and finishes all
                // activities, while a press after it has disappeared prompts again. Non-entry
                // screens exit on the first press.
                if (mIsEntrance && (mExitPromptView == null || !mExitPromptView.isShowing())) {
                    mExitPromptView = ToastPopup.show(getMainView(), R.string.exit_prompt);
                    return;
                }
                mExitPromptView = null;
                ((AlvilinApplication) getApplication()).finishAllActivities();
            }
        } catch (Exception e) {
            ((AlvilinApplication) getApplication()).finishAllActivities();
        }
    }

    @Override
    public void onNetworkStateChanged(boolean connected) {
        if (!connected) {
            // A disconnect reported by the watcher passes false as the first-prompt extra, while
            // the resume check passes mIsEntrance.
            launchNetworkPrompt(false);
        }
    }

    public IBackendService getBackendService() {
    	return mBackendService;
    }

	protected void handlerIntent(Intent intent) {
        if (intent != null) {
            // Each extra defaults to the current field value, so an intent without it keeps the
            // earlier setting.
            mIsEntrance = intent.getBooleanExtra("intent.extra.is_entrance_actvitiy", mIsEntrance);
            mExitDirectly = intent.getBooleanExtra("intent.extra.exit_directly", mExitDirectly);
        }
    }

    private void checkNetwork() {
        // 网络不可用时弹出提示。
        if (!SystemUtil.isNetworkConnected(this)) {
            launchNetworkPrompt(mIsEntrance);
        }
    }
    
    private void launchNetworkPrompt(boolean promptEnabled) {
        // No prompt on Webox devices or when another app's activity is on top.
        if(!AbsMediaPlayer.isWeboxDevice()) {
            if(isRunningForeground()) {
                Intent intent = new Intent(this, NetworkActivity.class);
                intent.putExtra("intent.extra.first_network_prompt", promptEnabled);
                SystemUtil.startActivitySafely(this, intent);
            }
        }
    }

    private boolean isRunningForeground() {
        String packageName = getPackageName(this);
        String topActivityPackageName = getTopPackageName(this);
        LogUtil.info(TAG, "packageName=" + packageName + ",topActivityPackageName=" + topActivityPackageName);
        // A blank name on either side counts as background; startsWith also matches a top package
        // whose name merely begins with this one.
        if (!StringUtil.isBlank(packageName) && !StringUtil.isBlank(topActivityPackageName)
                && topActivityPackageName.startsWith(packageName)) {
            LogUtil.info(TAG, "---> isRunningForeGround");
            return true;
        }
        LogUtil.info(TAG, "---> isRunningBackGround");
        return false;
    }

    private String getTopPackageName(Context context) {
        String topActivityPackageName = "";
        if (context != null) {
            // 通过ActivityManager.getRunningTasks方法获得任务栈
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            if (mActivityManager != null) {
                // Only the top task is requested; a null anywhere along the chain leaves the
                // result as an empty string, which isRunningForeground treats as background.
                List<RunningTaskInfo> Tasks = mActivityManager.getRunningTasks(1);
                if (Tasks != null) {
                    // 取出任务栈的第一个Task即栈顶的Task
                    RunningTaskInfo mRunningTask = Tasks.get(0);
                    if (mRunningTask != null) {
                        // 取出Task的栈顶Activity
                        ComponentName mComponentName = mRunningTask.topActivity;
                        if (mComponentName != null) {
                            topActivityPackageName = mComponentName.getPackageName();
                        }
                    }
                }
            }
        }
        return topActivityPackageName;
    }

    private String getPackageName(Context context) {
        // Empty string for a null context, which isRunningForeground treats as background.
        return context != null ? context.getPackageName() : "";
    }

    private void destroyUmeng() {
        // Flushes pending analytics data when the entry screen is destroyed.
        MobclickAgent.flush(this);
    }

    /**
     * View that anchors the exit prompt popup on back press.
     */
    public abstract View getMainView();

}
