package com.alvilin.launcher.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One tile of a page: wraps its ItemData so that the page can parcel tiles of every kind.
 */
public final class Item implements Data {

    public final ItemData data;

    public Item(ItemData data) {
        this.data = data;
    }

    private Item(Parcel in) {
        data = in.readParcelable(ItemData.class.getClassLoader());
    }

    public boolean isValid() {
        return data != null && data.isValid();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(data, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) { return new Item(in); }
        @Override
        public Item[] newArray(int size) { return new Item[size]; }
    };

    @Override
    public boolean equals(Object o) {
        return o instanceof Item && data != null && data.equals(((Item) o).data);
    }

    @Override
    public int hashCode() {
        return data == null ? 0 : data.hashCode();
    }
}
