/*
 * Fetches, decodes, reorients, saves and validates Android bitmaps. loadBitmap reads a whole URL
 * response into memory through openStream, decodes it once for bounds only, then decodes again
 * with a sample size from calculateInSampleSize; download instead hands back the open stream and
 * its length. fixOrientation reads a file's EXIF orientation tag and applies flipBitmap and
 * rotateBitmap, which, as called there, recycle their input once a new bitmap exists, so callers
 * must keep only the returned bitmap. saveBitmap writes PNG, and isImageValid test-decodes a file
 * at reduced scale.
 */
package com.alvilin.common.cache.validate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class BitmapUtils {
    /**
     * Pairs the open response stream with the Content-Length value, which is -1 when the server
     * sends none; the caller owns the stream and must close it.
     */
    public final static class DownloadResult {
        public InputStream stream;
        public int         contentLength;
    }

    /**
     * A positive timeout bounds both connecting and reading; zero or negative keeps the connection
     * defaults. URL and I/O failures are rethrown unchecked, while any other exception gives null.
     */
    private static InputStream openStream(String url, int timeout) {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            if (timeout > 0) {
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout);
            }
            return urlConnection.getInputStream();
        } catch (MalformedURLException e) {
            closeQuietly(null);
            throw new RuntimeException("MalformedURLException occurred. ", e);
        } catch (IOException e) {
            closeQuietly(null);
            throw new RuntimeException("IOException occurred. ", e);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Unlike openStream, a positive timeout here bounds only reads, not connecting. Failures are
     * rethrown unchecked, and on success the response stream stays open for the caller.
     */
    public static DownloadResult download(String url, int timeout) {
        DownloadResult result = new DownloadResult();
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            if (timeout > 0) {
                urlConnection.setReadTimeout(timeout);
            }
            result.stream = urlConnection.getInputStream();
            result.contentLength = urlConnection.getContentLength();
            LogUtil.launchVerbose("ImageUtils", "download bitmap from: " + url);
        } catch (MalformedURLException e) {
            closeQuietly(result.stream);
            throw new RuntimeException("MalformedURLException occurred. ", e);
        } catch (IOException e) {
            closeQuietly(result.stream);
            throw new RuntimeException("IOException occurred. ", e);
        }
        return result;
    }

    public static Bitmap loadBitmap(String url, int timeout, int maxWidth) {
        Bitmap bitmap = null;
        InputStream is = null;

        try {
            try {
                is = openStream(url, timeout);
                // The whole body is buffered because BitmapFactory must decode the same bytes
                // twice, which a one-pass network stream can't supply.
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count = -1;
                while (-1 != (count = is.read(buffer))) {
                    os.write(buffer, 0, count);
                }
                byte[] data = os.toByteArray();

                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The bounds pass fills only outWidth and outHeight and allocates no pixels.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, opts);

                // Asks for a box maxWidth*3/4 wide and maxWidth tall: for maxWidth 800 the box is
                // 600 x 800, and a 2400 x 1800 image gets sample size 3.
                opts.inSampleSize = calculateInSampleSize(opts, maxWidth * 3 / 4, maxWidth);
                // Must be reset, or the second pass would again return no bitmap.
                opts.inJustDecodeBounds = false;
                opts.inPurgeable = true;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            } catch (OutOfMemoryError oomError) {
                System.gc();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the stream whatever the outcome, though closeQuietly itself throws unchecked
            // if close fails.
            closeQuietly(is);
        }

        return bitmap;
    }

    /**
     * Skips null; a failed close is rethrown as a RuntimeException rather than ignored.
     */
    private static void closeQuietly(InputStream is) {
        if (null != is) {
            try {
                is.close();
            } catch (IOException e) {
                throw new RuntimeException("IOException occurred. ", e);
            }
        }
    }

    /**
     * Starts from the shorter side divided by its matching requested bound, then raises the factor
     * one step at a time until width*height/(size*size) is at most twice reqWidth*reqHeight.
     * Example: 2400 x 1800 against 600 x 800 gives round(1800/800) = 2; 4,320,000/4 = 1,080,000
     * exceeds the 960,000 cap, so the factor becomes 3, giving 480,000. An image within both
     * bounds keeps 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }

            final float totalPixels = width * height;

            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // keep the decoded pixel count at most twice the requested area
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }

        return inSampleSize;
    }

    /**
     * A missing tag or unreadable file leaves the bitmap untouched, and a tag that isn't a number
     * makes Integer.valueOf throw NumberFormatException. Normal and undefined orientations fall to
     * default. When a transform succeeds, the argument is recycled, so only the returned bitmap
     * may be used; it is null if a step failed.
     */
    public static Bitmap fixOrientation(String path, Bitmap bitmap) {
        String orientation = readExifOrientation(path);
        if (null != orientation) {
            switch (Integer.valueOf(orientation)) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    bitmap = flipBitmap(bitmap, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateBitmap(bitmap, 180, true);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    bitmap = flipBitmap(bitmap, 2);
                    break;
                // Rotates by 90 and then mirrors left/right; the order matters because the two
                // steps don't commute.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    bitmap = rotateBitmap(bitmap, 90, true);
                    bitmap = flipBitmap(bitmap, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateBitmap(bitmap, 90, true);
                    break;
                // Applies the same two steps as transpose, in reverse order.
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    bitmap = flipBitmap(bitmap, 1);
                    bitmap = rotateBitmap(bitmap, 90, true);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateBitmap(bitmap, 270, true);
                    break;
                default:
                    break;
            }
        }
        return bitmap;
    }

    /**
     * @param orientation 1 mirrors left/right, 2 mirrors top/bottom
     */
    private static Bitmap flipBitmap(Bitmap origin, int orientation) {
        // Null or recycled input gives null, since a recycled bitmap can't be read.
        if (origin == null || origin.isRecycled()) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            Matrix matrix = new Matrix();
            switch (orientation) {
                case 1:
                    matrix.setScale(-1, 1);
                    break;
                case 2:
                    matrix.setScale(1, -1);
                    break;
                // An unknown code returns null and leaves origin unrecycled.
                default:
                    return null;
            }

            // Filtering smooths sampling. Origin is recycled only after the copy exists, so a
            // failure leaves origin valid and returns null.
            bitmap = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
            origin.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Returns the same object untouched for 0 and 360, even when forceRecycle is set. For 90 or
     * 270, width and height swap in the result. On failure it returns null and the input is not
     * recycled.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees, boolean forceRecycle) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        if (degrees == 0 || degrees == 360) {
            return bitmap;
        }

        Bitmap largeBitmap = null;
        try {
            Matrix matrix = new Matrix();
            matrix.preRotate(degrees);

            largeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            if (forceRecycle) {
                bitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
        }

        return largeBitmap;
    }

    /**
     * Returns the raw tag string, or null when the tag is absent or the file can't be read.
     */
    private static String readExifOrientation(String file) {
        String orientation = null;
        try {
            ExifInterface exif = new ExifInterface(file);
            orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return orientation;
    }

    /**
     * PNG is lossless, so the quality of 100 has no effect. The result is compress's own report,
     * forced to false if flush or close fails. A null or recycled bitmap, or a file that can't be
     * opened, gives false without throwing.
     */
    public static boolean saveBitmap(File saveFile, Bitmap bm) {
        boolean saveSucceed = false;
        if (bm != null && !bm.isRecycled()) {
            BufferedOutputStream bos;
            try {
                bos = new BufferedOutputStream(new FileOutputStream(saveFile));
                try {
                    saveSucceed = bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    bos.flush();
                } catch (IOException e) {
                    saveSucceed = false;
                    e.printStackTrace();
                } finally {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        saveSucceed = false;
                        e.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return saveSucceed;
    }
    
    /**
     * Decoding at a quarter of each dimension proves the file decodes while needing about a
     * sixteenth of the memory, and the probe bitmap is recycled at once. Blank paths, null decodes
     * and exceptions all give false.
     */
    public static boolean isImageValid(final String imgPath) {
        if (!StringUtil.isBlank(imgPath)) {
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 4;
            try {
                final Bitmap bmp = BitmapFactory.decodeFile(imgPath, opts);
                if (null != bmp && !bmp.isRecycled() && (bmp.getWidth() > 0) && (bmp.getHeight() > 0)) {
                    bmp.recycle();
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Alias of isImageValid.
     */
    public static boolean isValidImageFile(final String imgPath) {
        return isImageValid(imgPath);
    }
}
