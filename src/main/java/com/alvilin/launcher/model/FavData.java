package com.alvilin.launcher.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import com.doule.video.R;
import com.alvilin.launcher.widget.FavDataView;

import java.util.Map;

/**
 * Favourites tile: an image tile whose view marks new chase-drama episodes.
 */
public class FavData extends ImageData {

    public FavData(Map<String, String> params, String subjectForeground) {
        super(params, subjectForeground);
    }

    public FavData(Parcel in) {
        super(in);
    }

    @Override
    protected View getInnerView(Context ctx) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.launcher_item_content_fav, null, false);
    }

    @Override
    protected void setData() {
        if (mView != null) {
            ((FavDataView) mView.getContentView()).setData(this);
        }
    }

    @Override
    public String getNotification() {
        return "doule.intent.action.CHASE_DRAMA_NOTIFICATION";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FavData> CREATOR = new Parcelable.Creator<FavData>() {
        @Override
        public FavData createFromParcel(Parcel in) { return new FavData(in); }
        @Override
        public FavData[] newArray(int size) { return new FavData[size]; }
    };
}
