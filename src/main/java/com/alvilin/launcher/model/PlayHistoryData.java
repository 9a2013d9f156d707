/*
 * Combined tile for play history that reuses CombData's map and Parcel handling and supplies its
 * own view and notification action.
 */
package com.alvilin.launcher.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import com.doule.video.R;
import com.alvilin.launcher.widget.CombDataView;

import java.util.Map;

public class PlayHistoryData extends CombData {
    
    public PlayHistoryData(Map<String, String> map, String subjectForeground) {
        super(map, subjectForeground);
    }
    
    public PlayHistoryData(Parcel in) {
        super(in);
    }
    
    @Override
    public int describeContents() { return 0; }

    public static final Parcelable.Creator<PlayHistoryData> CREATOR = new Parcelable.Creator<PlayHistoryData>() {
        @Override
        public PlayHistoryData createFromParcel(Parcel in) { return new PlayHistoryData(in); }
        @Override
        public PlayHistoryData[] newArray(int size) { return new PlayHistoryData[size]; }
    }; 
    
    /**
     * Inflates the play history layout once and keeps it in the inherited view field; each call
     * rebinds this data and returns that same View object.
     */
    @Override
    public View getView(Context context) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (CombDataView)inflater.inflate(R.layout.launcher_item_content_playhistory, null, false);
            view.setBackgroundResource(R.drawable.metro_page_background);
        }
        view.setData(this);
        return view;
    }

    @Override
    public String getNotification() {
        // A fixed action string, whereas TvData returns null.
        return "doule.intent.action.CHASE_DRAMA_NOTIFICATION";
    }
}
