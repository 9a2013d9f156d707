/*
 * Category tile that adds nothing to CategoryData but its own Parcelable creator, so parceled
 * instances come back as SubjectListData.
 */
package com.alvilin.launcher.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class SubjectListData extends CategoryData {
    
    public SubjectListData(Map<String, String> map, String subjectForeground) {
        super(map, subjectForeground);
    }
    
    public SubjectListData(Parcel in) {
        super(in);
    }
    
    @Override
    public int describeContents() { return 12290; }

    public static final Parcelable.Creator<SubjectListData> CREATOR = new Parcelable.Creator<SubjectListData>() {
        @Override
        public SubjectListData createFromParcel(Parcel in) { return new SubjectListData(in); }
        @Override
        public SubjectListData[] newArray(int size) { return new SubjectListData[size]; }
    }; 
}
