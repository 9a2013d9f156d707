/*
 * Runs live TV channel and category work on one background handler thread and reports the results
 * to registered screen callbacks. Public methods post numbered messages through postMessage, and
 * ChannelHandler dispatches each one to a ChannelDbManager queue operation, a ChannelUpdater
 * network request or a delivery to the callbacks. The updater and the database report back through
 * the listener methods, which re-post category loads or schedule a full channel reload (message
 * 8). The handler must exist before anything is posted, because postMessage uses the field
 * directly. start and stop pair the broadcast receiver with the release of recovery and updater
 * work.
 */
package com.alvilin.backend.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alvilin.api.ChannelApi;
import com.alvilin.backend.BackendService;
import com.alvilin.backend.BaseManager;
import com.alvilin.backend.CallbackList;
import com.alvilin.backend.TvChannelCallback;
import com.alvilin.backend.channel.ChannelDbManager;
import com.alvilin.backend.channel.ChannelUpdater;
import com.alvilin.backend.channel.CloudChannelRecovery;
import com.alvilin.common.Launcher;
import com.alvilin.common.api.ConfigApi;
import com.alvilin.common.entity.livetv.Channel;
import com.alvilin.common.entity.livetv.ChannelCategory;
import com.alvilin.common.entity.livetv.ChannelRequest;
import com.alvilin.common.entity.livetv.ChannelUrl;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.launcher.util.LauncherSettings;

import java.util.List;

/**
 * Acts as the listener for the updater's category, channel-load and online events and for database
 * request completion, so all of these flow back into this manager's message queue.
 */
