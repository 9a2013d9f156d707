/*
 * Wraps a server reply: an error code, a message and a list of chats, which can also be passed as
 * a Parcelable. findChats picks out every chat whose pid and offset match, using
 * WeixinChat.matches.
 */
package com.alvilin.weixin.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class WeixinChatDatas implements Parcelable {
	@SerializedName("err")
	public int errCode = -1;
	@SerializedName("msg")
	public String message = "";
	@SerializedName("data")
	public List<WeixinChat> chats = new ArrayList<WeixinChat>();

	@Override
	public int describeContents() {
		return 0;
	}

	public WeixinChatDatas() {
	}

	public WeixinChatDatas(Parcel in) {
		this.errCode = in.readInt();
		this.message = in.readString();
		// readArrayList returns the chats in the order writeList wrote them, rebuilding each one
		// through WeixinChat.CREATOR with this class loader.
		this.chats = in.readArrayList(WeixinChat.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.errCode);
		dest.writeString(this.message);
		dest.writeList(this.chats);
	}

	public static final Parcelable.Creator<WeixinChatDatas> CREATOR = new Parcelable.Creator() {
		@Override
		public final Object createFromParcel(
				Parcel parcel) {
			return new WeixinChatDatas(parcel);
		}

		@Override
		public final Object[] newArray(int size) {
			return new WeixinChatDatas[size];
		}
	};

	public final boolean isEmpty() {
		return chats == null || chats.size() <= 0;
	}

	/**
	 * Returns null both when the list is empty and when nothing matches, so callers must check for
	 * null and not for an empty list.
	 */
	public final List<WeixinChat> findChats(String pid, int offset) {
		if (isEmpty()) {
			return null;
		}
		List<WeixinChat> findChats = null;
		for (int i = 0; i < chats.size(); i++) {
			WeixinChat tempChat = chats.get(i);
			if (tempChat.matches(pid, offset)) {
				if (null == findChats) {
					findChats = new ArrayList<WeixinChat>();
				}
				findChats.add(tempChat);
			}
		}
		return findChats;
	}

	/**
	 * A null chat, or a list set to null, is silently ignored.
	 */
	public final void addChat(WeixinChat chat) {
		if (null != chats && null != chat) {
			chats.add(chat);
		}
	}
}
