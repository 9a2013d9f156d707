package com.alvilin.livevideo.support;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alvilin.common.api.VideoHttpApi;
import com.alvilin.common.api.impl.types.SourceGroup;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.cache.ConfigurationsCache;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.util.LogUtil;

/**
 * Loads program info page by page on its own HandlerThread. The callback is delivered through
 * handler, on the main thread, since the backend's binder threads that create loaders have no
 * Looper.
 */
public final class ProgramLoader {


    private Bookmark bookmark;
    private LoadCallback callback;
    private VideoInfo program;
    private HandlerThread loadThread;
    private int pageIndex;
    private int pageSize;
    private int assignCacheEpisode;
    /**
     * Runs once per load, delivers the result, then quits the worker thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (callback != null) {
                LogUtil.info("ProgramInfoLoadTask ", "onProgramInfoLoadComplete");
                callback.onProgramLoaded(program, bookmark);
            }
            // Message handled, thread no longer needed
            if (loadThread != null) {
                loadThread.quit();
            }
        }
    };

    /**
     * With a null bookmark nothing starts and the callback never fires. A pos of -1 means keep
     * loading until every episode is present.
     */
    public ProgramLoader(Bookmark b, int pos, LoadCallback callback) {
        if (b != null) {
            bookmark = b;
            assignCacheEpisode = pos;
            this.callback = callback;
            pageIndex = 0;
            pageSize = ConfigurationsCache.getInstance().getEpisodesPerPage();
            loadThread = new HandlerThread("LoadProgramInfoThread_" + bookmark.programId);
            loadThread.start();
            // Async handler with its own thread
            new ProgramFetchHandler(loadThread.getLooper()).sendEmptyMessage(0);
        }
    }

    /**
     * With a specific episode, returns true once any group's episode equals it. With -1, returns
     * true only when the group count equals sourcesLength.
     */
    public boolean hasEpisode(VideoInfo p, int episode) {
        LogUtil.info("ProgramInfoLoadTask", "program.episode_totle = " + p.sourcesLength
                + "; mAssignCacheEpisode = " + assignCacheEpisode
                + "; program.providers.size() = " + p.sourceGroups.size());

        if (assignCacheEpisode != -1) {
            for (SourceGroup src : p.sourceGroups) {
                if (src.episode == episode) {
                    return true;
                }
            }
            return false;
        } else {
            return p.sourceGroups.size() == p.sourcesLength ? true: false;
        }
    }
    public final class ProgramFetchHandler extends Handler {

        public ProgramFetchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            LogUtil.info("ProgramInfoLoadTask", "getProgram start mPageIndex = " + pageIndex);
            VideoInfo p;
            try {
                String episode = String.valueOf(bookmark.categoryId);
                p = VideoHttpApi.getInstance().getProgramInfoPaged(episode,
                        bookmark.programId, String.valueOf(pageIndex), String.valueOf(pageSize));
                if (p != null && p.categoryId == 0) {
                    // When the server leaves categoryId at 0, the bookmark's categoryId is used
                    // instead.
                    p.categoryId = Integer.valueOf(episode);
                }

                if(p != null) {
                    if(program == null) {
                        program = p;
                    } else {
                        // Pages are fetched one at a time on this thread, so appending keeps them
                        // in page order.
                        program.sourceGroups.addAll(p.sourceGroups);
                    }

                    // More groups than sourcesLength means the data is inconsistent, so the callback
                    // receives null.
                    if(program.sourceGroups.size() > program.sourcesLength) {
                        program = null;
                        LogUtil.info("ProgramInfoLoadTask", "getProgram : episodes is error");
                        handler.sendEmptyMessage(0);
                        return;
                    }
                    program.assignCacheEpisode = assignCacheEpisode;

                    // Fetch the next page until the episode is found or all pages are loaded
                    if(!hasEpisode(program, assignCacheEpisode) &&
                            (pageIndex + 1) * pageSize < program.sourcesLength) {
                        pageIndex++;
                        sendEmptyMessage(0);
                        return;
                    }
                } else {
                    program = null;
                    LogUtil.info("ProgramInfoLoadTask", "getProgram : mProgramInfo is null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.info("ProgramInfoLoadTask", "getProgram end");
            // On an exception, whatever was accumulated so far is delivered.
            handler.sendEmptyMessage(0);

        }
    }

    public static interface LoadCallback {
        void onProgramLoaded(VideoInfo p, Bookmark b);
    }
}
