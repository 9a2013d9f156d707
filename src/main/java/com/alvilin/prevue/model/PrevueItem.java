/*
 * Holds one prevue entry parsed from JSON, each annotated field mapped to the key its
 * SerializedName gives, e.g. "_id" for prevueId. The two source fields have no such mapping; the
 * list controller sets them afterwards from "primary_source" and "backup_source". Apart from the
 * sources, only definition can be changed after parsing.
 */
package com.alvilin.prevue.model;

import com.google.gson.annotations.SerializedName;

/**
 * 内容数据类
 */
public class PrevueItem {
    /**
     * Also feeds the session ids the stat reporter builds for prevue and playback events.
     */
    @SerializedName("_id")
    private String prevueId;
    
    @SerializedName("title")
    private String title;
    
    @SerializedName("category_id")
    private int categoryId;

    /**
     * Reported unchanged as the definition field of prepared and enriched play events.
     */
    @SerializedName("definition")
    private int definition;

    @SerializedName("poster")
    private String poster;

    @SerializedName("price")
    private String price;

    @SerializedName("qr_tip_up")
    private String qrTipUp;

    @SerializedName("qr_tip_down")
    private String qrTipDown;

    @SerializedName("qr_url")
    private String qrUrl;

    @SerializedName("rating")
    private String rating;
    
    @SerializedName("show_status")
    private int showStatus;
    
    @SerializedName("show_status_text")
    private String showStatusText;
    
    @SerializedName("show_info")
    private String showInfo;

    /**
     * Filled after parsing through setPrimarySource. It is "" when the item's JSON lacks the key,
     * since optString yields that.
     */
    private String primarySource;

    private String backupSource;

    public final String getPrevueId() {
        return prevueId;
    }

    public final int getCategoryId() {
        return categoryId;
    }
    
    public final int getDefinition() {
        return definition;
    }
    
    public final void setDefinition(int definition) {
        this.definition = definition;
    }

    public final String getPoster() {
        return poster;
    }

    public final String getPrice() {
        return price;
    }

    public final String getQrTipUp() {
        return qrTipUp;
    }

    public final String getQrTipDown() {
        return qrTipDown;
    }

    public final String getQrUrl() {
        return qrUrl;
    }

    public final String getRating() {
        return rating;
    }
    
    public final int getShowStatus() {
        return showStatus;
    }
    
    /**
     * True for every status except 2, including the int default 0 when show_status is absent.
     */
    public final boolean isAvailable() {
        return showStatus != 2;
    }

    public final String getShowStatusText() {
        return showStatusText;
    }

    public final String getPrimarySource() {
        return primarySource;
    }

    public final void setPrimarySource(String primarySource) {
        this.primarySource = primarySource;
    }

    public final String getBackupSource() {
        return backupSource;
    }

    public final void setBackupSource(String backupSource) {
        this.backupSource = backupSource;
    }

    public final String getTitle() {
        return title;
    }

    public final String getShowInfo() {
        return showInfo;
    }
}
