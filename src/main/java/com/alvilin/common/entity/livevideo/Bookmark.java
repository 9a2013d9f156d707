/*
 * Holds the saved viewing state of one program: where playback stopped, episode details, display
 * data and int flags. A bookmark can be copied with the copy constructor, sent across a Parcel
 * through writeToParcel and the Parcel constructor, or stored by Java serialization. The Parcel
 * path depends on both methods writing and reading the same fields in the same order. Equality and
 * hashing look only at programId, so two bookmarks for the same program match in collections even
 * when their other fields differ.
 */
package com.alvilin.common.entity.livevideo;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvilin.common.util.StringUtil;

import java.io.Serializable;

public class Bookmark implements Parcelable, Serializable {
    /**
     * The only field used by equals and hashCode, so changing it on a bookmark already in a
     * HashSet or HashMap hides it from lookups.
     */
    public String programId;

    public int categoryId;

    public String imageUrl;

    public String title;

    public String description;

    public float score;

    public int episodeIndex;

    public long lastPosition;

    public long updateTime;

    public long posWeight;

    public long duration;

    /**
     * Boxed, so it can hold null; unboxing a null value into a boolean throws
     * NullPointerException.
     */
    public Boolean isNew;

    public int ratio;

    public String provider;

    public int decoder;

    public int definition;

    public int type;

    public String typeId;

    public String name;

    public String avatarUrl;

    /**
     * Read only through isCollected, which treats exactly 1 as true.
     */
    public int collected;

    public int isRecommend;

    public int isLike;

    public String episodeTitle;

    public int episodeCount;

    public int episodesUpdateNum;

    public long cumulativePlayTime;

    public int favorite;

    public String wxOpenId;

    /**
     * Read through isValid; the no-arg constructor sets it to 1, so a fresh bookmark reports
     * valid.
     */
    public int valid;

    /**
     * -1 marks an unset index or time. isLike starts at 1 and valid starts at 1, so a new
     * bookmark counts as valid.
     */
    public Bookmark() {
        this.programId = "";
        this.categoryId = -1;
        this.imageUrl = "";
        this.title = "";
        this.description = "";
        this.score = 0;
        this.episodeIndex = 0;
        this.lastPosition = -1;
        this.updateTime = -1;
        this.posWeight = 0;
        this.duration = 0;
        this.isNew = false;
        this.ratio = 0;
        this.provider = "";
        this.decoder = -1;
        this.definition = -1;
        this.type = -1;
        this.typeId = "";
        this.name = "";
        this.avatarUrl = "";
        this.collected = 0;
        this.isRecommend = 0;
        this.isLike = 1;
        this.episodeTitle = "";
        this.episodeCount = 0;
        this.episodesUpdateNum = 0;
        this.cumulativePlayTime = 0;
        this.favorite = 0;
        this.wxOpenId = "";
        this.valid = 1;
    }

    /**
     * Copies each field by reference or value, so the copy shares the same String and Boolean
     * objects, which are immutable. A new field must be added here as well as in the Parcel
     * constructor and writeToParcel.
     */
    public Bookmark(Bookmark other) {
        this.programId = other.programId;
        this.categoryId = other.categoryId;
        this.imageUrl = other.imageUrl;
        this.title = other.title;
        this.description = other.description;
        this.score = other.score;
        this.episodeIndex = other.episodeIndex;
        this.lastPosition = other.lastPosition;
        this.updateTime = other.updateTime;
        this.posWeight = other.posWeight;
        this.duration = other.duration;
        this.isNew = other.isNew;
        this.ratio = other.ratio;
        this.provider = other.provider;
        this.decoder = other.decoder;
        this.definition = other.definition;
        this.type = other.type;
        this.typeId = other.typeId;
        this.name = other.name;
        this.avatarUrl = other.avatarUrl;
        this.collected = other.collected;
        this.isRecommend = other.isRecommend;
        this.isLike = other.isLike;
        this.episodeTitle = other.episodeTitle;
        this.episodeCount = other.episodeCount;
        this.episodesUpdateNum = other.episodesUpdateNum;
        this.cumulativePlayTime = other.cumulativePlayTime;
        this.favorite = other.favorite;
        this.wxOpenId = other.wxOpenId;
        this.valid = other.valid;
    }

    /**
     * Android looks up this public static field by name to rebuild Bookmark objects;
     * createFromParcel hands the Parcel to the Parcel constructor.
     */
    public static final Parcelable.Creator<Bookmark> CREATOR = new Parcelable.Creator<Bookmark>() {

        public final Bookmark createFromParcel(Parcel source) {
            return new Bookmark(source);
        }

        public final Bookmark[] newArray(int size) {
            return new Bookmark[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering or skipping one read
     * shifts every later read onto the wrong bytes, because Parcel data carries no field names.
     */
    public Bookmark(Parcel source) {
        this.programId = source.readString();
        this.categoryId = source.readInt();
        this.imageUrl = source.readString();
        this.title = source.readString();
        this.description = source.readString();
        this.score = source.readFloat();
        this.episodeIndex = source.readInt();
        this.lastPosition = source.readLong();
        this.updateTime = source.readLong();
        this.posWeight = source.readLong();
        this.duration = source.readLong();
        // isNew is a boxed Boolean, written with writeSerializable, so a null value survives
        // the round trip.
        this.isNew = (Boolean) source.readSerializable();
        this.ratio = source.readInt();
        this.provider = source.readString();
        this.decoder = source.readInt();
        this.definition = source.readInt();
        this.type = source.readInt();
        this.typeId = source.readString();
        this.name = source.readString();
        this.avatarUrl = source.readString();
        this.collected = source.readInt();
        this.isRecommend = source.readInt();
        this.isLike = source.readInt();
        this.episodeTitle = source.readString();
        this.episodeCount = source.readInt();
        this.episodesUpdateNum = source.readInt();
        this.cumulativePlayTime = source.readLong();
        this.favorite = source.readInt();
        this.wxOpenId = source.readString();
        this.valid = source.readInt();
    }

    /**
     * Only the value 1 counts; for example, collected == 2 returns false.
     */
    public final boolean isCollected() {
        return this.collected == 1;
    }

    public final boolean isValid() {
        return this.valid == 1;
    }

    /**
     * favorite starts at 0, so a new bookmark is not a favorite until the field is set to 1.
     */
    public final boolean isFavorite() {
        return this.favorite == 1;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order of the Parcel constructor; the two must change
     * together.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(programId);
        dest.writeInt(categoryId);
        dest.writeString(imageUrl);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeFloat(score);
        dest.writeInt(episodeIndex);
        dest.writeLong(lastPosition);
        dest.writeLong(updateTime);
        dest.writeLong(posWeight);
        dest.writeLong(duration);
        dest.writeSerializable(isNew);
        dest.writeInt(ratio);
        dest.writeString(provider);
        dest.writeInt(decoder);
        dest.writeInt(definition);
        dest.writeInt(type);
        dest.writeString(typeId);
        dest.writeString(name);
        dest.writeString(avatarUrl);
        dest.writeInt(collected);
        dest.writeInt(isRecommend);
        dest.writeInt(isLike);
        dest.writeString(episodeTitle);
        dest.writeInt(episodeCount);
        dest.writeInt(episodesUpdateNum);
        dest.writeLong(cumulativePlayTime);
        dest.writeInt(favorite);
        dest.writeString(wxOpenId);
        dest.writeInt(valid);
    }

    /**
     * Compares only programId through StringUtil.isEqual. For example, bookmarks for episode 2 and
     * episode 5 of the same program are equal, so List.remove or contains on one matches the
     * other.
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
