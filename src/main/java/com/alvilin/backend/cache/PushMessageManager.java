/*
 * Keeps one native push connection open while any callback is registered and hands incoming push
 * messages to those callbacks. Public calls only post messages to a Handler on a dedicated
 * HandlerThread, and MessageHandler does the connecting, sending, heartbeats, disconnecting and
 * reconnecting there. A separate ReceiveThread blocks on the native receive call while the shared
 * volatile connection handle is non-zero. It routes acknowledgements back to the handler and
 * routes data to one named callback or to all of them. Sent messages of type 2 wait in
 * pendingMessages and are rechecked on a growing delay until acknowledged or out of retries, and
 * handler must exist before callbacks register or messages are sent.
 */
package com.alvilin.backend.cache;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alvilin.backend.BaseManager;
import com.alvilin.backend.PushMessageCallback;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.notification.pushMessage.PushMessageNative;

import java.util.HashMap;

import org.json.JSONObject;

@SuppressWarnings("unused")
public final class PushMessageManager extends BaseManager {
	/**
	 * Lazily created singleton; the Context from the first getInstance call is kept and later
	 * contexts are ignored.
	 */
	private static PushMessageManager instance;
	private static final String TAG = "PushMessageManager";
	/**
	 * Codes run consecutively from 1 to 9; getMessageName maps each one back to its name for
	 * logging.
	 */
	private static final int MSG_INIT_CONNECTION = 1;
	private static final int MSG_SEND_MESSAGE_TO_SERVER = MSG_INIT_CONNECTION + 1;
	private static final int MSG_SEND_ONLINE_HEART_BEAT = MSG_SEND_MESSAGE_TO_SERVER + 1;
	private static final int MSG_DISCONNECT = MSG_SEND_ONLINE_HEART_BEAT + 1;
	private static final int MSG_ON_DISCONNECTED = MSG_DISCONNECT + 1;
	private static final int MSG_RECONNECT = MSG_ON_DISCONNECTED + 1;
	private static final int MSG_SINGLE_NOTIFY_CONNECTED = MSG_RECONNECT + 1;
	private static final int MSG_CHECK_WAIT_SERVER_RESPONSE = MSG_SINGLE_NOTIFY_CONNECTED + 1;
	private static final int MSG_GET_SERVER_RESPONSE = MSG_CHECK_WAIT_SERVER_RESPONSE + 1;
	private ReceiveThread receiveThread;
	/**
	 * Native handle where 0 means not connected; volatile because the worker thread writes it
	 * while callers and the receive thread read it.
	 */
	private volatile long connection = 0L;
	private Handler handler;
	private Context context;

