package com.alvilin.launcher.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * Category tile: a combined tile whose hint shows how many programs its category holds.
 */
public class CategoryData extends CombData {

    public CategoryData(Map<String, String> map, String subjectForeground) {
        super(map, subjectForeground);
    }

    public CategoryData(Parcel in) {
        super(in);
    }

    public final void setSum(int sum) {
        hint = String.valueOf(sum);
    }

    @Override
    public int describeContents() {
        return 12290;
    }

    public static final Parcelable.Creator<CategoryData> CREATOR = new Parcelable.Creator<CategoryData>() {
        @Override
        public CategoryData createFromParcel(Parcel in) { return new CategoryData(in); }
        @Override
        public CategoryData[] newArray(int size) { return new CategoryData[size]; }
    };
}
