/*
 * Holds one chat message and moves it between Android components as a Parcelable. The constructor
 * that takes a Parcel must read the fields in exactly the order writeToParcel writes them (six
 * strings and two longs), or the values end up in the wrong fields.
 */
package com.alvilin.weixin.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class WeixinChat implements Parcelable {
	@SerializedName("pid")
	public String pid = "";
	@SerializedName("category")
	public String category = "";
	@SerializedName("content")
	public String content = "";
	@SerializedName("openid")
	public String openid = "";
	@SerializedName("offset")
	public long offset = -1;
	@SerializedName("ctime")
	public long ctime = -1;
	@SerializedName("nickname")
	public String nickname = "";
	@SerializedName("headimgurl")
	public String headImgUrl = "";

	@Override
	public int describeContents() {
		return 0;
	}
	
	public WeixinChat() {
	}
	
	public WeixinChat(Parcel in) {
		this.pid = in.readString();
		this.category = in.readString();
		this.content = in.readString();
		this.openid = in.readString();
		this.offset = in.readLong();
		this.ctime = in.readLong();
		this.nickname = in.readString();
		this.headImgUrl = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.pid);
		dest.writeString(this.category);
		dest.writeString(this.content);
		dest.writeString(this.openid);
		dest.writeLong(this.offset);
		dest.writeLong(this.ctime);
		dest.writeString(this.nickname);
		dest.writeString(this.headImgUrl);
	}
	
    public static final Parcelable.Creator<WeixinChat> CREATOR = new Parcelable.Creator() {
        @Override
        public final Object createFromParcel(
                Parcel in) {
            return new WeixinChat(in);
        }

        @Override
        public final Object[] newArray(int size) {
            return new WeixinChat[size];
        }
    };
    
    /**
     * The pid is compared ignoring case, and the int offset is widened to long, so a chat with pid
     * "AB" and offset 5 matches ("ab", 5).
     */
    public final boolean matches(String pid, int offset) {
		if (this.pid.equalsIgnoreCase(pid) && this.offset == offset) {
			return true;
		}
		return false;
	}
}
