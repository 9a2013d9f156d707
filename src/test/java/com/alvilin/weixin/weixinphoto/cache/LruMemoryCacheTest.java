package com.alvilin.weixin.weixinphoto.cache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LruMemoryCacheTest {

    /** A photo put again under its key counts at its new size, so the byte bound still evicts. */
    @Test
    public void aReplacedBitmapCountsAtItsNewSize() {
        // 10 x 10 ARGB_8888 = 400 bytes, 20 x 20 = 1,600; the bound is 2,000
        LruMemoryCache<String, Bitmap> cache = new LruMemoryCache<String, Bitmap>(2000);
        cache.put("a", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        cache.put("a", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        cache.put("b", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));

        assertNull(cache.get("a"));
        assertNotNull(cache.get("b"));
    }
}
