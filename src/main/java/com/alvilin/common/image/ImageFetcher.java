/*
 * Loads bitmaps for views through two caches: an in-memory ImageCache of decoded bitmaps and a
 * DiskCache that maps URL-derived file names to local file paths. Server loads go through the disk
 * cache, or through the memory cache when there is no disk cache. Static getters lazily build one
 * instance per role, and configure wires up both caches and their listeners from a CacheConfig.
 * displayImageFull tags the target view with its URL, then tries in turn a color value, memory,
 * the disk entry (decoded on a DecodeBitmapTask), a default asset and finally the server.
 * Listeners and tasks draw only while the view's tag still equals their URL.
 */
package com.alvilin.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.doule.video.R;
import com.alvilin.common.cache2.DiskCache;
import com.alvilin.common.cache2.ImageCache;
import com.alvilin.common.cache2.UrlFileNameGenerator;
import com.alvilin.common.cache.validate.BitmapUtils;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.CachedBitmapDrawable;
import com.alvilin.launcher.util.ItemLinkUtil;
import com.alvilin.launcher.util.LayoutParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses context, size and defaultSize along with decodeScaledFile, decodeScaledResource and
 * loadAsset, none of which it declares. Each instance owns its own caches, placeholders and
 * background bitmap.
 */
public class ImageFetcher extends BitmapLoader {
    
    /**
     * Each getter uses double-checked locking on the class object. It re-reads the field inside
     * the lock, so two racing callers build only one instance.
     */
    private static ImageFetcher metroInstance;
    private static volatile ImageFetcher metroBackgroundInstance;
    private static ImageFetcher metroSubInstance;
    private static volatile ImageFetcher providerInstance;
    private static volatile ImageFetcher imageInstance;
    private static volatile ImageFetcher imageQuarterInstance;
    private static volatile ImageFetcher imageEighthInstance;
    private static volatile ImageFetcher subjectInstance;
    private static volatile ImageFetcher subjectBackgroundInstance;
    
    static {
        // Runs once when the class loads, before any getter can build a fetcher or start a task.
        TaskExecutor.init();
    }
    
    public static final ImageFetcher getMetro(Context context){
        if (metroInstance == null){
            synchronized (ImageFetcher.class) {
                // Only the application context is kept, so a fetcher that lives as long as the
                // class does not hold an Activity.
                context = context.getApplicationContext();
                if (metroInstance == null){
                    // Built by a subclass under the "metro" cache name. getMetroSub builds a
                    // second, separate object with the same name.
                    metroInstance = new FileBitmapFetcher(context, "metro");
                }
            } 
        }
        return metroInstance;
    }
    
    public static final ImageFetcher getMetroBackground(Context context){
        if (metroBackgroundInstance == null){
            synchronized (ImageFetcher.class) {
                context = context.getApplicationContext();
                if (metroBackgroundInstance == null){
                    //background
                    ImageFetcher fetcher = new ImageFetcher(context, 1920);
                    // Shares the "metro" directory name with the metro fetchers. With
                    // externalFallback off, low internal space leaves this fetcher with no cache
                    // directory and so no disk cache.
                    CacheConfig config = new CacheConfig("metro");
                    config.externalFallback = false;
                    config.memoryEnabled = false;
                    config.diskCount = 300;
                    fetcher.configure(config, 0);
                    // configure still creates a memory cache when diskCache ends up null, because
                    // its test is memoryEnabled || diskCache == null. This line drops that cache,
                    // so the fetcher keeps none.
                    fetcher.memCache = null;
                    metroBackgroundInstance = fetcher;
                }
            }
        }
        return metroBackgroundInstance;
    }
    
    public static final ImageFetcher getMetroSub(Context context){
        if (metroSubInstance == null){
            synchronized (ImageFetcher.class) {
                context = context.getApplicationContext();
                if (metroSubInstance == null){
                    metroSubInstance = new FileBitmapFetcher(context, "metro");
                }
            }
        }
        return metroSubInstance;
    }
    
    public static final ImageFetcher getProvider(Context context){
        if (providerInstance == null){
            synchronized (ImageFetcher.class) {
                context = context.getApplicationContext();
                if (providerInstance == null){
                    //provider
                    ImageFetcher fetcher = new ImageFetcher(context, 300);
                    CacheConfig config = new CacheConfig("provider");
                    config.memoryCount = 20;
                    config.diskCount = 60;
                    // The memory budget is the memory class divided by 12, then scaled by 1024 *
                    // 1024. For example, 96 / 12 = 8 gives 8388608 bytes. Integer division
                    // truncates, so a class below 12 yields 0.
                    config.memoryBytes = FileUtil.getMemoryClass(context) / 12 * 1024 * 1024;
                    fetcher.configure(config, 0);
                    providerInstance = fetcher;
                }
            }
        }
        return providerInstance;
    }
    