	private final class ReceiveThread extends Thread {
		@Override
		public final void run() {
			LogUtil.debug(TAG, "run receive message thread");
			// The handle is only checked between receives, so the loop ends after disconnect
			// handling sets it to 0.
			while (PushMessageManager.this.connection != 0L) {
				String msg = PushMessageNative.recvMessage(PushMessageManager.this.connection);
				LogUtil.debug(TAG, "listen thread received msg:" + msg);

				try {
					JSONObject json = new JSONObject(msg);
					// A non-zero errcode ends this thread; a message without errcode throws, is
					// caught below, and the loop goes on.
					int errcode = json.getInt("errcode");
					if (errcode != 0) {
						LogUtil.warn(TAG, "disconnect as received error code:" + errcode);
						handler.sendMessage(handler.obtainMessage(MSG_ON_DISCONNECTED));
						// stop listening; the handler decides whether to reconnect
						return;
					} else {
						long msgid = Long.parseLong(json.getString("msgid"));
						// Type 1 means the server acknowledged one of our sends; the id goes to
						// the worker thread, which keeps pendingMessages confined to that thread.
						if (json.has("type") && Byte.parseByte(json.optString("type")) == 1) {
							// server acknowledgement of a message we sent
							handler.sendMessage(handler.obtainMessage(MSG_GET_SERVER_RESPONSE, msgid));
							// Skips the success log below; acknowledgements are not dispatched to
							// callbacks.
							continue;
						} else {
							// Every non-acknowledgement message is acknowledged to the server with
							// type 1 before dispatch, so the reply goes out even if dispatch
							// fails.
							PushMessageNative.replyMessage(connection, "received", msgid, (byte) 1);
							
							// optString gives an empty string when receiver_id is absent; a blank
							// or unknown id makes the data go to every registered callback, each
							// call isolated by its own try.
							String receiverId = json.optString("receiver_id");
							PushMessageCallback target = getCallback(receiverId);
							if (StringUtil.isBlank(receiverId) || target == null) {
								String data = json.getString("data");
								for (PushMessageCallback cb : snapshotCallbacks()) {
									try {
										cb.onMessage(data);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} else {
								// An exception from the targeted callback is not isolated; it
								// reaches the outer catch, is logged as an illegal message, and
								// the loop continues.
								target.onMessage(json.getString("data"));
							}
						}
					}
				} catch (Exception e) {
					LogUtil.error(TAG, "this message is illegal");
					e.printStackTrace();
				}

				LogUtil.debug(TAG, "process message succeed");
			}
		}
	}

	private PushMessageManager(Context context) {
		this.context = context;
	}

	public static synchronized PushMessageManager getInstance(Context context) {
		if (instance == null) {
			instance = new PushMessageManager(context);
		}
		return instance;
	}

	/**
	 * Static map of id to callback, guarded by its own monitor because caller threads, the receive
	 * thread and the worker thread all use it.
	 */
	private static final HashMap<String, PushMessageCallback> callbacks = new HashMap<String, PushMessageCallback>();

	private static PushMessageCallback getCallback(String id) {
		synchronized (callbacks) {
			return callbacks.get(id);
		}
	}

	/**
	 * Copies the values under the lock so callbacks run without holding it and may register or
	 * unregister while being called.
	 */
	private static PushMessageCallback[] snapshotCallbacks() {
		synchronized (callbacks) {
			return callbacks.values().toArray(new PushMessageCallback[callbacks.size()]);
		}
	}

	private static boolean hasCallbacks() {
		synchronized (callbacks) {
			return !callbacks.isEmpty();
		}
	}

	/**
	 * Returns false for a null callback, a blank id or an id already in use; the first
	 * registration for an id is kept.
	 */
	public final boolean registerCallback(String id, PushMessageCallback cb) {
		synchronized (callbacks) {
			if (cb == null || StringUtil.isBlank(id) || callbacks.containsKey(id)) {
				LogUtil.error(TAG, "cb=" + cb + ". key=" + id);
				return false;
			}
			LogUtil.debug(TAG, "Push message manager get register callback:" + cb);
			callbacks.put(id, cb);
		}

		// Only the first registration while disconnected starts a connection, and the hasMessages
		// check keeps a second registration from queueing another one. Once connected, only the new
		// callback is told it is connected, on the worker thread.
		if (connection == 0L) {
			if (!handler.hasMessages(MSG_INIT_CONNECTION)) {
				handler.sendMessage(handler.obtainMessage(MSG_INIT_CONNECTION));
			}
		} else {
			handler.sendMessage(handler.obtainMessage(MSG_SINGLE_NOTIFY_CONNECTED, cb));
		}

		return true;
	}

	/**
	 * Removing the last callback posts MSG_DISCONNECT; an unknown id changes nothing and returns
	 * false.
	 */
	public final boolean unregisterCallback(String id) {
		synchronized (callbacks) {
			if (callbacks.containsKey(id)) {
				LogUtil.debug(TAG, "unRegisterReceiver:" + id);
				callbacks.remove(id);
				if (callbacks.size() == 0) {
					handler.sendMessage(handler.obtainMessage(MSG_DISCONNECT));
				}
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Pre-incremented on the worker thread before each send, so the first id used is 2.
	 */
	private static long next_message_id = 1L;

	/**
	 * The connection is checked only at call time; obtainMessage(what, obj) leaves arg1 at 0, so
	 * these sends are type 0 and never tracked for a reply.
	 */
	public final boolean sendMessage(String msg) throws Exception {
		if (StringUtil.isBlank(msg)) {
			throw new IllegalArgumentException();
		}
		if (connection == 0L) {
			throw new Exception("connection is not established");
		}

		return handler.sendMessage(handler.obtainMessage(MSG_SEND_MESSAGE_TO_SERVER, msg));
	}

	/**
	 * Wraps data in JSON with receiver_id under the key shown; arg1 of 2 marks the send as type 2,
	 * which the worker tracks until the server acknowledges it.
	 */
	public final boolean sendMessageTo(String receiver_id, String data) throws Exception {
		if (StringUtil.isBlank(receiver_id) || StringUtil.isBlank(data)) {
			throw new IllegalArgumentException();
		}
		if (connection == 0L) {
			throw new Exception("connection is not established");
		}

		JSONObject json = new JSONObject();
		json.put("sender_id", receiver_id);
		json.put("data", data);
		LogUtil.debug(TAG, "would send msg:" + json);

		Message msg = handler.obtainMessage(MSG_SEND_MESSAGE_TO_SERVER, 2, 0, json.toString());
		return handler.sendMessage(msg);
	}
    @Override    public final void start() {
		super.start();
		LogUtil.debug(TAG, "created!");
	}

	@Override
	public final void stop() {
		super.stop();
	}

	@Override
	protected final void createHandlers() {
		if (handler == null) {
			// Created at most once; its looper drives MessageHandler, so every handled message
			// runs on this thread.
			HandlerThread mWorkerThread = new HandlerThread("Push_Message_Thread");
			mWorkerThread.start();
			handler = new MessageHandler(mWorkerThread.getLooper());
		}
	}

	@Override
	protected final void releaseHandlers() {
		if (handler != null) {
			// Dropping every queued message also cancels scheduled heartbeats, reconnects and
			// reply checks.
			handler.removeCallbacksAndMessages(null);
			Looper looper = handler.getLooper();
			// The main looper must never be quit. Only the worker looper created in createHandlers is
			// stopped.
			if (looper != Looper.getMainLooper()) {
				looper.quit();
			}
		}
	}

	@Override
	protected final Handler getHandler() {
		if (handler == null) {
			createHandlers();
		}
		return handler;
	}

	@Override
	protected final String getTag() {
		return TAG;
	}

	@Override
	protected final String getMessageName(int what) {
		String s = null;
		switch (what) {
		case MSG_INIT_CONNECTION:
			s = "MSG_INIT_CONNECTION";
			break;
		case MSG_SEND_MESSAGE_TO_SERVER:
			s = "MSG_SEND_MESSAGE_TO_SERVER";
			break;
		case MSG_SEND_ONLINE_HEART_BEAT:
			s = "MSG_SEND_ONLINE_HEART_BEAT";
			break;
		case MSG_DISCONNECT:
			s = "MSG_DISCONNECT";
			break;
		case MSG_ON_DISCONNECTED:
			s = "MSG_ON_DISCONNECTED";
			break;
		case MSG_RECONNECT:
			s = "MSG_RECONNECT";
			break;
		case MSG_SINGLE_NOTIFY_CONNECTED:
			s = "MSG_SINGLE_NOTIFY_CONNECTED";
			break;
		case MSG_CHECK_WAIT_SERVER_RESPONSE:
			s = "MSG_CHECK_WAIT_SERVER_RESPONSE";
			break;
		case MSG_GET_SERVER_RESPONSE:
			s = "MSG_GET_SERVER_RESPONSE";
			break;
		}
		return s;
	}

	/**
	 * Network state is checked first, so this returns false when the network is down even if a
	 * handle exists. On success every callback gets onConnected, a new receive thread starts and
	 * the heartbeat begins; on failure every callback gets onPushMessage(0, "").
	 */
	private boolean connect() {
		if (!SystemUtil.isNetworkConnected(context)) {
			LogUtil.error(TAG, "network connection is down");
			return false;
		}

		if (connection != 0L) {
			return true;
		}

		try {
			connection = PushMessageNative.connect(AccountApi.getDeviceId(context));
		} catch (Exception e) {
			LogUtil.error(TAG, "init socket failed");
			// An exception from the native connect is treated the same as a returned 0 handle.
			connection = 0L;
		}

		if (connection == 0L) {
			for (PushMessageCallback cb : snapshotCallbacks()) {
				try {
					cb.onPushMessage(0, "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return false;
		}

		for (PushMessageCallback cb : snapshotCallbacks()) {
			try {
				cb.onConnected();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			receiveThread = null;
			receiveThread = new ReceiveThread();
			receiveThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The heartbeat repeats every 30 s while sends succeed. A failed send reports a disconnect,
		// which frees the socket.
		scheduleMessage(MSG_SEND_ONLINE_HEART_BEAT, 30000);

		return true;
	}

	/**
	 * Holds the sent payload, its send type and how many reply checks have been scheduled for it.
	 */
	public final class PendingMessage {
		String key;
		int retryCount;
		byte type;

		private PendingMessage(String k, byte t) {
			this.key = k;
			this.retryCount = 0;
			this.type = t;
		}
	}

	/**
	 * Keyed by message id; used only from the worker thread.
	 */
	private final HashMap<Long, PendingMessage> pendingMessages = new HashMap<Long, PendingMessage>();

	/**
	 * Reads the settings JSON on each call and returns first_retry_time *
	 * retry_increase^retryCount, or 0 to stop. With 5000, 2 and a maximum of 3, counts 0, 1, 2 and
	 * 3 give 5000, 10000, 20000 and 0. A non-positive setting or a parse error also gives 0.
	 */
	private static long computeRetryDelay(int retryCount) {
		long delay = 0;

		try {
			JSONObject json = new JSONObject(AppSettings.pushMsgSendTryTimeJson);
			long first_retry_time = json.getLong("first_retry_time");
			int retry_increase = json.getInt("retry_increase");
			int max_retry_count = json.getInt("max_retry_count");			
			if (first_retry_time <= 0 || retry_increase <= 0 || max_retry_count <= 0 || retryCount >= max_retry_count) {
				return delay;
			}

			delay = first_retry_time;
			for (int i = 0; i < retryCount; i++) {
				delay *= retry_increase;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return delay;
	}

    /**
     * The post-increment uses count 0 for the first check. Each check that fires calls this again
     * with a higher count; an acknowledgement removes the entry, so the next check finds nothing
     * and the chain ends.
     */
    private void scheduleReplyCheck(Long messageId) {
        if(pendingMessages.containsKey(messageId)) {
            PendingMessage pm = pendingMessages.get(messageId);
            if (pm != null) {
                    // Try query messageId response from server
                    long delay = computeRetryDelay(pm.retryCount++);
                    LogUtil.debug(TAG, "check msg reply delay time:" + delay);
                    if (delay <= 0) {
                            pendingMessages.remove(messageId);
                    } else {
                            handler.sendMessageDelayed(handler.obtainMessage(MSG_CHECK_WAIT_SERVER_RESPONSE, messageId), delay);
                    }
            }
		}
    }
    /**
	 * 检测网络状态，及连接状态
	 */
	private final class MessageHandler extends BaseManager.BackendHandler {
		public MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_INIT_CONNECTION:
				// Drops duplicate init requests already queued, such as one from a second
				// registration.
				removeMessages(MSG_INIT_CONNECTION);
				if (!connect()) {
					// A failed connect is retried through MSG_RECONNECT after 30 s.
					sendMessageDelayed(obtainMessage(MSG_RECONNECT),
							30000L);
				}
				break;
			case MSG_SEND_MESSAGE_TO_SERVER: {
				String data = (String) msg.obj;
				byte type = (byte) msg.arg1;
				if (!StringUtil.isBlank(data)) {
					long id = ++next_message_id;
					PushMessageNative.replyMessage(connection, data, id, type);
                    switch (type) {
                    // Only type 2 sends are tracked for acknowledgement; other types are sent and
                    // forgotten.
                    case 2:							
                        PendingMessage item = new PendingMessage(data, type);
                        pendingMessages.put(id, item);
                        scheduleReplyCheck(id);
                        break;
                    default:
                            break;
                    }
				}
			}
				break;
			case MSG_SEND_ONLINE_HEART_BEAT:
				// A heartbeat still queued after a disconnect does nothing and ends the chain.
				if (connection == 0L) {
					break;
				}

				int ret = PushMessageNative.sendHeartBeat(connection);
				if (ret != 0) {
					LogUtil.error(TAG, "send heart beat failed:" + ret);
					sendMessage(obtainMessage(MSG_ON_DISCONNECTED));
				} else {
					scheduleMessage(MSG_SEND_ONLINE_HEART_BEAT, 30000);
				}
				break;
			case MSG_DISCONNECT:
				// Frees the socket without notifying callbacks or scheduling a reconnect, and
				// drops all pending reply tracking.
				if (connection != 0L) {
					removeMessages(MSG_SEND_ONLINE_HEART_BEAT);
					PushMessageNative.free(connection);
					connection = 0L;
					pendingMessages.clear();
				}
				break;
			case MSG_ON_DISCONNECTED:
				if (connection != 0L) {
					// The handle is zeroed before it is freed so the receive loop sees 0 at its
					// next check.
					long closed = connection;
					connection = 0L;
					receiveThread = null;
					LogUtil.error(TAG, "free socket ret:" + PushMessageNative.free(closed));

					removeMessages(MSG_SEND_ONLINE_HEART_BEAT);
					// Drops a second disconnect notice, for example when both the receive thread
					// and a failed heartbeat report the same drop.
					removeMessages(MSG_ON_DISCONNECTED);
					for (PushMessageCallback cb : snapshotCallbacks()) {
						try {
							cb.onDisconnected();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// A reconnect is scheduled only if some callback is still registered.
					if (PushMessageManager.hasCallbacks()) {
						sendMessageDelayed(obtainMessage(MSG_RECONNECT),
								30000L);
					}
				}
				break;
			case MSG_RECONNECT:
				removeMessages(MSG_RECONNECT);
				// Conditions are checked again because state may have changed during the 30 s
				// wait; a failed connect reschedules, so retries repeat every 30 s.
				if (PushMessageManager.hasCallbacks() && connection == 0L && !connect()) {
					sendMessageDelayed(obtainMessage(MSG_RECONNECT),
							30000L);
				}
				break;
			case MSG_SINGLE_NOTIFY_CONNECTED:
				// Tells only the newly registered callback that a connection already exists.
				if (msg.obj != null && msg.obj instanceof PushMessageCallback) {
					try {
						((PushMessageCallback) msg.obj).onConnected();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
                            break;
			case MSG_CHECK_WAIT_SERVER_RESPONSE:
                            LogUtil.debug(TAG, "wait server reply msg:" + msg.obj);
                            if (msg.obj != null) {
                                scheduleReplyCheck((Long)msg.obj);
                            }
                            break;
			case MSG_GET_SERVER_RESPONSE:
                            LogUtil.debug(TAG, "get server reply msg:" + msg.obj);
                            if (msg.obj != null) {
                                // The server acknowledged this id, so later reply checks for it
                                // find no entry and stop.
                                pendingMessages.remove((Long)msg.obj);
                            }
                            break;
			default:
				break;
			}
		}
	}

}
