/*
 * Contract for pluggable downloaders. A downloader is created, then started on single tasks or
 * lists with a callback, controlled per task or all at once, and finally released. Every operation
 * may throw Throwable.
 */
package com.alvilin.plugincenter.service.downloader;

import android.content.Context;

import java.util.List;

public abstract class AbstractDownloader {
    public abstract void create()
            throws Throwable;

    public abstract void pause(DownloadTask task)
            throws Throwable;

    public abstract void pauseAll()
            throws Throwable;

    public abstract long getProgress(DownloadTask task)
            throws Throwable;

    public abstract void remove(DownloadTask task)
            throws Throwable;

    public abstract void removeAll()
            throws Throwable;

    public abstract boolean start(DownloadTask info, DownloadCallback callback)
            throws Throwable;

    public abstract boolean start(List<? extends DownloadTask> tasks, DownloadCallback callback)
            throws Throwable;

    public abstract void resume(DownloadTask task)
            throws Throwable;

    public abstract void resumeAll()
            throws Throwable;

    public abstract boolean isAvailable()
            throws Throwable;

    public abstract void release()
            throws Throwable;

    /**
     * Results arrive per path: success carries the path, and failure carries the path and an
     * integer reason.
     */
    public static abstract interface DownloadCallback {
        public abstract void onDownloadSuccess(String path);

        public abstract void onDownloadFailed(String path, int reason);
    }

    /**
     * Describes one download: its name, checksum, sources (URL or magnet) and where each transport
     * should write it. PluginFile implements it.
     */
    public static abstract interface DownloadTask {
        public abstract String getName();

        public abstract String getUrl();

        public abstract String getMd5();

        public abstract String getMagnet();

        public abstract String getHttpDownloadPath(Context context);

        public abstract String getBtDownloadPath(Context context);
    }
}
