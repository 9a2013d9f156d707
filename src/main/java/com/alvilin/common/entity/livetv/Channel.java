package com.alvilin.common.entity.livetv;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvilin.common.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Channel implements android.os.Parcelable, Serializable {
	public String channelId;
	public String alias;
    public int 	  number;
    public int    sourceId;
    public String name;
    public String logo;
    public String group;
    public List<String> urls;
    public List<String> backupUrls;
    public String epgId;
    public boolean favorite;
    public int lastWatched;
    public long lastUpdated;
    public long createdTime;
    public boolean enabled;
    public int accessCount;
    public long accessTime;
    public String remark;
	public int sortOrder;
	
	public int type;
	public long startTime;
	public long endTime;
	
	public ChannelUrl url;

    /**
     * Strings start empty and lists start empty, so a default channel has no null text or list
     * fields.
     */
    public Channel() {
        channelId = "";
        name = "";
        logo = "";
        group = "";
        urls = new ArrayList<String>();
        backupUrls = new ArrayList<String>();
        epgId = "";
        remark = "";
    }
    
    /**
     * @param channel 要复制的频道
     */
    public Channel(Channel channel) {
        // A null source leaves every field at its Java default, including null strings.
        if (null == channel) {
            return;
        }
        this.channelId = channel.channelId;
        this.alias = channel.alias;
        this.number = channel.number;
        this.sourceId = channel.sourceId;
        this.name = channel.name;
        this.logo = channel.logo;
        this.group = channel.group;
        // The url lists are shared with the source, so edits made through one channel show in the
        // other.
        this.urls = channel.urls;
        this.backupUrls = channel.backupUrls;
        this.epgId = channel.epgId;
        this.enabled = channel.enabled;
        this.accessCount = channel.accessCount;
        this.accessTime = channel.accessTime;
        this.favorite = channel.favorite;
        this.lastWatched = channel.lastWatched;
        this.lastUpdated = channel.lastUpdated;
        this.createdTime = channel.createdTime;
        this.remark = channel.remark;
        this.sortOrder = channel.sortOrder;
        this.type = channel.type;
        this.startTime = channel.startTime;
        this.endTime = channel.endTime;
        // url goes through the ChannelUrl copy constructor instead of being shared.
        if(channel.url != null) {
        	this.url = new ChannelUrl(channel.url);
        }
    }

    public Channel(String channelId, int number, int sourceId, String name,
            String logo, String group, List<String> urls, List<String> backupUrls,
            String epgId, boolean enabled) {
        super();
        this.channelId = channelId;
        this.number = number;
        this.sourceId = sourceId;
        this.logo = logo;
        this.name = name;
        this.group = group;
        this.urls = urls;
        this.backupUrls = backupUrls;
        this.epgId = epgId;
        this.enabled = enabled;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. Change both sides
     * together.
     */
    public Channel(Parcel in) {
        channelId = in.readString();
        number = in.readInt();
        sourceId = in.readInt();
        name = in.readString();
        logo = in.readString();
        group = in.readString();
        urls = new ArrayList<String>();
        in.readList(urls, List.class.getClassLoader());
        backupUrls = new ArrayList<String>();
        in.readList(backupUrls, List.class.getClassLoader());
        epgId = in.readString();
        // favorite travels as 1 or 0.
        favorite = (in.readInt() == 1);
        lastWatched = in.readInt();
        lastUpdated = in.readLong();
        createdTime = in.readLong();
        remark = in.readString();
        sortOrder = in.readInt();
        type = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
        alias = in.readString();
        enabled = (in.readInt() == 1);
        accessCount = in.readInt();
        accessTime = in.readLong();
        url = in.readParcelable(ChannelUrl.class.getClassLoader());
    }
    
    /**
     * Identity rests on channelId alone, and a null channelId on the argument gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Channel) {
            Channel channel = (Channel) o;
            return null != channel.channelId && channel.channelId.equals(this.channelId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return null == channelId ? 0 : channelId.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the parcel layout that Channel(Parcel) reads back.
        dest.writeString(channelId);
        dest.writeInt(number);
        dest.writeInt(sourceId);
        dest.writeString(name);
        dest.writeString(logo);
        dest.writeString(group);
        dest.writeList(urls);
        dest.writeList(backupUrls);
        dest.writeString(epgId);
        dest.writeInt(favorite ? 1 : 0);
        dest.writeInt(lastWatched);
        dest.writeLong(lastUpdated);
        dest.writeLong(createdTime);
        dest.writeString(remark);
        dest.writeInt(sortOrder);
        dest.writeInt(type);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeString(alias);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(accessCount);
        dest.writeLong(accessTime);
        dest.writeParcelable(url, flags);
    }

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
		// Unlike equals, this also requires the same number.
		return channel2Compare != null && StringUtil.isEqual(channelId, channel2Compare.channelId)
				&& number == channel2Compare.number;
	}
}
