/*
 * Simple TV tile built from a string map or a Parcel. Its own short parcel format carries size,
 * gravity, index and seven strings rather than ItemData's readFrom layout. It inflates and caches
 * one TvDataView, opens its link through ItemLinkUtil, and frees or resets its background image
 * only once that view exists.
 */
package com.alvilin.launcher.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import com.doule.video.R;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.StringUtil;
import com.alvilin.launcher.util.ItemLinkUtil;
import com.alvilin.launcher.widget.TvDataView;

import java.util.Map;

public class TvData extends ItemData {
    
    /**
     * Created lazily by getView; recycleBitmap and resetBackgroundBitmap do nothing while it is
     * null.
     */
    private TvDataView view;
    
    /**
     * Reads only a subset of keys; width and height stay 0, so isValid is false until they are set
     * elsewhere. A non-empty gravity that is not a constant throws.
     */
    public TvData(Map<String , String> map) {
        final String value = map.get("gravity");
        if (value != null && !"".equals(value)) {
            gravity = Gravity.valueOf(value);
        } else {
            gravity = Gravity.center;
        }
        // A missing or non-numeric index becomes 0, for example "3" gives 3 and "x3" gives 0.
        index =  parseIntOrZero(map.get("index"));
        url = map.get("url");
        label = map.get("label");
        background = map.get("background");
        icon = map.get("icon");
        defBackground = map.get("def_background");
        defIcon = map.get("def_icon");
        link = map.get("link");
    }
    
    /**
     * Must match writeToParcel's order; backupData and the other string fields are not carried and
     * come back null.
     */
    private TvData(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        gravity = Gravity.valueOf(in.readString());
        index = in.readInt();
        url = in.readString();
        label = in.readString();
        background = in.readString();
        icon = in.readString();
        defBackground = in.readString();
        defIcon = in.readString();
        link = in.readString();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(gravity.name());
        dest.writeInt(index);
        dest.writeString(url);
        dest.writeString(label);
        dest.writeString(background);
        dest.writeString(icon);
        dest.writeString(defBackground);
        dest.writeString(defIcon);
        dest.writeString(link);
    }
    
    @Override
    public int describeContents() { return 0; }
    
    @Override
    public String[] needDownloadUrl() {
            return new String[] { background, icon };
    }
    
    @Override
    public View getView(Context context) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (TvDataView) inflater.inflate(R.layout.launcher_item_content_tv, null, false);
            view.setBackgroundResource(R.drawable.metro_page_background);
        }
        view.setData(this);
        return view;
    }
    
    /**
     * The base call runs first, then ItemLinkUtil.handleLink acts on this tile.
     */
    @Override
    public void linkTo(final Context context) {
        super.linkTo(context);
        ItemLinkUtil.handleLink(context, this);
    }

    /**
     * Compares size, gravity, label, background and icon only, so link, url and index do not
     * count; the inherited label-based hashCode stays consistent because label is compared.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof TvData) { 
            final TvData other = (TvData) o;
            result = (width == other.width && height == other.height
                    && gravity.equals(other.gravity)
                    && StringUtil.isEqual(label, other.label)
                    && StringUtil.isEqual(background, other.background)
                    && StringUtil.isEqual(icon, other.icon));
        }
        return result;
    }

    @Override
    public String toString() {
        return "TvData, index=" + index + "  url=" + url;
    }
    
    /**
     * Integer.parseInt throws NumberFormatException on null or bad text; the catch prints the
     * trace and yields 0.
     */
    private static final int parseIntOrZero(final String intStr) {
        int result = 0;
        try {
            result = Integer.parseInt(intStr);
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }
    
    public static final Parcelable.Creator<TvData> CREATOR = new Parcelable.Creator<TvData>() {
        @Override
        public TvData createFromParcel(Parcel in) { return new TvData(in); }
        @Override
        public TvData[] newArray(int size) { return new TvData[size]; }
    };

    @Override
    public String getNotification() {
        return null;
    }

    @Override
    public boolean hasProloadImage() {
        return false;
    }
    
    /**
     * Drops the bitmap cached under the background URL from the metro memory cache.
     */
    @Override
    public void recycleBitmap(final Context context) {
        if (view != null) {
            ImageFetcher.getMetro(context).getMemCache().removeBitmap(background);
        }
    } 
    
    /**
     * Puts the placeholder drawable back on the view if it has been built.
     */
    @Override
    public void resetBackgroundBitmap() {
        if (view != null) {
            view.setBackgroundResource(R.drawable.metro_page_background);
        }
    }
}
