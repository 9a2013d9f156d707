package com.alvilin.common.image.cache;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * The memory cache of decoded images, as the screens that free images see it
 * (com.alvilin.common.cache2.ImageCache).
 */
public interface MemCache {

    /** Drops the image of url and recycles its bitmap. */
    void removeBitmap(String url);

    int size();

    Map<String, Bitmap> snapshot();
}
