package com.alvilin.net.task;

import android.content.Context;
import android.util.SparseArray;

import com.alvilin.a.queue.BoundedBlockingQueue;
import com.alvilin.common.cache.validate.ThreadUtils;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One executor per thread type. Waiting tasks sit in a BoundedBlockingQueue, so the newest
 * request runs first.
 */
public final class ThreadPoolManager {
    private static final SparseArray<TaskExecutor> executors = new SparseArray<TaskExecutor>();

    public static synchronized void init(Context context) {
        getExecutor(0);
    }

    public static synchronized TaskExecutor getExecutor(int threadType) {
        TaskExecutor executor = executors.get(threadType);
        if (executor == null) {
            executor = new TaskExecutor(ThreadUtils.DEFAULT_THREADS);
            executors.put(threadType, executor);
        }
        return executor;
    }

    public static final class TaskExecutor extends ThreadPoolExecutor {
        TaskExecutor(int threads) {
            super(threads, threads, 30, TimeUnit.SECONDS, new BoundedBlockingQueue<Runnable>());
            allowCoreThreadTimeOut(true);
        }

        public final int getTaskSize() {
            return getQueue().size();
        }
    }
}
