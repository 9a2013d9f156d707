/*
 * Base class for local push notifications built from a Bookmark. show() is the single entry point.
 * It checks that the subclass type is non-zero and asks shouldNotify, then builds the notification
 * with the subclass's getContent text and attaches the intent from createIntent. createIntent adds
 * the subclass's buildExtras bundle to that intent. createBundle and createMap give subclasses the
 * same set of session fields in two forms, with a sessionId fixed at construction so both forms
 * share it.
 */
package com.alvilin.common.notification.pushMessage;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.doule.video.R;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.api.impl.types.Category;
import com.alvilin.common.cache.CategoryCache;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.livevideo.PlayLoadActivity;

import java.util.HashMap;

public abstract class PushMessage {
	
	/**
	 * The type constants double as notification ids, and show() rejects zero, so each subclass
	 * needs its own non-zero value.
	 */
	public static final int PUSH_MESSAGE_TYPE_CHASE_DRAMA = 0x01;
	public static final int PUSH_MESSAGE_TYPE_GUESS_LIKE = 0x05;
	
	protected static final String MESSAGE_TYPE = "message_type";
	
	protected Context context;
	protected final Bookmark bookmark;
	
	protected NotificationManager notificationManager;
	protected NotificationCompat.Builder builder;
	
	/**
	 * Fixed at construction, so every bundle and map built from this message carries the same
	 * session_id. The time_stamp field, by contrast, reads the clock again on each call.
	 */
	protected String sessionId;
	
	/**
	 * Rejects a null context or bookmark up front, because every later method dereferences both.
	 */
	public PushMessage(Context context, Bookmark bookmark) throws IllegalArgumentException {
		if (context == null || bookmark == null) {
			throw new IllegalArgumentException();
		}
		this.context = context;
		this.bookmark = bookmark;
		sessionId = this.bookmark.programId+SystemUtil.getServerTimeMillis();
		notificationManager = (NotificationManager)
				this.context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	protected boolean shouldNotify() {
		return true;
	}
	
	/**
	 * Returns false without building anything when shouldNotify refuses, and true once notify has
	 * been called. A zero type throws before the gate runs.
	 */
	public final boolean show() throws RuntimeException {
		if (PushMessage.this.getType() == 0) {
			throw new RuntimeException("push msg Type is not set correctly");
		}
		if (!shouldNotify()) {
			return false;
		}
		builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.default_user_icon)
		.setContentTitle(context.getResources().getString(R.string.app_name))
		.setContentText(getContent()).setDefaults(Notification.DEFAULT_ALL)
		.setAutoCancel(true);
		Intent targetIntent = createIntent();
		// Uses request code 0 with FLAG_CANCEL_CURRENT, so an earlier matching pending intent is
		// cancelled and the newest message's extras are the ones delivered.
		PendingIntent pIntent = PendingIntent.getActivity(
				context, 0,
				targetIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(pIntent);
		// getType() is used as the notification id, so a newer notification
		// replaces the previous one of the same push message type
		notificationManager.notify(getType(), builder.getNotification());
		return true;
	}
	
	protected abstract int getType();
	
	protected abstract String getContent();
	
	/**
	 * Prefers the detail intent from SystemUtil. Either branch marks the intent as triggered by a
	 * push and appends buildExtras, so the subclass fields reach the opened screen.
	 */
	protected Intent createIntent() {
		Intent intent = SystemUtil.buildDetailIntent(context, bookmark.categoryId, bookmark.programId, bookmark.imageUrl,
				bookmark.title, null);
		// Fallback when no detail intent is built: it opens PlayLoadActivity directly with the
		// program and category ids, and adds the favourite flag only when the category is cached.
		if (intent == null) {
			intent = new Intent(context, PlayLoadActivity.class);
			intent.putExtra("intent.extra.PROGRAM_ID", bookmark.programId);
			intent.putExtra("intent.extra.CATEGORY_ID", bookmark.categoryId);
			intent.putExtra("intent.extra.is_show_fav", 0);
			intent.putExtra("intent.extra.triggered_by_push_msg_notify", true);
			Category info = CategoryCache.getInstance().get(context, bookmark.categoryId);
			if (info != null) {
				intent.putExtra("intent.extra.is_fav", info.isFav);
			}
			Bundle extras = buildExtras();
			intent.putExtras(extras);
		} else {
			intent.putExtra("intent.extra.triggered_by_push_msg_notify", true);
			intent.putExtra("created_type", 3);
			Bundle extras = buildExtras();
			intent.putExtras(extras);
		}
		return intent;
	}
	
	/**
	 * add extra message info into bundle
	 */
	protected abstract Bundle buildExtras();
	
	/**
	 * Holds the same keys and values as createMap. if_arrive is set to 1 and if_click and if_play
	 * to 0 when the message is created, so a change to one method should be mirrored in the other.
	 */
	public final Bundle createBundle() {
		Bundle bundle = new Bundle();
		//message session (program id + time stamp)
		bundle.putString("session_id", sessionId);
		bundle.putString("device_id",
				AccountApi.getDeviceId(context));
		bundle.putString("session_type", "message");
		bundle.putInt("if_arrive", 1);
		bundle.putInt("if_click", 0);
		bundle.putInt("if_play", 0);
		bundle.putLong("time_stamp",
				SystemUtil.getServerTimeMillis());
		return bundle;
	}
	
	public abstract HashMap<String, Object> toMap();
	
	public final HashMap<String, Object> createMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		//message session (program id + time stamp)
		map.put("session_id", sessionId);
		map.put("device_id", AccountApi.getDeviceId(context));
		map.put("session_type", "message");
		map.put("if_arrive", 1);
		map.put("if_click", 0);
		map.put("if_play", 0);
		map.put("time_stamp", SystemUtil.getServerTimeMillis());
		return map;
	}
}
