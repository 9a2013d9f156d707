/*
 * Album result entry that carries only the title and description of NFInfo and is rebuilt from a
 * Parcel through CREATOR; it has no title-and-description constructor.
 */
package com.alvilin.launcher.model.nf;

import android.os.Parcel;
import android.os.Parcelable;

/** 结果集中专辑条目信息的封装类 */
public class NFAlbumInfo extends NFInfo {
    public static final Parcelable.Creator<NFAlbumInfo> CREATOR = new Parcelable.Creator<NFAlbumInfo>() {
        @Override
        public NFAlbumInfo createFromParcel(Parcel in) { return new NFAlbumInfo(in); }

        @Override
        public NFAlbumInfo[] newArray(int size) { return new NFAlbumInfo[size]; }
    };

    protected NFAlbumInfo(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 65540;
    }
}
