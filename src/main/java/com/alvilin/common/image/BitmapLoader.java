/*
 * Decodes bitmaps from app assets, from one fixed drawable resource and from files. The resource
 * and file decoders first read only the image bounds, take a sample size from computeSampleSize,
 * then decode again at that size. Each method returns null instead of throwing, and out-of-memory
 * errors trigger System.gc.
 */
package com.alvilin.common.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.doule.video.R;
import com.alvilin.common.util.FileUtil;

import java.io.File;
import java.io.InputStream;

public class BitmapLoader {
    protected Context context;
    protected int defaultSize;
    protected int size;

    public BitmapLoader(Context context, int size) {
        this.context = context;
        this.defaultSize = size;
        this.size = size;
    }

    public final Bitmap loadAsset(String value) {
        InputStream in = null;
        Bitmap bitmap = null;
        try {
            in = context.getAssets().open("image" + File.separator + value);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError ex) {
            System.gc();
        } finally {
            FileUtil.closeQuietly(in);
        }
        return bitmap;
    }

    public static Bitmap decodeScaledResource(Resources res, int reqWidth, int reqHeight) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This pass, with inJustDecodeBounds set, only fills outWidth and outHeight. The
            // resource decoded is always R.drawable.launcher_bg; the callers choose only the size.
            BitmapFactory.decodeResource(res, R.drawable.launcher_bg, options);

            options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);

            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(res, R.drawable.launcher_bg, options);

        } catch (OutOfMemoryError ex) {
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static Bitmap decodeScaledFile(String path, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            bitmap = BitmapFactory.decodeFile(path, options);
            // A file that decodes to nothing, or to a zero-sized bitmap, is deleted and null is
            // returned.
            if (bitmap == null
                    || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                // 解码失败的文件视为损坏，删除
                try {
                    new File(path).delete();
                    return null;
                } catch (Exception ex) {
                }
                return bitmap;
            }
            return bitmap;
        } catch (OutOfMemoryError ex) {
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 根据需要的高度和宽度计算出合适的缩减大小
     *
     * @param options   Options设置
     * @param reqWidth  请求的宽度
     * @param reqHeight 请求的高度
     * @return 缩减比例. 例如: 1表示不缩减:2表示缩减为原大小的1 / 2
     */
    private static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int sampleSize = 1;
        // Images within both limits keep a sample size of 1. Otherwise the first guess divides the
        // smaller side by its requested size, and the sample size then grows until the decoded
        // pixel count is at most twice the requested area. For 2000x1000 with 500x500 requested:
        // round(1000/500) = 2, and 2,000,000 / 4 = 500,000 is not above 500,000, so 2 is returned.
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                sampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                sampleSize = Math.round((float) width / (float) reqWidth);
            }

            final float totalPixels = width * height;

            float targetPixels = reqWidth * reqHeight * 2;

            while ((totalPixels / (sampleSize * sampleSize)) > targetPixels) {
                sampleSize++;
            }
        }
        return sampleSize;
    }
}
