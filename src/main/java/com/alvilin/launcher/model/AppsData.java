package com.alvilin.launcher.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import com.doule.video.R;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.launcher.util.ItemLinkUtil;
import com.alvilin.launcher.widget.AppsDataView;

import java.util.Map;

/**
 * Apps tile: icon, label and the count of the installed apps of group pkgId.
 */
public class AppsData extends ItemData {

    public String pkgId;
    private AppsDataView view;

    public AppsData(Map<String, String> map, String subjectForeground) {
        readAttrs(map, subjectForeground);
        pkgId = map.get("pkg_id");
    }

    private AppsData(Parcel in) {
        readFrom(in);
        pkgId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(pkgId);
    }

    @Override
    public View getView(Context context) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (AppsDataView) inflater.inflate(R.layout.launcher_item_content_apps, null, false);
        }
        view.setData(this);
        return view;
    }

    @Override
    public void linkTo(final Context context) {
        super.linkTo(context);
        ItemLinkUtil.handleLink(context, this);
    }

    @Override
    public String[] needDownloadUrl() {
        return new String[] { background, icon };
    }

    @Override
    public String getNotification() {
        return null;
    }

    @Override
    public boolean hasProloadImage() {
        return false;
    }

    @Override
    public void recycleBitmap(final Context context) {
        if (view != null) {
            ImageFetcher.getMetro(context).getMemCache().removeBitmap(background);
        }
    }

    @Override
    public void resetBackgroundBitmap() {
        if (view != null) {
            view.setBackgroundResource(R.drawable.metro_page_background);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AppsData> CREATOR = new Parcelable.Creator<AppsData>() {
        @Override
        public AppsData createFromParcel(Parcel in) { return new AppsData(in); }
        @Override
        public AppsData[] newArray(int size) { return new AppsData[size]; }
    };
}
