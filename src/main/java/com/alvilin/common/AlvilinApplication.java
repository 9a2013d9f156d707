/*
 * Extends the per-process Launcher startup. It binds the backend and plugin services and keeps
 * their binders in static fields, so the static report methods can reach the backend from anywhere
 * in the process. When the backend connects, the binder is handed to SslToken and domainListener
 * is registered, so server domain changes flow into HttpSettings. Activities are tracked in a list
 * whose last element is the top. An exit broadcast finishes them all, unregisters the receiver and
 * kills the process. super.onCreate runs first because the process checks read processName, which
 * Launcher sets.
 */
package com.alvilin.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.alvilin.backend.IBackendService;
import com.alvilin.backend.ServerCallback;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.account.SslToken;
import com.alvilin.onlineparams.OnlineParamsManager;
import com.alvilin.plugincenter.misc.init.AbstractInitializer;
import com.alvilin.plugincenter.misc.init.InitializerFactory;
import com.alvilin.pluginservice.IPluginService;
import com.alvilin.pluginservice.PluginService;
import com.alvilin.upgrade.UpgradeService;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 当前进程中application的实例
 * */
public class AlvilinApplication extends Launcher
{
	/**
	 * Null until onServiceConnected and reset on disconnect; the report methods test it before
	 * each call.
	 */
	private static IBackendService backendService;
	private static IPluginService pluginService;

	/**
	 * Used as a stack: the last element is the top activity.
	 */
	private LinkedList<Activity> activityStack = new LinkedList<Activity>();

