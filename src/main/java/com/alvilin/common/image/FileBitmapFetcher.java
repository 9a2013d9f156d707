/*
 * Serves bitmaps only from image files already present in an internal or external cache directory,
 * named by a URL-based generator; it never downloads. The constructor enables disk and memory
 * caching and installs a loader that decodes from file when the memory cache misses. loadBitmap
 * resolves the file first, then checks the memory cache, then decodes a scaled bitmap and caches
 * it. decodeFromDisk starts an asynchronous decode task and returns the file path at once.
 */
package com.alvilin.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.alvilin.common.cache2.ImageCache;
import com.alvilin.common.cache2.MemoryCache;
import com.alvilin.common.cache2.UrlFileNameGenerator;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;

import java.io.File;

public final class FileBitmapFetcher extends ImageFetcher {

	private File cacheDir;
	private File externalCacheDir;
	private FileNameGenerator nameGenerator = new UrlFileNameGenerator();
	
	public FileBitmapFetcher(Context context, String title) {
		super(context, 1920);
		cacheDir = FileUtil.getInternalCacheFile(context, title);
		externalCacheDir = FileUtil.getExternalCacheFile(context, title);
		
		CacheConfig config = new CacheConfig(title);
	    config.diskEnabled = true;
	    config.memoryEnabled = true;
	    config.memoryCount = 100;
	    // One MiB times the device memory class. For example, a memory class of 64 gives 64 ×
	    // 1,048,576 = 67,108,864 bytes.
	    config.memoryBytes = 1024 * 1024 * FileUtil.getMemoryClass(context);
	    configure(config, 0);

	    ImageCache memCache = getMemCache();
	    if (memCache == null) {
	    	LogUtil.warn("FileFetcher", "no memory cache for " + this);
	    } else {
	    	memCache.setEntryLoader(new MemoryCache.EntryLoader() {

				@Override
				public CacheEntry load(Object key) {
					String url = (String)key;
					// Passing false makes loadBitmap skip its own memory-cache lookup and put, and
					// decode straight from the file.
					Bitmap bitmap = loadBitmap(url, false);

					CacheEntry entry = null;
					if (isBitmapValid(bitmap)) {
						entry = new CacheEntry(bitmap);
					} else {
						LogUtil.warn("FileFetcher", "getting bitmap by: " + url + " failed");
					}

					// Null when the URL is blank, no cached file exists, or the decoded bitmap is
					// not valid.
					return entry;
				}
	    		
	    	});
	    }
	}

	@Override
	public Bitmap loadBitmap(String url, boolean memoryCache) {
		if (StringUtil.isBlank(url)) return null;
		
		// The file must exist in one of the cache directories first. A URL with no file returns
		// null even if a bitmap for it is held in memory.
		File file = touchFile(url);
		if (file == null || !file.exists()) return null;
		
		String path = file.getAbsolutePath();
				
		Bitmap bitmap = null;		
		ImageCache memCache = getMemCache();
		if (memoryCache && memCache != null) {
			bitmap = getMemBitmap(url);
			if (isBitmapValid(bitmap)) return bitmap;
		}
		
		// Scaled using the inherited defaultSize and size fields. Only a non-null result is put
		// into the memory cache.
		bitmap = decodeScaledFile(path, defaultSize, size);		
		if (bitmap != null && memoryCache && memCache != null) {
			memCache.put(url, bitmap);
		}

		return bitmap;
	}

	private File touchFile(String url) {
		if (!StringUtil.isBlank(url)) {
			String fileName = nameGenerator.toFileName(url);
			
			File file = new File(cacheDir, fileName);
			// The internal directory wins when both directories hold a file with the same name.
			if (file.exists()) return file;
			
			file = new File(externalCacheDir, fileName);
			if (file.exists()) return file;
		}
		
		return null;
	}
	
	@Override
	public String decodeFromDisk(String url, String path, View view, int what) {
		if (StringUtil.isBlank(url)) return null;
		
		File file = touchFile(url);
		if (file == null || !file.exists()) return null;
		
		String filepath = file.getAbsolutePath();
				
		DecodeBitmapTask task = new DecodeBitmapTask();
    	task.execute(new LoadRequest(url, filepath, path, view, what), 0);

        // The path is returned while the decode is still running, so the bitmap is not ready when
        // this method returns.
        return filepath;
	}
}
