/*
 * Completes ImageCache with network access: URLs are streamed into cache files, downloaded files
 * are decoded into bitmaps, and the base class's completion and missing-file hooks are passed on
 * to an optional Listener. Both download entry points hold the base class's shared lock, which
 * decodeAndProcessFile also takes. As a result, downloads and file decodes from concurrent worker
 * tasks run one at a time.
 */
package com.alvilin.weixin.weixinphoto.cache;

import android.graphics.Bitmap;
import android.util.Log;

import com.alvilin.common.cache.validate.BitmapUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 支持下载网络图片的cache
 */
public final class DownloadImageCache extends ImageCache {
	/**
	 * 下载及缓存状态的回调
	 */
	private Listener listener;
	
	// ===================================================================
	// Constructor
	// ===================================================================
	/**
	 * 设置文件的缓存路径
	 */
	public DownloadImageCache(String cachePath) {
		super(cachePath);
	}
	
    public DownloadImageCache(long maxBytes, String cachePath) {
        super(maxBytes, cachePath);
    }
	
    // ===================================================================
    // Public Methods
    // ===================================================================
    public final void setListener(Listener listener) {
    	// May be null or replaced at any time. Callbacks arrive on the worker task's background
    	// thread, not the UI thread.
    	this.listener = listener;
    }
    
    // ===================================================================
    // Override
    // ===================================================================
	@Override
	protected final Bitmap processBitmap(String url, String filePath) {
        // A failed download is only logged, and decoding still runs on whatever is at filePath
        // afterwards.
        synchronized (lock) {
            try {
                downloadToFile(url, filePath);
            } catch (Exception e) {
                Log.e("DownloadBmpCache", "processBitmap - Exception" + e);
            }
        }
        
        // Decoding runs outside the lock and uses the static sampled decoder, then the orientation
        // fix.
        return BitmapUtils.fixOrientation(filePath, decodeSampledFile(filePath));
	}

	@Override
	protected final boolean onDownloadComplete(String filePath, String fileKey) {
		if (listener != null) {
			listener.onDownloadComplete(filePath, fileKey);
		}
		// Always reports false; the listener's own return value is ignored.
		return false;
	}

	@Override
	protected final boolean onBitmapMissing(String fileKey) {
		if (listener != null) {
			listener.onBitmapMissing(fileKey);
		}
		return false;
	}
	
	private static boolean downloadToFile(String urlStr, String filePath) {
		HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;
		BufferedInputStream in = null;
		try {
			URL url = new URL(urlStr);
			urlConnection = (HttpURLConnection) url.openConnection();
			in = new BufferedInputStream(
					urlConnection.getInputStream(),
					10 * 1024
					);
			// The file is opened only after the connection's input stream is obtained, so a failed
			// request never creates or truncates the target file.
			out = new BufferedOutputStream(
					new FileOutputStream(filePath),
					10 * 1024
					);
			// Copies in 1 KB chunks through 10 KB buffers until read returns -1 at end of stream.
			byte buf[] = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			
			// Closing the output here flushes the buffered bytes, so a failed flush is not counted
			// as saved.
			out.close();
			out = null;
			return true;
		} catch (final IOException e) {
			Log.e("DownloadBmpCache", "Error in downloadBitmap - " + e);
			// Removes the partial file so a later decode or existence check does not treat it as a
			// finished download. A MalformedURLException is an IOException and takes this path
			// too.
			new File(filePath).delete();
		} finally {
			// Runs on success and on failure. After a successful close, out is already null, so
			// only failure paths close it here, and close errors are ignored.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (final IOException e) {
			}
		}
		return false;
	}
	
	@Override
	protected final boolean downloadData(final String url, String filePath) {
		boolean ret = false;
        // Returns false when the download fails or throws; the worker uses this result to decide
        // whether to report completion.
        synchronized (lock) {
            try {
                ret = downloadToFile(url, filePath);
            } catch (Exception e) {
                Log.e("DownloadBmpCache", "downloadData - Exception" + e);
            }
        }
		return ret;
	}
	
	// ===================================================================
	// Interface
	// ===================================================================
	public interface Listener {
		/**
		 * 文件下载完成时，回调此方法
		 * @param filePath		已下载好的缓存文件路径
		 * @param cacheKey
		 * @return
		 */
		public boolean onDownloadComplete(String filePath, String cacheKey);
		
		/**
		 * 当存放bitmap的缓存文件不存在时回调此方法
		 * @param cacheKey				bitmap对应的缓存key
		 * @return
		 */
		public boolean onBitmapMissing(String cacheKey);
	}
}
