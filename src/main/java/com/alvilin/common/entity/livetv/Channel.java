/*
 * Carries one live TV channel's data so it can be passed through Android Parcels or serialized as
 * a Java object. equals and hashCode rest on channelId alone, while isSameChannel also requires
 * the same oid. The Parcel constructor must read fields in exactly the order writeToParcel writes
 * them, so a new field has to be added at the same position in both.
 */
package com.alvilin.common.entity.livetv;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvilin.common.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Channel implements android.os.Parcelable, Serializable {
	public String channelId;
	public String priorUrl;
    public int 	  oid;
    public int    num;
    public String name;
    public String logo;
    public String resolution;
    /**
     * The copy constructor shares these two lists with its source rather than copying them, so
     * edits show in both channels.
     */
    public List<String> categories;
    public List<String> urls;
    public String province;
    public boolean favorite;
    public int lastWatched;
    public long usedTime;
    public long createdTime;
    public boolean enabled;
    public int accessCount;
    public long accessTime;
    public String remark;
	public int decoderType;
	
	public int type;
	public long startTime;
	public long endTime;
	
	/**
	 * May be null; the copy constructor deep-copies it, unlike the lists.
	 */
	public ChannelUrl url;

    /**
     * Sets the text fields and both lists to empty values, except priorUrl and url, which stay
     * null.
     */
    public Channel() {
        channelId = "";
        name = "";
        logo = "";
        resolution = "";
        categories = new ArrayList<String>();
        urls = new ArrayList<String>();
        province = "";
        remark = "";
    }
    
    /**
     * @param channel 要复制的频道
     */
    public Channel(Channel channel) {
        // A null source yields a channel with every field at its Java default, strings and lists
        // null.
        if (null == channel) {
            return;
        }
        this.channelId = channel.channelId;
        this.priorUrl = channel.priorUrl;
        this.oid = channel.oid;
        this.num = channel.num;
        this.name = channel.name;
        this.logo = channel.logo;
        this.resolution = channel.resolution;
        this.categories = channel.categories;
        this.urls = channel.urls;
        this.province = channel.province;
        this.enabled = channel.enabled;
        this.accessCount = channel.accessCount;
        this.accessTime = channel.accessTime;
        this.favorite = channel.favorite;
        this.lastWatched = channel.lastWatched;
        this.usedTime = channel.usedTime;
        this.createdTime = channel.createdTime;
        this.remark = channel.remark;
        this.decoderType = channel.decoderType;
        this.type = channel.type;
        this.startTime = channel.startTime;
        this.endTime = channel.endTime;
        if(channel.url != null) {
        	this.url = new ChannelUrl(channel.url);
        }
    }

    /**
     * Fields not passed in, such as remark, priorUrl and url, stay at Java defaults.
     */
    public Channel(String channelId, int oid, int num, String name,
            String logo, String resolution, List<String> categories, List<String> urls,
            String province, boolean enabled) {
        super();
        this.channelId = channelId;
        this.oid = oid;
        this.num = num;
        this.logo = logo;
        this.name = name;
        this.resolution = resolution;
        this.categories = categories;
        this.urls = urls;
        this.province = province;
        this.enabled = enabled;
    }

    /**
     * Reads in writeToParcel's order; booleans arrive as 1 or 0 ints, and the lists are refilled
     * into fresh ArrayLists.
     */
    public Channel(Parcel in) {
        channelId = in.readString();
        oid = in.readInt();
        num = in.readInt();
        name = in.readString();
        logo = in.readString();
        resolution = in.readString();
        categories = new ArrayList<String>();
        in.readList(categories, List.class.getClassLoader());
        urls = new ArrayList<String>();
        in.readList(urls, List.class.getClassLoader());
        province = in.readString();
        favorite = (in.readInt() == 1);
        lastWatched = in.readInt();
        usedTime = in.readLong();
        createdTime = in.readLong();
        remark = in.readString();
        decoderType = in.readInt();
        type = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
        priorUrl = in.readString();
        enabled = (in.readInt() == 1);
        accessCount = in.readInt();
        accessTime = in.readLong();
        url = in.readParcelable(ChannelUrl.class.getClassLoader());
    }
    
    @Override
    public boolean equals(Object o) {
        // Only channelId counts, and an argument whose channelId is null never matches.
        if (o instanceof Channel) {
            Channel channel = (Channel) o;
            return null != channel.channelId && channel.channelId.equals(this.channelId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Agrees with equals by hashing channelId only, with 0 for null.
        return null == channelId ? 0 : channelId.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the format Channel(Parcel) reads back; url is written through its own
        // Parcelable implementation.
        dest.writeString(channelId);
        dest.writeInt(oid);
        dest.writeInt(num);
        dest.writeString(name);
        dest.writeString(logo);
        dest.writeString(resolution);
        dest.writeList(categories);
        dest.writeList(urls);
        dest.writeString(province);
        dest.writeInt(favorite ? 1 : 0);
        dest.writeInt(lastWatched);
        dest.writeLong(usedTime);
        dest.writeLong(createdTime);
        dest.writeString(remark);
        dest.writeInt(decoderType);
        dest.writeInt(type);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeString(priorUrl);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(accessCount);
        dest.writeLong(accessTime);
        dest.writeParcelable(url, flags);
    }

	/**
	 * Android finds this static CREATOR field by name to rebuild Channel objects from a parcel.
	 */
	public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator() {
		@Override
		public final Channel createFromParcel(final Parcel in) {
			return new Channel(in);
		}

		@Override
		public final Channel[] newArray(final int size) {
			return new Channel[size];
		}
	};
	
	/**
	 * 根据Id、number判断是否同一频道
	 * 
	 * @param channel2Compare
	 * @return 是否同一频道
	 */
	public final boolean isSameChannel(Channel channel2Compare) {
		// Unlike equals, this also requires the same oid.
		return channel2Compare != null && StringUtil.isEqual(channelId, channel2Compare.channelId)
				&& oid == channel2Compare.oid;
	}
}
