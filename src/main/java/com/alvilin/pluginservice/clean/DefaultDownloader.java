package com.alvilin.pluginservice.clean;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alvilin.common.Launcher;
import com.alvilin.common.util.LogUtil;
import com.alvilin.plugincenter.service.downloader.AbstractDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * The plain HTTP downloader of the plugin controller: one file at a time, each fetched from its
 * URL to its HTTP download path; the controller copies it on and checks it.
 */
public final class DefaultDownloader extends AbstractDownloader {

    private static final String TAG = "DefaultDownloader";
    private static DefaultDownloader instance;

    private final Context context = Launcher.appContext;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<String, Future<?>> running = new ConcurrentHashMap<String, Future<?>>();
    private final Map<String, Long> progress = new ConcurrentHashMap<String, Long>();

    private DefaultDownloader() {
    }

    public static synchronized DefaultDownloader getInstance() {
        if (instance == null) {
            instance = new DefaultDownloader();
        }
        return instance;
    }

    @Override
    public void create() {
    }

    @Override
    public boolean start(final DownloadTask task, final DownloadCallback callback) {
        if (task == null || task.getUrl() == null || task.getHttpDownloadPath(context) == null
                || running.containsKey(task.getName())) {
            return false;
        }
        // the result goes back to the caller's thread, which books the task as started first
        final Handler caller = Looper.myLooper() == null ? null : new Handler();
        FutureTask<Void> future = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                final boolean ok = download(task);
                running.remove(task.getName());
                Runnable report = new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            callback.onDownloadSuccess(task.getName());
                        } else {
                            callback.onDownloadFailed(task.getName(), 0);
                        }
                    }
                };
                if (caller == null) {
                    report.run();
                } else {
                    caller.post(report);
                }
            }
        }, null);
        running.put(task.getName(), future);
        executor.execute(future);
        return true;
    }

    @Override
    public boolean start(List<? extends DownloadTask> tasks, DownloadCallback callback) {
        boolean started = false;
        for (DownloadTask task : tasks) {
            started |= start(task, callback);
        }
        return started;
    }

    private boolean download(DownloadTask task) {
        HttpURLConnection conn = null;
        File file = new File(task.getHttpDownloadPath(context));
        File temp = new File(file.getPath() + ".tmp");
        try {
            conn = (HttpURLConnection) new URL(task.getUrl()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException();
                    }
                    out.write(buffer, 0, n);
                    total += n;
                    progress.put(task.getName(), total);
                }
            } finally {
                out.close();
                in.close();
            }
            return temp.renameTo(file);
        } catch (Exception e) {
            LogUtil.warn(TAG, "download " + task.getName() + " failed: " + e);
            temp.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    public long getProgress(DownloadTask task) {
        Long done = progress.get(task.getName());
        return done == null ? 0 : done;
    }

    @Override
    public void pause(DownloadTask task) {
        remove(task);
    }

    @Override
    public void pauseAll() {
        removeAll();
    }

    @Override
    public void remove(DownloadTask task) {
        Future<?> future = running.remove(task.getName());
        if (future != null) {
            future.cancel(true);
        }
    }

    @Override
    public void removeAll() {
        for (Future<?> future : running.values()) {
            future.cancel(true);
        }
        running.clear();
    }

    @Override
    public void resume(DownloadTask task) {
    }

    @Override
    public void resumeAll() {
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void release() {
        removeAll();
    }
}
