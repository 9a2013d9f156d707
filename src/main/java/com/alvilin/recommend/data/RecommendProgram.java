/*
 * Holds one recommended program entry and derives its time-based fields: playback progress on the
 * ProgressView scale and the countdown to its start. isValid depends on setTimeRange having run
 * first, because it reads currentTime and timeUntilStart, and only that method fills them in.
 */
package com.alvilin.recommend.data;

import com.alvilin.common.util.DateUtils;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.recommend.widget.ProgressView;

public final class RecommendProgram {
    // 200: upcoming program, 100: live program
    public int type;
    public String epgTitle;
    public String channelId;
    public String title;
    public String heatText;
    public String heatTitle;

    public String heatImageUrl;
    public String highlightText;

    public String timeUntilStartText;
    public String startTimeText;
    public long timeUntilStart;
    public long startTime;
    public long endTime;

    public int progress;
    public int heatCount;
    private long currentTime;
    
    public RecommendProgram() {
        // -1 means no countdown; it changes only if setTimeRange sees a start time in the future.
        timeUntilStart = -1;
    }

    public void setTimeRange(long startTime, long endTime, long nowTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        startTimeText = DateUtils.formatDefaultDate(startTime);

        // A nowTime of zero or less falls back to server time.
        currentTime = nowTime > 0? nowTime : SystemUtil.getServerTimeMillis();
        if (this.startTime > 0 && this.endTime > this.startTime
                && currentTime > this.startTime && currentTime < this.endTime) {
            long totalTime = this.endTime - this.startTime;
            // Progress is set only while the program is running. Example: start 1000, end 5000 and
            // now 2000 give 1000 * 1000 / 4000 = 250.
            progress = (int) ((currentTime - this.startTime) * ProgressView.MAX_PROGRESS / totalTime);
        }

        if (this.startTime > currentTime) {
            timeUntilStart = this.startTime - currentTime;
            timeUntilStartText = DateUtils.formatDayHourMinute(timeUntilStart);
        }
    }

    public boolean isValid() {
        // An upcoming program must still lie in the future and a live one must be running at
        // currentTime; other types need only the ids and titles. Before setTimeRange, currentTime
        // and endTime are both 0, so a live program fails.
        if (type == 200) {
            return !(StringUtil.isBlank(channelId) || timeUntilStart <= 0
                    || StringUtil.isBlank(title) || StringUtil
                    .isBlank(epgTitle));
        } else if (type == 100) {
            return !(StringUtil.isBlank(channelId)
                    || endTime <= currentTime || currentTime <= startTime
                    || StringUtil.isBlank(title) || StringUtil
                        .isBlank(epgTitle));
        }
        return !(StringUtil.isBlank(channelId) || 
                StringUtil.isBlank(title) || StringUtil.isBlank(epgTitle));
    }

    /**
     * Identity is epgTitle plus channelId only; times and the other titles are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof RecommendProgram) {
            RecommendProgram item = (RecommendProgram) obj;
            return (StringUtil.isEqual(epgTitle, item.epgTitle) && StringUtil
                    .isEqual(channelId, item.channelId));
        }
        return false;
    }
}
