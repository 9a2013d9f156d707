/*
 * Picks and refreshes the app's online parameters from one of two sources, chosen by
 * AppSettings.getOnlineParamsType(): type 0 reads MobclickAgent online config and type 1 reads the
 * JSON file handled by ParamsStore. initOnlineParams and executeOnlineParams store the context,
 * start a HandlerThread with a WorkerHandler, and then run refreshParams. For type 1,
 * refreshParams schedules itself again through message 1. When config arrives or a ParamsStore
 * callback fires, a short-lived thread runs ParamsUpdateTask or BackendSyncTask. These reload
 * AppSettings and HttpSettings and push UmengConfig.getDefaultConfigMap() to the registered
 * IBackendService. The singleton's context, handler and backend fields are shared by all these
 * threads.
 */
package com.alvilin.onlineparams;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alvilin.backend.IBackendService;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.common.util.UmengConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;

import org.json.JSONObject;

public final class OnlineParamsManager {
	/**
	 * Created lazily by the synchronized getInstance, so the worker thread, context and backend
	 * live on one shared object.
	 */
	private static OnlineParamsManager instance = null;

	/**
	 * Both are created on the first initOnlineParams or executeOnlineParams call and then reused;
	 * refreshParams dereferences workerHandler, so one of those calls must come first.
	 */
	private HandlerThread workerThread = null;
	private Handler workerHandler = null;
	/**
	 * Set only by updateParamsToBackend and only while still null, so the first non-null service
	 * passed in stays registered.
	 */
	protected IBackendService backend = null;

	private final String tag = "OnlineParamsManager";
	/**
	 * Last non-null context handed to readLocalParams, initOnlineParams or executeOnlineParams;
	 * tasks and refreshParams read it later from other threads.
	 */
	private Context context = null;
	
	private OnlineParamsManager() {
		
	}
	
	public static synchronized OnlineParamsManager getInstance() {
		if (instance == null) {
			instance = new OnlineParamsManager();
		}
		return instance;
	}
	
