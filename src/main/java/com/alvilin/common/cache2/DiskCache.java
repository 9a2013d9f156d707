package com.alvilin.common.cache2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.alvilin.common.cache.validate.BitmapUtils;
import com.alvilin.common.cache.validate.ThreadUtils;
import com.alvilin.common.image.CacheEntry;
import com.alvilin.common.image.FileNameGenerator;
import com.alvilin.common.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Files fetched from the server, kept in a cache directory: each entry maps a key to the path of
 * its file. Bounded by a number of files and a number of bytes; an evicted or removed entry's
 * file is deleted. Downloads run in the background and are reported to the listener on the main
 * thread.
 */
public final class DiskCache extends MemoryCache<String, String> {

    private static final String TAG = "DiskCache";
    private static final int TIMEOUT = 10000;

    /** Told of each file that a background download brought in. */
    public interface DiskCacheListener {
        void onFileLoaded(String url, String path, View view);
    }

    private String cacheDir;
    private FileNameGenerator fileNameGenerator = new UrlFileNameGenerator();
    private DiskCacheListener listener;
    private transient ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DiskCache(int maximumFiles, long maximumBytes) {
        super(maximumFiles, maximumBytes, DEFAULT_POLICY);
        // a miss is filled by downloading the key as a URL
        setEntryLoader(new EntryLoader() {
            @Override
            public CacheEntry load(Object key) {
                String path = download((String) key);
                return path == null ? null : new CacheEntry<String>(path);
            }
        });
    }

    public void setCacheDir(String dir) {
        this.cacheDir = dir;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public void setFileNameGenerator(FileNameGenerator generator) {
        this.fileNameGenerator = generator;
    }

    public FileNameGenerator getFileNameGenerator() {
        return fileNameGenerator;
    }

    public void setCacheListener(DiskCacheListener listener) {
        this.listener = listener;
    }

    /** Makes the cache directory. */
    public void prepare() {
        new File(cacheDir).mkdirs();
    }

    /** Brings the files already indexed within the bounds. */
    public void open() {
        trim();
    }

    /** Starts the download threads. */
    @Override
    public synchronized void start() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(ThreadUtils.getThreadCount(3));
        }
    }

    /**
     * Downloads url in the background unless its file is cached, then tells the listener (for
     * view) on the main thread.
     */
    public void load(final String url, final View view) {
        final List<String> urls = new ArrayList<String>();
        urls.add(url);
        submit(urls, view);
    }

    /** Downloads each of urls in the background, first before the rest. */
    public void loadAll(String first, List<String> urls) {
        List<String> ordered = new ArrayList<String>();
        ordered.add(first);
        for (String url : urls) {
            if (!url.equals(first)) {
                ordered.add(url);
            }
        }
        submit(ordered, null);
    }

    /**
     * Drops the entry of key and loads it again (key being a URL), at once on this thread; null
     * when the download fails.
     */
    public CacheEntry<String> refresh(String key) {
        remove(key);
        return get(key, null);
    }

    @Override
    protected long sizeOf(String path) {
        return path == null ? 0 : new File(path).length();
    }

    @Override
    protected void onRemoved(String key, CacheEntry<String> entry) {
        String path = entry.getValue();
        // another key (URL and file name) may still point at the same file
        if (path == null || snapshot().containsValue(path)) {
            return;
        }
        FileUtil.deleteFileByPath(path);
    }

    private void submit(final List<String> urls, final View view) {
        start();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (final String url : urls) {
                    final String name = fileNameGenerator.toFileName(url);
                    CacheEntry<String> entry = get(name);
                    String path = entry != null && new File(entry.getValue()).exists()
                            ? entry.getValue() : download(url);
                    if (path == null) {
                        continue;
                    }
                    if (entry == null) {
                        put(name, path);
                    }
                    final String loaded = path;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DiskCacheListener l = listener;
                            if (l != null) {
                                l.onFileLoaded(url, loaded, view);
                            }
                        }
                    });
                }
            }
        });
    }

    /** Fetches url into its file in the cache directory; the file's path, or null. */
    private String download(String url) {
        if (url == null || cacheDir == null) {
            return null;
        }
        File file = new File(cacheDir, fileNameGenerator.toFileName(url));
        File tmp = new File(cacheDir, file.getName() + "." + Thread.currentThread().getId() + ".tmp");
        BitmapUtils.DownloadResult result = null;
        try {
            result = BitmapUtils.download(url, TIMEOUT);
            if (FileUtil.copyStreamToFile(result.stream, tmp) && tmp.renameTo(file)) {
                return file.getAbsolutePath();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "download " + url + " failed: " + e.getMessage());
        } finally {
            if (result != null) {
                FileUtil.closeQuietly(result.stream);
            }
            tmp.delete();
        }
        return null;
    }
}