public final class TvChannelManager extends BaseManager implements ChannelDbManager.ChannelRequestCallback,
		ChannelUpdater.OnlineChannelListener, ChannelUpdater.ChannelLoadListener, ChannelUpdater.CategoryLoadListener {
	private Handler handler;
	private final CallbackList callbacks = new CallbackList();
	private BroadcastReceiver receiver;
	private BackendService service;
	private ChannelDbManager delegate;
	private CloudChannelRecovery recovery;
	private ChannelUpdater updater;
	// Set when no usable last-used channel could be delivered to the callbacks
	private boolean lastChannelMissing = false;

	/**
	 * Wires every updater listener to this manager, while database category events go straight to
	 * the recovery helper instead.
	 */
	public TvChannelManager(BackendService serv, CloudStoreManager store) {
		this.service = serv;
		this.recovery = new CloudChannelRecovery(serv, store);
		this.delegate = ChannelDbManager.getInstance(this.service);
		this.updater = new ChannelUpdater(this.service);
		updater.setCategoryListener(this);
		updater.setLoadListener(this);
		updater.setOnlineListener(this);
		delegate.setCategoryListener(recovery);
	}

	@Override
	public final void start() {
		super.start();
		// The receiver runs on the handler thread because that handler is passed at registration;
		// its three calls only post messages 2, 12 and 5.
		this.receiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				if ("intent.action.tv.DELETE_CUSTOM_CHANNEL".equals(intent.getAction())) {
					TvChannelManager.this.deleteCategory();
					TvChannelManager.this.deleteAllCustomChannels();
					TvChannelManager.this.deleteAllCustomChannelUrls();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("intent.action.tv.DELETE_CUSTOM_CHANNEL");
		// Only senders holding Launcher.BROADCAST_PERMISSION can trigger the custom-data wipe.
		service.registerReceiver(receiver, filter, Launcher.BROADCAST_PERMISSION, handler);
	}

	public final void registerCallback(TvChannelCallback callback) {
		syncRegionInfo();
		// A region sync is posted even for a duplicate callback, but only a first registration
		// posts the invalid-channel cleanup (10 and 11) and a load of category type 0.
		if (!callbacks.contains(callback) && callbacks.register(callback)) {
			postMessage(10, null, 0);
			postMessage(11, null, 0);
			requestCategory(0);
			return;
		}
		Log.v("TvChannelManager", "tv channel callback already exist");
	}

	public final void unregisterCallback(TvChannelCallback callback) {
		callbacks.unregister(callback);
	}

	/** Whether a live TV screen is open: it holds a callback while it lives. */
	public final boolean isTvShown() {
		return !callbacks.isEmpty();
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the service context on
	 * the handler thread.
	 */
	public final void restartTvActivity() {
		postMessage(19, new Intent("doule.intent.action.LIVE_TV").setPackage(service.getPackageName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
	}

	@Override
	protected final void createHandlers() {
		// Creates the thread and handler only once; later calls leave the existing handler in
		// place.
		if (handler == null) {
			HandlerThread thread = new HandlerThread("TvChannelManagerThread");
			thread.start();
			this.handler = new ChannelHandler(thread.getLooper());
			return;
		}
	}

	@Override
	protected final void releaseHandlers() {
		// Drops all pending messages first; the looper is quit only when it is not the main
		// looper.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			Looper looper = handler.getLooper();
			if (looper != Looper.getMainLooper()) {
				looper.quit();
				return;
			}
		}
	}

	@Override
	protected final Handler getHandler() {
		if (handler == null) {
			this.createHandlers();
		}

		return handler;
	}

	@Override
	protected final String getTag() {
		return "TvChannelManager";
	}

	@Override
	protected final String getMessageName(int action) {
		// Names used for logging; each number matches a case in ChannelHandler, and anything else
		// maps to MSG_UNKNOW.
		String name;
		switch (action) {
		case 1:
			name = "ACTION_LOAD_CATEGORY";
			break;
		case 2:
			name = "ACTION_DELETE_CATEGORY";
			break;
		case 3:
			name = "ACTION_INSERT_CHANNEL_URL";
			break;
		case 4:
			name = "ACTION_UPDATE_CHANNEL_URL";
			break;
		case 5:
			name = "ACTION_DELETE_ALL_CUSTOM_CHANNEL_URLS";
			break;
		case 6:
			name = "ACTION_DELETE_ALL_CHANNEL_URLS";
			break;
		case 7:
			name = "ACTION_LOAD_LAST_USED_CHANNEL";
			break;
		case 8:
			name = "ACTION_LOAD_ALL_CHANNELS";
			break;
		case 9:
			name = "ACTION_UPDATE_CHANNEL";
			break;
		case 10:
			name = "ACTION_DELETE_DISABLE_CHANNEL";
			break;
		case 11:
			name = "ACTION_DELETE_USELESS_CHANNEL";
			break;
		case 12:
			name = "ACTION_DELETE_ALL_CUSTOM_CHANNELS";
			break;
		case 13:
			name = "ACTION_DELETE_FAVORITE_CHANNEL";
			break;
		case 14:
			name = "ACTION_DELETE_COMMON_USE_CHANNEL";
			break;
		case 15:
			name = "ACTION_SYNC_REMOTE_CHANNEL_CATEGORY";
			break;
		case 16:
			name = "ACTION_SYNC_REMOTE_CHANNELS";
			break;
		case 17:
			name = "ACTION_SYNC_LOCAL_CUSTOM_CHANNELS";
			break;
		case 18:
			name = "ACTION_SYNC_REGION_INFO";
			break;
		case 19:
			name = "ACTION_RESTART_TV_ACTIVITY";
			break;
		default:
			name = "MSG_UNKNOW";
		}

		return name;
	}

	@Override
	public final void onCategoryLoaded(int type) {
		requestCategory(type);
	}

	@Override
	public final void onChannelsLoaded() {
		scheduleMessage(8, 0);
	}

	@Override
	public final void onOnlineChannelsChanged(int index) {
		try {
			for (IInterface callback : this.callbacks.getCallbacks()) {
				((TvChannelCallback) callback).onOnlineChannelsChanged(index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public final void onChannelRequestDone(ChannelRequest request) {
		// A null request is ignored; any other request triggers a reload, and one with id 5 also
		// stores its name as the custom channel sequence setting.
		if (request != null) {
			if (request.id == 5) {
				SystemUtil.putSystemSetting(this.service, "doule_custom_channel_sequence", request.name);
			}

			scheduleMessage(8, 0);
		}
	}

	@Override
	public final void stop() {
		// The null check lets stop run more than once without unregistering twice.
		if (this.receiver != null) {
			service.unregisterReceiver(this.receiver);
			this.receiver = null;
		}
		this.recovery.release();
		this.updater.cancelRequests();
		super.stop();
	}

	public final void initLoader() {
		this.recovery.start(this.delegate);
	}

	public final void requestCategory(int type) {
		Log.v("TvChannelManager", "get channel category");
		postMessage(1, null, type);
	}

	public final void deleteCategory() {
		postMessage(2, null, 1);
	}

	public final void insertChannelUrl(ChannelUrl url) {
		postMessage(3, url, 0);
	}

	public final void updateChannelUrl(ChannelUrl url) {
		postMessage(4, url, 0);
	}

	public final void deleteAllCustomChannelUrls() {
		this.postMessage(5, null, 0);
	}

	public final void deleteAllChannelUrls() {
		this.postMessage(6, null, 0);
	}

	/**
	 * Runs synchronously on the caller's thread and returns null without a lookup when the URL
	 * table is empty.
	 */
	public final ChannelUrl getChannelUrl(String key) {
		ChannelUrl url = null;

		Log.v("TvChannelManager", "get channel url from database");
		if (!delegate.isUrlTableEmpty()) {
			url = delegate.findUrl(key);
		}

		return url;
	}

	public final void requestLastUsedChannel(String key) {
		Log.v("TvChannelManager", "get last used channel");
		postMessage(7, key, 0);
	}

	public final void requestAllChannels() {
		Log.v("TvChannelManager", "get all channels");
		postMessage(8, null, 0);
	}

	public final void updateChannel(Channel channel) {
		postMessage(9, channel, 0);
	}

	public final void deleteAllCustomChannels() {
		Log.v("TvChannelManager", "delete all custom channels");
		// Message 12 carries a request with id -1 and this manager as its callback argument; the
		// handler ignores a message whose object is null.
		postMessage(12, new ChannelRequest(-1, null, null, this), 0);
	}

	public final void deleteFavoriteChannels() {
		postMessage(13, null, 0);
	}

	public final void deleteCommonUseChannels() {
		postMessage(14, null, 0);
	}

	/**
	 * These counts query the database directly on the caller's thread, bypassing the message
	 * queue.
	 */
	public final int countFavoriteChannels() {
		return delegate.countFavorites();
	}

	public final int countCommonUseChannels() {
		return delegate.countCommonChannels();
	}

	public final int countChannels() {
		return delegate.countChannels();
	}

	public final void syncRemoteCategories(int type) {
		postMessage(15, null, type);
	}

	public final void syncRemoteChannels(int type) {
		postMessage(16, null, type);
	}

	public final void syncLocalCustomChannels(int type) {
		postMessage(17, null, type);
	}

	public final void syncRegionInfo() {
		postMessage(18, null, 0);
	}

	private void postMessage(int what, Object obj, int arg) {
		// Except for inserts and updates (3, 4, 9), a new message replaces any pending one with
		// the same number, even if its argument differs. Example: requestCategory(0) and then
		// requestCategory(2) before the first is handled leaves only type 2 to run.
		if (what != 3 && what != 4 && what != 9) {
			handler.removeMessages(what);
		}
		Message msg = SystemUtil.obtainMessage(what, obj, arg);
		handler.sendMessage(msg);
	}

	/**
	 * Processes one message at a time on the manager's thread, so the cases never run concurrently
	 * with each other.
	 */
	final class ChannelHandler extends BackendHandler {
		public ChannelHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// Channel lists are delivered to callbacks in chunks of at most this size
				int chunkSize = 1000;

				switch (msg.what) {
				case 1: {
					Log.v("TvChannelManager", "start handle ACTION_LOAD_CATEGORY");
					List<ChannelCategory> categories;
					// An empty category table for this type resets the three sequence settings to
					// empty and falls back to the bundled local categories; a null list reaches no
					// callback.
					if (delegate.isCategoryEmpty(msg.arg1)) {
						SystemUtil.putSystemSetting(service, "doule_default_channel_sequence", "");
						SystemUtil.putSystemSetting(service, "doule_custom_channel_sequence", "");
						SystemUtil.putSystemSetting(service, "doule_custom_category_sequence", "");
						categories = ChannelApi.loadLocalCategories(service);
					} else {
						categories = delegate.getCategories(msg.arg1);
					}

					if (categories != null) {
						for (IInterface callback : callbacks.getCallbacks()) {
							((TvChannelCallback) callback).onCategoriesChanged(categories);
						}
					}

					Log.v("TvChannelManager", "end handle ACTION_LOAD_CATEGORY");
					break;
				}
				case 2: {
					delegate.queueCategoriesClear(msg.arg1);
					break;
				}
				case 3: {
					delegate.queueUrlSave(((ChannelUrl) msg.obj));
					break;
				}
				case 4: {
					delegate.queueUrlUpdate(((ChannelUrl) msg.obj));
					break;
				}
				case 5: {
					delegate.queueCustomUrlDelete();
					break;
				}
				case 6: {
					delegate.queueUrlDeleteAll();
					break;
				}
				case 7: {
					Log.v("TvChannelManager", "start handle ACTION_LOAD_LAST_USED_CHANNEL");
					// Fallback order: the stored channel if it is present and enabled, then
					// default(true), then the region's province, then default(false). A channel
					// found through default(true) or the province is saved as the last channel id;
					// default(false) is not saved.
					Channel channel = delegate.findChannel(((String) msg.obj));
					if (ChannelApi.isChannelEmpty(channel) || !channel.enabled) {
						channel = delegate.getDefaultChannel(true);
						if (ChannelApi.isChannelEmpty(channel)) {
							channel = delegate.findChannelByProvince(ConfigApi.getRegion(service));
						} else {
							LauncherSettings.setLastChannelId(service, channel.channelId);
						}

						if (ChannelApi.isChannelEmpty(channel)) {
							channel = delegate.getDefaultChannel(false);
						} else {
							LauncherSettings.setLastChannelId(service, channel.channelId);
						}
					}

					// When nothing is found, the flag lets the next message 8 pick a channel from
					// the local file instead.
					if (!ChannelApi.isChannelEmpty(channel)) {
						for (IInterface callback : callbacks.getCallbacks()) {
							((TvChannelCallback) callback).onChannelChanged(channel);
						}

						lastChannelMissing = false;
					} else {
						Log.v("TvChannelManager", "last used channel is null");
						lastChannelMissing = true;
					}

					Log.v("TvChannelManager", "end handle ACTION_LOAD_LAST_USED_CHANNEL");
					break;
				}
				case 8: {
					Log.v("TvChannelManager", "handle ACTION_LOAD_ALL_CHANNELS");
					List<Channel> customChannels;
					List<Channel> channels;
					// On an empty table, channels come from the local file and are queued for
					// saving as request id 0, and no separate custom list is delivered.
					if (delegate.isChannelTableEmpty()) {
						Log.v("TvChannelManager", "channel database is empty, load channels from local file");
						channels = ChannelApi.loadLogoChannels(service);
						if (lastChannelMissing) {
							Channel lastChannel = null;

							// Picks the file channel whose id matches the stored last id,
							// otherwise the first one. Example: ids [a, b, c] with stored "b"
							// gives b; a stored "z" or a blank id gives a.
							int index = 0;
							String lastChannelId = LauncherSettings.getLastChannelId(service);
							if (channels != null && !channels.isEmpty()) {
								if (!StringUtil.isBlank(lastChannelId)) {

									while (true) {
										if (index >= channels.size()) {
											break;
										}
										Channel candidate = channels.get(index);
										if ((candidate) != null && (StringUtil.isEqual(lastChannelId, candidate.channelId))) {
											lastChannel = candidate;
											break;
										}
										++index;
									}

									if (lastChannel == null) {
										lastChannel = channels.get(0);
									}
								} else {
									lastChannel = channels.get(0);
								}
							}

							if (lastChannel != null) {
								for (IInterface callback : callbacks.getCallbacks()) {
									((TvChannelCallback) callback).onChannelChanged(lastChannel);
								}

								lastChannelMissing = false;
							}
						}

						ChannelRequest request = new ChannelRequest(0, null, channels, null);
						delegate.queueChannelRequest(request);
						customChannels = null;
					} else {
						// With a filled table, the regular and custom channels come from two
						// separate queries and are delivered one after the other.
						channels = delegate.loadChannelsBelow1000();
						customChannels = delegate.loadCustomChannels();
					}

					// Each list goes to each callback in sublist views of up to chunkSize with the
					// flag false. Example: 2500 channels gives [0,1000), [1000,2000) and
					// [2000,2500). A final call with null and true marks the end.
					for (IInterface callbackItem : callbacks.getCallbacks()) {
						TvChannelCallback callback = (TvChannelCallback) callbackItem;
						if (channels != null && channels.size() > 0) {
							try {
								if (channels.size() <= chunkSize) {
									callback.onChannelsChanged(channels, false);
								} else {
									for (int start = 0; start < channels.size(); start += chunkSize) {
										callback.onChannelsChanged(channels.subList(start, Math.min(start + chunkSize, channels.size())), false);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

						if (customChannels != null && customChannels.size() > 0) {
							try {
								if (customChannels.size() <= chunkSize) {
									callback.onChannelsChanged(customChannels, false);
								} else {
									for (int start = 0; start < customChannels.size(); start += chunkSize) {
										callback.onChannelsChanged(customChannels.subList(start, Math.min(start + chunkSize, customChannels.size())), false);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						callback.onChannelsChanged(null, true);
					}

					// Runs after every full load, whether the channels came from the file or from
					// the database.
					recovery.scheduleInitialRecovery(delegate);
					Log.v("TvChannelManager", "finish handle ACTION_LOAD_ALL_CHANNELS");
					break;
				}
				case 9: {
					delegate.queueChannelSave(((Channel) msg.obj));
					break;
				}
				// Both numbers run the same cleanup; as separate numbers, one does not replace the
				// other in postMessage.
				case 10:
				case 11: {
					delegate.queueInvalidChannelDelete();
					break;
				}
				case 12: {
					if (msg.obj != null) {
						Log.v("TvChannelManager", "handle ACTION_DELETE_ALL_CUSTOM_CHANNELS");
						delegate.queueReset(((ChannelRequest) msg.obj));
					}
					break;
				}
				case 13: {
					delegate.queueFavoritesClear();
					break;
				}
				case 14: {
					delegate.queueUsageReset();
					break;
				}
				// The updater cases only start requests; results return through this manager's
				// listener methods.
				case 15: {
					updater.requestCategoryList(msg.arg1);
					break;
				}
				case 16: {
					updater.requestChannelList(msg.arg1);
					break;
				}
				case 17: {
					updater.syncCustomChannels();
					break;
				}
				case 18: {
					updater.queryRegion();
					break;
				}
				// This is the last case, so a break is not needed.
				case 19: {
					SystemUtil.startActivitySafely(service, ((Intent) msg.obj));
				}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

}
