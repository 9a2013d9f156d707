package com.alvilin.common.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.doule.video.R;
import com.alvilin.common.api.VideoHttpApi;
import com.alvilin.common.api.impl.types.Category;
import com.alvilin.common.api.impl.types.ItemList;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.launcher.model.nf.NFHistoryInfo;
import com.alvilin.launcher.model.nf.NFInfo;
import com.alvilin.launcher.model.nf.NFTvInfo;
import com.alvilin.launcher.model.nf.NFVodInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dispatches notifications to registered listeners and sends the related
 * broadcasts.
 */
public final class NotificationDispatcher {

	private static final String TAG = "NotificationDispatcher";

	/**
	 * Keyed by action. Each list holds a given listener at most once, and the same list is
	 * iterated in place during dispatch.
	 */
	private static final Map<String, List<NotificationListener>> listeners = new HashMap<String, List<NotificationListener>>();

	/**
	 * The last NFInfo list sent per action. setNotificationInfos expects one of the three actions
	 * seeded below, since it uses the looked-up list without a null check.
	 */
	private static final HashMap<String, ArrayList<NFInfo>> stickyInfos;

	/**
	 * The last bundle dispatched per action, replayed to listeners that register later.
	 */
	private static final HashMap<String, Bundle> stickyBundles;

	static {
		stickyInfos = new HashMap<String, ArrayList<NFInfo>>();
		stickyBundles = new HashMap<String, Bundle>();
		stickyInfos.put("doule.intent.action.NF_INFO_TV", new ArrayList<NFInfo>());
		stickyInfos.put("doule.intent.action.NF_INFO_VOD",
				new ArrayList<NFInfo>());
		stickyInfos.put("doule.intent.action.NF_INFO_HISTORY",
				new ArrayList<NFInfo>());
	}

	/**
	 * Adds a specific listener into the indicated notification.
	 * 
	 * @param action
	 *            the name of the defined notification. The caller MUST make
	 *            sure to obtain the name of the notification!!!
	 * @param l
	 *            a valid listener
	 */
	public static final void addListener(String action, NotificationListener l) {

		if (action == null || l == null) {
			return;
		}

		// The stored bundle is replayed before registration, so a late listener first sees the
		// current state. This happens even when the listener is already registered.
		if (stickyBundles.containsKey(action)) {
			l.onNotify(action, stickyBundles.get(action));
		}

		List<NotificationListener> entry = listeners.get(action);
		if (entry == null) {

			entry = new ArrayList<NotificationListener>(2);
			listeners.put(action, entry);
			entry.add(l);

		} else {

			// Duplicate registrations are ignored, so one dispatch calls each listener once.
			if (!entry.contains(l)) {
				entry.add(l);
			}
		}
	}

	/**
	 * Removes a specific listener from the indicated notification.
	 */
	public static final void removeListener(String action, NotificationListener l) {
		List<NotificationListener> entry = listeners.get(action);
		if (entry != null) {
			entry.remove(l);
		}
	}

	/**
	 * Send specific action to the listeners indicated by the < action > name.
	 */
	public static void dispatch(String action, Bundle info) {
		// Listeners, including later registrants, always receive a non-null Bundle.
		if (null == info) {
			info = new Bundle();
		}
		// The bundle is stored before notifying, so it becomes the sticky value even if a listener
		// throws. The same instance is shared with every listener.
		stickyBundles.put(action, info);
		notifyListeners(action, info);
	}

	private static void notifyListeners(String action, Bundle info) {
		List<NotificationListener> entry = listeners.get(action);
		if (entry != null) {
			// Listeners must not add or remove listeners for this action from onNotify, because
			// this list is being iterated.
			for (NotificationListener l : entry) {
				LogUtil.verbose(TAG, "notify object: " + l + ", action: "
						+ action);
				l.onNotify(action, info);
			}
		}
	}

	/**
	 * Broadcast a predefined service from server .
	 */
	public final static void broadcastFromServer(Context context, String action, Bundle info) {
		if (action != null) {
			LogUtil.verbose(TAG, "&&&&&&&&&&&&& broadcastFromServer: " + action);
			Intent intent = new Intent(action);
			if (info == null) {
				info = new Bundle();
			}
			// The caller's bundle is modified. The state flag is set both inside "custom" and on
			// the intent, with true here and false in broadcastFromClient.
			info.putBoolean("state", true);
			intent.putExtra("custom", info);
			intent.putExtra("state", true);
			// Sticky, so receivers registered later still get the last server intent. Client
			// broadcasts are not sticky.
			context.sendStickyBroadcast(intent);
		}
	}
	
