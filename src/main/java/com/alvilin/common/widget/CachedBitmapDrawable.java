package com.alvilin.common.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A drawable over a bitmap that lives in the image caches; views check it by type to find a
 * recycled bitmap before drawing it.
 */
public class CachedBitmapDrawable extends BitmapDrawable {

    public CachedBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }
}
