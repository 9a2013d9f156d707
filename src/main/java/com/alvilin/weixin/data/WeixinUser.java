package com.alvilin.weixin.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A WeChat user bound to this device, a row of table users. bindStatus is 1 for bound, 0 for
 * unbound.
 */
public class WeixinUser implements Parcelable {
    public String openId;
    public String nickName;
    public String iconUrl;
    public int bindStatus;

    public WeixinUser() {
    }

    public WeixinUser(Parcel in) {
        openId = in.readString();
        nickName = in.readString();
        iconUrl = in.readString();
        bindStatus = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(openId);
        dest.writeString(nickName);
        dest.writeString(iconUrl);
        dest.writeInt(bindStatus);
    }

    public static final Parcelable.Creator<WeixinUser> CREATOR = new Parcelable.Creator<WeixinUser>() {
        @Override
        public WeixinUser createFromParcel(Parcel in) {
            return new WeixinUser(in);
        }

        @Override
        public WeixinUser[] newArray(int size) {
            return new WeixinUser[size];
        }
    };
}
