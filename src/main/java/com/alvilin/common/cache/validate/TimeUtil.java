package com.alvilin.common.cache.validate;

import com.alvilin.common.util.DateUtils;

public final class TimeUtil {
    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String format(long timeMillis, String format) {
        return DateUtils.formatDate(timeMillis, format);
    }
}
