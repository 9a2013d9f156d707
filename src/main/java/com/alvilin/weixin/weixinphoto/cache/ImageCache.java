/*
 * Loads bitmaps into ImageViews off the UI thread, with two cache levels: an in-memory
 * LruMemoryCache and files in a cache directory. loadImage, loadImageFromPath, preloadUrl and
 * downloadFile each start a BitmapWorkerTask with a type string. Depending on the type, the task
 * decodes a local file, reads or fetches a URL's cache file through the subclass's processBitmap,
 * or only downloads through downloadData, and it fills the memory cache. An AsyncDrawable placed
 * on the ImageView ties the view to its newest task, so older tasks are cancelled and recycled
 * views do not receive a stale bitmap.
 */
package com.alvilin.weixin.weixinphoto.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.alvilin.common.cache.validate.BitmapUtils;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 负责网络图片的缓存，包括两级缓存：（1）内存中的LRUCache（2）磁盘中的文件
 * 
 */

public abstract class ImageCache {	
	/** 缓存文件存放的路径*/
    private String cacheDir = null;
    /**
     * Checked by getCachePath, which recreates the directory whenever it has disappeared.
     */
    private File cacheDirFile = null;
    /** 锁*/
    protected final Object lock = new Object();
    
    /** 内存缓存*/
    protected LruMemoryCache<String, Bitmap> memoryCache;
	
    // ===================================================================
  	// inner class - BitmapWorkerTask
  	// ===================================================================
  	/**
  	 * Bitmap处理的异步task
  	 *
  	 */
  	private final class BitmapWorkerTask extends AsyncTask<Object, Object, Object> {
  		/** 被弱引用的ImageViews*/
  		private final WeakReference<ImageView> imageViewRef;
  		/** 任务类型*/
  		private String taskType;
  		/** 网络图片的url*/
  		private String url;
  		/** 缓存文件的key*/
  		private String fileKey;
  		
  		public BitmapWorkerTask(ImageView imageView) {
  			// Held weakly so a pending task does not keep a discarded view alive; preloadUrl and
  			// downloadFile pass null here.
  			imageViewRef = new WeakReference<ImageView>(imageView);
  		}
  		
  		@Override
  		protected final Object doInBackground(Object[] params) {
  			// Params are always [type, url or path, file key]. The type is compared by reference
  			// below, so callers must pass the TYPE_ constants themselves.
  			String[] param = (String[])params;
  			this.taskType = param[0];
  			this.url = param[1];
  			this.fileKey = param[2];
  			Bitmap bitmap = null;
  			
  			// TYPE_PATH: the memory key is the file path, which matches loadImageFromPath's
  			// lookup, and a file that cannot be decoded triggers onBitmapMissing.
  			if (taskType == TYPE_PATH) {
      			//从本地文件中获取bitmap
      			bitmap = decodeAndProcessFile(url);
      			if (bitmap != null && !bitmap.isRecycled()) {
      				addBitmapToMemory(url, bitmap);
      			} else {
      				onBitmapMissing(this.fileKey);
      			}
      		} else if (taskType == TYPE_URL) {
      			// TYPE_URL: the disk file is named by the file key, and the memory key is that
      			// full path, which is the key loadImage and preloadUrl look up.
      			String path = getCachePath(fileKey);
      			// 从File缓存读取图片
      			bitmap = decodeAndProcessFile(path);
      			if (bitmap == null) {
      				// 网络中取图片
      				bitmap = processBitmap(url, path);
      			}
      			if (bitmap != null && !bitmap.isRecycled()) {
      				addBitmapToMemory(path, bitmap);
      				// Reported whether the bitmap came from an existing file or from a fresh
      				// download.
      				onDownloadComplete(path, fileKey);
      			}
      		} else if (taskType == TYPE_DOWNLOAD) {
      			// 图片不存在,开始下载
				String filePath = getCachePath(fileKey);
				// TYPE_DOWNLOAD only fills the disk cache. An existing file is left alone and not
				// announced again, and the task returns a null bitmap.
				if(!new File(filePath).exists()) {
					if (downloadData(url, filePath)) {
	      				onDownloadComplete(filePath, fileKey);
	      			}
				} else {
					LogUtil.debug("ImageCacheWorker", "already exist:" 
							+ filePath
							+ " not need to download and notify have a new photo.");
				}
      		}
  			
  			return bitmap;
  		}

