/*
 * Abstract model for one launcher tile: its size, gravity, image URLs, texts, link and an optional
 * backup tile. Subclasses fill the fields either from a string map of layout attributes through
 * readAttrs or from a Parcel through readFrom. writeToParcel emits the exact order that readFrom
 * consumes, so the two must change together. Subclasses supply the view, the URLs to download and
 * the bitmap handling, while equals and hashCode let pages compare tiles by content.
 */
package com.alvilin.launcher.model;

import android.content.Context;
import android.os.Parcel;
import android.view.View;

import com.alvilin.common.util.StringUtil;
import com.alvilin.launcher.util.ItemLinkUtil;

import java.util.Map;

public abstract class ItemData implements Data {
    /**
     * 通知listener，用于界面更新
     */
    public interface NotifyChangeListener {
        /**
         * 数据更新的回掉函数
         * 
         * @param data 更新的数据
         */
        public void onChangeData(ItemData data);
    }
    
    /**
     * 数据link的监听器.
     */
    public interface LinkListener {
    }
    
    public interface LabelVisibilityListener {
        /**
         * 根据标志来显示或隐藏Label.
         * @param visible
         */
        public void showLabel(final boolean visible);
    }
    
    /**
     * Both must be non-zero for isValid; readAttrs leaves them untouched, so they have to be set
     * by other code before scaling or parceling matter.
     */
    public int width, height;
    /**
     * Written to a Parcel by name, so it must be non-null before writeToParcel runs; readAttrs
     * always assigns it.
     */
    public Gravity gravity;
    
    public int index;
    
    public String url;
    public String label;
    public String apiUrl;
    public String background;
    public String icon;
    public String icon1;
    public String icon2;
    public String subjectBackground;
    public String subjectForeground;
    public String startTime;
    public String endTime;
    public String clickEvent;
    
    public String hint;
    public String defBackground;
    public String defIcon;
    public String defIcon1;
    public String defIcon2;
    
    /**
     * backupId comes from the map, while backupData is never filled by readAttrs; it only travels
     * through the Parcel and is scaled by Page.scaleLayout.
     */
    public String backupId;
    public ItemData backupData;
    
    public String link;
    public String mContent;
    public String showLabel;
    
    //是否画倒影
    public boolean drawReflection;
    
    public NotifyChangeListener mNotifyChangeListener;
    public LinkListener mLinkListener;
    
    /**
     * Only zero counts as unset, so negative sizes still pass.
     */
    public boolean isValid() {
        return width != 0 && height != 0;
    }
    
    /**
     * Scales only a valid tile, so a 0 dimension stays 0; nothing records that scaling happened,
     * so a second call scales the values again.
     */
    public void scaleLayoutParams() {
        if (isValid()) {
            width = ItemLinkUtil.scaleForScreen(width);
            height = ItemLinkUtil.scaleForScreen(height);
        }
    }

    public abstract String[] needDownloadUrl();
    
    public void setLinkListener(LinkListener linkListener) {
        mLinkListener = linkListener;
    }
    
    public void setNotifyChangeListener(NotifyChangeListener notifyChangeListener) {
        mNotifyChangeListener = notifyChangeListener;
    }
    
    public enum Gravity {
        left,
        right,
        top,
        bottom,
        center,
     }

    public abstract String getNotification();
    
    public abstract View getView(final Context context);
    
    public abstract void recycleBitmap(final Context context);
    
    public abstract void resetBackgroundBitmap();
    
    public abstract boolean hasProloadImage();
    
    /**
     * The base body takes no action whether or not a listener is set; TvData overrides this and
     * calls super before handling the link.
     */
    public void linkTo(final Context context) {
        if (mLinkListener != null) {
            // LinkListener 没有声明方法，这里不做任何事
        }
    }

    /**
     * Reads the attributes of a layout Data entry and the page's subject foreground. A
     * missing gravity falls back to center, as in TvData.
     */
    protected final void readAttrs(Map<String, String> map, String subjectForeground) {
        // Only a missing or empty value falls back to center; a non-empty name that is not a
        // Gravity constant makes valueOf throw IllegalArgumentException.
        final String value = map.get("gravity");
        gravity = (value != null && !"".equals(value)) ? Gravity.valueOf(value) : Gravity.center;
        index = StringUtil.toInt(map.get("index"));
        url = map.get("url");
        label = map.get("label");
        apiUrl = map.get("api_url");
        background = map.get("background");
        icon = map.get("icon");
        icon1 = map.get("icon1");
        icon2 = map.get("icon2");
        subjectBackground = map.get("subject_background");
        // Taken from the caller rather than the map, so every tile built with the same argument
        // shares that foreground.
        this.subjectForeground = subjectForeground;
        startTime = map.get("start_time");
        endTime = map.get("end_time");
        clickEvent = map.get("click_event");
        hint = map.get("hint");
        defBackground = map.get("def_background");
        defIcon = map.get("def_icon");
        defIcon1 = map.get("def_icon1");
        defIcon2 = map.get("def_icon2");
        backupId = map.get("backup_id");
        link = map.get("link");
        showLabel = map.get("show_label");
        // Only the exact lowercase string "true" turns the reflection on; null or any other text
        // leaves it off.
        drawReflection = "true".equals(map.get("reflection"));
    }

    /**
     * Must mirror writeToParcel field for field; the string array is read by position 0 to 19, so
     * adding a field to one list but not the other shifts every later value.
     */
    protected final void readFrom(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        gravity = Gravity.valueOf(in.readString());
        index = in.readInt();
        String[] values = in.createStringArray();
        url = values[0];
        label = values[1];
        apiUrl = values[2];
        background = values[3];
        icon = values[4];
        icon1 = values[5];
        icon2 = values[6];
        subjectBackground = values[7];
        subjectForeground = values[8];
        startTime = values[9];
        endTime = values[10];
        clickEvent = values[11];
        hint = values[12];
        defBackground = values[13];
        defIcon = values[14];
        defIcon1 = values[15];
        defIcon2 = values[16];
        backupId = values[17];
        link = values[18];
        showLabel = values[19];
        drawReflection = in.readInt() != 0;
        backupData = in.readParcelable(ItemData.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(gravity.name());
        dest.writeInt(index);
        // Packs the twenty string fields into one array in the order readFrom indexes them; null
        // entries are carried as null.
        dest.writeStringArray(new String[] { url, label, apiUrl, background, icon, icon1, icon2,
                subjectBackground, subjectForeground, startTime, endTime, clickEvent, hint,
                defBackground, defIcon, defIcon1, defIcon2, backupId, link, showLabel });
        dest.writeInt(drawReflection ? 1 : 0);
        dest.writeParcelable(backupData, flags);
    }

    /**
     * Tiles of one class are equal when what they show and where they link is the same; the page
     * diff of the backend rests on this.
     */
    @Override
    public boolean equals(Object o) {
        // Comparing runtime classes means two different subclasses with identical values are never
        // equal here.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        final ItemData other = (ItemData) o;
        // Only size, gravity, label, background, icon, hint and link count; a change limited to
        // URLs, times, default images or backupData leaves the tiles equal.
        return width == other.width && height == other.height && gravity == other.gravity
                && StringUtil.isEqual(label, other.label)
                && StringUtil.isEqual(background, other.background)
                && StringUtil.isEqual(icon, other.icon)
                && StringUtil.isEqual(hint, other.hint)
                && StringUtil.isEqual(link, other.link);
    }

    @Override
    public int hashCode() {
        // The hash rests on label alone, one of the fields equals compares, so tiles sharing a
        // label land in the same bucket.
        return label == null ? 0 : label.hashCode();
    }
}
