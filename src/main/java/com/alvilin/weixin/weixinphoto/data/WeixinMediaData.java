package com.alvilin.weixin.weixinphoto.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo (or other media) sent from WeChat to this device, a row of table medias. id is the
 * message's "id" (the device), mediaId its "mediaid", url the picture's address and path the
 * local file once downloaded. updateFlag 1 marks a changed local image (rotated).
 */
public class WeixinMediaData implements Parcelable {
    public String mediaId;
    public String type;
    public String openid;
    public String id;
    public long createTime;
    public String url;
    public String path;
    public String msgId;
    public long expire;
    public int updateFlag;

    public WeixinMediaData() {
    }

    public WeixinMediaData(Parcel in) {
        mediaId = in.readString();
        type = in.readString();
        openid = in.readString();
        id = in.readString();
        createTime = in.readLong();
        url = in.readString();
        path = in.readString();
        msgId = in.readString();
        expire = in.readLong();
        updateFlag = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mediaId);
        dest.writeString(type);
        dest.writeString(openid);
        dest.writeString(id);
        dest.writeLong(createTime);
        dest.writeString(url);
        dest.writeString(path);
        dest.writeString(msgId);
        dest.writeLong(expire);
        dest.writeInt(updateFlag);
    }

    public static final Parcelable.Creator<WeixinMediaData> CREATOR = new Parcelable.Creator<WeixinMediaData>() {
        @Override
        public WeixinMediaData createFromParcel(Parcel in) {
            return new WeixinMediaData(in);
        }

        @Override
        public WeixinMediaData[] newArray(int size) {
            return new WeixinMediaData[size];
        }
    };
}
