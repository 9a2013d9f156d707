package com.alvilin.common.cache2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageCacheTest {

    /** The memory cache holds no more bytes than its bound: the least recently used image goes. */
    @Test
    public void byteBoundEvictsLeastRecentlyUsed() {
        // 10 x 10 ARGB_8888 = 400 bytes each; the bound holds two
        ImageCache cache = new ImageCache(100, 1000);
        cache.put("a", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        cache.put("b", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        cache.get("a");
        cache.put("c", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));

        assertTrue(cache.contains("a"));
        assertFalse(cache.contains("b"));
        assertTrue(cache.contains("c"));
    }
}