  		@Override
  		protected final void onPostExecute(Object obj) {
  			Bitmap value = (Bitmap) obj;
  			if (value != null) {
	  			if (isCancelled()) {
	  				value = null;
	  			}
	  			
	  			if (imageViewRef != null) {
	  				final ImageView imageView = getAttachedImageView();
	  				// The bitmap is set only if the view is still alive and still points at this
	  				// task, since a recycled view may have been rebound to other data.
	  				if (value != null && !value.isRecycled() && imageView != null) {
	  					imageView.setImageBitmap(value);
	  				}
	  			}
  			}
  		}
  		
  		/**
  		 * Returns the ImageView associated with this task as long as the ImageView's task still
  		 * points to this task as well. Returns null otherwise.
  		 */
  		private ImageView getAttachedImageView() {
  			final ImageView imageView = imageViewRef.get();
  			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
  			ImageView ret = null;
  			// Identity check: a newer AsyncDrawable on the view means this task is stale, so it
  			// gets null.
  			if (this == bitmapWorkerTask) {
  				ret = imageView;
  			}
  			
  			return ret;
  		}
  	}
    
    /**
  	 * A custom Drawable that will be attached to the imageView while the work is in progress.
  	 * Contains a reference to the actual worker task, so that it can be stopped if a new binding is
  	 * required, and makes sure that only the last started worker task can bind its result.
  	 */
  	public final class AsyncDrawable extends BitmapDrawable {
  		private final WeakReference<BitmapWorkerTask> workerReference;

  		public AsyncDrawable(BitmapWorkerTask workerTask) {
  			workerReference = new WeakReference<BitmapWorkerTask>(workerTask);
  		}

  		public final BitmapWorkerTask getWorkerTask() {
  			return workerReference.get();
  		}
  	}
  	
  	// ===================================================================
  	// Constructor
  	// ===================================================================
    public ImageCache(long maxBytes, String cachePath) {
        cacheDir = cachePath;
        cacheDirFile = new File(cachePath);
        
		// maxBytes caps the total size of bitmaps in memory; LruMemoryCache also trims to an
		// entry-count limit after each put.
		memoryCache = new LruMemoryCache<String, Bitmap>(maxBytes); 
		
		// 保证存放的路径存在
		ensureCacheDir();
    }
    
    public ImageCache(String cachePath) {
    	// This constructor creates no memory cache, so every memory lookup misses,
    	// addBitmapToMemory only logs, and each load runs a background task.
    	cacheDir = cachePath;
    	cacheDirFile = new File(cachePath);
    	
    	// 保证存放的路径存在
		ensureCacheDir();
    }

	 /**
	  * 确保cachePath目录存在，如果不存在就创建之
	  */
    private void ensureCacheDir() {
        if (cacheDir != null) {
            synchronized (lock) {
            	File file = new File(cacheDir);
            	if (!file.exists()) {
            		file.mkdirs();
                }
            }
        }
    }
	
	/**
	 * Subclasses stream url into filePath and return whether that succeeded; processBitmap must
	 * also return the decoded bitmap, or null.
	 */
	protected abstract boolean downloadData(String url, String filePath);
	protected abstract Bitmap processBitmap(String url, String filePath);
	/**
	 * 回调方法，当文件下载完成时执行
	 * @param filePath	已下载好的缓存文件路径
	 * @param fileKey	缓存文件名
	 * @return
	 */
	protected abstract boolean onDownloadComplete(String filePath, String fileKey);
	/**
	 * 当存放bitmap的缓存文件不存在时回调此方法
	 * @param fileKey	bitmap对应的缓存key
	 * @return
	 */
	protected abstract boolean onBitmapMissing(String fileKey);
	
