/*
 * Builds the chase-drama push message. Its text is a formatted string with the bookmark's title
 * and an episode count, followed by a tail string chosen by category. The intent extras and the
 * toMap result both hold the base class's session fields plus a message_type value read from
 * resources when the object is built.
 */
package com.alvilin.common.notification.pushMessage;

import android.content.Context;
import android.os.Bundle;

import com.doule.video.R;
import com.alvilin.common.entity.livevideo.Bookmark;

import java.util.HashMap;

public final class ChaseDramaPushMessage extends PushMessage {
	
	/**
	 * Resolved once in the constructor. buildExtras and toMap both put this same value under
	 * MESSAGE_TYPE.
	 */
	private final String messageType;

	public ChaseDramaPushMessage(Context context, Bookmark bookmark) {
		super(context, bookmark);
		messageType = context.getResources().getString(R.string.push_msg_type_chase_drama_update);
	}

	@Override
	protected int getType() {
		// Non-zero, so show() in the base class does not throw. It also serves as the notification
		// id.
		return PUSH_MESSAGE_TYPE_CHASE_DRAMA;
	}

	@Override
	public String getContent() {
		// An episodesUpdateNum of zero or less is shown as page 1.
		String basic = context.getResources().getString(
				R.string.push_msg_chase_drama, bookmark.title, bookmark.episodesUpdateNum > 0 ? bookmark.episodesUpdateNum : 1);
		int tailRid = R.string.push_msg_chase_drama_tail1;
		// The tail text depends on categoryId. 3 gives tail2, 4 and 7 give tail3, and every
		// other value, including 1, keeps tail1.
		switch (bookmark.categoryId) {
		case 3:
			tailRid = R.string.push_msg_chase_drama_tail2;
			break;
		case 4:
		case 7:
			tailRid = R.string.push_msg_chase_drama_tail3;
			break;
		case 1:
			tailRid = R.string.push_msg_chase_drama_tail1;
			break;
		}
		String tail = context.getResources().getString(tailRid);
		// No separator is inserted between the two strings, so any spacing has to come from the
		// resources themselves.
		return basic + tail;
	}

	@Override
	protected Bundle buildExtras() {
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
