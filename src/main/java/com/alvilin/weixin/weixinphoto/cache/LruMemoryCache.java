package com.alvilin.weixin.weixinphoto.cache;

import android.graphics.Bitmap;

import com.alvilin.common.util.FileUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An LRU cache bounded both by total bitmap bytes and by entry count (maxEntries, 100). Evicted or
 * removed bitmaps are recycled.
 */
public final class LruMemoryCache<K, V> {
	protected AtomicLong sizeBytes;
	protected long maxBytes; // Maximum sum of the sizes of the cached bitmaps
	private int maxEntries = 100;
	private final LinkedHashMap<K, V> map;
	
	/** Number of entries in this cache. */
	  private int entryCount;

	  /** The number of values that have been evicted or removed. */
	  private int evictionCount;

	  /** The number of times the cache returned the requested item. */
	  private int hitCount;

	  /** The number of times the cache search missed and returned null. */
	  private int missCount;

	  /** The number of times an item was stored in the cache. */
	  private int putCount;
	
	/**
	   * @param maxBytes the maximum sum of the sizes of the bitmaps in this cache.
	   */
	public LruMemoryCache(long maxBytes) {
		this.maxBytes = maxBytes;
		this.sizeBytes = new AtomicLong();
		// Access order is on, so get moves an entry to the tail and the iterator's first entry is
		// the least recently used.
		this.map = new LinkedHashMap<K, V>(0, 0.75f, true);
	}
	
	/**
	   * Returns the value for {@code key} if it exists in the cache. If a value
	   * was returned, it is moved to the head of the queue. This returns null
	   * if a value is not cached.
	   */
	  public final V get(K key) {
	    if (key == null) {
	      throw new NullPointerException("key == null");
	    }

	    V mapValue;
	    synchronized (this) {
	      mapValue = map.get(key);
	      if (mapValue != null) {
	        hitCount++;
	        return mapValue;
	      }
	      missCount++;
	    }

	    return null;
	  }

	  /**
	   * Caches {@code value} for {@code key}. The value is moved to the head of
	   * the queue.
	   *
	   * @return the previous value mapped by {@code key}.
	   */
	  public final V put(K key, V value) {
	    if (key == null || value == null) {
	      throw new NullPointerException("key == null || value == null");
	    }

	    V previous;
	    synchronized (this) {
	      putCount++;
	      // Replacing an existing key leaves entryCount unchanged. A Bitmap value adds its size,
	      // and a replaced live Bitmap takes its own size out.
	      entryCount++;
	      // put更新某一个已在集合中存在的key的value时，previous返回值不为空
	      previous = map.put(key, value);
	      if (previous != null) {
	        entryCount--;
	      }
	      if (value instanceof Bitmap){
	    	  int size = FileUtil.getBitmapSize((Bitmap)value);
	    	  sizeBytes.addAndGet(size);
	      }
	      if (previous instanceof Bitmap && !((Bitmap)previous).isRecycled()) {
	    	  sizeBytes.addAndGet(-FileUtil.getBitmapSize((Bitmap)previous));
	      }
	    }

	    // Trimmed outside the lock, with the entry cap as the limit.
	    trimToSize(maxEntries);
	    return previous;
	  }
	  
	// 回收LinkedHashMap中排序在最前的value
	public final void trimToSize(int maxSize) {
	    while (true) {
	      K key;
	      V value;
	      synchronized (this) {
	        // entryCount must never go negative, and must be 0 whenever the map is empty.
	        if (entryCount < 0 || 
	        		(map.isEmpty() && entryCount != 0)) {
	          throw new IllegalStateException(getClass().getName()
	              + ".sizeOf() is reporting inconsistent results!");
	        }

	        // && binds tighter than ||. Trimming stops when bytes are under maxBytes and the count
	        // is within maxSize, or when the map is empty. For example, 101 entries with maxSize
	        // 100 evicts one.
	        if (sizeBytes.get() < maxBytes && 
	        		entryCount <= maxSize || map.isEmpty()) {
	          break;
	        }

	        Map.Entry<K, V> toEvict = map.entrySet().iterator().next();
	        key = toEvict.getKey();
	        value = toEvict.getValue();
	        map.remove(key);
	        // Evicted bitmaps are recycled, so a caller still holding one must not draw it.
	        if (value != null && value instanceof Bitmap &&
	        		!((Bitmap)value).isRecycled()) {
	        	int size = FileUtil.getBitmapSize((Bitmap)value);
	        	((Bitmap)value).recycle();
	        	sizeBytes.addAndGet(-size);
	        }
	        entryCount--;
	        evictionCount++;
	      }
	    }
	  }
	  
	// remove the entry for {@code key} if it exists
	public final V remove(K key) {
		  if (key == null) {
		      throw new NullPointerException("key == null");
		    }

		    V previous;
		    synchronized (this) {
		      previous = map.remove(key);
		      if (previous != null) {
		        entryCount--;
		      }
		      
		      // Removing a live bitmap recycles it, subtracts its size and counts as an eviction.
		      if (previous != null && previous instanceof Bitmap &&
		        		!((Bitmap)previous).isRecycled()) {
		        	int size = FileUtil.getBitmapSize((Bitmap)previous);
		        	((Bitmap)previous).recycle();
		        	sizeBytes.addAndGet(-size);
		        	evictionCount++;
		        }
		    }

		    return previous;
	  }
	  
	@Override
	  public synchronized final String toString() {
	    int accesses = hitCount + missCount;
	    // Integer percentage. For example, 2 hits and 1 miss give 66.
	    int hitPercent = accesses != 0 ? (100 * hitCount / accesses) : 0;
	    return String.format("LruCache[maxSize=%d,hits=%d,misses=%d,hitRate=%d%%]",
	        maxEntries, hitCount, missCount, hitPercent);
	  }
	  
}
