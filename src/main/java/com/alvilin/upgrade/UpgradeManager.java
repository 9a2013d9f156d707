/*
 * Checks for a newer app build, downloads its package and opens the system installer, with the
 * heavy steps run by messages on one background HandlerThread. Most public calls only post a
 * message, which the work handler turns into checkUpdate, handleDownloadState, resumeDownloadTask,
 * saveNotifyTime or onDownloadFinished. The update check asks either the app's own query URL or
 * the Umeng update agent, and both fill the shared latestVersion, updateLog, downloadUrl and
 * serverMd5 fields before telling the newest listener. Downloads resume with an HTTP Range request
 * from the saved file's length, retry with growing delays, and end with an MD5 or size check
 * before install. The DownloadState field decides which of these steps may run.
 */
package com.alvilin.upgrade;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.doule.video.R;
import com.alvilin.backend.BaseManager;
import com.alvilin.backend.CallbackList;
import com.alvilin.common.Launcher;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.api.HttpBaseApi;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.Md5Util;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.onlineparams.OnlineParamsManager;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * scheduleMessage and sendDelayedMessage come from BaseManager; this class overrides getHandler,
 * createHandlers and releaseHandlers so that they work on a single worker thread.
 */
public final class UpgradeManager extends BaseManager {

    private static final String TAG = "UpgradeManager";

    /**
     * Message codes dispatched in the handler built by createHandlers; getMessageName maps each
     * back to its name for logging.
     */
    private static final int MSG_CHECK_UPDATE = 0x01;
    private static final int MSG_START_UPDATE = 0x02;
    private static final int MSG_CONTINUE_DOWNLOAD = 0x03;
    private static final int MSG_NOTIFY_A_WEEK_LATE = 0x04;
    private static final int MSG_DOWNLOAD_SUCCESS = 0x05;

    /**
     * Progress is broadcast with a "progress" extra such as "70%" while bytes arrive; the remove
     * action is broadcast once onDownloadFinished runs.
     */
    private static final String APK_PROGRESS_ACTION = "doule.intent.action.APK_DOWNLOAD_PROGRESS_CHANGE";
    private static final String REMOVE_PROGRESS_ACTION = "doule.intent.action.REMOVE_PROGRESS_CHANGE";

    /**
     * The storage name is used both on external storage and in the internal files dir; the temp
     * name is only ever the internal copy made by findExistingApk.
     */
    private static final String LIVEVIDEO_STORAGE_APK_FILE_NAME = "alvilin_livevideo.apk";
    private static final String LIVEVIDEO_TEMP_APK_FILE_NAME = "alvilin_temp.apk";

    private static final String CACHE_DIR = "cache";

    /**
     * Settings.System key holding the server time at which the user last declined an upgrade;
     * notifyHasUpgrade compares it with a one-week window.
     */
    private static final String SETTINGS_LAST_UPGRADE_NOTIFY_TIME = "doule_last_upgrade_notify_time";

    /**
     * Static, so the id keeps growing for the life of the process; it is bumped only when the
     * first listener registers, so the first id handed out is 2.
     */
    private static int updateRequestId = 1;

    private enum DownloadState {
        normal,//正常状态有升级或者没升级包,升级包达到手机后需要md5校验安装
        finish,//下载完成状态
        pause,//下载暂停状态
        downloading//下载中状态
    }

    // 1.normal状态在升级包下载完之后转为finish状态
    // 2.finish状态在用户点击升级/重新下载时转到downloading状态
    // 3.downloading状态在用户点击暂停转为pause状态
    // 4.pause状态在用户点击继续时转为downloading状态
    // 5.downloading状态在下载失败时自动转为pause状态
    // 6.pause状态在（网络好、或者下载失败3次后）自动转为downloading状态
    private DownloadState state = DownloadState.normal;

    /**
     * Filled by queryAlvilinServer or onUmengHasUpdate and read by the download and install steps;
     * hasUpdate is only ever set to true, never back to false.
     */
    boolean hasUpdate = false;
    String latestVersion;
    String updateLog;
    String downloadUrl;
    String serverMd5;

    private UpgradeService service;

    // download
    private HttpURLConnection connection = null;
    /**
     * Stream and file of the running download; downloadApk opens them and closes them in its
     * finally block.
     */
    private InputStream inputStream = null;
    private RandomAccessFile apkFile = null;
    /**
     * Set by stopDownload on the caller's thread and polled by the read loop in downloadApk on the
     * worker thread, hence volatile; resumeDownloadTask clears it before any resume.
     */
    private volatile boolean stopRequested = false;
    /**
     * Total package size, taken from Content-Length only when a download starts at byte 0, since a
     * ranged resume reports just the remaining bytes.
     */
    private long apkSize;
    /**
     * retryCount drives the backoff in the catch block of downloadApk and is reset after the
     * fourth failure.
     */
    private int retryCount = 0;
    private int retryStep = 1;

    /**
     * Created lazily by getHandler; messages are handled one at a time, in order, on its single
     * thread.
     */
    private Handler workHandler;

