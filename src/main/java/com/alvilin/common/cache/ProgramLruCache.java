/*
 * Bounded file cache. Each string key is hashed with MD5 into a file name under the cache
 * directory, and an access-ordered map tracks each file's path and absolute expiry time. Writes
 * add an entry and then evict the least recently used files while the entry or byte limit is
 * exceeded; reads drop expired or blank entries. The map and counters exist only in memory and
 * start empty, so clear is what removes files left from earlier use. Public methods lock on the
 * instance.
 */
package com.alvilin.common.cache;

import com.alvilin.common.config.AppSettings;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.Md5Util;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ProgramLruCache {

    private final File cacheDir;

    /**
     * Set to map.size() after each add or remove.
     */
    private int entryCount = 0;
    /**
     * Sum of file lengths recorded when entries were added, minus those removed. Files not added
     * through this instance are not counted.
     */
    private long totalSize = 0;
    /**
     * Both limits are overwritten from AppSettings in the constructor, so these initial values
     * never take effect.
     */
    private int maxEntries = 30;
    private long maxSize = 10 * 1024 * 1024;

    private static final String CACHE_PREFIX = "cache2_";
    /**
     * Matches only files with the prefix, so clear leaves other files in the directory alone.
     */
    private static final FilenameFilter CACHE_FILTER = new FilenameFilter() {

        @Override
        public boolean accept(File dir, String name) {
            return name.startsWith(CACHE_PREFIX);
        }
    };

    // Access-ordered map of cache file path to expiry time
    private final Map<String, Long> map = Collections.synchronizedMap(new LinkedHashMap<String, Long>(32, 0.75F, true));

    private ProgramLruCache(final File cacheDir) {
        this.cacheDir = cacheDir;
        maxSize = AppSettings.maxApiCacheByteSize;
        maxEntries = AppSettings.maxApiCacheItemSize;
    }

    /**
     * Returns null when the directory is null, cannot be made a directory, is not writable, or has
     * no more usable space than the byte limit. mkdir creates only the last path element, so
     * missing parents also give null.
     */
    public static ProgramLruCache open(final File cacheDir) {
        if (cacheDir == null) {
            return null;
        }

        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        if (cacheDir.isDirectory() && cacheDir.canWrite()
                && FileUtil.getUsableSpace(cacheDir) > AppSettings.maxApiCacheByteSize) {
            return new ProgramLruCache(cacheDir);
        }

        return null;
    }

    /**
     * An existing entry for the key is left as it is and the stream is not read, so replacing
     * content needs a remove first. A failed copy deletes any partial file and adds no entry.
     */
    public void putStream(final String key, final InputStream stream, final long timeExpired) {
        synchronized (this) {

            String cachePath = null;
            try {
                cachePath = buildPath(cacheDir, key);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            if (!hasEntry(cachePath)) {
                boolean result = FileUtil.copyStreamToFile(stream, new File(cachePath));
                if (result) {
                    addEntry(cachePath, timeExpired);
                    trimToSize();
                } else {
                    FileUtil.deleteFileByPath(cachePath);
                }
            }
        }
    }

    /**
     * Follows the same rules as putStream: a live key is not overwritten, and a failed write
     * leaves neither a file nor an entry.
     */
    public void putString(final String key, final String strCache, final long timeExpired) {
        synchronized (this) {
            String cachePath = null;

            try {
                cachePath = buildPath(cacheDir, key);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            if (!hasEntry(cachePath)) {
                boolean result = FileUtil.writeStringToFile(strCache, new File(cachePath));
                if (result) {
                    addEntry(cachePath, timeExpired);
                    trimToSize();
                } else {
                    FileUtil.deleteFileByPath(cachePath);
                }
            }
        }
    }

    /**
     * Returns null for an unknown key, an expired entry (which is also deleted) or a read error.
     * Example: an entry added at server time 1000 with timeExpired 500 expires at 1500; a read at
     * 1501 removes it, while a read at 1500 still returns it. A blank file is removed, but its
     * blank text is still returned to this caller.
     */
    public String getString(final String key) {
        synchronized (this) {
            String cachePath;
            String strCache = null;
            try {
                cachePath = buildPath(cacheDir, key);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            if (hasEntry(cachePath)) {

                // Unlike containsKey in hasEntry, map.get marks the entry as recently used in the
                // access-ordered map, so reads protect entries from eviction.
                final Long expiry = map.get(cachePath);
                if (expiry != null && expiry.longValue() < SystemUtil.getServerTimeMillis()) {
                    removeEntry(cachePath);
                } else {
                    try {
                        strCache = StringUtil.readFileFromPath(cachePath);
                        if (StringUtil.isBlank(strCache)) {
                            removeEntry(cachePath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        strCache = null;
                        removeEntry(cachePath);
                    }
                }
            }
            return strCache;
        }
    }

    /**
     * Deletes every file with the prefix, tracked or not, and resets both counters.
     */
    public void clear() {
        synchronized (this) {
            File[] files = cacheDir.listFiles(CACHE_FILTER);

            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
            map.clear();

            totalSize = 0;
            entryCount = 0;
        }
    }

    /**
     * Deletes the key's file whether or not the map tracks it.
     */
    public void remove(final String key) {
        synchronized (this) {
            String cachePath;
            try {
                cachePath = buildPath(cacheDir, key);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (!StringUtil.isBlank(cachePath)) {
                removeEntry(cachePath);
            }
        }
    }

    private boolean hasEntry(final String path) {
        try {
            return map.containsKey(path);
        } catch (Exception e) {
            return false;
        }
    }

    private void addEntry(final String path, final long timeExpired) {
        // The expiry is absolute: current server time plus timeExpired, in the unit
        // getServerTimeMillis returns. The file length is read after the file has been written.
        map.put(path, SystemUtil.getServerTimeMillis() + timeExpired);

        entryCount = map.size();
        totalSize += new File(path).length();

    }

    /**
     * Counters drop by the file's current length, and a missing file subtracts nothing.
     */
    private void removeEntry(final String path) {
        if (StringUtil.isBlank(path))
            return;

        map.remove(path);

        entryCount = map.size();
        long entrySize = 0;
        final File file = new File(path);
        if (file.exists()) {
            entrySize = file.length();
            file.delete();
        }
        totalSize -= entrySize;
        LogUtil.launchVerbose("ProgramLruCache", "flushCache - Removed cache file, " + path + ", " + entrySize);

    }

    // Evicts at most 4 least recently used entries while over the limits
    private void trimToSize() {
        // The entry count is checked before the byte total. With maxEntries 30, a put that makes
        // 31 entries evicts the single eldest entry. A put that pushes the byte total far over the
        // limit evicts at most 4 entries, so the cache can stay over until later puts.
        int c = 0;
        while (c < 4) {
            if (entryCount > maxEntries) {
                // The first entry of the access-ordered map is the least recently accessed one.
                Map.Entry<String, Long> pair = map.entrySet().iterator().next();
                removeEntry(pair.getKey());
            } else if (totalSize > maxSize) {
                Map.Entry<String, Long> pair = map.entrySet().iterator().next();
                removeEntry(pair.getKey());
            } else {
                break;
            }
            c++;
        }
    }

    /**
     * The file name depends only on the key's hash, not its characters. A null key or a failed
     * hash throws, and callers turn that into a no-op or a null result.
     */
    private static String buildPath(final File cacheDir, final String key) throws Exception {
        if (key == null) {
            throw new Exception("invalid parameters");
        }

        String checksum = Md5Util.md5(key);
        if (checksum == null) {
            throw new Exception("parse md5 failed");
        }

        return cacheDir.getAbsolutePath() + File.separator + CACHE_PREFIX + checksum;
    }
}
