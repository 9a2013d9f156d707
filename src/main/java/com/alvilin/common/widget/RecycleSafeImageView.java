/*
 * ImageView whose draw pass checks whether the bitmap of its CachedBitmapDrawable has been
 * recycled. If it has, the view draws nothing and asks the ImageFetcher held in a view tag to load
 * the tagged URL again with the tagged placeholder resource. Exceptions and Errors thrown while
 * drawing are caught and printed instead of reaching the caller.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.alvilin.common.image.ImageFetcher;

public class RecycleSafeImageView extends ImageView {

    private static final String TAG = "RecycleSafeImageView";

    public RecycleSafeImageView(Context context) {
        super(context);
    }

    public RecycleSafeImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public RecycleSafeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            Drawable drawable = getDrawable();
            if (drawable instanceof CachedBitmapDrawable
                    && ((CachedBitmapDrawable) drawable).getBitmap()
                            .isRecycled()) {
                drawRecycledImage(drawable);
            } else {
                super.onDraw(canvas);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // An IllegalArgumentException from drawing also triggers a reload. If the drawable is
            // not a CachedBitmapDrawable, the cast in the log line throws after the reload
            // request, and this catch absorbs it.
            try {
                drawRecycledImage(getDrawable());
            } catch (Exception ex) {
                // ignore;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    private void drawRecycledImage(Drawable drawable) {
        if (drawable != null) {
            // tag keys: default resource id, image url, image fetcher
            int resId = -1;
            try {
                // resId stays -1 when this tag is missing (unboxing null throws) or is not an
                // Integer. The URL tag must be a String or null.
                resId = (Integer) getTag(-1610612736);
            } catch (Exception e) {
                // ignore
            }
            String url = (String) getTag(Integer.MIN_VALUE);
            ImageFetcher imageFetcher = (ImageFetcher) getTag(-1342177280);
            // Without a fetcher tag nothing is reloaded, and only the log lines run.
            if (imageFetcher != null) {
                imageFetcher.displayImageWithPlaceholder(url, this, resId);
            }
            Log.v(
                    TAG,
                    "bitmap: "
                            + ((CachedBitmapDrawable) drawable).getBitmap()
                            + " is recycled");
            Log.v(TAG, "redraw recycled bitmap by url: " + url
                    + ", resource id: " + resId);
        }
    }

}
