/*
 * Turns one decoded push message body, a JSON object, into a small code or a data object. The
 * type, command, event and message-kind fields each map a known string to one of the int constants
 * below, and the payload methods copy the nested "data" object into a holder class. No method here
 * throws: a bad or incomplete message gives "" or 0, and most payload methods then return null.
 */
package com.alvilin.weixin;

import com.alvilin.weixin.data.WeixinChat;
import com.alvilin.weixin.data.WeixinPhoto;
import com.alvilin.weixin.data.WeixinPlayItem;
import com.alvilin.weixin.weixinphoto.data.WeixinMediaData;

import org.json.JSONObject;

/**
 * The command codes are 1 to 5, the event codes 17 to 21 and the message kinds 33 and 34, so the
 * three groups never share a value, and 0 means none matched.
 */
public final class WeixinMessageParser {
	public static int CMD_PLAY = 1;
	public static int CMD_STOP = 2;
	public static int CMD_PAUSE = 3;
	public static int CMD_RESUME = 4;
	public static int CMD_PLAY_LIVE = 5;	
	
	public static int EVT_BIND = 17;
	public static int EVT_UNBIND = 18;
	public static int EVT_SUBSCRIBE = 19;
	public static int EVT_UNSUBSCRIBE = 20;
	public static int EVT_CHAT_PREPARE = 21;
	
	public static int MSG_CHAT = 33;
	public static int MSG_MEDIA = 34;
	
	/**
	 * Returns "" both when the JSON cannot be parsed and when it has no "type" key, because
	 * optString falls back to "".
	 */
	public static String parseType(String msg) {
		String type = "";
		try {
			JSONObject jsonObject = new JSONObject(msg);
			type = jsonObject.optString("type");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return type;
	}
	
	/**
	 * Returns 0 for an unknown or missing "cmd", so "seek" gives 0, while "play_live" gives 5.
	 */
	public static int parseCommand(String msg) {
		int cmd_id = 0;
		try {
			JSONObject jsonObject = new JSONObject(msg);
			String cmd = jsonObject.optString("cmd");
			if ("play".equals(cmd)) {
				cmd_id = CMD_PLAY;
			} else if ("stop".equals(cmd)) {
				cmd_id = CMD_STOP;
			} else if ("pause".equals(cmd)) {
				cmd_id = CMD_PAUSE;
			} else if ("resume".equals(cmd)) {
				cmd_id = CMD_RESUME;
			} else if ("play_live".equals(cmd)) {
				cmd_id = CMD_PLAY_LIVE;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cmd_id;
	}
	
	/**
	 * If "data" is missing, optJSONObject returns null and the first read throws a
	 * NullPointerException, which is caught, so the caller gets null and not an empty item.
	 */
	public static WeixinPlayItem parseItem(String msg) {
		WeixinPlayItem playItem = null;
		try {
			JSONObject data = new JSONObject(msg).optJSONObject("data");
			playItem = new WeixinPlayItem();
			playItem.pid = data.optString("pid");
			playItem.category = data.optInt("category");
			playItem.index = data.optString("index");
			playItem.title = data.optString("title");
			playItem.openid = data.optString("wx_openid");
		} catch (Exception e) {
			e.printStackTrace();
			playItem = null;
		}
		return playItem;
	}
	
	/**
	 * Uses getString, so a message with no "evt" key throws and gives 0. A key that is present is
	 * compared exactly as written in the branches below, so any other spelling also gives 0.
	 */
	public static int parseEvent(String msg) {
		int evt_id = 0;
		try {
			JSONObject jsonObject = new JSONObject(msg);
			String evt = jsonObject.getString("evt");
			if ("bind".equals(evt)) {
				evt_id = EVT_BIND;
			} else if ("unbind".equals(evt)) {
				evt_id = EVT_UNBIND;
			} else if ("subscirbe".equals(evt)) {
				evt_id = EVT_SUBSCRIBE;
			} else if ("unsubscirbe".equals(evt)) {
				evt_id = EVT_UNSUBSCRIBE;
			} else if ("chat-prepare".equals(evt)) {
				evt_id = EVT_CHAT_PREPARE;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return evt_id;
	}
	
	/**
	 * Reads the "msg" key: "chat" gives 33, "media" gives 34 and anything else gives 0.
	 */
	public static int parseMessageType(String msg) {
		int type = 0;
		try {
			JSONObject jsonObject = new JSONObject(msg);
			String kind = jsonObject.optString("msg"); 
			if ("chat".equals(kind)) {
				type = MSG_CHAT;
			} else if("media".equals(kind)) {
				type = MSG_MEDIA;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return type;
	}
	
	/**
	 * Unlike the other payload methods, this one does not reset the result in the catch. A message
	 * with no "data" object therefore returns a WeixinChat that still holds its default field
	 * values, not null.
	 */
	public static WeixinChat parseChat(String msg) {
		WeixinChat chat = null;
		try {
			JSONObject data = new JSONObject(msg).optJSONObject("data");
			chat = new WeixinChat();
			chat.pid = data.optString("pid");
			chat.category = data.optString("category");
			chat.content = data.optString("content");
			chat.openid = data.optString("openid");
			// optLong gives 0 for a missing key, so a parsed chat holds 0 here, not the class
			// default of -1.
			chat.offset = data.optLong("offset");
			chat.ctime = data.optLong("ctime");
			chat.nickname = data.optString("nickname");
			chat.headImgUrl = data.optString("headimgurl");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chat;
	}
	
	public static WeixinPhoto parsePhoto(String msg) {
		WeixinPhoto photo = null;
		try {
			JSONObject data = new JSONObject(msg).optJSONObject("data");
			photo = new WeixinPhoto();
			photo.pid = data.optString("pid");
			photo.category = data.optString("category");
			photo.openid = data.optString("wx_openid");
			photo.imgUrl = data.optString("img_url");
		} catch (Exception e) {
			e.printStackTrace();
			photo = null;
		}
		return photo;
	}
	
	/**
	 * The last four keys are read with capitalised names ("CreateTime", "PicUrl", "MsgId") and the
	 * others in lower case, and each lookup must match that case exactly.
	 */
	public static WeixinMediaData parseMedia(String msg) {
		WeixinMediaData media = null;
		try {
			JSONObject data = new JSONObject(msg).optJSONObject("data");
			media = new WeixinMediaData();
			media.type = data.optString("type");
			media.id = data.optString("id");
			media.openid = data.optString("openid");
			media.mediaId = data.optString("mediaid");
			media.createTime = data.optLong("CreateTime");
			media.url = data.optString("PicUrl");
			media.msgId = data.optString("MsgId");
			media.expire = data.optLong("expire");
		} catch (Exception e) {
			e.printStackTrace();
			media = null;
		}
		return media;
	}
}
