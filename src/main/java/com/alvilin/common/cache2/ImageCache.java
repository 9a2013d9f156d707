/*
 * Keeps decoded bitmaps in a MemoryCache keyed by image URL and hands each one to the views that
 * asked for it, through a Listener. On a cache hit, load reports the bitmap to the listener at
 * once, on the calling thread. On a miss, it records the requesting view and runs the lookup on a
 * fixed thread pool. A found bitmap is posted to a handler on the main looper, which notifies the
 * recorded views and then forgets them. Call setListener, and enableMultiViewMode if needed,
 * before loading, because both are read again when results arrive.
 */
package com.alvilin.common.cache2;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.alvilin.common.image.CacheEntry;
import com.alvilin.common.image.cache.MemCache;
import com.alvilin.common.cache.validate.BitmapUtils;
import com.alvilin.common.cache.validate.StringUtils;
import com.alvilin.common.cache.validate.ThreadUtils;
import com.alvilin.common.widget.ViewScaler;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片内存缓存实现类
 */
public final class ImageCache extends MemoryCache<String, Bitmap> implements MemCache {

    /**
     * 默认缓存元素个数，按最大可用内存估算
     */
    public static final int maxSize;

    /**
     * Size hint computed by ViewScaler.scaleWidthRaw(600) and passed as the third argument of
     * every BitmapUtils.loadBitmap call.
     */
    private static final int thumbSize;

    static {
        // The element limit grows with the heap. Above 1 GiB it is 512; otherwise it is twice the
        // heap in MiB, but never below 16. For example, a 64 MiB heap gives 128, a 256 MiB heap
        // gives 512 and a 12 MiB heap gives 16.
        long memSize = Runtime.getRuntime().maxMemory();
        int elements;
        if (memSize > 1073741824L) {
            elements = 512;
        } else {
            int memClass = (int) (memSize / 1048576L);
            if (memClass > 16) {
                elements = memClass * 2;
            } else {
                elements = 16;
            }
        }
        maxSize = elements;

        thumbSize = ViewScaler.scaleWidthRaw(600);
    }

    /**
     * 传给 BitmapUtils.loadBitmap 的采样参数，默认 -1
     */
    private int sampleSize = -1;

    /**
     * 图片成功加载后的事件侦听器
     */
    private Listener listener;

