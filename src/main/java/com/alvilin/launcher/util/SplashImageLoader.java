/*
 * Decodes a splash bitmap on a worker thread, trying in turn a randomly picked cached splash
 * image, the splash data's default image and finally the bundled drawable. Each decode is
 * down-sampled against a 1280 by 1280 canvas. Cached images are found by a file name derived from
 * the URL, first in the internal "metro" cache directory and then in the external one.
 * preloadPageResources separately warms the metro ImageFetcher with every page item's URLs and
 * records the page background through LauncherSettings. Neither method waits for its thread;
 * results reach only the listener or the fetcher.
 */
package com.alvilin.launcher.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.view.View;

import com.doule.video.R;
import com.alvilin.common.Launcher;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.cache2.UrlFileNameGenerator;
import com.alvilin.common.cache.validate.StringUtils;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.ObjectCache;
import com.alvilin.common.util.StringUtil;
import com.alvilin.launcher.model.ItemData;
import com.alvilin.launcher.model.Page;
import com.alvilin.launcher.model.Pages;
import com.alvilin.launcher.model.SplashData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SplashImageLoader {
    private static final String TAG = "SplashImageLoader";

    public interface ImageLoadListener {
        void onImageLoadFinish(Bitmap bitmap, String url);
    }

    /**
     * Read once when the class is initialized, so later changes to Launcher.appContext are not
     * seen here.
     */
    private static final Context appContext = Launcher.appContext;

    /**
     * The listener runs on the worker thread, not the UI thread, and gets a null bitmap if every
     * decode fails. If anything throws first, for example a null context reaching the bundled
     * fallback, the listener is called with whatever bitmap was decoded so far, possibly null.
     */
    public static void preloadSplashBitmap(final Context context,
            final ImageLoadListener listener, final boolean ignoreSplashData) {
        LogUtil.verbose(TAG, "start preload splash bitmap");
        new Thread() {
            @Override
            public final void run() {
                Bitmap bitmap = null;
                boolean notified = false;
                // The listener gets "default" when splash data is skipped or absent. Otherwise it
                // gets the last URL tried, so if both cached images fail it receives
                // getDefaultImage()'s URL alongside the bundled bitmap.
                String url = "default";
                try {
                    if (!ignoreSplashData) {
                        SplashData data = ObjectCache.loadObject("splash", SplashData.class);
                        if (data != null) {
                            url = data.pickRandomImageUrl();
                            if (context != null && !StringUtil.isBlank(url)) {
                                File cache = findCachedFile(context, url);
                                if (cache != null && cache.exists()) {
                                    bitmap = decodeSampledBitmap(cache.getAbsolutePath());
                                }
                            }
                            // Falls back to the data's default image only when the random pick
                            // gave no cached file or its decode failed.
                            if (bitmap == null) {
                                url = data.getDefaultImage();
                                if (context != null && !StringUtil.isBlank(url)) {
                                    File cache = findCachedFile(context, url);
                                    if (cache != null && cache.exists()) {
                                        bitmap = decodeSampledBitmap(cache.getAbsolutePath());
                                    }
                                }
                            }
                        }
                    }
                    if (bitmap == null) {
                        bitmap = decodeDefaultSplash(context.getResources());
                    }

                    // Set before the call, so if the listener itself throws, the catch block does
                    // not call it a second time.
                    notified = true;
                    listener.onImageLoadFinish(bitmap, url);
                    LogUtil.verbose(TAG, "finish load splash bitmap: " + bitmap);
                } catch (Throwable tr) {
                    LogUtil.verbose(TAG, "finish load splash bitmap: " + bitmap);
                    tr.printStackTrace();
                    if (!notified) {
                        listener.onImageLoadFinish(bitmap, url);
                    }
                }
            }
        }.start();
    }

    /**
     * Returns 1 unless a side exceeds 1280, and then starts from the shorter side divided by 1280,
     * rounded. For example, 3840x2160 gives round(1.69)=2, and 8294400/4 is under the 3276800 cap,
     * so the result is 2. A 1920x1080 image gives round(0.84)=1.
     */
    private static int calculateInSampleSize(Options options) {
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;

        int canvasWidth = 1280;
        int canvasHeight = 1280;

        try {
            float factor = canvasWidth * 1.0f;
            if (height > canvasHeight || width > canvasWidth) {
                if (width > height) {
                    inSampleSize = Math.round(height / factor);
                } else {
                    inSampleSize = Math.round(width / factor);
                }
                float totalPixels = width * height;
                float totalReqPixelsCap = canvasWidth * canvasHeight * 2.0f;
                // Raises the factor until the sampled pixel count is at most twice the canvas
                // area. This also lifts a 0 start to 1: 2000x500 rounds 500/1280 to 0, and
                // division by 0 gives Infinity, which exceeds the cap.
                while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                    inSampleSize++;
                }
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return inSampleSize;
    }

    /**
     * Uses two passes: a bounds-only decode to learn the size, then a real decode with the
     * computed sample size. Returns the bitmap only if it has positive width and height. Otherwise
     * the file is deleted so findCachedFile misses it next time, and null is returned. An
     * OutOfMemoryError triggers a gc and also yields null, letting the caller fall back.
     */
    private static Bitmap decodeSampledBitmap(String pathName) {
        Bitmap bitmap = null;
        try {
            Options options = new Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathName, options);
            options.inSampleSize = calculateInSampleSize(options);
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            bitmap = BitmapFactory.decodeFile(pathName, options);
            if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                return bitmap;
            }
            try {
                // 图片大小小于0或者为空，说明文件被损坏，删除该文件
                new File(pathName).delete();
            } catch (Exception e) {
                // If the delete throws, the invalid bitmap or null is returned instead of null.
                return bitmap;
            }
        } catch (OutOfMemoryError e) {
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Samples the same way as decodeSampledBitmap but checks no dimensions. Returns null after an
     * OutOfMemoryError or any exception.
     */
    private static Bitmap decodeDefaultSplash(Resources res) {
        Bitmap bitmap = null;
        try {
            Options options = new Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, R.drawable.splash, options);
            options.inSampleSize = calculateInSampleSize(options);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeResource(res, R.drawable.splash, options);
        } catch (OutOfMemoryError e) {
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Both cache directories are resolved before either is checked. Returns null for an empty URL,
     * when neither file exists, or on any Throwable.
     */
    private static File findCachedFile(Context context, String url) {
        try {
            if (!StringUtils.isEmpty(url)) {
                File internalCache = FileUtil.getInternalCacheFile(context, "metro");
                File externalCache = FileUtil.getExternalCacheFile(context, "metro");
                UrlFileNameGenerator generator = new UrlFileNameGenerator();
                String cacheName = generator.toFileName(url);

                File cached = new File(internalCache, cacheName);
                if (cached.exists()) {
                    return cached;
                } else {
                    cached = new File(externalCache, cacheName);
                    if (cached.exists()) {
                        return cached;
                    }
                }
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return null;
    }

    public static void preloadPageResources(final Pages pages) {
        // The fetcher is taken on the calling thread, before the worker starts.
        final ImageFetcher fetcher = ImageFetcher.getMetro(appContext);
        new Thread() {
            @Override
            public void run() {
                try {
                    if (pages != null) {
                        List<String> toMemoryList = new ArrayList<String>();
                        List<String> toDecodeList = new ArrayList<String>();
                        List<Page> pageList = pages.getPages();
                        int pageListSize = pageList.size();
                        if (pageListSize > 0) {
                            for (int i = 0; i < pageListSize; i++) {
                                List<ItemData> items = pageList.get(i).getItems();
                                for (ItemData itemData : items) {
                                    // Every URL from each item is queued without removing
                                    // duplicates. Items without a preload image also have their
                                    // defBackground queued for decoding.
                                    toMemoryList.addAll(Arrays.asList(itemData.needDownloadUrl()));
                                    if (!itemData.hasProloadImage()) {
                                        toDecodeList.add(itemData.defBackground);
                                    }
                                }
                            }
                        }
                        // preloadToMemory is called even with an empty list, while preloadDecoded
                        // runs only when there is something to decode.
                        fetcher.preloadToMemory(toMemoryList);
                        if (toDecodeList.size() > 0) {
                            fetcher.preloadDecoded(toDecodeList);
                        }
                        String bg = pages.background;
                        if (!StringUtil.isBlank(bg)) {
                            // Sets the shared static default, persists it through
                            // LauncherSettings.setBackground, which commits on yet another thread,
                            // then loads it with no target view.
                            ImageFetcher.defaultBackgroundUrl = bg;
                            LauncherSettings.setBackground(appContext, bg);
                            if (fetcher != null) {
                                fetcher.loadBackground(bg, (View) null);
                            }
                        }
                    }
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }
        }.start();
    }
}
