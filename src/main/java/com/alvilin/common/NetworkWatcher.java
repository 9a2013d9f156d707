/*
 * Binds an Activity to the backend service and relays connectivity changes to a listener on the UI
 * thread until release. The constructor stores the activity and listener and binds.
 * onServiceConnected then registers networkCallback, unless release has already set destroyed. The
 * callback arrives on a binder thread and is posted with runOnUiThread. release sets destroyed,
 * unregisters, unbinds and clears the references, and it needs the activity that is still set from
 * the constructor.
 */
package com.alvilin.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.alvilin.backend.IBackendService;
import com.alvilin.backend.SystemCallback;

public final class NetworkWatcher
{
	/**
	 * The outer checks skip posting once released. The listener is checked again inside the
	 * Runnable because release can clear it between the post and the run.
	 */
	private SystemCallback.Stub networkCallback = new SystemCallback.Stub()
	{
		@Override
		public final void onStateChanged(final boolean isConnected) throws RemoteException
		{
			final Activity activity = NetworkWatcher.this.activity;
			if ((!NetworkWatcher.this.destroyed) && (activity != null) && (NetworkWatcher.this.listener != null))
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public final void run()
					{
						if (NetworkWatcher.this.listener != null)
							NetworkWatcher.this.listener.onNetworkStateChanged(isConnected);
					}
				});
		}
	};

	public interface NetworkStateListener
	{
		public abstract void onNetworkStateChanged(boolean isConnected);
	}

	private Activity activity;
	private ServiceConnection backendConnection;
	private IBackendService backendService;
	private boolean destroyed = false;
	private NetworkWatcher.NetworkStateListener listener;

	public NetworkWatcher(Activity activity, NetworkStateListener listener)
	{
		this.backendConnection = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				NetworkWatcher.this.backendService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				NetworkWatcher.this.backendService = IBackendService.Stub.asInterface(binder);
				// A connection that arrives after release finds destroyed set and registers
				// nothing.
				if ((!NetworkWatcher.this.destroyed) && (NetworkWatcher.this.backendService != null))
				{
					try
					{
						NetworkWatcher.this.backendService.registerStateCallback(NetworkWatcher.this.networkCallback);
						return;
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
				}
			}
		};
		this.activity = activity;
		this.listener = listener;
		Intent intent;
		try
		{
			intent = new Intent("doule.intent.action.MEDIATUBE.BACKENDSERVICE");
			intent.setPackage(this.activity.getPackageName());
			this.activity.bindService(intent, this.backendConnection, Context.BIND_AUTO_CREATE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public final void release()
	{
		this.destroyed = true;
		if (this.backendService != null)
		{
			try
			{
				this.backendService.unregisterStateCallback(this.networkCallback);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		// Unbinding uses the activity before it is cleared on the next line.
		this.activity.unbindService(this.backendConnection);
		this.activity = null;
		this.listener = null;
		this.backendService = null;
	}
}
