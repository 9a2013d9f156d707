package com.alvilin.common.entity.livevideo;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvilin.common.util.StringUtil;

import java.io.Serializable;

/**
 * Two bookmarks are the same bookmark when their programId matches, whatever their episode or
 * progress. Both Parcel and Java serialization are supported.
 */
public class Bookmark implements Parcelable, Serializable {
    public String programId;

    public int episodeIndex;

    public String title;

    public String coverUrl;

    public String episodeName;

    public float progress;

    public int definition;

    public long startTime;

    public long updateTime;

    public long totalDuration;

    public long playedTime;

    public Boolean finished;

    public int priority;

    public String providerUrl;

    public int qualityIndex;

    public int siteIndex;

    public int parseMethod;

    public String sourceName;

    public String coverImage;

    public String remark;

    public int collected;

    public int lockState;

    public int language;

    public String categoryName;

    public int episodeCount;

    public int pageNo;

    public long lastModified;

    public int favorite;

    public String extraInfo;

    public int valid;

    /**
     * -1 marks an unset index or time. language starts at 1 and valid starts at 1, so a new
     * bookmark counts as valid.
     */
    public Bookmark() {
        this.programId = "";
        this.episodeIndex = -1;
        this.title = "";
        this.coverUrl = "";
        this.episodeName = "";
        this.progress = 0;
        this.definition = 0;
        this.startTime = -1;
        this.updateTime = -1;
        this.totalDuration = 0;
        this.playedTime = 0;
        this.finished = false;
        this.priority = 0;
        this.providerUrl = "";
        this.qualityIndex = -1;
        this.siteIndex = -1;
        this.parseMethod = -1;
        this.sourceName = "";
        this.coverImage = "";
        this.remark = "";
        this.collected = 0;
        this.lockState = 0;
        this.language = 1;
        this.categoryName = "";
        this.episodeCount = 0;
        this.pageNo = 0;
        this.lastModified = 0;
        this.favorite = 0;
        this.extraInfo = "";
        this.valid = 1;
    }

    /**
     * Copies every field. A field added to the class must also be added here, in the Parcel
     * constructor and in writeToParcel.
     */
    public Bookmark(Bookmark other) {
        this.programId = other.programId;
        this.episodeIndex = other.episodeIndex;
        this.title = other.title;
        this.coverUrl = other.coverUrl;
        this.episodeName = other.episodeName;
        this.progress = other.progress;
        this.definition = other.definition;
        this.startTime = other.startTime;
        this.updateTime = other.updateTime;
        this.totalDuration = other.totalDuration;
        this.playedTime = other.playedTime;
        this.finished = other.finished;
        this.priority = other.priority;
        this.providerUrl = other.providerUrl;
        this.qualityIndex = other.qualityIndex;
        this.siteIndex = other.siteIndex;
        this.parseMethod = other.parseMethod;
        this.sourceName = other.sourceName;
        this.coverImage = other.coverImage;
        this.remark = other.remark;
        this.collected = other.collected;
        this.lockState = other.lockState;
        this.language = other.language;
        this.categoryName = other.categoryName;
        this.episodeCount = other.episodeCount;
        this.pageNo = other.pageNo;
        this.lastModified = other.lastModified;
        this.favorite = other.favorite;
        this.extraInfo = other.extraInfo;
        this.valid = other.valid;
    }

    public static final Parcelable.Creator<Bookmark> CREATOR = new Parcelable.Creator<Bookmark>() {

        public final Bookmark createFromParcel(Parcel source) {
            return new Bookmark(source);
        }

        public final Bookmark[] newArray(int size) {
            return new Bookmark[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any reorder, insert or removal
     * must be mirrored there, or every later field is read wrongly.
     */
    public Bookmark(Parcel source) {
        this.programId = source.readString();
        this.episodeIndex = source.readInt();
        this.title = source.readString();
        this.coverUrl = source.readString();
        this.episodeName = source.readString();
        this.progress = source.readFloat();
        this.definition = source.readInt();
        this.startTime = source.readLong();
        this.updateTime = source.readLong();
        this.totalDuration = source.readLong();
        this.playedTime = source.readLong();
        // finished is a boxed Boolean, written with writeSerializable, so a null value survives
        // the round trip.
        this.finished = (Boolean) source.readSerializable();
        this.priority = source.readInt();
        this.providerUrl = source.readString();
        this.qualityIndex = source.readInt();
        this.siteIndex = source.readInt();
        this.parseMethod = source.readInt();
        this.sourceName = source.readString();
        this.coverImage = source.readString();
        this.remark = source.readString();
        this.collected = source.readInt();
        this.lockState = source.readInt();
        this.language = source.readInt();
        this.categoryName = source.readString();
        this.episodeCount = source.readInt();
        this.pageNo = source.readInt();
        this.lastModified = source.readLong();
        this.favorite = source.readInt();
        this.extraInfo = source.readString();
        this.valid = source.readInt();
    }

    /**
     * Flags are stored as ints, and only exactly 1 counts as set.
     */
    public final boolean isCollected() {
        return this.collected == 1;
    }

    public final boolean isValid() {
        return this.valid == 1;
    }

    public final boolean isFavorite() {
        return this.favorite == 1;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the read order of the Parcel constructor; keep both in step.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(programId);
        dest.writeInt(episodeIndex);
        dest.writeString(title);
        dest.writeString(coverUrl);
        dest.writeString(episodeName);
        dest.writeFloat(progress);
        dest.writeInt(definition);
        dest.writeLong(startTime);
        dest.writeLong(updateTime);
        dest.writeLong(totalDuration);
        dest.writeLong(playedTime);
        dest.writeSerializable(finished);
        dest.writeInt(priority);
        dest.writeString(providerUrl);
        dest.writeInt(qualityIndex);
        dest.writeInt(siteIndex);
        dest.writeInt(parseMethod);
        dest.writeString(sourceName);
        dest.writeString(coverImage);
        dest.writeString(remark);
        dest.writeInt(collected);
        dest.writeInt(lockState);
        dest.writeInt(language);
        dest.writeString(categoryName);
        dest.writeInt(episodeCount);
        dest.writeInt(pageNo);
        dest.writeLong(lastModified);
        dest.writeInt(favorite);
        dest.writeString(extraInfo);
        dest.writeInt(valid);
    }

    /**
     * Equality compares only programId, so collections treat different episodes of one program as
     * one bookmark.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof Bookmark))
            return false;
        else
            return StringUtil.isEqual(programId, ((Bookmark) o).programId);
    }

    @Override
    public int hashCode() {
        // Hashes programId to agree with equals. A null programId hashes to 0.
        return this.programId != null ? this.programId.hashCode() : 0;
    }

}