	private ServiceConnection backendConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Cleared so that later report calls log and return instead of calling a dead binder.
			AlvilinApplication.backendService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			try
			{
				// asInterface gives null for a null binder, hence the check before use.
				backendService = IBackendService.Stub.asInterface(binder);
				/*设置backendService给token类*/
				if (backendService != null) {
					SslToken.setBackendService(backendService);
					backendService.registerListCallback(domainListener);
				}

				LogUtil.info("AlvilinApplication", "binded  service >>>>>>> " + backendService);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	private ServiceConnection pluginConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			AlvilinApplication.pluginService = null;

			// To reconnect the remote service.
			AlvilinApplication.this.bindPluginService();
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			try
			{
				AlvilinApplication.pluginService = IPluginService.Stub.asInterface(binder);

				LogUtil.info("AlvilinApplication", "bound service >>>>>>> " + AlvilinApplication.pluginService);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Runs on a binder thread whenever the backend pushes new domains; both the api and epg
	 * domains are replaced together.
	 */
	private ServerCallback.Stub domainListener = new ServerCallback.Stub()
	{
		@Override
		public final void onServerEvent(String apiDomain, String epgDomain)
				throws RemoteException
		{
			LogUtil.launchVerbose("AlvilinApplication", "refresh server video domain : " + apiDomain + "  epgDomain: " + epgDomain);
			HttpSettings.updateServerDomain(apiDomain, epgDomain);
		}
	};
	
	private BroadcastReceiver exitReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Intents with any other action are ignored, as is a null intent.
			if (intent != null && "com.alvilin.ExitApplication".equals(intent.getAction()))
			{
				try
				{
					// If any step throws, the remaining steps are skipped and the exception is
					// only printed.
					finishAllActivities();
					unregisterReceiver(exitReceiver);
					SystemUtil.killProcess(AlvilinApplication.this);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	};

	public static void reportResult(String actionName, boolean result)
	{
		
		// Results reported before the backend binds, or after it disconnects, are dropped rather
		// than queued.
		LogUtil.info("AlvilinApplication", "successOrFailed key :" + actionName + "  result :" + result);
		if (backendService == null) {
			Log.v("AlvilinApplication", "service has not binded " + Launcher.processName);
			return;
		} else {
			try {
				backendService.updateServerList(actionName, result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void reportResultWithMessage(String actionName, boolean result, String message) {
		// Same early return as reportResult, but the message is forwarded and nothing is logged at
		// info level.
		if (backendService == null) {
			Log.v("AlvilinApplication", "service has not binded " + Launcher.processName);
			return;
		} else {
			try {
				backendService.updateServerListItem(actionName, result, message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate()
	{
		LogUtil.verbose("AlvilinApplication", "start boot application");
		super.onCreate();
		
		/*获取各插件在线参数*/
		if (isVideoApp()) {
			OnlineParamsManager.getInstance().initOnlineParams(this);
		}

		// Every process except the one named "doule.backend" listens for the exit broadcast. From
		// API 33 the receiver is registered as not exported, so only broadcasts from this app
		// reach it.
		if (!"doule.backend".equals(processName))
		{
			IntentFilter filter = new IntentFilter("com.alvilin.ExitApplication");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				registerReceiver(this.exitReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				registerReceiver(this.exitReceiver, filter);
			}
		}

		Intent intent = new Intent("doule.intent.action.MEDIATUBE.BACKENDSERVICE");
		// setPackage limits the implicit action to this app's own package.
		intent.setPackage(getPackageName());
		bindService(intent, this.backendConnection, Context.BIND_AUTO_CREATE);

		// The plugin service is started as well as bound, so it keeps running while no binding
		// exists.
		startService(new Intent(this, PluginService.class));
		bindPluginService();

		if (isVideoApp())
		{
			startService(new Intent(this, UpgradeService.class));
		}

		try
		{
			// Initialization runs off the main thread so onCreate does not wait for it. Catching
			// Throwable keeps an initializer failure from ending the thread with an uncaught
			// error.
			new Thread()
			{
				@Override
				public final void run()
				{
					try
					{
						AbstractInitializer ini = InitializerFactory.createInitializer(AlvilinApplication.this);
						if (ini != null)
						{
							ini.initialize(AlvilinApplication.this);
						}
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
				}
			}.start();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	private void bindPluginService()
	{
		Intent intent = new Intent(this, PluginService.class);
		bindService(intent, this.pluginConnection, Context.BIND_AUTO_CREATE);
	}

	public final void pushActivity(Activity activity)
	{
		// Null activities are ignored; duplicates are not checked, so the same activity can be
		// added twice.
		if ((activity != null) && (this.activityStack != null))
		{
			this.activityStack.addLast(activity);
			LogUtil.debug("AlvilinApplication", "Activity added to stack: " + activity);
		}
	}

	public final void popActivity(Activity activity)
	{
		// LinkedList.remove drops only the first occurrence.
		if ((activity != null) && (this.activityStack != null) && (this.activityStack.contains(activity)))
			this.activityStack.remove(activity);
	}

	public final Activity getTopActivity()
	{
		Activity topActivity = null;
		// Returns null when the stack is empty.
		if ((this.activityStack != null) && (this.activityStack.size() > 0))
			topActivity = this.activityStack.getLast();
		return topActivity;
	}

	public final void moveActivityToTop(Activity activity)
	{
		try
		{
			// An activity not yet in the stack is appended, also when the stack is empty.
			if ((activity != null) && (this.activityStack != null) && (this.activityStack.isEmpty() || !activity.equals(this.activityStack.getLast())))
			{
				// The remove is a no-op for an activity not in the list. For example, [A, B, C]
				// with A becomes [B, C, A], and [B, C] with D becomes [B, C, D].
				this.activityStack.remove(activity);
				this.activityStack.addLast(activity);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void finishAllActivities()
	{
		try
		{
			if (this.activityStack != null)
			{
				Iterator<Activity> iterator = this.activityStack.iterator();
				while (iterator.hasNext())
				{
					Activity activity = iterator.next();
					if (activity != null)
						activity.finish();
				}
				// The list is cleared once after the loop instead of removing entries during
				// iteration.
				this.activityStack.clear();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
