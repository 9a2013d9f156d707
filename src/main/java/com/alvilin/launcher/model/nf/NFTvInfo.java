/*
 * TV result entry with the same fields and parcel handling as NFInfo, created from a title and
 * description or restored from a Parcel by CREATOR; describeContents reports 0.
 */
package com.alvilin.launcher.model.nf;

import android.os.Parcel;
import android.os.Parcelable;

/** 结果集中电视条目信息的封装类 */
public class NFTvInfo extends NFInfo {
    public static final Parcelable.Creator<NFTvInfo> CREATOR = new Parcelable.Creator<NFTvInfo>() {
        @Override
        public NFTvInfo createFromParcel(Parcel in) { return new NFTvInfo(in); }

        @Override
        public NFTvInfo[] newArray(int size) { return new NFTvInfo[size]; }
    };

    public NFTvInfo(String title, String description) {
        super(title, description);
    }
    protected NFTvInfo(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