    public static final ImageFetcher getImage(Context context){
        if (imageInstance == null){
            synchronized (ImageFetcher.class) {
                context = context.getApplicationContext();
                if (imageInstance == null){
                    //image
                    ImageFetcher fetcher = new ImageFetcher(context, 300);
                    CacheConfig config = new CacheConfig("image");
                    // Above a memory class of 64, the item limit rises from the default 50 to 80.
                    // The byte budget is a third of the class: 192 / 3 = 64 gives 64 * 1024 * 1024
                    // bytes.
                    if (FileUtil.getMemoryClass(context) > 64) {
                        config.memoryCount = 80;
                    }
                    config.memoryBytes = FileUtil.getMemoryClass(context) / 3 * 1024 * 1024;
                    // Memory only: configure leaves diskCache null, so server loads go through
                    // memCache.load and hasImage can only answer from memory.
                    config.diskEnabled = false;
                    fetcher.configure(config, 6);
                    imageInstance = fetcher;
                }
            }
        }
        return imageInstance;
    }
    
    public static final ImageFetcher getImageQuarter(Context context){
        if (imageQuarterInstance == null){
            synchronized (ImageFetcher.class) {
                context = context.getApplicationContext();
                if (imageQuarterInstance == null){
                    //image
                    ImageFetcher fetcher = new ImageFetcher(context, 300);
                    CacheConfig config = new CacheConfig("image");
                    // Same "image" name as getImage, but a quarter of the memory class, the
                    // default 50 items and verify type 0. getImageEighth below uses an eighth.
                    config.memoryBytes = FileUtil.getMemoryClass(context) / 4 * 1024 * 1024;
                    config.diskEnabled = false;
                    fetcher.configure(config, 0);
                    imageQuarterInstance = fetcher;
                }
            }
        }
        return imageQuarterInstance;
    }
    
    public static final ImageFetcher getImageEighth(Context context){
        if (imageEighthInstance == null){
            synchronized (ImageFetcher.class) {
                context = context.getApplicationContext();
                if (imageEighthInstance == null){
                    //image
                    ImageFetcher fetcher = new ImageFetcher(context, 300);
                    CacheConfig config = new CacheConfig("image");
                    config.memoryBytes = FileUtil.getMemoryClass(context) / 8 * 1024 * 1024;
                    config.diskEnabled = false;
                    fetcher.configure(config, 0);
                    imageEighthInstance = fetcher;
                }
            }
        }
        return imageEighthInstance;
    }
    
    public static final ImageFetcher getSubject(Context context){
        if (subjectInstance == null){
            synchronized (ImageFetcher.class) {
                context = context.getApplicationContext();
                if (subjectInstance == null){
                    //subject
                    ImageFetcher fetcher = new ImageFetcher(context, 600);
                    // Keeps the disk cache at its default limits, holds at most 20 decoded bitmaps
                    // within a sixth of the memory class, and passes verify type 3 to ImageCache.
                    CacheConfig config = new CacheConfig("subject");
                    config.memoryCount = 20;
                    config.memoryBytes = FileUtil.getMemoryClass(context) / 6 * 1024 * 1024;
                    fetcher.configure(config, 3);
                    subjectInstance = fetcher;
                }
            }
        }
        return subjectInstance;
    }
    
    public static final ImageFetcher getSubjectBackground(Context context){
        if (subjectBackgroundInstance == null){
            synchronized (ImageFetcher.class) {
                context = context.getApplicationContext();
                if (subjectBackgroundInstance == null){
                    //subject
                    ImageFetcher fetcher = new ImageFetcher(context, 1920);
                    CacheConfig config = new CacheConfig("subject_bg");
                    // No memory cache is requested, but memCache is still created if the cache
                    // directory cannot be resolved and diskCache stays null.
                    config.memoryEnabled = false;
                    fetcher.configure(config, 0);
                    subjectBackgroundInstance = fetcher;
                }
            }
        }
        return subjectBackgroundInstance;
    }
    /**
     * URL that showDefaultBackground loads. It is public, static and volatile, so any thread can
     * replace it for every instance at once.
     */
    public static volatile String defaultBackgroundUrl = "http://img1.images.example/metro/background_2/201504/1428641404617.jpg";
    /**
     * Starts equal to defaultBackgroundUrl. The first loadBackground of that URL therefore skips
     * decoding and, with backgroundBitmap still null, shows the built-in default resource.
     */
    private String backgroundUrl = "http://img1.images.example/metro/background_2/201504/1428641404617.jpg";
    /**
     * Bitmap currently set as background. loadBackground, which is synchronized, replaces it
     * together with backgroundUrl and recycles the bitmap it displaces.
     */
    private Bitmap backgroundBitmap = null;
    private DiskCache diskCache;
    private DiskCache.DiskCacheListener diskCacheListener;
    /**
     * Either cache may be null, depending on CacheConfig and whether a cache directory was found,
     * so most callers check for null first.
     */
    private ImageCache memCache;
    private ImageCache.Listener memCacheListener;
    /**
     * Drawables for the two known loading resources are fetched once per instance and reused on
     * every view.
     */
    private Drawable loadingDrawable = null;
    private Drawable artistLoadingDrawable = null;
    /**
     * Set by stopMemCache and cleared by each displayImageFull. DecodeBitmapTask reads it to drop
     * results that arrive in between.
     */
    private boolean cancelled = false;
    
