/*
 * Runs the photo screen's background requests and builds its image cache. Public request methods
 * queue messages for WorkHandler on a dedicated HandlerThread, which calls AccountApi and
 * WeixinDataStore and reports through ShareCallback on that worker thread. createCache picks
 * external DCIM storage or an internal files/DCIM folder, records the static cacheState and
 * cacheDir, and keeps the DownloadImageCache used by showImage, cacheMedia and release; until it
 * succeeds those calls do nothing. The cache reports finished downloads and unreadable bitmaps
 * through the Listener methods, which update or delete database rows, and release stops the worker
 * thread.
 */
package com.alvilin.weixin.weixinphoto.cache2;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.alvilin.common.Launcher;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.weixindb.WeixinDataStore;
import com.alvilin.weixin.data.WeixinUser;
import com.alvilin.weixin.weixinphoto.cache.DownloadImageCache;
import com.alvilin.weixin.weixinphoto.data.WeixinMediaData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * 微信照片浏览
 * </p>
 * ShareController
 */
public final class ShareController implements DownloadImageCache.Listener {

    private final String TAG = "WeixinShareControler";
    private Context context;
    private ShareCallback callback;
    /**
     * workThread owns the looper that workHandler runs on; both are built in the constructor and
     * shut down in release.
     */
    private HandlerThread workThread;
    private WorkHandler workHandler;
    private DownloadImageCache mediaCache;

    /**
     * Message codes for WorkHandler; sendDelayedMessage keeps at most one pending message per
     * code.
     */
    private final int MSG_LOAD_USERS = 1;
    private final int MSG_LOAD_MEDIAS = 2;
    private final int MSG_CHECK_BIND = 3;
    private final int MSG_LOAD_QRCODE = 4;
    private final int MSG_UNBIND_USER = 5;

    /**
     * Last result of MSG_CHECK_BIND, written on the worker thread and re-sent by
     * broadcastBindState.
     */
    private boolean weixinBound = false;
    /**
     * Written by pause and broadcastBindState on the caller's thread and read by MSG_CHECK_BIND on
     * the worker thread, hence volatile; the bind check broadcasts only while it is true.
     */
    private volatile boolean paused = false;

    /**
     * Static, so every instance and the static resolve methods share the last computed state and
     * directory.
     */
    private static int cacheState = 0; // 0：正常显示，1：存储空间不足，2：可用空间不足，3：没有存储设备
    private static String cacheDir = null;

    /**
     * start() must come before getLooper(), since the looper exists only once the thread runs.
     */
    public ShareController(Context context) {
        this.context = context;
        workThread = new HandlerThread("WorkThread");
        workThread.start();
        workHandler = new WorkHandler(workThread.getLooper());
    }

    public void setCallback(ShareCallback callback) {
        this.callback = callback;
    }

    /**
     * Users are queued before media, so they load first; repeated calls before the worker gets to
     * them collapse to one of each.
     */
    public void refresh() {
        sendDelayedMessage(MSG_LOAD_USERS);
        sendDelayedMessage(MSG_LOAD_MEDIAS);
    }

    /**
     * Setting paused first makes the queued bind check broadcast its result.
     */
    public void pause() {
        paused = true;

        sendDelayedMessage(MSG_LOAD_QRCODE);
        sendDelayedMessage(MSG_CHECK_BIND);
    }

