package com.alvilin.common.entity.livetv;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One play url of a channel with its own settings, a row of table tvchannelurls.
 */
public class ChannelUrl implements Parcelable, Serializable {
    public String url;
    public String channelId;
    public int num;
    public String title;
    public List<String> categories;
    public int codec;
    public int ratio;
    public int volume;
    public int accessCount;
    public long usedTime;

    public ChannelUrl() {
        categories = new ArrayList<String>();
    }

    public ChannelUrl(ChannelUrl other) {
        url = other.url;
        channelId = other.channelId;
        num = other.num;
        title = other.title;
        categories = other.categories;
        codec = other.codec;
        ratio = other.ratio;
        volume = other.volume;
        accessCount = other.accessCount;
        usedTime = other.usedTime;
    }

    public ChannelUrl(String url, String channelId, int num, String title, List<String> categories) {
        this.url = url;
        this.channelId = channelId;
        this.num = num;
        this.title = title;
        this.categories = categories;
    }

    public ChannelUrl(Parcel in) {
        url = in.readString();
        channelId = in.readString();
        num = in.readInt();
        title = in.readString();
        categories = new ArrayList<String>();
        in.readStringList(categories);
        codec = in.readInt();
        ratio = in.readInt();
        volume = in.readInt();
        accessCount = in.readInt();
        usedTime = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(channelId);
        dest.writeInt(num);
        dest.writeString(title);
        dest.writeStringList(categories);
        dest.writeInt(codec);
        dest.writeInt(ratio);
        dest.writeInt(volume);
        dest.writeInt(accessCount);
        dest.writeLong(usedTime);
    }

    public static final Parcelable.Creator<ChannelUrl> CREATOR = new Parcelable.Creator<ChannelUrl>() {
        @Override
        public ChannelUrl createFromParcel(Parcel in) {
            return new ChannelUrl(in);
        }

        @Override
        public ChannelUrl[] newArray(int size) {
            return new ChannelUrl[size];
        }
    };
}
