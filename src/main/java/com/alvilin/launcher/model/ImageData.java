package com.alvilin.launcher.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.doule.video.R;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.StringUtil;
import com.alvilin.launcher.util.ItemLinkUtil;
import com.alvilin.launcher.widget.ImageDataView;

import java.util.Map;

/**
 * Image tile: its content view is made once by getInnerView and bound by setData on every
 * getView; subclasses change only those two.
 */
public class ImageData extends ItemData {

    protected ContentFrame mView;

    public ImageData(String link, String background, String defBackground, String label, String url,
            String landLabel, String event) {
        this.gravity = Gravity.center;
        this.link = link;
        this.background = background;
        this.defBackground = defBackground;
        this.label = label;
        this.url = url;
        this.showLabel = landLabel;
        this.clickEvent = event;
    }

    public ImageData(Map<String, String> params, String subjectForeground) {
        readAttrs(params, subjectForeground);
    }

    public ImageData(Parcel in) {
        readFrom(in);
    }

    protected View getInnerView(Context ctx) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.launcher_item_content_image, null, false);
    }

    protected void setData() {
        if (mView != null) {
            ((ImageDataView) mView.getContentView()).setData(this);
        }
    }

    @Override
    public View getView(Context context) {
        if (mView == null) {
            mView = new ContentFrame(context, getInnerView(context));
        }
        setData();
        return mView;
    }

    @Override
    public void linkTo(final Context context) {
        super.linkTo(context);
        ItemLinkUtil.handleLink(context, this);
    }

    @Override
    public String[] needDownloadUrl() {
        return new String[] { background };
    }

    @Override
    public String getNotification() {
        return null;
    }

    @Override
    public boolean hasProloadImage() {
        return !StringUtil.isBlank(background);
    }

    @Override
    public void recycleBitmap(final Context context) {
        if (mView != null) {
            ImageFetcher.getMetro(context).getMemCache().removeBitmap(background);
        }
    }

    @Override
    public void resetBackgroundBitmap() {
        if (mView != null) {
            mView.getContentView().setBackgroundResource(R.drawable.metro_page_background);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ImageData> CREATOR = new Parcelable.Creator<ImageData>() {
        @Override
        public ImageData createFromParcel(Parcel in) { return new ImageData(in); }
        @Override
        public ImageData[] newArray(int size) { return new ImageData[size]; }
    };

    /** Holds the tile's content view. */
    public static final class ContentFrame extends FrameLayout {
        private final View content;

        public ContentFrame(Context context, View content) {
            super(context);
            this.content = content;
            addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        public View getContentView() {
            return content;
        }
    }
}