	// ===================================================================
	// Public Methods
	// ===================================================================
    public final void loadImage(String url, ImageView imageView, String cmsID) {
    	// A null url does nothing, while a blank but non-null url still goes ahead.
    	if (url != null) {
    		// The memory key is the cache file path for cmsID, the same key the worker stores
    		// under after loading.
    		String data = getCachePath(cmsID);
    		Bitmap bitmap = getBitmapFromMemory(data);
    	
    		if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else if (shouldStartTask(url, imageView)) {
				try {
					final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
					final AsyncDrawable asyncDrawable = new AsyncDrawable(task);
					// The placeholder must be set before execute so that shouldStartTask and
					// getAttachedImageView can find this task through the view.
					imageView.setImageDrawable(asyncDrawable);
					task.execute(new String[]{TYPE_URL, url, cmsID});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    	}
    }
    
    public final void loadImageFromPath(String path, ImageView imageView, String cmsID) {
    	if (!StringUtil.isBlank(path)) {
    		// Here the memory key is the path itself.
    		Bitmap bitmap = getBitmapFromMemory(path);
    		if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else if (shouldStartTask(path, imageView)) {
				try {
					final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
					final AsyncDrawable asyncDrawable = new AsyncDrawable(task);
					imageView.setImageDrawable(asyncDrawable);
					task.execute(new String[]{TYPE_PATH, path, cmsID});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    	}
    }
    
    /**
     * 缓存图片到内存和File
     * @param url
     */
    public final void preloadUrl(final String url, final String fileKey) {
    	if (!StringUtil.isBlank(url)) {
    		String data = getCachePath(fileKey);
    		Bitmap bitmap = getBitmapFromMemory(data);
    		// Skips work when the bitmap is already in memory, but with no view to check, it does
    		// not notice a preload already running for the same key.
    		if (bitmap == null) {
    			try {
					final BitmapWorkerTask task = 
							new BitmapWorkerTask(null);
					task.execute(new String[]{TYPE_URL, url, fileKey});
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    	}
    }
    
    /**
     * 下载文件
     * @param url
     * @param fileKey
     */
    public final void downloadFile(final String url, String fileKey) {
    	// Only a blank file key is rejected; the url is passed on unchecked.
    	if (!StringUtil.isBlank(fileKey)) {
    		try {
    			final BitmapWorkerTask task = new BitmapWorkerTask(null);
				task.execute(new String[]{TYPE_DOWNLOAD, url, fileKey});
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }
    
    private static boolean shouldStartTask(Object data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = 
				getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			// url is assigned only once doInBackground starts, so a task still queued has null
			// here and is cancelled and restarted even for the same image.
			final String bitmapData = bitmapWorkerTask.url;
			if (bitmapData == null || !bitmapData.equals(data)) {
				bitmapWorkerTask.cancel(true);
			} else {
				// 同一张图片的任务已在进行，无需重复请求
				return false;
			}
		}
		return true;
	}
	
    /**
	 * Returns the BitmapWorkerTask associated with a ImageView. This method is used to check which
	 * Postion is currently associated with a particular ImageView.
	 * @param imageView Any imageView
	 * @return Retrieve the currently active Postion downloader (or null if there is no such thread)
	 */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		// Returns null for a null view, or for any drawable that is not an AsyncDrawable, such as
		// a bitmap already shown.
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getWorkerTask();
			}
		}
		return null;
	}
    
    /**
     * 将bitmap添加到内存缓存
     * 
     * @param key
     * @param bitmap
     */
    public final void addBitmapToMemory(String key, Bitmap bitmap) {
        if (key != null && bitmap != null && !bitmap.isRecycled()) {
        	// An existing entry is kept and the new bitmap is not stored, so this never replaces a
        	// cached bitmap.
        	if (memoryCache != null && memoryCache.get(key) == null) {
            	memoryCache.put(key, bitmap);
            } else {
            	Log.d("RecycleListener", "mMemoryCache.get(data) == null~~~~~~~");
            }
        }
    }
    
    /**
     * 从内存缓存中清除指定key的Bitmap
     * @param data
     */
    public final synchronized void evictBitmap(String data) {
    	if (!StringUtil.isBlank(data) && memoryCache != null) {
    		// Removed bitmaps are recycled, so a view still showing one needs a fresh bitmap.
    		Bitmap bitmap =  memoryCache.remove(data);
    		if (bitmap != null) {
    			if (!bitmap.isRecycled()) {
					bitmap.recycle();
		     	}
    		}
    	}
    }
 
	/**
	 *从内存中获取cmsID对应内容的bitmap
	 * @param data
	 * @return bitmap
	 */
	private Bitmap getBitmapFromMemory(String data) {
		//先从缓存中找
		if (memoryCache != null) {
			Bitmap mem = memoryCache.get(data);
			// A recycled bitmap counts as a miss.
			if (mem != null && !mem.isRecycled()) {
				return mem;
			}
		}
		
		return null;
	}

	/**
	 * 返回指定cacheKey的缓存文件路径
	 * @param cacheKey
	 * @return
	 */
    public final String getCachePath(String cacheKey) {
    	// Recreates the directory if it was deleted after construction. The key is appended after
    	// a slash, so directory d and key k give d/k.
    	if (cacheDirFile == null) {
    		cacheDirFile = new File(cacheDir);
    		if (!cacheDirFile.exists()) {
    			cacheDirFile.mkdirs();
    		}
    	} else if (cacheDirFile != null && !cacheDirFile.exists()) {
    		cacheDirFile.mkdirs();
    	}
    	
    	return cacheDir + "/" + cacheKey;
    }

    /**
     * 读取图片
     * @param src 图片文件的路径
     * @return
     */
    public final Bitmap decodeAndProcessFile(String src) {
    	Bitmap result;
    	synchronized (lock) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so no pixel memory is allocated.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(src, options);
            final int originWidth = options.outWidth;
            final int originHeight = options.outHeight;
            // Halves both sides until their sum drops below MAXSIZE. For example, 3000x2000
            // becomes 1500x1000 (sample 2), then 750x500 (sample 4), so the image decodes at a
            // quarter of each side; a sum of exactly 2000 is not sampled.
            if ((originWidth + originHeight) > MAXSIZE) {
                int sampleSize = 1;
                int width = originWidth;
                int height = originHeight;
                while (width + height >= MAXSIZE) {
                    width /= 2;
                    height /= 2;
                    sampleSize *= 2;
                }

                options.inSampleSize = sampleSize; // 设置缩放比例
            }

            options.inJustDecodeBounds = false;
            // Purgeable, shareable decoding lets the platform reclaim pixel memory on older
            // Android versions.
            options.inPurgeable = true;
            options.inInputShareable = true;
            Bitmap bitmap = BitmapFactory.decodeFile(src, options);
            result = BitmapUtils.fixOrientation(src, bitmap);
        }
    	
    	return result;
    }
    
    /**
     * 清空内存缓存
     */
    public final void clearMemoryCache() {
    	if (memoryCache != null) {
    		// LruMemoryCache recycles each evicted bitmap rather than just dropping it.
    		memoryCache.trimToSize(-1); // -1 清除全部缓存
    	}
    }
    
    /**
     * 读取图片,此方法只对下载回来的图片进行
     * 缓存读取,不会对图片进行二次方法处理
     * @param src
     * @return
     */
    public static Bitmap decodeSampledFile(String src) {
    	final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Same sampling as decodeAndProcessFile, but without the lock or the orientation fix;
        // processBitmap applies the orientation fix itself.
        BitmapFactory.decodeFile(src, options);
        final int originWidth = options.outWidth;
        final int originHeight = options.outHeight;
        if ((originWidth + originHeight) > MAXSIZE) {
            int sampleSize = 1;
            int width = originWidth;
            int height = originHeight;
            while (width + height >= MAXSIZE) {
                width /= 2;
                height /= 2;
                sampleSize *= 2;
            }

            options.inSampleSize = sampleSize; // 设置缩放比例
        }
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        Bitmap result = null;
        try {
        	// A decode exception yields null instead of propagating.
        	result = BitmapFactory.decodeFile(src, options);
        } catch (Exception e) {
        }
        
        return result;
    }
    
    private static final String TYPE_PATH = "type_path";
    private static final String TYPE_URL = "type_url";
    private static final String TYPE_DOWNLOAD = "type_download";
    
    /**
     * Limit, in pixels, on width plus height for decoded bitmaps.
     */
    private static final int MAXSIZE = 2000;
   
}