	/**
	 * Broadcast a predefined system action sent by the client application.
	 */
	public final static void broadcastFromClient(Context context, String action) {
		if (action != null) {
			LogUtil.verbose(TAG, "&&&&&&&&&&&&& broadcastFromClient: " + action);
			Intent intent = new Intent(action);
			Bundle info = new Bundle();
			info.putBoolean("state", false);
			intent.putExtra("custom", info);
			intent.putExtra("state", false);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Display the update status of TV.
	 * 
	 * @param count
	 *            the update count to display
	 * @return if success, return <code>true</code>; otherwise, return false
	 */
	public static boolean updateTvNotification(Context context, int count) {
		boolean ret = false;
		try {
			// Below 10, the TV info is cleared instead of shown.
			if (count < 10) {
				ret = setNotificationInfos(context,
						"doule.intent.action.NF_INFO_TV", null);
			} else {
				// Rounds down to tens below 100 and to hundreds otherwise; for example, 57 gives
				// 50 and 348 gives 300.
				int tenTime = (count < 100) ? (count / 10 * 10)
						: (count / 100 * 100);
				ArrayList<NFInfo> nfInfos = new ArrayList<NFInfo>(1);
				nfInfos.add(new NFTvInfo(context
						.getString(R.string.notify_info_tv_title), context
						.getString(R.string.notify_info_tv_description,
								tenTime)));
				Collections.sort(nfInfos);
				ret = setNotificationInfos(context,
						"doule.intent.action.NF_INFO_TV", nfInfos);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Display the update status of VOD.
	 * 
	 * @return if success, return <code>true</code>; otherwise, return false
	 */
	public static boolean updateVodNotification(Context context) {
		boolean ret = false;
		ItemList<Category> list = null;
		try {
			list = VideoHttpApi.getInstance().getCategories();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A failed request or an empty category list leaves the stored VOD info untouched and
		// returns false.
		if ((list != null) && (list.size() > 0)) {
			int size = list.size();
			int countOfCategoryUpdate = 0;
			for (int i = 0; i < size; i++) {
				countOfCategoryUpdate += list.get(i).updateCount;
			}
			ArrayList<NFInfo> nfInfos = new ArrayList<NFInfo>(size);
			nfInfos.add(new NFVodInfo(context
					.getString(R.string.notify_info_vod_title), context
					.getString(R.string.notify_info_vod_description, countOfCategoryUpdate)));
			Collections.sort(nfInfos);
			ret = setNotificationInfos(context, "doule.intent.action.NF_INFO_VOD",
					nfInfos);
		}
		return ret;
	}

	/**
	 * Display the update status of ViewHistory.
	 * 
	 * @return if success, return <code>true</code>; otherwise, return false
	 */
	public static boolean updateHistoryNotification(Context context, Bookmark bookmark) {
		boolean ret = false;
		// A bookmark without a title clears the history info.
		if ((bookmark != null) && !StringUtil.isBlank(bookmark.title)) {
			ArrayList<NFInfo> nfInfos = new ArrayList<NFInfo>(1);
			nfInfos.add(new NFHistoryInfo(context
					.getString(R.string.notify_info_history_title), context
					.getString(R.string.notify_info_history_description,
							bookmark.title)));
			Collections.sort(nfInfos);
			ret = setNotificationInfos(context,
					"doule.intent.action.NF_INFO_HISTORY", nfInfos);
		} else {
			ret = setNotificationInfos(context,
					"doule.intent.action.NF_INFO_HISTORY", null);
		}
		return ret;
	}

	private static boolean setNotificationInfos(Context context, String action, ArrayList<NFInfo> infos) {
		ArrayList<NFInfo> data = stickyInfos.get(action);
		// Nothing is sent when nothing is stored and infos is null. Otherwise the stored copy is
		// replaced, and a broadcast goes out only when the contents differ.
		if (!data.isEmpty() || infos != null) {
			if (!data.equals(infos)) {
				data.clear();
				if (infos != null) {
					data.addAll(infos);
				}
				Intent intent = new Intent(action);
				// Sends the caller's list rather than the stored copy; when clearing, the extra is
				// null.
				intent.putParcelableArrayListExtra(
						"doule.intent.extra.NF_INFO", infos);
				context.sendStickyBroadcast(intent);
			}
		}
		// Always true, even when no broadcast was sent.
		return true;
	}

}