    public ImageFetcher(Context context, int size) {
        super(context, size);
    }
    
    /**
     * Plain settings that configure reads once and passes by value to the caches it builds, so
     * changing a config afterwards does not affect a configured fetcher.
     */
    public static final class CacheConfig {
        public String name;
        public boolean memoryEnabled = true;
        public boolean diskEnabled = true;
        /**
         * When true, configure switches to the external cache directory if the internal one is
         * missing or has under 10 MB usable.
         */
        public boolean externalFallback = true;
        public int memoryCount = 50;
        // 5M
        public long memoryBytes = 5 * 1024 * 1024;
        public int diskCount = 100;
        // 10M
        public int diskBytes = 10 * 1024 * 1024;

        public CacheConfig(String name) {
            this.name = name;
        }
    }
    
    /**
     * Builds the disk cache first and the memory cache second, because the memory cache is forced
     * on whenever no disk cache was made. verifyType is passed to ImageCache as both verify and
     * check type. A second call replaces both cache references and their listeners.
     */
    protected final void configure(CacheConfig config, int verifyType) {
        File cacheDir = null;
        if (config.diskEnabled) {
            cacheDir = FileUtil.getInternalCacheFile(context, config.name);
            if (cacheDir!=null && !cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            // The threshold is 10 * 1024 * 1024 bytes. With 8 MB usable internally, the cache
            // moves to external storage when externalFallback is set; otherwise there is no
            // directory.
            if (cacheDir == null || FileUtil.getUsableSpace(cacheDir)<10*1024*1024) {
		if(config.externalFallback) {
                    cacheDir = FileUtil.getExternalCacheFile(context, config.name);
		}else {
		    cacheDir = null ;
		}
            }
            Log.v("ImageFetcher", "cache dir: " + cacheDir);
        }

        // init disk cache
        if(config.diskEnabled && cacheDir != null){
            diskCache = new DiskCache(config.diskCount, config.diskBytes);
            // Gets the URL, the downloaded file path and the requesting view. It records the file,
            // decodes it for display only if the view still carries this URL, and drops the entry
            // if no decode could be started.
            diskCacheListener = new DiskCache.DiskCacheListener() {
                @Override
                public final void onFileLoaded(String url, String path, View view) {
                    if (url != null && path != null) {
                        // Entries are keyed by the generated file name, not the raw URL.
                        String cacheFileName = diskCache.getFileNameGenerator().toFileName(url);
                        diskCache.put(cacheFileName, path);
                        diskCache.get(url);
                    }
                    String cacheFile = null;
                    // When the view has been reused for another URL, the decode runs with no view.
                    // It still fills the memory cache but draws on nothing.
                    if (url != null && view != null && url.equals(view.getTag(Integer.MIN_VALUE))) {
                        cacheFile = decodeFromDisk(url, null, view, -1);
                    }else {
                        cacheFile = decodeFromDisk(url, null, null, -1);
                    }
                    // A null result means neither memory nor the disk index held the image, so the
                    // generated name is removed from the index.
                    if (cacheFile == null){
                        String cacheFileName = diskCache.getFileNameGenerator().toFileName(url);
                        diskCache.remove(cacheFileName);
                    }
                }
            };
            // Existing files are indexed before the listener, directory and name generator are set
            // and the cache starts, so files from earlier runs are found without a download.
            indexDiskFiles(cacheDir);
            diskCache.setCacheListener(diskCacheListener);
            diskCache.setCacheDir(cacheDir.toString());
            diskCache.setFileNameGenerator(new UrlFileNameGenerator());
            diskCache.prepare();
            diskCache.open();
            diskCache.start();
        } else {
            diskCache = null;
        }
        
        // init cache
        if (config.memoryEnabled || diskCache == null){
            memCache = new ImageCache(config.memoryCount, config.memoryBytes);
            // Draws a bitmap loaded by the memory cache only if the view's URL tag still matches,
            // so a reused view is not given another URL's image.
            memCacheListener = new ImageCache.Listener() {

                @Override
                public final void onImageLoaded(String url, Bitmap bitmap, View view) {
                    if (view != null && bitmap != null && url != null
                            && url.equals(view.getTag(Integer.MIN_VALUE))) {
                        CachedBitmapDrawable drawable = new CachedBitmapDrawable(
                                    context.getResources(), bitmap);
                        setDrawableOn(view, drawable);
                    }
                }
            };
            memCache.setListener(memCacheListener);
            memCache.disableSampling();
            memCache.setVerifyType(verifyType);
            memCache.setCheckType(verifyType);
            memCache.enableMultiViewMode();
            memCache.start();
        } else {
            memCache = null;
        }
    }
    
    public final DiskCache getDiskCache(){
        return diskCache;
    }
    
    public final ImageCache getMemCache(){
        return memCache;
    }
    
    /**
     * Empties the memory cache without setting cancelled, so decodes already in flight are still
     * drawn.
     */
    public final void pauseMemCache(){
        if (memCache != null){
            memCache.clear();
        }
    }
    
    /**
     * Empties the memory cache and marks the fetcher cancelled, but only when a memory cache
     * exists. Until the next displayImageFull, DecodeBitmapTask discards its results.
     */
    public final void stopMemCache(){
        if (memCache != null){
            memCache.clear();
            cancelled = true;
        }
    }
    
    /**
     * Hands a named URL list to the memory cache. Ignored when there is no memory cache.
     */
    public final void addUrlGroup(String groupName, List<String> urlGroup){
        if(memCache == null){
            return;
        }
        memCache.setGroup(groupName, urlGroup);
    }
    
    /**
     * Collects the URLs found neither in memory nor on disk and asks the disk cache to fetch them.
     * For disk hits, decodeFromDisk also starts a viewless decode, so the loop warms memory too. A
     * null list or no disk cache does nothing.
     */
    public final void preloadImages(List<String> imageList){
        if(imageList == null || diskCache == null){
            return;
        }

        List<String> imageLoadList = new ArrayList<String>();
        String url = null;
        for (int i = 0, size = imageList.size(); i < size; i++) {
            url = imageList.get(i);
            if (memCache != null && memCache.contains(url)){
                continue;
            }
            // A non-null result means the image was in memory or a viewless decode of its file has
            // been queued.
            if (decodeFromDisk(url, null, null, -1) != null){
                continue;
            }
            imageLoadList.add(url);
        }
        
        if (imageLoadList != null && imageLoadList.size() > 0){
            // The first pending URL is passed separately, alongside the whole list.
            diskCache.loadAll(imageLoadList.get(0), imageLoadList);
        }
    }
    
    /**
     * Queues viewless decodes of images that LayoutParser marks as needing download and that
     * memory lacks. Only URLs with a disk entry are decoded. A null list throws
     * NullPointerException, since size() is called first.
     */
    public final void preloadToMemory(final List<String> images){
        int total = images.size();
        ImageCache cache = memCache;
        if (cache != null) {
            for (int i = 0; i < total; i++) {
                String url = images.get(i);
                if (url != null && LayoutParser.needsDownload(url) && !cache.contains(url)) {
                    decodeFromDisk(url, null, null, -1);
                }
            }
        }
    }
    
    /**
     * For each qualifying URL missing from memory, runs a PathDecodeTask. The request carries the
     * URL in its defaultPath slot, so the task decodes it with loadAsset and caches it under that
     * URL.
     */
    public final void preloadDecoded(final List<String> images){
        int total = images.size();
        ImageCache cache = memCache;
        if (cache != null) {
            for (int i = 0; i < total; i++) {
                String url = images.get(i);
                if (url != null && LayoutParser.needsDownload(url) && !cache.contains(url)) {
                    if (!loadFromMemory(url, null)){
                        PathDecodeTask task = new PathDecodeTask();
                        // The view is null, so onPostExecute's setDrawableOn returns without
                        // drawing anything.
                        task.execute(new LoadRequest(null, null, url, null, -1), 0);
                    }
                }
            }
        }
    }
    
    /**
     * Reads the shared default URL, which may have been changed at run time.
     */
    public final boolean showDefaultBackground(View targetView){
        return loadBackground(defaultBackgroundUrl, targetView);
    }

    /**
     * Decodes a new bitmap only when path differs from the current URL; a blank path decodes the
     * built-in default resource. On failure, the current bitmap and URL stay and the disk cache is
     * asked to fetch the path. With a target view it always sets a background and returns true;
     * without one it returns false.
     */
    public final synchronized boolean loadBackground(String path, View targetView) {
        Log.v("ImageFetcher", "########## loadBackground from url=" + path
                + " old url=" + backgroundUrl);
        Bitmap oldBitmap = backgroundBitmap;
        if (!StringUtil.isEqual(backgroundUrl, path)){
            Bitmap bm = null;
            try{
                if (StringUtil.isBlank(path)){
                    bm = decodeScaledResource(context.getResources(),
                            defaultSize, size);
                }else {
                    // useMemory is false, so the bitmap is decoded from the disk entry and never
                    // stored in the memory cache; this instance alone holds it.
                    bm = loadBitmap(path, false);
                }
            } catch(OutOfMemoryError oom){
                oom.printStackTrace();
                System.gc();
            } catch (Exception e){
                e.printStackTrace();
            }
            
            if (bm != null) {
                backgroundUrl = path;
                backgroundBitmap = bm;
            } else {
                // Only a server fetch is requested. backgroundUrl is left unchanged, so the next
                // call with the same path tries to decode again.
                if(diskCache != null){
                    // just re-add to server cache
                    diskCache.load(path, targetView);
                }
                Log.w("ImageFetcher", "load background file failed: " + path);
            }
        }
        
        boolean ret = false;
        if (targetView != null) {
            // A missing or recycled bitmap is replaced by the default resource before it is drawn.
            if (backgroundBitmap == null
                    || backgroundBitmap != null
                    && backgroundBitmap.isRecycled()) {
                backgroundBitmap = decodeScaledResource(
                        context.getResources(), defaultSize, size);
            }
            if (backgroundBitmap != null) {
                CachedBitmapDrawable drawable = new CachedBitmapDrawable(
                        context.getResources(), backgroundBitmap);
                targetView.setBackgroundDrawable(drawable);
            }
            ret = true;
        }
        
        // Recycles the old bitmap only when a different, non-null one replaced it. Loading A and
        // then B recycles A, while a failed load of B keeps A alive.
        if(oldBitmap != null && oldBitmap != backgroundBitmap && backgroundBitmap != null){
            oldBitmap.recycle();
        }
        
        return ret;
    }
    
    /**
     * removeOld is true, but with placeholder -1 nothing is cleared, so the old image stays until
     * the new one arrives.
     */
    public final void displayImage(String imageUrl, View targetView){
        displayImageFull(imageUrl, null, targetView, -1, true, true);
    }
    
    /**
     * removeOld false keeps the current drawable while loading. showAsset decides whether the
     * default asset is drawn up front.
     */
    public final void displayImageWithFallback(String imageUrl, String defaultPath, View targetView,
            boolean showAsset){
        displayImageFull(imageUrl, defaultPath, targetView, -1, showAsset, false);
    }
    
    public final void displayImageWithPlaceholder(String imageUrl, View targetView,
            int placeholderResId){
        displayImageFull(imageUrl, null, targetView, placeholderResId, true, true);
    }
    
    /**
     * Later steps run only while nothing was shown from memory. A null view, or a null URL
     * together with a null default path, only logs. An OutOfMemoryError is caught and a collection
     * is requested instead of rethrowing.
     */
    public final void displayImageFull(String imageUrl, String defaultPath, View targetView,
            int placeholderResId, boolean showAsset, boolean removeOld){
        try {
            if((imageUrl == null && defaultPath == null) || targetView == null){
                Log.w("ImageFetcher", "******* load invalid image: " + targetView + " " + imageUrl);
                return;
            }
            
            boolean success = false;
            
            // A new display request re-enables drawing for every pending task of this fetcher, not
            // only for this view.
            cancelled = false;
            //set target's url
            targetView.setTag(Integer.MIN_VALUE, imageUrl);
            // Also records on the view which fetcher last handled it.
            targetView.setTag(-1342177280, this);
            
            //color value
            if (ItemLinkUtil.isColorValue(imageUrl)) {
                Drawable drawable = ItemLinkUtil.createColorDrawable(context, imageUrl);
                setDrawableOn(targetView, drawable);
                success = true;
                return;
            }
            
            //first try to get from memory
            success = loadFromMemory(imageUrl, targetView);
            
            //remove old bitmap and show placeholder
            if(!success && removeOld){
                // The placeholder id is also stored on the view under its own tag key. Ids other
                // than the two known loading backgrounds load a fresh drawable each time.
                if (placeholderResId != -1){
                    targetView.setTag(-1610612736, placeholderResId);
                    if (placeholderResId == R.drawable.program_grid_item_loading_bg) {
                        if (loadingDrawable == null) {
                            loadingDrawable = context.getResources().getDrawable(placeholderResId);
                        }
                        setDrawableOn(targetView, loadingDrawable);
                    } else if (placeholderResId == R.drawable.artist_program_loading_bg) {
                        if (artistLoadingDrawable == null) {
                            artistLoadingDrawable = context.getResources().getDrawable(placeholderResId);
                        }
                        setDrawableOn(targetView, artistLoadingDrawable);
                    } else {
                        Drawable drawable = context.getResources().getDrawable(placeholderResId);
                        setDrawableOn(targetView, drawable);
                    }
                }
            }
            
            // Drawn at once as an interim image, which the disk decode or server load below may
            // replace.
            if (!success && !StringUtil.isBlank(defaultPath) && showAsset) {
                targetView.setTag(-1879048192, defaultPath);
                CachedBitmapDrawable drawable = new CachedBitmapDrawable(
                        context.getResources(), loadAsset(defaultPath));
                setDrawableOn(targetView, drawable);
            }
            
            //no url at all, only show the placeholder
            if(!success && StringUtil.isBlank(imageUrl) && StringUtil.isBlank(defaultPath)){
                if (placeholderResId != -1){
                    targetView.setTag(-1610612736, placeholderResId);
                    Drawable drawable = context.getResources().getDrawable(placeholderResId);
                    setDrawableOn(targetView, drawable);
                }
                return;
            }
            
            if (!success){
                // 2 decode bitmap from sdcard
                String cachePath = decodeFromDisk(imageUrl, defaultPath,  targetView, placeholderResId);
                if (cachePath != null){
                    return;
                } 
                
                // Reached only when the disk had no entry. The default path is tried from memory,
                // then as an asset, then the placeholder is used.
                if(!StringUtil.isBlank(defaultPath)){
                    success = loadFromMemory(defaultPath, targetView);
                    if (success){
                        return;
                    }
                    Bitmap bitmap = loadAsset(defaultPath);
                    if (bitmap != null) {
                        CachedBitmapDrawable drawable = new CachedBitmapDrawable(
                                context.getResources(), bitmap);
                        setDrawableOn(targetView, drawable);
                        Log.v("ImageFetcher", "decode bitmap from asset");
                    } else if(placeholderResId != -1){
                        targetView.setTag(-1610612736, placeholderResId);
                        Drawable drawable = context.getResources().getDrawable(
                                placeholderResId);
                        setDrawableOn(targetView, drawable);
                        Log.v("ImageFetcher",
                                "load bitmap from sdcard or asset failed, "
                                        + "use resource of application");
                    }
                }
                
                // 3 load from sever
                if (diskCache != null) {
                    // The server is asked even when the default asset was just drawn, so the real
                    // image can replace it. Without a disk cache, the memory cache loads the URL
                    // and its listener draws it.
                    Log.v("ImageFetcher",
                            "mImageSDCardCache get bitmap from server, path: "
                                    + imageUrl);
                    diskCache.load(imageUrl, targetView);
                }else {
                    if(memCache != null){
                        memCache.load(imageUrl, targetView);
                    }
                }
            }
        } catch(OutOfMemoryError oom){
            System.gc();
        } 
    }

    /**
     * Returns imageUrl on a memory hit (already drawn), the cached file path when a disk entry
     * exists and a DecodeBitmapTask was started, and null otherwise. A non-null path does not mean
     * the decode will succeed; the task handles failure itself.
     */
    public String decodeFromDisk(String imageUrl, String def, View targetView, int resId) {
        boolean success = loadFromMemory(imageUrl, targetView);
        if (success){
            return imageUrl;
        }
        
        String localPath = null;
        if (diskCache != null){
            String cacheName = diskCache.getFileNameGenerator().toFileName(imageUrl);
            CacheEntry<String> entry = diskCache.get(cacheName);
            if(entry != null){
                localPath = entry.getValue();
                // def becomes the request's default path, which the task loads as an asset if the
                // file fails to decode.
                LoadRequest request = new LoadRequest(imageUrl, localPath, def, targetView, resId);
                DecodeBitmapTask task = new DecodeBitmapTask();
                task.execute(request, 0);
            } else {
                Log.v("ImageFetcher", "get disk cache image: " 
                        + cacheName + " failed, url: " + imageUrl);
            }
        }
        
        return localPath;
    }

    /**
     * Looks up the raw URL and, when a disk cache exists, the generated file name as a second key.
     * An invalid bitmap is evicted under the URL and null is returned. Returns null when there is
     * no memory cache.
     */
    protected final Bitmap getMemBitmap(String url) {
        ImageCache cache = memCache;
        if (cache == null) {
            return null;
        }
        Bitmap bitmap = null;
        CacheEntry<Bitmap> entry = cache.get(url);
        if (entry == null && diskCache != null){
            String cacheName = diskCache.getFileNameGenerator().toFileName(url);
            entry = cache.get(cacheName);
        }
        if (entry != null) {
            bitmap = entry.getValue();
            if (!isBitmapValid(bitmap)) {
                cache.remove(url);
                bitmap = null;
            }
        }
        return bitmap;
    }
    
    /**
     * Optionally checks memory, then decodes the disk file synchronously on the caller's thread.
     * The result is cached in memory only when useMemory is set. A file that fails to decode has
     * its entry removed. Returns null when neither cache yields a bitmap.
     */
    public Bitmap loadBitmap(String url, boolean useMemory) {
        Bitmap bitmap = null;
        if (useMemory && memCache != null) {
            bitmap = getMemBitmap(url);
            if (isBitmapValid(bitmap)) {
                return bitmap;
            }
        }
        if (diskCache != null) {
            String cacheName = diskCache.getFileNameGenerator().toFileName(url);
            CacheEntry<String> entry = diskCache.get(cacheName);
            if (entry != null) {
                String localPath = entry.getValue();
                bitmap = decodeScaledFile(localPath, defaultSize, size);
                if (bitmap != null) {
                    if (useMemory && memCache != null) {
                        memCache.put(url, bitmap);
                    }
                    // Refreshes the file's modified time on each successful use.
                    touchFile(localPath);
                } else {
                    diskCache.remove(cacheName);
                }
            }
        }
        return bitmap;
    }
    
    // checks memory first, then the disk cache entry or a file already in the cache dir
    public final boolean hasImage(String url) {
        boolean ret;
        if (memCache != null && isBitmapValid(getMemBitmap(url))) {
            ret = true;
        } else {
            // A disk entry whose file is not a valid image is removed. A valid file sitting in the
            // cache directory without an entry is indexed under its generated name.
            if (diskCache != null) {
                String cacheName = diskCache.getFileNameGenerator().toFileName(url);
                CacheEntry<String> entry = diskCache.get(cacheName);
                if (entry != null) {
                    String localPath = entry.getValue();
                    if (BitmapUtils.isValidImageFile(localPath)) {
                        touchFile(localPath);
                        return true;
                    }
                    diskCache.remove(cacheName);
                } else {
                    String localPath = diskCache.getCacheDir() + "/" + cacheName;
                    if (BitmapUtils.isValidImageFile(localPath)) {
                        diskCache.put(cacheName, localPath);
                        return true;
                    }
                }
            }
            ret = false;
        }
        return ret;
    }
    
    /**
     * Drops url's file from the disk cache and fetches it again from the server, for images that
     * change under one URL (ads).
     */
    public final void removeDiskEntry(String url) {
        if (diskCache != null) {
            diskCache.remove(diskCache.getFileNameGenerator().toFileName(url));
            // With a null view, nothing is drawn on arrival; the listener still decodes the
            // download into memory.
            diskCache.load(url, null);
        }
    }

    /**
     * Takes the generated file name, not a URL.
     */
    public final void removeFromDisk(String cacheName) {
        if (diskCache != null) {
            diskCache.remove(cacheName);
        }
    }
    
    /**
     * Draws on targetView only if memory holds a valid bitmap. A null view still reports the hit
     * without drawing.
     */
    private boolean loadFromMemory(String url, View targetView){
        boolean ret = false;
        Bitmap bitmap = getMemBitmap(url);
        if (isBitmapValid(bitmap)) {
            CachedBitmapDrawable drawable = new CachedBitmapDrawable(
                    context.getResources(), bitmap);
            setDrawableOn(targetView, drawable);
            ret = true;
        }
        return ret;
    }
    
    /**
     * ImageViews get the image drawable and other views the background. An ImageView already
     * showing the same bitmap in a CachedBitmapDrawable is left untouched, so repeated displays do
     * not reset it.
     */
    private static void setDrawableOn(View targetView, Drawable d){
        if (d == null || targetView == null) {
            return;
        }
        
        if (targetView instanceof ImageView) {
            boolean same = false;
            Drawable old = ((ImageView) targetView).getDrawable();
            if (old != null && d != null && old instanceof CachedBitmapDrawable
                    && d instanceof CachedBitmapDrawable) {
                Bitmap oldBm = ((CachedBitmapDrawable) old).getBitmap();
                Bitmap newBm = ((CachedBitmapDrawable) d).getBitmap();
                same = oldBm == newBm;
            }
            if (!same){
                ((ImageView) targetView).setImageDrawable(d);
            }
        } else {
            targetView.setBackgroundDrawable(d);
        }
    }

    /**
     * Recycled or zero-size bitmaps count as missing, so callers fall through to the next source.
     */
    protected static boolean isBitmapValid(Bitmap bm) {
        return bm != null && !bm.isRecycled() && bm.getWidth() > 0 && bm.getHeight() > 0;
    }
    
    /**
     * Registers every entry of dir, subdirectories included, keyed by the text after the last '/'
     * of its absolute path. For example, /x/cache/abc maps abc to /x/cache/abc. A null listing
     * indexes nothing.
     */
    private final void indexDiskFiles(File dir){
        File [] files = dir.listFiles();
        if(files != null){
            for(File f : files){
                String fileName = f.getAbsolutePath();
                String[] split = fileName.split("/");
                fileName=split[split.length - 1];
                diskCache.put(fileName, f.getAbsolutePath());
            }
        }
    }
    
    /**
     * Decodes a disk file in doInBackground, preferring a bitmap that memory already holds for the
     * URL. onPostExecute draws it if the view still shows that URL; on failure it shows the
     * placeholder and asks the server. The request and fromMemory fields carry state between the
     * two methods, so each task serves one request.
     */
    final class DecodeBitmapTask extends TaskExecutor {
        LoadRequest request = null;
        boolean fromMemory = false;
        @Override
        protected final void onPostExecute(Object result) {
            Bitmap bitmap = (Bitmap) result;
            if (bitmap != null) {
                // After stopMemCache, late results are not shown and the memory cache is cleared
                // again; results not taken from the memory cache are recycled. displayImageFull
                // resets the flag.
                if (cancelled){
                    pauseMemCache();
                    if (!fromMemory) {
                        bitmap.recycle();
                    }
                    return;
                } else if(isInitialized()) {
                    try {
                        CachedBitmapDrawable drawable = new CachedBitmapDrawable(
                                context.getResources(), bitmap);
                        setDrawableOn(request.targetView, drawable);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                return;
            }
            // A null bitmap means the file and the default asset both failed, or the view moved on
            // before decoding.
            try {
                if (request.placeholderResId != -1) {
                    if(isInitialized()){
                        request.targetView.setTag(-1610612736, request.placeholderResId);
                        Drawable drawable = context.getResources().getDrawable(request.placeholderResId);
                        setDrawableOn(request.targetView, drawable);
                        Log.v("ImageFetcher",
                                "load bitmap failed, use resource of application");
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Runs for any null result, including when the view moved on. In that case the
            // download's listener finds a different tag and does not draw.
            if (diskCache != null) {
                Log.v("ImageFetcher",
                        "DecodeBitmapTask get bitmap from server, path: "
                                + request.url);
                diskCache.load(request.url, request.targetView);
            }
        }
        
        @Override
        protected final Object doInBackground(Object param) {
            LoadRequest request = (LoadRequest)param;
            return decodeBitmap(request);
        }
        
        private Bitmap decodeBitmap(LoadRequest request){
            if (request == null){
                return null;
            }
            // Saved on the task so onPostExecute, which only receives the bitmap, can reach the
            // view and placeholder.
            this.request = request;
            Bitmap bitmap = null;
            // Skips a view already tagged with another URL. A null view marks a preload, which
            // always decodes.
            if(!isInitialized() && request.targetView != null){
                Log.v("ImageFetcher", "current url of view is changed and not preload request, do nothing");
                return null;
            }
            
            //first try to get from memory, maybe already loaded by the same url 
            try {
                if (memCache != null){
                    CacheEntry<Bitmap> entry = memCache
                            .get(request.url);
                    if(entry != null){
                        bitmap = entry.getValue();
                        fromMemory = bitmap != null;
                    }
                }
                
                if (bitmap == null){
                    bitmap = decodeScaledFile(request.cachePath, defaultSize, size);
                    if (bitmap != null){
                        if(memCache != null){
                            // Another decode may have stored this URL in the meantime. If so, the
                            // fresh bitmap is recycled and the cached one is used, keeping one
                            // bitmap per URL in memory.
                            if(!memCache.contains(request.url)){
                                memCache.put(request.url, bitmap);
                            }else {
                                CacheEntry<Bitmap> entry = memCache.get(request.url);
                                Bitmap oldBitmap = null;
                                if(entry != null){
                                    oldBitmap = entry.getValue();
                                    if (oldBitmap != null && !oldBitmap.isRecycled()){
                                        bitmap.recycle();
                                        bitmap = oldBitmap;
                                        fromMemory = true;
                                    }
                                }else {
                                    memCache.put(request.url, bitmap);
                                }
                                Log.v("ImageFetcher",
                                        "mImageMemCache already contain url: " + request.url);
                            }
                        }
                        touchFile(request.cachePath);
                    }
                }else {
                    touchFile(request.cachePath);
                }
                if (bitmap == null) {
                    Log.v("ImageFetcher", "decode bitmap from file: "
                            + request.cachePath + " failed");
                    // The default asset is cached under its own path, not under the URL.
                    if(!StringUtil.isBlank(request.defaultPath)){
                        Log.v("ImageFetcher", "decode bitmap from def path: "
                                + request.defaultPath);
                        bitmap = loadAsset(request.defaultPath);
                        if(bitmap != null){
                            memCache.put(request.defaultPath, bitmap);
                        }
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            
            return bitmap;
        }
        
        /**
         * True only when the request has a URL and a view and the view's URL tag still equals that
         * URL.
         */
        private boolean isInitialized(){
            return request != null && request.url != null 
                    && request.targetView != null
                    && request.url.equals(request.targetView.getTag(Integer.MIN_VALUE));
        }
    }
    
    /**
     * One decode job: url is the cache key and view tag, cachePath the local file, defaultPath the
     * asset fallback, and a placeholderResId of -1 means no placeholder.
     */
    final class LoadRequest {
        public String url;
        public String cachePath;
        public String defaultPath;
        public View targetView;
        public int placeholderResId;
        LoadRequest(String url, String cachePath, String defaultPath, View targetView, int placeholderResId){
            this.url = url;
            this.cachePath = cachePath;
            this.defaultPath = defaultPath;
            this.targetView = targetView;
            this.placeholderResId = placeholderResId;
        }
    }
    
    /**
     * Decodes only the request's defaultPath as an asset and caches it under that path, ignoring
     * url, cachePath and the placeholder. onPostExecute draws on the view, which is null for
     * preloadDecoded requests.
     */
    private final class PathDecodeTask extends TaskExecutor{
        LoadRequest loadRequest = null;
        @Override
        protected final void onPostExecute(Object result) {
            Bitmap bitmap = (Bitmap) result;
            if (bitmap != null) {
                CachedBitmapDrawable drawable = new CachedBitmapDrawable(
                        context.getResources(), bitmap);
                setDrawableOn(loadRequest.targetView, drawable);
            }
        }
        
        @Override
        protected final Object doInBackground(Object param) {
            loadRequest = (LoadRequest)param;
            Bitmap bitmap = null;
            if (!StringUtil.isBlank(loadRequest.defaultPath)) {
                Log.v("ImageFetcher", "decode bitmap from def path: "
                        + loadRequest.defaultPath);
                bitmap = loadAsset(loadRequest.defaultPath);
                if(bitmap != null && memCache != null && !memCache.contains(loadRequest.defaultPath)){
                    memCache.put(loadRequest.defaultPath, bitmap);
                }
            }
            return bitmap;
        }
    }
    
    /**
     * Sets the file's modified time to the server clock. When that clock reads below a fixed
     * threshold it is treated as wrong, and the time is set one second past the file's own
     * modified time instead. A missing file is left alone.
     */
    private static void touchFile(String localPath){
        File file = new File(localPath);
        if (file.exists()) {
            long curTime = SystemUtil.getServerTimeMillis();
            // if current time error, use file modify time
            if (curTime < 1406892987301L) {
                curTime = file.lastModified() + 1000;
                Log.w("ImageFetcher", "current time less than CURRENT_VERSION_TIME, "
                        + "get lastModifie time from file: " + curTime);
            }
            file.setLastModified(curTime);
        }
    }
}