	/**
	 * Loads parameters without starting the worker. For type 0 it requests a config update,
	 * registers a listener that runs ParamsUpdateTask on each arrival, and loads settings. For
	 * type 1 it parses the local file into ParamsStore's cache. A null context does nothing.
	 */
	public final void readLocalParams(final Context context) {
		if (context != null) {
			this.context = context;
			Log.d(tag, "readLocalParams~~~~~~~~~~~");
			if (AppSettings.getOnlineParamsType() == 0) {
				Log.d("AlvilinParams","initOnlineParams  Umeng~~~~~~~~~~~~~~~~");
				MobclickAgent.updateOnlineConfig(this.context);
				// 120 * 1000 = 120000 ms, a two-minute session continuation window.
				MobclickAgent.setSessionContinueMillis(120 * 1000);
				MobclickAgent.setOnlineConfigureListener(new UmengOnlineConfigureListener() {
					@Override
					public final void onDataReceived(JSONObject data) {
						Thread thread = new Thread(new ParamsUpdateTask());
						thread.start();
					}
				});
				try {
					AppSettings.loadSettings(this.context);
					HttpSettings.loadServerSettings(this.context);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}else if(AppSettings.getOnlineParamsType() == 1){				
				ParamsStore.loadParams(this.context);
			}			
		}
	}

	/**
	 * Reads from whichever source the current type selects; a null context, a type other than 0 or
	 * 1, or any exception returns def unchanged.
	 */
	public static int getIntParam(Context context, String key, int def) {
		int ret = def;
		if (context != null) {
			try {
				if(com.alvilin.common.config.AppSettings.getOnlineParamsType() == 0){
					ret = UmengConfig.getConfigInt(context, key, def);
				}else if(com.alvilin.common.config.AppSettings.getOnlineParamsType() == 1){
					ret = ParamsStore.getIntFromFile(context, key, def);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Same dispatch as getIntParam but for strings; with type 1 and the key absent from the file,
	 * def comes back.
	 */
	public static String getStringParam(Context context, String key, String def) {
		String ret = def;
		if (context != null) {
			try {
				if(AppSettings.getOnlineParamsType() == 0){
					ret = UmengConfig.getConfigString(context, key, def);
				}else if(AppSettings.getOnlineParamsType() == 1){
					ret = ParamsStore.getStringFromFile(context, key, def);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Runs on its own thread after online config arrives. Reloading settings first can change
	 * AppSettings.onlineParamsType. If it now reads 1, the task switches to the file source: it
	 * starts a download, reloads local settings and registers a callback. That callback either
	 * syncs the backend or falls back through refreshParams. Otherwise the default config map is
	 * pushed straight to the backend.
	 */
	private final class ParamsUpdateTask implements Runnable {

		@Override
		public void run() {
			try {
				AppSettings.loadSettings(context);
				HttpSettings.loadServerSettings(context);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			if(AppSettings.onlineParamsType == 1){
				Log.d("AlvilinParams","UpdateUmengRunable  updateAlvilinParams~~~~~~~~~~~~~~~~");
				ParamsStore.updateParamsInBackground(context);
				try {
					AppSettings.loadLocalSettings(context);
					HttpSettings.loadLocalSettings(context);
				} catch (Throwable e) {
					e.printStackTrace();
				}			
				// Replaces any earlier callback, since ParamsStore keeps only one.
				ParamsStore.setCallback(new ParamsStore.ParamsCallback() {
					@Override
					public void onParamsLoaded() {
						Thread thread = new Thread(new BackendSyncTask());
						thread.start();
					}

					@Override
					public void onParamsFailed() {
						refreshParams();
					}
				});				
			} else {
				try {
					if (backend != null) {
						backend.updateSettings(UmengConfig.getDefaultConfigMap());
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}			
		}
	}
	
	/**
	 * Started from onParamsLoaded; each step catches its own failure, so the backend push still
	 * runs if reloading local settings throws.
	 */
	final class BackendSyncTask implements Runnable {

		@Override
		public void run() {
			try {
				AppSettings.loadLocalSettings(context);
				HttpSettings.loadLocalSettings(context);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			try {
				if (backend != null) {
					backend.updateSettings(UmengConfig.getDefaultConfigMap());
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs refreshParams on the calling thread once the worker exists; executeOnlineParams does
	 * the same on a new thread.
	 */
	public final void initOnlineParams(Context ctx) {
		try {
			if (ctx != null) {
				Log.d(tag, "initOnlineParams~~~~~~~~~~~");
				this.context = ctx;
				if (workerThread == null) {
					workerThread = new HandlerThread("WorkerThread");
					workerThread.start();
				}

				if (workerHandler == null) {
					// Bound to the worker thread's looper, so delayed message 1 runs refreshParams
					// on that thread.
					workerHandler = new WorkerHandler(workerThread.getLooper());
				}
				refreshParams();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads online_params_type from the local file, keeping the current value if it is absent or
	 * not an int. Also takes the parameters URL from Umeng config. Type 0 registers the config
	 * listener, loads settings and cancels any pending periodic refresh. Type 1 loads the file,
	 * starts a download with a callback, and schedules message 1 to repeat the refresh after
	 * AppSettings.syncServerParamsTime ms. Either branch ends by updating the backend.
	 */
	final void refreshParams() {
		if (context != null) {
			AppSettings.onlineParamsType = ParamsStore.getIntFromFile(context, "online_params_type", AppSettings.onlineParamsType);
			HttpSettings.onlineParametersUrl = UmengConfig.getConfigString(context, "doule_online_parameters_url", HttpSettings.onlineParametersUrl);
			
			MobclickAgent.updateOnlineConfig(context);
			MobclickAgent.setSessionContinueMillis(120 * 1000);

			if (AppSettings.getOnlineParamsType() == 0) {
				Log.d("AlvilinParams","initOnlineParams  Umeng~~~~~~~~~~~~~~~~");
				MobclickAgent.setOnlineConfigureListener(new UmengOnlineConfigureListener() {
					@Override
					public final void onDataReceived(JSONObject data) {
						Thread thread = new Thread(new ParamsUpdateTask());
						thread.start();
					}
				});
				
				try {
					AppSettings.loadSettings(context);
					HttpSettings.loadServerSettings(context);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				workerHandler.removeMessages(1);
			} else if(AppSettings.getOnlineParamsType() == 1){
				Log.d("AlvilinParams","initOnlineParams  Alvilin~~~~~~~~~~~~~~~~");
				ParamsStore.loadParams(context);
				ParamsStore.updateParamsInBackground(context);
				ParamsStore.setCallback(new ParamsStore.ParamsCallback() {
					@Override
					public void onParamsLoaded() {
						Thread thread = new Thread(new BackendSyncTask());
						thread.start();
					}

					@Override
					public void onParamsFailed() {
						// ParamsStore sets the type to 0 before this callback fires, so this
						// refresh takes the Umeng branch.
						refreshParams();
					}
				});
				// Removing before sending stops repeated refreshes from stacking up several
				// pending messages.
				workerHandler.removeMessages(1);
				workerHandler.sendEmptyMessageDelayed(1, AppSettings.syncServerParamsTime);
			}
			try {
				if (backend != null) {
					backend.updateSettings(UmengConfig.getDefaultConfigMap());
				}
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
		}
	}
	
	public final void executeOnlineParams(Context ctx) {
		try {
			if (ctx != null) {
				Log.d(tag, "executeOnlineParams~~~~~~~~~~~");
				this.context = ctx;
				if (workerThread == null) {
					workerThread = new HandlerThread("WorkerThread");
					workerThread.start();
				}

				if (workerHandler == null) {
					workerHandler = new WorkerHandler(workerThread.getLooper());
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						refreshParams();						
					}
				}).start();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	private final class WorkerHandler extends Handler {

		public WorkerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Only message 1 is used, posted by refreshParams for the periodic refresh.
			switch (msg.what) {
			case 1:
				refreshParams();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Keeps the first non-null service it receives; later calls with a different service still
	 * trigger a push, but it goes to that first one.
	 */
	public final void updateParamsToBackend(IBackendService b) {
		if (backend == null && b != null) {
			backend = b;
		}
		Log.d(tag, "updateParams2Backend~~~~~~~~~~~");
		if (backend != null) {
			try {
				backend.updateSettings(UmengConfig.getDefaultConfigMap());
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
		}
	}
}
