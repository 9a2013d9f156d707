/*
 * On-demand result entry created from a title and description, with nulls turned into empty
 * strings by NFInfo, or restored from a Parcel by CREATOR, which reads the title before the
 * description.
 */
package com.alvilin.launcher.model.nf;

import android.os.Parcel;
import android.os.Parcelable;

/** 结果集中点播条目信息的封装类 */
public class NFVodInfo extends NFInfo {
    public static final Parcelable.Creator<NFVodInfo> CREATOR = new Parcelable.Creator<NFVodInfo>() {
        @Override
        public NFVodInfo createFromParcel(Parcel in) { return new NFVodInfo(in); }

        @Override
        public NFVodInfo[] newArray(int size) { return new NFVodInfo[size]; }
    };

    public NFVodInfo(String title, String description) {
        super(title, description);
    }
    protected NFVodInfo(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 65538;
    }
}