    /**
     * Chosen once per fresh download by getSavePath and reused on resume; the code treats a path
     * starting with /data as internal storage and anything else as external storage.
     */
    private String apkSavePath;

    /**
     * One Intent is reused for every progress broadcast; putExtra overwrites the previous value
     * each time.
     */
    private Intent progressIntent = new Intent(APK_PROGRESS_ACTION);

    /**
     * Registered UpgradeCallback objects; installs and download retries proceed only while this
     * list is non-empty.
     */
    private final CallbackList listeners = new CallbackList();

    public UpgradeManager(UpgradeService service) {
        this.service = service;
    }

    /**
     * 停止下载
     */
    public void stopDownload() {
        try {
            // Acts only while downloading: switching to pause and raising stopRequested makes the
            // read loop exit after its current chunk, and removing MSG_CONTINUE_DOWNLOAD drops any
            // queued retry. The partial file stays on disk so a later resume can continue from its
            // length.
            if (state == DownloadState.downloading) {
                // 主动暂停
                state = DownloadState.pause;
                stopRequested = true;
                getHandler().removeMessages(MSG_CONTINUE_DOWNLOAD);
                LogUtil.info(TAG, "stop download....");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 继续下载
     */
    public void continueDownload() {
        // resumeDownloadTask does nothing unless the state is pause when the message is handled.
        scheduleMessage(MSG_CONTINUE_DOWNLOAD, 0);
    }

    /**
     * 添加升级事件监听
     * @param listener
     * @return requestId
     */
    public int addListener(UpgradeCallback listener) {
        // Below API 14 nothing is registered and -1 is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return -1;
        }
        // Only the first listener starts an update check and gets a fresh id; later ones just join
        // and receive the current id. The check is skipped while a download is running or paused.
        if (listeners.isEmpty()) {
            if (listeners.register(listener)) {
                updateRequestId++;
                if (state == DownloadState.finish || state == DownloadState.normal) {
                    // arg1 carries the id through checkUpdate into onUpgradeStatus.
                    Message msg = getHandler().obtainMessage(MSG_CHECK_UPDATE);
                    msg.arg1 = updateRequestId;
                    sendDelayedMessage(msg, 0);
                }
            }
        } else {
            listeners.register(listener);
        }
        return updateRequestId;
    }

    /**
     * 删除升级事件监听
     * @param listener
     */
    public void removeListener(UpgradeCallback listener) {
        listeners.unregister(listener);
    }

    /**
     * 开始升级
     */
    public void startUpgrade() {
        // handleDownloadState chooses between installing a package already on disk and downloading
        // from scratch.
        scheduleMessage(MSG_START_UPDATE, 0);
    }

    /**
     * 取消升级
     */
    public void cancelUpgrade() {
        // Stores the current server time so that notifyHasUpgrade reports notify=false during the
        // following week.
        scheduleMessage(MSG_NOTIFY_A_WEEK_LATE, 0);
    }

    public void resumeIfPaused() {
        if (state == DownloadState.pause) {
            scheduleMessage(MSG_CONTINUE_DOWNLOAD, 0);
        }
    }

    /**
     * Skipped while downloading or paused. Only the most recently registered callback is told;
     * notify is true when more than a week has passed since the saved decline time.
     */
    final void notifyHasUpgrade(int id) {
        if (state == DownloadState.finish || state == DownloadState.normal) {
            // 在finish和normal状态才可以尝试通知
            LogUtil.info(TAG, "notify has upgrade ~~~~~~~~~~~~");
            // 通知更新
            String version = latestVersion;
            String upgradeInfo = updateLog;
            String md5 = serverMd5;
            try {
                ArrayList<IInterface> list = listeners.getCallbacks();
                if (!list.isEmpty()) {
                    boolean notify;
                    // With no saved time the default 0 is used, so a present-day clock is far more
                    // than a week later and notify comes out true.
                    long lastNotifyTime = Settings.System.getLong(service.getContentResolver(),
                            SETTINGS_LAST_UPGRADE_NOTIFY_TIME, 0);
                    long currentTime = SystemUtil.getServerTimeMillis();
                    if ((currentTime - lastNotifyTime) > DateUtils.WEEK_IN_MILLIS) {
                        notify = true;
                    } else {
                        notify = false;
                    }
                    //只通知最后一个加入的监听
                    UpgradeCallback last = (UpgradeCallback) list.get(list.size() - 1);
                    // Callbacks come back as IInterface, and the cast relies on every registered
                    // object being an UpgradeCallback; any exception here is only logged.
                    last.onUpgradeStatus(id, version, upgradeInfo, notify, md5);
                    LogUtil.info(TAG, "current time:" + currentTime
                            + " last notify time:" + lastNotifyTime + " notify:" + notify);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This log runs whatever the state, including when no notification was sent.
        LogUtil.launchVerbose(TAG, "update get update package url :" + downloadUrl
                + " verson :" + latestVersion
                + " update_info:" + updateLog);
    }

    /**
     * Searches the internal files dir and returns the file to install: the temp copy when it
     * matches the stored package's MD5, else the stored package, or the temp file alone when only
     * it exists. When neither exists the returned File points at a missing file, so callers check
     * exists(). Errors are logged and whatever was found so far is returned.
     */
    private File findExistingApk() {
        File apkFile = null;
        File tempApk = null;//如果tempApk存在就优先使用该文件
        try {
            apkFile = service.getFileStreamPath(LIVEVIDEO_STORAGE_APK_FILE_NAME);
            tempApk = service.getFileStreamPath(LIVEVIDEO_TEMP_APK_FILE_NAME);
            if (apkFile != null && apkFile.exists()) {
                String apkMd5 = Md5Util.md5File(apkFile);
                if (tempApk != null && tempApk.exists()) {//如果tempApk存在就优先使用该文件
                    // If the stored file's MD5 comes back blank, no comparison is made, both files
                    // stay as they are, and the stored one is returned.
                    if (!StringUtil.isBlank(apkMd5)) {
                        String tempApkMd5 = Md5Util.md5File(tempApk);
                        if (apkMd5.equalsIgnoreCase(tempApkMd5)) {
                            //temp文件与目标文件一致，删除目标文件，使用temp文件
                            LogUtil.info(TAG, "apkFile and tempApk equals,delete apkFile.....");
                            FileUtil.deleteFile(apkFile);
                            apkFile = tempApk;
                        } else {//temp存在，但md5不一致，删除temp文件，重新从目标文件中复制获取
                            FileUtil.deleteFile(tempApk);
                            // The temp copy disagrees, so it is deleted and recopied, but only
                            // when internal storage has room; otherwise the stored file is
                            // returned as is.
                            if (FileUtil.hasEnoughInternalSpace(service, (int) apkFile.length())) {
                                // 把安装文件复制到internal storage
                                FileUtil.copyStream(new FileInputStream(apkFile),
                                        service.openFileOutput(LIVEVIDEO_TEMP_APK_FILE_NAME, Context.MODE_WORLD_READABLE));
                                tempApk = service.getFileStreamPath(LIVEVIDEO_TEMP_APK_FILE_NAME);
                                if (tempApk != null && tempApk.exists()) {
                                    tempApkMd5 = Md5Util.md5File(tempApk);
                                    // The copy is checked by MD5 before the source is deleted; a
                                    // bad copy is removed and the stored file is kept.
                                    if (apkMd5.equalsIgnoreCase(tempApkMd5)) {
                                        LogUtil.info(TAG, "copy file success....");
                                        FileUtil.deleteFile(apkFile);//删除目标文件
                                        apkFile = tempApk;
                                    } else {
                                        LogUtil.info(TAG, "copy file failed....");
                                        FileUtil.deleteFile(tempApk);
                                    }
                                }
                            }
                        }
                    }
                } else {//没有temp文件
                    // The copy is opened with MODE_WORLD_READABLE, so other processes can read it
                    // from private storage; after a verified copy the stored file is deleted,
                    // leaving just the temp file.
                    if (FileUtil.hasEnoughInternalSpace(service, (int) apkFile.length())) {
                        // 把安装文件复制到internal storage
                        FileUtil.copyStream(new FileInputStream(apkFile),
                                service.openFileOutput(LIVEVIDEO_TEMP_APK_FILE_NAME, Context.MODE_WORLD_READABLE));
                        tempApk = service.getFileStreamPath(LIVEVIDEO_TEMP_APK_FILE_NAME);
                        if (tempApk != null && tempApk.exists()) {
                            String tempApkMd5 = Md5Util.md5File(tempApk);
                            if (apkMd5.equalsIgnoreCase(tempApkMd5)) {
                                LogUtil.info(TAG, "copy file success....");
                                FileUtil.deleteFile(apkFile);//删除目标文件
                                apkFile = tempApk;
                            } else {
                                LogUtil.info(TAG, "copy file failed....");
                                FileUtil.deleteFile(tempApk);
                            }
                        }
                    }
                }
            } else if (tempApk != null && tempApk.exists()) {
                // The temp copy is used without an MD5 check here; onDownloadFinished and
                // handleDownloadState check the result themselves.
                LogUtil.info(TAG, "apk file not exists but temp file exists!!!!");
                apkFile = tempApk;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apkFile;
    }

    /**
     * 安装升级包
     * @param apkFile
     */
    private void installApk(File apkFile) {
        // Does nothing without listeners, so a download that finishes after every listener left is
        // not installed.
        try {
            if (hasListeners()) {//有升级提示监听时才安装
                try {
                    //增加文件的可读写权限
                    String filePath = apkFile.getAbsolutePath();
                    // Files under /data whose path contains the stored name get chmod 644; the
                    // temp name does not contain it, so temp copies skip this and rely on being
                    // written world-readable. A failed chmod is ignored and the install intent is
                    // still sent.
                    if (!StringUtil.isBlank(filePath)
                            && filePath.startsWith("/data")
                            && filePath.contains(LIVEVIDEO_STORAGE_APK_FILE_NAME)) {
                        LogUtil.info(TAG, "chmod file:" + apkFile);
                        Runtime.getRuntime().exec(new String[] {
                                "chmod", "644", apkFile.getAbsolutePath()
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogUtil.info(TAG, "start install apk :" + apkFile.getAbsolutePath());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                SystemUtil.startActivitySafely(service, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a long toast with a custom layout near the bottom, 50 px up, carrying the given string
     * resource; any inflation or display error is only logged.
     */
    private void showToast(int msg) {
        try {
            View view = LayoutInflater.from(service).inflate(R.layout.layout_toast, null);
            TextView contentTv = (TextView) view.findViewById(R.id.message);
            contentTv.setText(msg);
            Toast toast = new Toast(service);
            toast.setGravity(Gravity.BOTTOM, 0, 50);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(view);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除缓存
     */
    private void clearCache() {
        // Deletes each package copy this class knows, the external one when a path exists and both
        // internal files, so a fresh download never appends to old bytes.
        try {
            String sdcardApkPath = getSdcardApkPath();
            if (!StringUtil.isBlank(sdcardApkPath)) {
                FileUtil.deleteFile(new File(sdcardApkPath));
            }
            FileUtil.deleteFile(service.getFileStreamPath(LIVEVIDEO_STORAGE_APK_FILE_NAME));
            FileUtil.deleteFile(service.getFileStreamPath(LIVEVIDEO_TEMP_APK_FILE_NAME));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds <external storage>/<package name>/cache/alvilin_livevideo.apk, or returns null when
     * external storage is not mounted or an error occurs.
     */
    private String getSdcardApkPath() {
        try {
            if (FileUtil.isExternalStorageMounted()) {
                return new StringBuilder().append(Environment.getExternalStorageDirectory()
                        .getAbsolutePath()).append("/")
                        .append(service.getPackageName()).append("/")
                        .append(CACHE_DIR).append("/")
                        .append(LIVEVIDEO_STORAGE_APK_FILE_NAME)
                        .toString();
            }
            LogUtil.info(TAG, "sdcard not mounted~~~~~~~~~~");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the package from startPos onward into apkSavePath and is synchronized on the manager.
     * A full read schedules onDownloadFinished four seconds later, a user stop just returns, and
     * any error pauses and schedules a retry.
     */
    private synchronized void downloadApk(String url, long startPos) {
        try {
            // A blank URL means there is nothing to fetch, so the state returns to normal without
            // a retry.
            if (StringUtil.isBlank(url)) {
                state = DownloadState.normal;
                return;
            }
            state = DownloadState.downloading;
            URL connectingUrl = new URL(url);
            connection = (HttpURLConnection) connectingUrl.openConnection();
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setAllowUserInteraction(true);
            // set ranges header
            connection.setRequestProperty("Range", "bytes=" + startPos + "-");
            // The Range header asks the server for bytes from startPos to the end, which is what
            // makes resuming possible.
            connection.connect();
            int apkContentLength = connection.getContentLength();
            //获取apk文件总大小
            if (startPos == 0) {
                // Only a request from byte 0 reports the full size: resuming at 400 of 1000 bytes
                // yields a content length of 600, so apkSize must keep the 1000 from the first
                // request.
                apkSize = apkContentLength;
            }
            LogUtil.info(TAG, "upgrade package size :" + apkContentLength);
            // A missing (-1) or zero length ends the attempt in normal state, with no retry.
            if (apkContentLength <= 0) {
                state = DownloadState.normal;
                return;
            }
            // The save path is kept across resumes so the Range offset matches the file being
            // appended to; with no room anywhere the user sees a toast and the state resets.
            if (StringUtil.isBlank(apkSavePath)) {
                apkSavePath = getSavePath(apkSize);
                if (StringUtil.isBlank(apkSavePath)) {
                    state = DownloadState.normal;
                    showToast(R.string.upgrade_no_space);
                    return;
                }
            }
            LogUtil.info(TAG, "apk save path :" + apkSavePath);

            inputStream = connection.getInputStream();
            File saveFile = new File(apkSavePath);
            FileUtil.createParentDirs(apkSavePath);
            // "rwd" writes content synchronously to the device, and seeking to startPos appends
            // after the bytes already saved.
            apkFile = new RandomAccessFile(saveFile, "rwd");
            apkFile.seek(startPos);

            final int size = 8192;
            byte[] buffer = new byte[size];
            int length;
            long totalSize = 0;
            while (true) {
                // Checked before each read, so a stop takes effect at the next 8 KB chunk at the
                // latest.
                if (stopRequested) {
                    //主动停止下载
                    break;
                }
                length = inputStream.read(buffer);
                if (length <= 0) {
                    break;// 读完退出
                }
                apkFile.write(buffer, 0, length);
                totalSize += length;
                // Progress counts bytes from earlier runs: with apkSize 1000, a resume response of
                // 600 bytes and 300 read so far, (1000 - 600 + 300) * 100 / 1000 gives 70%. No
                // broadcast is sent when the response is larger than the recorded total.
                if (apkSize >= apkContentLength) {//防止缓存文件大时,超过100%的情况
                    String progress = (((apkSize - apkContentLength) + totalSize) * 100 / apkSize) + "%";
                    progressIntent.putExtra("progress", progress);
                    service.sendBroadcast(progressIntent);
                }
            }
            // Success needs exactly the advertised byte count; a stop keeps the partial file for
            // resume, while a short stream without a stop is turned into an exception so the retry
            // path below runs.
            if (totalSize == apkContentLength) {
                scheduleMessage(MSG_DOWNLOAD_SUCCESS, 4000);// 四秒后安装
            } else if (!stopRequested) {
                throw new IOException("stream ended before expected length");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Retries only while someone listens; otherwise the state drops to normal and a
                // new startUpgrade is needed.
                if (hasListeners()) {
                    state = DownloadState.pause;
                    retryCount++;
                    int delayMillis;
                    // 设置重试时间,退让算法
                    if (retryCount <= 3) {
                        // Failures one to three wait 3 s, 6 s and 12 s; the fourth resets the
                        // count and waits 6 minutes, after which the cycle starts again.
                        delayMillis = (int) (3000.0 * Math.pow(2, retryCount - 1));
                    } else {// 超过失败次数则重置计数,6分钟后重试
                        retryCount = 0;
                        delayMillis = 360000;
                    }
                    scheduleMessage(MSG_CONTINUE_DOWNLOAD, delayMillis);
                } else {
                    state = DownloadState.normal;
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } finally {
            // Runs on every exit path, including the early returns above, to release the stream
            // and the connection.
            FileUtil.closeQuietly(inputStream);
            try {
                apkFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 如果有升级提示，并且是暂停状态，则继续下载更新包
     */
    private void resumeDownloadTask() {
        // The flag is cleared first so that a resumed read loop does not stop at once; the rest
        // acts only in pause state and takes the start offset from the saved file.
        stopRequested = false;
        try {
            if (state == DownloadState.pause) {
                File file = null;
                // Without a save path or known size nothing can be resumed, so old files are
                // cleared and the download restarts from zero.
                if (StringUtil.isBlank(apkSavePath) || apkSize <= 0) {
                    if (!StringUtil.isBlank(downloadUrl)) {
                        apkSavePath = null;
                        clearCache();
                        downloadApk(downloadUrl, 0);
                    }
                } else {
                    // An external path is used only while the card is mounted; otherwise file
                    // stays null and the download restarts into a newly chosen path.
                    if (!apkSavePath.startsWith("/data")) {
                        if (FileUtil.isExternalStorageMounted()) {
                            file = new File(apkSavePath);
                        }
                    } else {
                        file = new File(apkSavePath);
                    }
                    if (file != null && file.exists()) {
                        long fileSize = file.length();//断点下载的起始位置
                        LogUtil.info(TAG, "continue download apk file begin from :" + fileSize);
                        // A partial file resumes from its length, so 400 of 1000 bytes resumes at
                        // byte 400; an equal length skips the network and goes straight to
                        // verification, and a longer file is stale and discarded.
                        if (fileSize < apkSize) {
                            downloadApk(downloadUrl, fileSize);
                        } else if (fileSize == apkSize) {
                            onDownloadFinished();
                        } else {
                            apkSavePath = null;
                            clearCache();
                            downloadApk(downloadUrl, 0);
                        }
                    } else {
                        // The saved file is gone, so a new path is chosen and the download begins
                        // at byte 0.
                        apkSavePath = null;
                        downloadApk(downloadUrl, 0);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载完成时的操作
     */
    private void onDownloadFinished() {
        // Removes the progress display, marks the state finish, then checks the saved file, by MD5
        // when serverMd5 is known and otherwise by comparing its length with apkSize. Internal
        // saves go through findExistingApk, which may swap in the world-readable temp copy. A
        // passing file is installed; any failure shows an error toast, wipes all copies and
        // returns to normal.
        try {
            File file = null;
            if (service != null) {
                service.sendBroadcast(new Intent(REMOVE_PROGRESS_ACTION));
            }
            state = DownloadState.finish;
            if (!StringUtil.isBlank(apkSavePath)) {
                if (!apkSavePath.startsWith("/data")) {
                    if (FileUtil.isExternalStorageMounted()) {
                        file = new File(apkSavePath);
                    }
                } else {
                    file = findExistingApk();
                }
                if (file != null && file.exists()) {
                    if (!StringUtil.isBlank(serverMd5)) {
                        String downloadedFileMd5 = Md5Util.md5File(file);
                        LogUtil.info(TAG, "file md5 :" + downloadedFileMd5 + " serverMd5 :"
                                + serverMd5);
                        if (serverMd5.equalsIgnoreCase(downloadedFileMd5)) {
                            //md5 检验通过
                            installApk(file);
                            return;
                        }
                    } else {
                        if (apkSize == file.length()) {
                            installApk(file);
                            return;
                        }
                    }
                }
            }
            // Reached on each failure: no save path, an unmounted card, a missing file, or a
            // mismatch in MD5 or size.
            showToast(R.string.upgrade_md5_error);
            //文件下载出错
            clearCache();
            apkSavePath = null;
            state = DownloadState.normal;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询后台服务器，确定是否有升级
     */
    private void queryAlvilinServer(int reqId) {
        // Asks the app's own server up to three times until a non-blank body comes back. The URL
        // is upgradeDomain and upgrade/query joined by a single slash, followed by the encoded
        // parameters after ? or &, depending on whether the URL already holds a query.
        String apkInfo = null;
        for (int tryTimes = 0; tryTimes < 3; tryTimes++) {
            String upgradeUrl;
            if (HttpSettings.upgradeDomain.endsWith("/")) {
                upgradeUrl = HttpSettings.upgradeDomain + "upgrade/query";
            } else {
                upgradeUrl = HttpSettings.upgradeDomain + "/upgrade/query";
            }
            String paramString = URLEncodedUtils.format(buildQueryParams(), "UTF-8");
            if (upgradeUrl.contains("?")) {
                upgradeUrl = upgradeUrl + "&" + paramString;
            } else {
                upgradeUrl = upgradeUrl + "?" + paramString;
            }
            apkInfo = HttpBaseApi.fetchText(upgradeUrl);
            LogUtil.info(TAG, "get update string try time:" + tryTimes);
            if (!StringUtil.isBlank(apkInfo)) {
                break;
            }
        }
        LogUtil.info(TAG, "update string:" + apkInfo);
        // Expects a JSON object with upgrade, version, readme, md5 and url; an update is accepted
        // only when both url and md5 are non-blank, and parse errors are only logged.
        if (!StringUtil.isBlank(apkInfo)) {
            try {
                JSONObject obj = new JSONObject(apkInfo);
                // optBoolean yields false when the key is missing, so such a reply counts as no
                // update.
                boolean upgrade = obj.optBoolean("upgrade");
                if (upgrade) {
                    UpgradeInfo info = new UpgradeInfo();
                    info.version = obj.optString("version");
                    info.updateLog = obj.optString("readme");
                    info.md5 = obj.optString("md5");
                    info.url = obj.optString("url");
                    if (!StringUtil.isBlank(info.url) && !StringUtil.isBlank(info.md5)) {
                        LogUtil.info(TAG, "It has upgrade package on acme ~~~~~~~~~~~");
                        hasUpdate = true;
                        // 保存升级信息
                        latestVersion = info.version;
                        updateLog = info.updateLog;
                        downloadUrl = info.url;
                        serverMd5 = info.md5;
                        // 通知更新
                        notifyHasUpgrade(reqId);
                    } else {
                        LogUtil.info(TAG, "invalid upgrade string given from acme server!!!!");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds one server answer before it is copied into the manager's fields.
     */
    final class UpgradeInfo {
        String updateLog;
        String url;
        String version;
        String md5;
    }

    /**
     * Identifies the app build, channel, app key, device id and test flag. Each MAC whose
     * interface name starts with eth or wlan is added as eth_mac or wifi_mac, so several
     * interfaces of one kind give repeated keys, and the local IP is added only when known.
     */
    private List<NameValuePair> buildQueryParams() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("name", "AcmePlayer"));
        list.add(new BasicNameValuePair("versioncode", Launcher.versionCodeText));
        list.add(new BasicNameValuePair("version", Launcher.versionName));
        list.add(new BasicNameValuePair("channel", Launcher.getUmengChannel()));
        list.add(new BasicNameValuePair("key", Launcher.getUmengAppKey()));
        list.add(new BasicNameValuePair("uuid", AccountApi.getDeviceId(service)));
        list.add(new BasicNameValuePair("test", "false"));
        HashMap<String, String> macMap = AccountApi.getMacAddresses();
        Iterator<String> macElements = macMap.keySet().iterator();
        while (macElements.hasNext()) {
            String key = macElements.next();
            if (key.startsWith("eth")) {
                list.add(new BasicNameValuePair("eth_mac", macMap.get(key)));
            } else if (key.startsWith("wlan")) {
                list.add(new BasicNameValuePair("wifi_mac", macMap.get(key)));
            }
        }
        String ip = SystemUtil.getLocalIpAddress();
        if (!StringUtil.isBlank(ip)) {
            list.add(new BasicNameValuePair("ip", ip));
        }
        return list;
    }

    // return null if neither external storage nor internal storage has enough space
    private String getSavePath(long fileSize) {
        // External storage is preferred when it has room for fileSize bytes, and the internal
        // files dir is the fallback; errors also give null.
        String apkTmpFilePath = null;
        try {
            if (FileUtil.hasEnoughExternalSpace(fileSize)) {
                apkTmpFilePath = getSdcardApkPath();
            } else if (FileUtil.hasEnoughInternalSpace(service, fileSize)) {
                apkTmpFilePath = service.getFilesDir()
                        .getAbsolutePath() + "/" + LIVEVIDEO_STORAGE_APK_FILE_NAME;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apkTmpFilePath;
    }

    private boolean hasListeners() {
        return (listeners.size() > 0);
    }

    /**
     * Runs only in normal or finish state, so new update info never disturbs a running or paused
     * download. The online parameter app_upgrade_type picks the source, defaulting to
     * AppSettings.appUpgradeType: 2 means the own server and any other value the Umeng agent.
     */
    private void checkUpdate(int reqId) {
        try {
            if (state == DownloadState.finish || state == DownloadState.normal) {
                // 升级检测模式(2:自有服务器升级,其他:友盟升级)
                int upgradeModel = OnlineParamsManager.getIntParam(service,
                        "app_upgrade_type", AppSettings.appUpgradeType);
                LogUtil.info(TAG, "update model :" + upgradeModel);
                if (upgradeModel == 2) {//使用自有服务器升级
                    // The domain from online params overwrites the shared
                    // HttpSettings.upgradeDomain, so it also applies to later queries.
                    HttpSettings.upgradeDomain = OnlineParamsManager.getStringParam(service,
                            "alvilin_upgrade_domain", HttpSettings.upgradeDomain);
                    queryAlvilinServer(reqId);
                } else {//使用友盟的升级
                    LogUtil.info(TAG, "check has upgrade package or not by umeng ======");
                    try {
                        // Allows checks on any network and turns off the SDK's own popup, so only
                        // the listener below reacts to the result.
                        UmengUpdateAgent.setUpdateOnlyWifi(false);
                        UmengUpdateAgent.setUpdateAutoPopup(false);
                        //提示是否更新
                        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                            // The listener keeps reqId as key so that it reaches notifyHasUpgrade
                            // when the answer arrives later; status 0 means an update exists and
                            // anything else is only logged. The listener is replaced on every
                            // check and cleared in stop.
                            private final int key = reqId;

                            @Override
                            public void onUpdateReturned(int updateStateCode,
                                    UpdateResponse updateInfo) {
                                LogUtil.info(TAG, "updateStateCode :" + updateStateCode);
                                switch (updateStateCode) {
                                    case 0:
                                        onUmengHasUpdate(updateInfo, key);
                                        break;
                                    default:
                                        LogUtil.info(TAG,
                                                "has no update in umeng or connect umeng faild..");
                                }
                            }
                        });
                        //友盟升级检测
                        UmengUpdateAgent.update(service);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                LogUtil.info(TAG, "is downloading upgrade apk , do nothing !!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the SDK response into the shared fields, overwriting earlier values, then notifies;
     * if new_md5 is blank, onDownloadFinished falls back to the size check.
     */
    private void onUmengHasUpdate(UpdateResponse updateInfo, int key) {
        LogUtil.info(TAG, "It has upgrade package on umeng ~~~~~~~~~~~");
        hasUpdate = true;
        // 保存升级信息
        latestVersion = updateInfo.version;
        updateLog = updateInfo.updateLog;
        downloadUrl = updateInfo.path;
        serverMd5 = updateInfo.new_md5;
        // 通知更新
        notifyHasUpgrade(key);
        LogUtil.info(TAG, "onHasUpdate key ======= " + key);
    }

    private void handleDownloadState() {
        // Handles startUpgrade. In normal state it first looks for a downloaded package matching
        // serverMd5, on external storage and then internally, and installs it; in finish state it
        // rechecks the saved file as onDownloadFinished does. If nothing fits, old files are wiped
        // and a download starts at byte 0, and calls made during downloading or pause do nothing.
        try {
            LogUtil.info(TAG, "downstate :" +
                    (state == DownloadState.normal ? "normal" :
                            (state == DownloadState.finish ? "finish" :
                                    (state == DownloadState.downloading ? "downloading"
                                            : (state == DownloadState.pause ? "pause" : "unknow")))));
            //准备期查询到有更新
            if (state == DownloadState.normal) {
                // Without a server MD5 no file on disk can be matched, so a fresh download
                // follows.
                if (!StringUtil.isBlank(serverMd5)) {
                    String sdcardApkPath = getSdcardApkPath();
                    File file = null;
                    if (!StringUtil.isBlank(sdcardApkPath)) {
                        file = new File(sdcardApkPath);
                    }
                    if (file != null && file.exists()) {
                        LogUtil.info(TAG, "get md5 of file:" + file);
                        String fileMd5 = Md5Util.md5File(file);
                        if (serverMd5.equalsIgnoreCase(fileMd5)) {
                            LogUtil.info(TAG, "the apk is already downloaded *********");
                            installApk(file);
                            return;
                        }
                    } else {
                        LogUtil.info(TAG, "file not exist ~~~~");
                    }
                    File existingFile = findExistingApk();
                    if (existingFile != null && existingFile.exists()) {
                        String fileMd5 = Md5Util.md5File(existingFile);
                        if (serverMd5.equalsIgnoreCase(fileMd5)) {
                            installApk(existingFile);
                            return;
                        }
                    }
                }
                // Clearing the path and cache before downloading makes getSavePath pick a location
                // again for the new size.
                apkSavePath = null;
                clearCache();
                downloadApk(downloadUrl, 0);
            } else if (state == DownloadState.finish) {
                File file = null;
                if (!StringUtil.isBlank(apkSavePath)) {
                    if (!apkSavePath.startsWith("/data")) {
                        if (FileUtil.isExternalStorageMounted()) {
                            file = new File(apkSavePath);
                        }
                    } else {
                        file = findExistingApk();
                    }
                    if (file != null && file.exists()) {
                        if (!StringUtil.isBlank(serverMd5)) {
                            String downloadedFileMd5 = Md5Util.md5File(file);
                            if (serverMd5.equalsIgnoreCase(downloadedFileMd5)) {
                                installApk(file);
                                return;
                            }
                        } else {
                            if (apkSize == file.length()) {
                                installApk(file);
                                return;
                            }
                        }
                    }
                }
                // Finish state with a missing or mismatched file falls back to a full re-download.
                apkSavePath = null;
                clearCache();
                downloadApk(downloadUrl, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存检测到有更新包的时间
     */
    private void saveNotifyTime() {
        // Uses server time to match notifyHasUpgrade. Writing Settings.System requires the
        // settings-write permission; a failure is only logged and the old time stays, so the next
        // check still reports notify=true if a week has passed.
        try {
            Settings.System.putLong(service.getContentResolver(),
                    SETTINGS_LAST_UPGRADE_NOTIFY_TIME, SystemUtil.getServerTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isDownloading() {
        // A paused download counts as downloading, matching the states in which update checks and
        // notifications are skipped.
        return state == DownloadState.downloading || state == DownloadState.pause;
    }

    /**
     * 是否有升级信息
     * @return
     */
    public boolean hasNewUpdate() {
        return hasUpdate;
    }

    public Map<String, String> getUpdateInfo() {
        Map<String, String> upgradeInfo = null;
        // Null until an update has been found; afterwards it shows whichever source last reported
        // one.
        if (hasUpdate) {
            upgradeInfo = new HashMap<String, String>();
            upgradeInfo.put("version", latestVersion);
            upgradeInfo.put("upgradeInfo", updateLog);
            upgradeInfo.put("md5", serverMd5);
            upgradeInfo.put("url", downloadUrl);
        }
        return upgradeInfo;
    }

    @Override
    protected void createHandlers() {
        // start up a worker thread
        HandlerThread thread = new HandlerThread("Cloud_Store_Thread");
        // One thread handles every message, so a running download blocks later messages such as
        // MSG_CHECK_UPDATE until it returns; stopDownload still works because it only sets a flag
        // from the caller's thread.
        thread.start();
        workHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CHECK_UPDATE: {
                        checkUpdate(msg.arg1);
                        break;
                    }
                    case MSG_START_UPDATE: {
                        handleDownloadState();
                        break;
                    }
                    case MSG_CONTINUE_DOWNLOAD: {
                        resumeDownloadTask();
                        break;
                    }
                    case MSG_NOTIFY_A_WEEK_LATE: {
                        saveNotifyTime();
                        break;
                    }
                    case MSG_DOWNLOAD_SUCCESS: {
                        onDownloadFinished();
                        break;
                    }
                }
            }
        };
    }

    @Override
    public void stop() {
        super.stop();
        // Detaches the Umeng callback after the base stop, so a late answer no longer reaches this
        // manager.
        UmengUpdateAgent.setUpdateListener(null);
    }

    @Override
    protected void releaseHandlers() {
        // Queued messages are dropped first; the looper is quit only when it is not the main
        // looper.
        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
            Looper looper = workHandler.getLooper();
            if (looper != Looper.getMainLooper()) {
                // release thread
                looper.quit();
            }
        }
    }

    @Override
    protected Handler getHandler() {
        // Built on first use, so any public call that posts a message also starts the worker
        // thread.
        if (workHandler == null) {
            createHandlers();
        }
        return workHandler;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getMessageName(int what) {
        // Unknown codes map to "MSG_UNKNOWN".
        return (what == MSG_CHECK_UPDATE ? "MSG_CHECK_UPDATE" :
                (what == MSG_START_UPDATE ? "MSG_START_UPDATE" :
                        (what == MSG_CONTINUE_DOWNLOAD ? "MSG_CONTINUE_DOWNLOAD" :
                                (what == MSG_NOTIFY_A_WEEK_LATE ? "MSG_NOTIFY_A_WEEK_LATE" :
                                        (what == MSG_DOWNLOAD_SUCCESS ? "MSG_DOWNLOAD_SUCCESS" :
                                                "MSG_UNKNOWN")))));
    }
}
