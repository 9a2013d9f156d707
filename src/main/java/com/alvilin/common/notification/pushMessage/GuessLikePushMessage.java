/*
 * Builds the guess-you-like push message from the bookmark's title, gated by a shouldNotify check
 * that reads and updates state in PushMessageHandler. The gate suppresses the message until a day
 * later than the first resume. Once guess-like messages are blocked, it also requires a minimum
 * number of whole days since the recorded date. Each message that passes while blocked saves the
 * current server time as the new record date. The intent carries an extra flag, and the extras and
 * toMap carry the base session fields plus a message_type string.
 */
package com.alvilin.common.notification.pushMessage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.doule.video.R;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.notification.PushMessageHandler;
import com.alvilin.common.util.LogUtil;

import java.util.Calendar;
import java.util.HashMap;

public final class GuessLikePushMessage extends PushMessage {
	
	private static final String TAG = "PushMessageGuessLike";
	
	private final String messageType;

	public GuessLikePushMessage(Context context, Bookmark bookmark) {
		super(context, bookmark);
		messageType = context.getResources().getString(R.string.push_msg_type_guess_you_like);
	}

	@Override
	protected int getType() {
		return PUSH_MESSAGE_TYPE_GUESS_LIKE;
	}

	@Override
	protected String getContent() {
		return context.getResources().
				getString(R.string.push_msg_guess_you_like, bookmark.title);
	}
	
	@Override
	protected boolean shouldNotify() {
		Calendar calendar = PushMessageHandler.getServerCalendar();
		Long firstTime = PushMessageHandler.getFirstResumeDate();
		// With no first-resume time stored, the message is always suppressed, before any day or
		// gap check runs.
		if (firstTime == null) {
			return false;
		}
		Calendar firstResumeCal = Calendar.getInstance();
		firstResumeCal.setTimeInMillis(firstTime);
		// should avoid the first day 
		if (calendar.get(Calendar.YEAR) <= firstResumeCal.get(Calendar.YEAR)
				&& calendar.get(Calendar.DAY_OF_YEAR) <= firstResumeCal.get(Calendar.DAY_OF_YEAR)) {
			LogUtil.debug(TAG, "ignore the first day guess like push message");
			return false;
		}
		// check if we should forbid several days between two push messages
		if (PushMessageHandler.isGuessLikeBlocked()) {
			LogUtil.verbose(TAG, "guess like push message should check forbid day gap!");
			Long lastTime = PushMessageHandler.getRecordDate();
			if (lastTime == null) {
				// When nothing has been recorded yet, the gap is measured from the first resume
				// time instead.
				lastTime = firstTime;
			}
			// Integer division drops partial days. For example, with a forbid gap of 3 and a
			// record made 2 days and 20 hours ago, delta is 2 and the message is suppressed.
			long delta = (calendar.getTimeInMillis() - lastTime) / (1000l * 60 * 60 * 24);
			if (delta < PushMessageHandler.getGuessLikeForbidDays()) {
				LogUtil.debug(TAG, "guess like record day is too near today");
				return false;
			} else {
				// The record date is updated only when a message is let through, so the next gap
				// counts from the last message that was allowed.
				PushMessageHandler.setRecordDate(calendar.getTimeInMillis());
				LogUtil.debug(TAG, "guess like allowed." +
						"record day is far from today");
			}
		} else if (!PushMessageHandler.isGuessLikeAllowed()) {
			LogUtil.debug(TAG, "guess like push message now set blocked!");
			// This branch blocks future calls, which will then go through the day-gap check, but
			// the current message still returns true and is shown.
			PushMessageHandler.blockGuessLikeMessages();
		}
		return true;
	}
	
	@Override
	protected Intent createIntent() {
		Intent intent = super.createIntent();
		// Added on top of the base extras so the opened screen can tell a guess-like message apart
		// from other push messages.
		intent.putExtra("intent.extra.triggered_by_push_msg_guess_like", true);
		return intent;
	}

	@Override
	public Bundle buildExtras() {
		Bundle bundle = createBundle();
		bundle.putString(MESSAGE_TYPE, messageType);
		return bundle;
	}

	@Override
	public HashMap<String, Object> toMap() {
		HashMap<String, Object> map = createMap();
		map.put(MESSAGE_TYPE, messageType);
		return map;
	}
}
