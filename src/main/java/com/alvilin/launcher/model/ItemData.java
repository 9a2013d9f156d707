package com.alvilin.launcher.model;

import android.content.Context;
import android.view.View;

import com.alvilin.launcher.util.ItemLinkUtil;

/**
 * Base for launcher tiles. Subclasses supply the view, the download URLs and the parceling. Width
 * and height start at 0, and an item with either at 0 counts as invalid.
 */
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
    
    public int width, height;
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
     * Only zero counts as missing, so a negative width or height still passes.
     */
    public boolean isValid() {
        return width != 0 && height != 0;
    }
    
    /**
     * Invalid items keep their zero sizes. Each call scales the current values again, so one call
     * per item is expected.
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
     * TvData calls this first and then runs its own link handling.
     */
    public void linkTo(final Context context) {
        if (mLinkListener != null) {
            // LinkListener 没有声明方法，这里不做任何事
        }
    }
}
