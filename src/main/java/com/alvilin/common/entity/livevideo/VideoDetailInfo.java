package com.alvilin.common.entity.livevideo;

/**
 * 视频的基本信息
 */
public final class VideoDetailInfo {
    /**
     * 视频ID
     */
    public String programId;
    
    /**
     * 视频图片的url地址
     */
    public String imageUrl;
    
    /**
     * 视频说明
     */
    public String description;
    /**
     * 视频页面的url地址
     */
    public String pageUrl;
    
    /**
     * 是否隐藏显示
     */
    public boolean hidden = false;
    
    /**
     * 是否选中显示
     */
    public boolean selected = false;
    
    
}
