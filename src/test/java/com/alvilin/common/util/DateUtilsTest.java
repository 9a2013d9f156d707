package com.alvilin.common.util;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * The live-TV categories are asked for with If-Modified-Since made from the cache file's time,
 * and the server's Last-Modified is written back as that time: the two must agree.
 */
public class DateUtilsTest {
    @Test
    public void httpDateRoundTripsThroughFileTime() throws Exception {
        File file = File.createTempFile("categories", ".json");
        file.deleteOnExit();
        long time = 1700000000000L;
        String header = DateUtils.formatHttpDate(time);
        assertEquals("Tue, 14 Nov 2023 22:13:20 GMT", header);
        FileUtil.setFileModifiedTime(file, header);
        assertEquals(time, file.lastModified());
    }
}
