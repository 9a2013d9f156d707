/*
 * Holds one splash ad entry, filled by Gson from the JSON keys in the SerializedName annotations.
 * isActive and isNotExpired both check isWeboxAllowed first, then parse the date strings with
 * DateUtils.parseHttpDate, compare them with the current clock and require a non-blank url.
 */
package com.alvilin.launcher.model;

import com.google.gson.annotations.SerializedName;
import com.alvilin.common.util.DateUtils;
import com.alvilin.common.util.StringUtil;
import com.alvilin.mediacenter.player.AbsMediaPlayer;

import java.util.Date;

/**
 * 包含一条闪屏广告的信息
 *
 * <p>包括：权重、开始闪屏的时间、停止闪屏的时间、
 * 是否允许在webox设备上使用，以及闪屏的地址。
 */
public final class SplashImage {
    /**
     * 此条闪屏的权重值。
     */
    @SerializedName("weight")
    private int weight;

    /**
     * 此条闪屏的开始闪屏的活动时间。
     */
    @SerializedName("start_time")
    private String startTime;

    /**
     * 此条闪屏的停止闪屏的时间（也即结束闪屏活动时间）。
     */
    @SerializedName("end_time")
    private String endTime;

    /**
     * 是否允许在webox设备上使用此条闪屏。
     */
    @SerializedName("on_webox")
    private boolean onWebox;

    /**
     * 此条闪屏的地址。
     */
    @SerializedName("url")
    private String url;

    // 类成员的访问方法。
    public final int     getWeight() { return weight;  }
    public final String  getUrl() { return url; }
    /** 对打印模式的定义 */
    @Override
    public final String toString() {
        return new StringBuilder()
                    .append("SplashImage [weight=").append(weight)
                    .append(", webox=").append(onWebox)
                    .append(", start=").append(startTime)
                    .append(", end=").append(endTime)
                    .append(", url=").append(url).append("]")
               .toString();
    }
    /**
     * 判断此条闪屏目前是否处于活动状态
     * （已到开始时间，且未到结束时间，并且地址不为空）。
     */
    public final boolean isActive() {
        boolean ans = isWeboxAllowed();
        if (ans) {
            long today = System.currentTimeMillis();
            Date startDate = DateUtils.parseHttpDate(startTime);
            Date endDate = DateUtils.parseHttpDate(endTime);
            // A date that cannot be parsed becomes 0, and the next step treats either zero as
            // inactive rather than as an open end.
            long stime = startDate != null ? startDate.getTime() : 0;  
            long etime = endDate != null ? endDate.getTime() : 0;
            // Both bounds are inclusive: with start 1000 and end 2000, a clock of 2000 is active
            // and 2001 is not.
            ans = (stime == 0 || etime == 0) ? false : today >= stime && today <= etime;
            ans = ans && !StringUtil.isBlank(url);
        }
        return ans;
    }
    /** 检查闪屏是否未过结束时间（不考虑开始时间），并且地址不为空 */
    public final boolean isNotExpired() {
        boolean ans = isWeboxAllowed();
        if (ans) {
            long today = System.currentTimeMillis();
            Date endDate = DateUtils.parseHttpDate(endTime);
            // The start time is ignored; an unparsable end gives 0, which every current time
            // exceeds, so the entry counts as expired.
            long etime = endDate != null ? endDate.getTime() : 0;
            ans = (today <= etime) && !StringUtil.isBlank(url);
        }
        return ans;
    }

    /** 检查是否允许在当前设备上使用此条闪屏 */
    private boolean isWeboxAllowed() {
        // When AbsMediaPlayer.isWeboxDevice() is true, only entries with onWebox set pass; on
        // other devices every entry passes.
        return onWebox || !AbsMediaPlayer.isWeboxDevice();
    }
}
