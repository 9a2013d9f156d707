/*
 * Static front for one ProgramLruCache. init opens it once, and every later call forwards to it,
 * or does nothing when no cache is open, for example when open returned null for an unusable
 * directory. Opening and close both delete the existing cache files, because the entry map lives
 * only in memory and starts empty.
 */
package com.alvilin.common.cache;

import java.io.File;
import java.io.InputStream;

public final class DiskCache {
    private static ProgramLruCache cache;

    public static void init(final File cacheDir) {
        if (cache != null) {
            return;
        }

        cache = ProgramLruCache.open(cacheDir);
        if (cache != null) {
            cache.clear();
        }
    }

    public static void close() {
        if (cache != null) {
            cache.clear();
            cache = null;
        }
    }

    public static void remove(final String uniqueName) {
        if (cache != null) {
            cache.remove(uniqueName);
        }
    }

    public static void putStream(final String uniqueName, final InputStream in, final long timeExpired) {
        if (cache != null) {
            cache.putStream(uniqueName, in, timeExpired);
        }
    }

    public static void putString(final String uniqueName, final String inString, final long timeExpired) {
        if (cache != null) {
            cache.putString(uniqueName, inString, timeExpired);
        }
    }

    public static String getString(final String uniqueName) {
        if (cache != null) {
            return cache.getString(uniqueName);
        }
        return null;
    }
}