    /**
     * 构造函数
     *
     * @param maximumElements 缓存允许的最大元素个数
     * @param maximumSize     缓存允许的最大字节数
     * @param policy          收回策略
     */
    private ImageCache(int maximumElements, long maximumSize, int policy) {
        super(maximumElements, maximumSize, policy);
        // 设置缓存中丢失元素的加载器
        super.setEntryLoader(new MemoryCache.EntryLoader() {
            @Override
            public final CacheEntry load(Object key) {
                return loadEntry((String) key);
            }

            /**
             * 把key对应的value加载到缓存中，最多尝试3次
             */
            private CacheEntry<Bitmap> loadEntry(String imageUrl) {
                final String TAG = "ImageCache";
                CacheEntry<Bitmap> entry = null;
                Bitmap bitmap = null;
                int count = 3;
                // An attempt that throws is logged and retried, and so is one that returns a
                // bitmap with zero width or height. After three failed attempts null is returned,
                // so no cache entry is created.
                for (int i = 0; i < count; ++i) {
                    try {
                        bitmap = BitmapUtils.loadBitmap(imageUrl, sampleSize, thumbSize);
                    } catch (Exception ex) {
                        Log.e(TAG, "get drawable exception, imageUrl is:" + imageUrl, ex);
                    }
                    if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                        entry = new CacheEntry<Bitmap>(bitmap);
                        break;
                    }
                }
                return entry;
            }
        });
        // 视图列表
        singleViewMap = new ConcurrentHashMap<String, View>();
        pendingViewSets = new HashMap<String, HashSet<View>>();
        // The handler is bound to the main looper whatever thread builds the cache, so callbacks
        // for background loads run on the main thread.
        handler = new ResultHandler(Looper.getMainLooper());
        // Prepares a looper for the constructing thread if it has none; the handler above uses the
        // main looper instead.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
    }

    /**
     * 通过ImageUrl加载图片
     *
     * @param imageUrl 图片链接
     * @return 缓存中已有图片时返回 true
     */
    public final boolean load(String imageUrl, View view) {
        return loadInternal(imageUrl, view);
    }

    /**
     * 通过ImageUrl加载图片
     *
     * @param imageUrl 图片链接
     * @return 缓存中已有图片时返回 true
     */
    private boolean loadInternal(String imageUrl, final View view) {
        // An empty URL is rejected before any lookup, view registration or background work.
        if (StringUtils.isEmpty(imageUrl)) {
            return false;
        }

        // 首先检查缓存中是否已有图片
        CacheEntry<Bitmap> entry = getCached(imageUrl);
        if (entry != null) {
            final Bitmap bitmap = entry.getValue();
            if (bitmap != null) {
                if (listener != null) {
                    listener.onImageLoaded(imageUrl, bitmap, view);
                }
                return true;
            }
            // A cached entry without a bitmap is dropped so that the background load can replace
            // it.
            remove(imageUrl);
        }
        // In multi-view mode every distinct view waiting on the URL is kept in a set, under the
        // set's lock, because the main-thread handler reads and clears it. Otherwise the map keeps
        // only the latest view per URL, so an earlier view asking for the same URL is not
        // notified.
        if (multiViewMode) {
            // 多个视图
            HashSet<View> contrainers = null;
            synchronized (pendingViewSets) {
                contrainers = pendingViewSets.get(imageUrl);
                if (contrainers == null) {
                    contrainers = new HashSet<View>();
                    pendingViewSets.put(imageUrl, contrainers);
                }
                // 添加视图列表
                contrainers.add(view);
            }
        } else {
            // 只有一个视图
            singleViewMap.put(imageUrl, view);
        }
        // 后台加载
        final String url = imageUrl;
        // Every miss submits its own task, even when a task for the same URL is already queued.
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                // get(url, null) is the MemoryCache lookup. When it yields no bitmap, the entry is
                // removed and nothing is posted, so a later load call tries again.
                CacheEntry<Bitmap> entry = get(url, null);
                Bitmap bitmap = null;
                if (entry != null) {
                    bitmap = entry.getValue();
                }
                if (bitmap == null) {
                    remove(url);
                } else {
                    // Message 1, the only kind ResultHandler acts on, carries the URL and the
                    // bitmap to the main thread.
                    handler.sendMessage((handler.obtainMessage(1, new CacheMessage(url, bitmap))));
                }
            }
        });
        // false means the image, if it loads, arrives later through the listener.
        return false;
    }

    /**
     * 设置图片加载成功后的事件侦听器
     *
     * @param listener 图片成功加载后的事件侦听器
     */
    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * 不采样
     */
    public final void disableSampling() {
        // Replaces the default -1 with 10000 as the value passed to later BitmapUtils.loadBitmap
        // calls; bitmaps already cached are unchanged.
        sampleSize = 10000;
    }

    /**
     * 多视图模式
     */
    public final void enableMultiViewMode() {
        // Set this before loading, because registration and delivery each read the flag and must
        // agree on which map holds the views.
        multiViewMode = true;
    }

    /**
     * 图片成功加载后的事件侦听器
     */
    public interface Listener extends Serializable {
        /**
         * Called on the loading thread for cache hits and on the main thread for background loads;
         * in multi-view mode, the same bitmap is passed once per waiting view.
         */
        public void onImageLoaded(String url, Bitmap bitmap, View view);
    }

    /**
     * 构造函数
     */
    public ImageCache() {
        this(maxSize, 5242880/*5MB*/, MemoryCache.DEFAULT_POLICY);
    }

    /**
     * 构造函数
     */
    public ImageCache(int maximumElements, long maximumSize) {
        this(maximumElements, maximumSize, MemoryCache.DEFAULT_POLICY);
    }

    @Override
    public final void removeBitmap(String url) {
        // The bitmap is recycled after removal, so no view may keep drawing it.
        CacheEntry<Bitmap> entry = remove(url);
        if (entry != null && entry.getValue() != null) {
            entry.getValue().recycle();
        }
    }

    /**
     * 回收缓存中所有的图片并清空缓存
     */
    @Override
    public final void clear() {
        // Every cached bitmap is recycled before the map is emptied, and the size counter is reset
        // to 0 to match.
        for (String s : entries.keySet()) {
            entries.get(s).getValue().recycle();
        }
        currentSize.set(0);
        entries.clear();
    }

    /**
     * 后台加载线程池
     */
    private transient ExecutorService executor = Executors.newFixedThreadPool(ThreadUtils.DEFAULT_THREADS);

    /**
     * 多个View模式
     */
    private boolean multiViewMode = false;

    /**
     * 单个View列表
     */
    private transient Map<String, View> singleViewMap;

    /**
     * 多模型对应View列表
     */
    private transient Map<String, HashSet<View>> pendingViewSets;

    transient Handler handler;

    /**
     * Carries a URL and its loaded bitmap from a pool thread to the main-thread handler in a
     * single message.
     */
    final class CacheMessage {

        String url;
        Bitmap bitmap;

        public CacheMessage(String url, Bitmap bitmap) {
            super();
            this.url = url;
            this.bitmap = bitmap;
        }
    }

    private final class ResultHandler extends Handler {
        ResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    CacheMessage o = (CacheMessage) msg.obj;
                    if (o != null) {
                        String url = o.url;
                        Bitmap bitmap = o.bitmap;
                        // The listener is read once, so the whole delivery uses the same one.
                        final Listener l = listener;
                        if (l != null) {
                            if (multiViewMode) {
                                // Holding the set's lock while calling the listener keeps
                                // loadInternal from adding views during the iteration.
                                synchronized (pendingViewSets) {
                                    HashSet<View> contrainers = pendingViewSets.get(url);
                                    if (contrainers != null) {
                                        View containerObject;
                                        for (Iterator<View> iter = contrainers.iterator(); iter.hasNext(); ) {
                                            containerObject = iter.next();
                                            if (containerObject != null) {
                                                l.onImageLoaded(url, bitmap, containerObject);
                                            }
                                        }
                                    }
                                }
                            } else {
                                Object value = singleViewMap.get(url);
                                if (value != null) {
                                    l.onImageLoaded(url, bitmap, (View) value);
                                }
                            }
                        }
                        // The views for the URL are forgotten whether or not a listener was set,
                        // so each registration gets at most one delivery.
                        if (multiViewMode) {
                            synchronized (pendingViewSets) {
                                pendingViewSets.remove(url);
                            }
                        } else {
                            singleViewMap.remove(url);
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    }
}
