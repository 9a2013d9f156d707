package com.alvilin.common.entity.livetv;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A live TV channel category, a row of tvchannelcategories or tvcustomchannelcategories.
 * type is the position given when the list is loaded (0 for the leading entry, category -1: the
 * favourites).
 */
public class ChannelCategory implements Parcelable {
    public int ordinal;
    public int category;
    public String title;
    public String model;
    public int type;

    public ChannelCategory() {
    }

    public ChannelCategory(int ordinal, int category, String title, String model) {
        this.ordinal = ordinal;
        this.category = category;
        this.title = title;
        this.model = model;
    }

    public ChannelCategory(Parcel in) {
        ordinal = in.readInt();
        category = in.readInt();
        title = in.readString();
        model = in.readString();
        type = in.readInt();
    }

    /**
     * A category without a model is shown on every device; otherwise model lists the device
     * models it is meant for, separated by commas.
     */
    public static boolean isSupported(String model) {
        if (model == null || model.trim().length() == 0) {
            return true;
        }
        for (String item : model.split(",")) {
            if (item.trim().equalsIgnoreCase(Build.MODEL)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal);
        dest.writeInt(category);
        dest.writeString(title);
        dest.writeString(model);
        dest.writeInt(type);
    }

    public static final Parcelable.Creator<ChannelCategory> CREATOR = new Parcelable.Creator<ChannelCategory>() {
        @Override
        public ChannelCategory createFromParcel(Parcel in) {
            return new ChannelCategory(in);
        }

        @Override
        public ChannelCategory[] newArray(int size) {
            return new ChannelCategory[size];
        }
    };
}