    /**
     * Returns null with cacheState 3 when no storage qualifies. External storage is used when
     * mounted with a nonzero total size; otherwise the internal files directory is used only if
     * its total size exceeds 512 MiB (536870912 bytes).
     */
    public DownloadImageCache createCache() {
        File cacheFile = null;
        DownloadImageCache mediaCache = null;
        if (FileUtil.isExternalStorageMounted() && FileUtil.getExternalStorageTotalSize() > 0) {
            cacheFile = FileUtil.getExternalAppFile(context, Environment.DIRECTORY_DCIM);
            long diskSize = FileUtil.getUsableSpace(cacheFile);
            if (cacheFile == null) {
                cacheState = 3;
            } else {
                if (!cacheFile.exists()) {
                    cacheFile.mkdirs();
                }
                long cacheUseSize = 0;
                try {
                    cacheUseSize = FileUtil.getDirSize(cacheFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogUtil.launchVerbose(TAG, "diskSize = " + diskSize + " cacheUseSize = "
                        + cacheUseSize);
                // State 1 takes precedence: below 15728640 usable bytes the folder size is not
                // considered; state 2 means the folder already holds more than Integer.MAX_VALUE
                // (2147483647) bytes.
                if (diskSize < 15 * 1024 * 1024l) {
                    cacheState = 1; // 存储空间不足：15M
                } else if (cacheUseSize > Integer.MAX_VALUE) {
                    cacheState = 2; // 可用空间不足：2G
                } else {
                    cacheState = 0;
                }
                cacheDir = cacheFile.getAbsolutePath();
                // Memory budget is a quarter of getMemoryClass, divided as integers and then
                // scaled by 1048576; e.g. 64 gives 16 * 1048576 = 16777216, and 50 gives 12 *
                // 1048576.
                long memoryClass = FileUtil.getMemoryClass(context) / 4;
                memoryClass *= 1024 * 1024;
                // Stored in the field as well, so showImage, cacheMedia and release use it; a
                // later call replaces it.
                this.mediaCache = mediaCache = new DownloadImageCache(memoryClass, cacheDir);

                mediaCache.setListener(this);
            }
            return mediaCache;
        } else {
            File file = context.getFilesDir();
            if (FileUtil.getTotalSize(file.getAbsolutePath()) > 512 * 1024 * 1024) {
                cacheDir = buildCacheDir(context);
                long availableSize = FileUtil.getAvailableSize(file.getAbsolutePath());
                if (!StringUtil.isBlank(cacheDir)) {
                    cacheFile = new File(cacheDir);
                    if (!cacheFile.exists()) {
                        cacheFile.mkdirs();
                    }
                    long cacheUseSize = 0;
                    try {
                        cacheUseSize = FileUtil.getDirSize(cacheFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Same thresholds as the external branch, but free space comes from
                    // getAvailableSize of the files directory.
                    if (availableSize < 15 * 1024 * 1024l) {
                        cacheState = 1; // 存储空间不足：15M
                    } else if (cacheUseSize > Integer.MAX_VALUE) {
                        cacheState = 2; // 可用空间不足：2G
                    } else {
                        cacheState = 0;
                    }
                    long memoryClass = FileUtil.getMemoryClass(context) / 4;
                    memoryClass *= 1024 * 1024;

                    this.mediaCache = mediaCache = new DownloadImageCache(memoryClass, cacheDir);

                    mediaCache.setListener(this);

                    return mediaCache;
                }
            }
            // Reached when internal storage is 512 MiB or smaller or the built path is blank.
            cacheState = 3;
        }
        return null;
    }

    /**
     * Adds a separator only when missing, e.g. /a/files and /a/files/ both become /a/files/DCIM;
     * null for a blank path.
     */
    private static String buildCacheDir(Context context) {
        String path = context.getFilesDir().getAbsolutePath();
        if (!StringUtil.isBlank(path)) {
            if (!path.endsWith("/")) {
                path += "/DCIM";
            } else {
                path += "DCIM";
            }
            return path;
        }
        return null;
    }

    /**
     * @return 0：正常显示，1：存储空间不足，2：可用空间不足，3：没有存储设备
     */
    public int getCacheState() {
        // Recomputed on each call rather than read from the field, so it reflects current free
        // space.
        return resolveCacheState(context);
    }

    /**
     * @return 0：正常显示，1：存储空间不足，2：可用空间不足，3：没有存储设备
     */
    public static int resolveCacheState(Context context) {
        // Repeats createCache's checks without building a cache, creating the folder if absent and
        // refreshing the static fields as a side effect.
        File cacheFile = null;
        if (FileUtil.isExternalStorageMounted() && FileUtil.getExternalStorageTotalSize() > 0) {
            cacheFile = FileUtil.getExternalAppFile(context, Environment.DIRECTORY_DCIM);
            if (cacheFile == null) {
                cacheState = 3;
            } else {
                if (!cacheFile.exists()) {
                    cacheFile.mkdirs();
                }
                long diskSize = FileUtil.getUsableSpace(cacheFile);
                long cacheUseSize = 0;
                try {
                    cacheUseSize = FileUtil.getDirSize(cacheFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (diskSize < 15 * 1024 * 1024l) {
                    cacheState = 1; // 存储空间不足：15M
                } else if (cacheUseSize > Integer.MAX_VALUE) {
                    cacheState = 2; // 可用空间不足：2G
                } else {
                    cacheState = 0;
                }
                cacheDir = cacheFile.getAbsolutePath();
            }
            return cacheState;
        } else {
            File file = context.getFilesDir();
            if (FileUtil.getTotalSize(file.getAbsolutePath()) > 512 * 1024 * 1024) {
                cacheDir = buildCacheDir(context);
                long availableSize = FileUtil.getAvailableSize(file.getAbsolutePath());
                if (!StringUtil.isBlank(cacheDir)) {
                    cacheFile = new File(cacheDir);
                    if (!cacheFile.exists()) {
                        cacheFile.mkdirs();
                    }
                    long cacheUseSize = 0;
                    try {
                        cacheUseSize = FileUtil.getDirSize(cacheFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (availableSize < 15 * 1024 * 1024l) {
                        cacheState = 1; // 存储空间不足：15M
                    } else if (cacheUseSize > Integer.MAX_VALUE) {
                        cacheState = 2; // 可用空间不足：2G
                    } else {
                        cacheState = 0;
                    }
                    return cacheState;
                }
            }
            cacheState = 3;
        }
        return cacheState;
    }

    /**
     * @return 缓存路径
     */
    public static String resolveCacheDir(Context context) {
        // Returns the stored cacheDir when set; otherwise derives one from external DCIM, or from
        // the internal files directory when its usable space exceeds 512 MiB, and stores it; null
        // when neither applies.
        String path = null;

        if (StringUtil.isBlank(cacheDir)) {
            if (FileUtil.isExternalStorageMounted() && FileUtil.getExternalStorageTotalSize() > 0) {
                File cacheFile = FileUtil.getExternalAppFile(context, Environment.DIRECTORY_DCIM);
                if (cacheFile != null) {
                    if (!cacheFile.exists()) {
                        cacheFile.mkdirs();
                    }
                    path = cacheFile.getAbsolutePath();
                    cacheDir = path;
                }
            } else if (FileUtil.getUsableSpace(context.getFilesDir()) > 512 * 1024 * 1024
                    && !StringUtil.isBlank(cacheDir = buildCacheDir(context))) {
                path = cacheDir;
            }
        } else {
            path = cacheDir;
        }

        return path;
    }

    /**
     * Removing first means several requests of one code before the worker runs become a single
     * run.
     */
    private void sendDelayedMessage(int what) {
        workHandler.removeMessages(what);
        workHandler.sendEmptyMessageDelayed(what, 0);
    }

    /**
     * A stored local path wins over the URL; mediaId is passed with either source.
     */
    public void showImage(WeixinMediaData data, ImageView imageView) {
        if (data != null && imageView != null && mediaCache != null) {
            if (StringUtil.isBlank(data.path)) {
                mediaCache.loadImage(data.url, imageView, data.mediaId);
            } else {
                mediaCache.loadImageFromPath(data.path, imageView, data.mediaId);
            }
        }
    }

    /**
     * Always preloads by URL, whether or not a local path is stored.
     */
    public void cacheMedia(WeixinMediaData data) {
        if (data != null && mediaCache != null) {
            StringUtil.isBlank(data.path);
            mediaCache.preloadUrl(data.url, data.mediaId);
        }
    }

    /**
     * <p/>
     * 当照片下载完毕，需要将图片的path更新到数据库
     * </p>
     *
     * @see DownloadImageCache.Listener#onDownloadComplete(String, String)
     */
    @Override
    public boolean onDownloadComplete(String path, String mediaId) {
        // Returns updateMediaPath's result, or false when no data store instance is available.
        if (WeixinDataStore.getInstance(context) != null) {
            return WeixinDataStore.getInstance(context).updateMediaPath(path, mediaId);
        }
        return false;
    }

    /**
     * <p/>
     * 当图片缓存读取不到的时候，从数据库中删除记录
     * </p>
     *
     * @see DownloadImageCache.Listener#onBitmapMissing(String)
     */
    @Override
    public boolean onBitmapMissing(String mediaId) {
        // Returns true once the delete is issued, without checking its outcome.
        Log.e(TAG, "deleteData~~~~~~~~~~~~~~~~mediaId = " + mediaId);
        if (WeixinDataStore.getInstance(context) != null) {
            WeixinDataStore.getInstance(context).deleteMedia(mediaId);
            return true;
        }
        return false;
    }

    public void unbindUser(WeixinUser user) {
        // The user travels in msg.obj, which MSG_UNBIND_USER casts back; unlike the load requests
        // these are not coalesced.
        Message msg = SystemUtil.obtainMessage(MSG_UNBIND_USER, user, 0);
        workHandler.sendMessage(msg);
    }

    public void broadcastBindState() {
        // Clearing paused stops later bind checks from broadcasting; the state sent is the last
        // one cached, not rechecked.
        paused = false;
        Intent intent = new Intent("intent.action.BIND_WEIXIN");
        intent.putExtra("isBindWeixin", weixinBound);
        intent.putExtra("isShowWeixinWindow", false);
        context.sendBroadcast(intent, Launcher.BROADCAST_PERMISSION);
    }

    /**
     * Every request runs on workThread, so network and database calls stay off the caller's thread
     * and each callback fires here.
     */
    private final class WorkHandler extends Handler {

        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_LOAD_USERS: {
                    // The list is forwarded as returned, null included.
                    List<WeixinUser> users = AccountApi.getWeixinUsers(context);
                    if (callback != null) {
                        callback.onUsersLoaded(users);
                    }
                    break;
                }

                case MSG_LOAD_MEDIAS: {
                    // Each fetched item is saved locally first and only those saveMedia accepts
                    // are reported; a null list ends handling with no callback.
                    List<WeixinMediaData> medias = AccountApi.getWeixinMedia(context);
                    List<WeixinMediaData> saveDatas = new ArrayList<WeixinMediaData>();
                    if (medias == null) {
                        return;
                    } else {
                        if (medias != null && medias.size() > 0) {
                            for (int i = 0; i < medias.size(); i++) {
                                if (WeixinDataStore.getInstance(context).saveMedia(medias.get(i))) {
                                    saveDatas.add(medias.get(i));
                                }
                            }
                            // Runs once per non-empty fetch, after the save loop, whether or not
                            // every save succeeded.
                            AccountApi.deleteWeixinMedia(context);
                        }
                    }
                    // No callback when nothing was saved.
                    if (callback != null && saveDatas.size() > 0) {
                        callback.onMediasLoaded(saveDatas);
                    }
                    break;
                }

                case MSG_CHECK_BIND: {
                    // The cached result feeds broadcastBindState; this broadcast goes out only
                    // while paused and when the context is not restricted.
                    weixinBound = AccountApi.checkWeixinBindState(context, AccountApi.isBoundWeixin(context), false);
                    if (paused && !context.isRestricted()) {
                        Intent intent = new Intent("intent.action.BIND_WEIXIN");
                        intent.putExtra("isBindWeixin", weixinBound);
                        context.sendBroadcast(intent, Launcher.BROADCAST_PERMISSION);
                    }
                    break;
                }

                case MSG_LOAD_QRCODE:
                    if (context != null) {
                        // Reported only when non-blank; with no context the handler returns early.
                        final String qrcodeUrl = AccountApi.getWeixinQrcode(context);
                        if (!StringUtil.isBlank(qrcodeUrl) && callback != null) {
                            callback.onQrcodeLoaded(qrcodeUrl);
                        }
                        break;
                    }
                    return;

                case MSG_UNBIND_USER:
                    final WeixinUser user = (WeixinUser) msg.obj;
                    boolean unbound = false;
                    // The local record is updated only after a successful unbind; the callback
                    // still gets false for a null user.
                    if (user != null) {
                        unbound = AccountApi.unbindWeixin(context, user.openId);
                        if (unbound) {
                            WeixinDataStore.getInstance(context).updateUser(user.openId, false, user);
                        }
                    }
                    if (callback != null) {
                        callback.onUnbindResult(unbound);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Drops queued requests, stops the worker looper and clears the memory cache.
     */
    public void release() {
        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
        }
        if (workThread != null) {
            workThread.quit();
        }

        if (mediaCache != null) {
            mediaCache.clearMemoryCache();
        }
    }

    /**
     * Called on the worker thread, so implementers must move to the main thread before touching
     * views.
     */
    public interface ShareCallback {

        void onQrcodeLoaded(String url);

        void onUsersLoaded(List<WeixinUser> users);

        void onUnbindResult(boolean success);

        /**
         * Receives only newly saved items, never an empty list.
         */
        void onMediasLoaded(List<WeixinMediaData> data);

    }

}
