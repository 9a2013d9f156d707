/*
 * Sizes thread pools at three plus three per core, capped at the given maximum; with 4 cores that
 * gives 15, capped here to a DEFAULT_THREADS of 10.
 */
package com.alvilin.common.cache.validate;

public final class ThreadUtils {
    public static int getThreadCount(int maxThreadCount) {
        return Math.min(3 + 3 * Runtime.getRuntime().availableProcessors(), maxThreadCount);
    }
    
    public static final int DEFAULT_THREADS = getThreadCount(10);
}
