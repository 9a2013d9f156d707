package com.alvilin.launcher.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import com.doule.video.R;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.launcher.util.ItemLinkUtil;
import com.alvilin.launcher.widget.CombDataView;

import java.util.Map;

/**
 * Combined tile: background, icon, label and hint in a CombDataView.
 */
public class CombData extends ItemData {

    protected CombDataView view;

    public CombData(Map<String, String> map, String subjectForeground) {
        readAttrs(map, subjectForeground);
    }

    public CombData(Parcel in) {
        readFrom(in);
    }

    @Override
    public View getView(Context context) {
        // Inflated once and reused; setData rebinds the data on every call.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (CombDataView) inflater.inflate(R.layout.launcher_item_content_comb, null, false);
            view.setBackgroundResource(R.drawable.metro_page_background);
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
        return 8194;
    }

    public static final Parcelable.Creator<CombData> CREATOR = new Parcelable.Creator<CombData>() {
        @Override
        public CombData createFromParcel(Parcel in) { return new CombData(in); }
        @Override
        public CombData[] newArray(int size) { return new CombData[size]; }
    };
}
