/*
 * History result entry built either from a title and description, which NFInfo replaces with empty
 * strings when null, or from a Parcel through CREATOR in the order NFInfo writes them.
 */
package com.alvilin.launcher.model.nf;

import android.os.Parcel;
import android.os.Parcelable;

/** 结果集中历史条目信息的封装类 */
public class NFHistoryInfo extends NFInfo {
    public static final Parcelable.Creator<NFHistoryInfo> CREATOR = new Parcelable.Creator<NFHistoryInfo>() {
        @Override
        public NFHistoryInfo createFromParcel(Parcel in) { return new NFHistoryInfo(in); }

        @Override
        public NFHistoryInfo[] newArray(int size) { return new NFHistoryInfo[size]; }
    };

    public NFHistoryInfo(String title, String description) {
        super(title, description);
    }
    protected NFHistoryInfo(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
