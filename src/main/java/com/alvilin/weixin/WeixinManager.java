/*
 * Keeps a TV device linked to a Weixin account and acts on what arrives over a push connection. A
 * task handler thread checks binding, uploads bookmarks and channels, syncs data, posts push
 * statistics and watches whether the push link is still alive. A second, static push thread opens
 * the connection. Each pushed payload is re-sent as an OPERATE_WEIXIN broadcast, and
 * OperateReceiver turns it into playback, favorite changes, chat callbacks or media downloads. The
 * flags enabled, bound, pushStarted and pushOnline are shared across these threads and decide
 * which steps run. The bind, keep-online and statistics messages reschedule themselves, so one
 * message keeps each loop going.
 */
package com.alvilin.weixin;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.doule.video.R;
import com.alvilin.backend.BackendService;
import com.alvilin.backend.BaseManager;
import com.alvilin.backend.CallbackList;
import com.alvilin.backend.WeixinPushCallback;
import com.alvilin.backend.cache.VideoPlayerCacheManager;
import com.alvilin.common.Launcher;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.api.VideoHttpApi;
import com.alvilin.common.api.impl.error.ApiException;
import com.alvilin.common.api.impl.types.Category;
import com.alvilin.common.api.impl.types.SourceGroup;
import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.cache.CategoryCache;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.entity.livetv.Channel;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.entity.livevideo.VideoPlayerCacheData;
import com.alvilin.common.image.ImageFetcher;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.CircleImageView;
import com.alvilin.livetv2.ChannelDatabase;
import com.alvilin.weixindb.WeixinDataStore;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.livetv.TvUiActivity;
import com.alvilin.livevideo.PlayLoadActivity;
import com.alvilin.livevideo.support.AdController;
import com.alvilin.livevideo.support.LiveVideoUtils;
import com.alvilin.livevideo.support.TimedObjectCache;
import com.alvilin.mediacenter.player.AbsMediaPlayer;
import com.alvilin.weixin.data.WeixinChat;
import com.alvilin.weixin.data.WeixinChatDatas;
import com.alvilin.weixin.data.WeixinPhoto;
import com.alvilin.weixin.data.WeixinPlayItem;
import com.alvilin.weixin.data.WeixinUser;
import com.alvilin.weixin.weixinphoto.cache.DownloadImageCache;
import com.alvilin.weixin.weixinphoto.data.WeixinMediaData;
import com.alvilin.weixin.weixinphoto.cache2.ShareController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Work is split over three threads: the task handler thread for the message cases, the shared push
 * thread for starting the connection, and the threads that deliver broadcasts and push callbacks.
 */
public final class WeixinManager extends BaseManager {
    private final String tag ="WeixinManager";

    /**
     * Message ids used by TaskHandler, pushHandler and ToastHandler; they are written in hex, so
     * 0x6010 is the value after 0x600F, not after 0x6009.
     */
    private static final int msgCheckBindStatus = 0x6001;
    private static final int msgReceiverPush = 0x6002;
    private static final int msgUploadData = 0x6003;
    private static final int msgRepeatBindStatus = 0x6004;
    private static final int msgUpdateWeixinData = 0x6005;
    private static final int msgUpdateWeixinBind = 0x6006;
    private static final int msgQueryWeixinChats = 0x6007;
    private static final int msgCheckPushKeepOnline = 0x6008;
    private static final int msgInsertMedia = 0x6009;
    /**
     * Only ToastHandler reads this id; TaskHandler has no case for it.
     */
    private static final int msgShowToast = 0x6010;
    private static final int msgCheckOpenWeixinStatus = 0x6011;
    private static final int msgSyncCloudData = 0x6012;
    private static final int msgWeixinStatistics = 0x6013;
    private static final int msgStopPush = 0X6014;

    /**
     * Base interval in seconds between bind polls; it is multiplied by 1000 before use as a delay
     * and can be replaced from the config.
     */
    private int repeatBindTime = 10;

    /**
     * Number of msgRepeatBindStatus polls since the last BIND_WEIXIN broadcast; BindStatusReceiver
     * sets it back to 0.
     */
    private int repeatBindCount = 0;
    /**
     * Polling stops once repeatBindCount goes above this limit, so with the default the 201st poll
     * is the last.
     */
    private int maxRepeatBindCount = 200;
    /**
     * Divisor that stretches the poll interval after 40 polls; a larger value keeps polls closer
     * together.
     */
    private int repeatIncrement = 20;
    /**
     * Number of failed keep-online results in a row that is allowed before the connection is
     * restarted.
     */
    private int maxSendFailCount = 10;
    /**
     * Number of failed connection starts allowed before the process exits; each failure waits 10
     * seconds before the retry.
     */
    private int maxPushFailCount = 120;
    /**
     * Seconds between statistics uploads, turned into milliseconds wherever it is scheduled.
     */
    private int uploadPushDelay = 3600;
    /**
     * Seconds to wait, when no QR window is shown for an unbound device, before msgStopPush shuts
     * the push link down.
     */
    private int stopPushDelay = 600;
    /**
     * Set by pause and cleared by resume; while it is true the statistics step does not upload.
     */
    private boolean pushPaused = false;

    /**
     * Static, so the on/off state from the open-status check holds across every instance; when it
     * is false the receivers and most task messages do nothing.
     */
    public static boolean enabled = true;
    /**
     * Whether the device is known to be bound; it is set by the bind checks, by BindStatusReceiver
     * and by every non-blank push message.
     */
    private boolean bound = false;
    /**
     * Set on the first startPush and never cleared, so the bind paths start the push link only
     * once per start().
     */
    private boolean pushStarted = false;
    /**
     * Set by each keep-online result on the push callback thread and cleared by
     * msgCheckPushKeepOnline, so a flag still false at the next check means no result came in
     * between.
     */
    private volatile boolean pushOnline = false;
    /**
     * Counts failed connection starts in a row; any keep-online result sets it back to 0.
     */
    private volatile int pushFailCount = 0;
    private volatile int keepOnlineFailCount = 0;

    private Handler taskHandler;
    private BroadcastReceiver bindReceiver;
    private BroadcastReceiver operateReceiver;
    /**
     * Created and started once in the static block and shared by every instance; pushHandler posts
     * connection starts to its looper.
     */
    private static HandlerThread pushThread = new HandlerThread("pushWorkThread");

    static {
        pushThread.start();
    }

    private BackendService backendService;
    private WeixinPushConnection pushClient;
    /**
     * Created on the first pushMedia call that finds a usable cache directory; deleteMedia also
     * uses it to find cached file paths.
     */
    private DownloadImageCache mediaDiskCache;

    /**
     * Reads the weixin_error_cache file in the app files directory, taking one entry per line;
     * duplicate lines become one entry.
     */
    private static HashSet<String> readErrorCache(Context context) {
        String errorDir = context.getFilesDir()+"/weixin_error_cache";
        File file = new File(errorDir);
        if (file.exists()) {
            try {
                FileInputStream instream = new FileInputStream(file);
                HashSet<String> errors = new HashSet<String>();
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line;
                // readLine drops the line ending, so each entry is the bare text of its line.
                while ((line = buffreader.readLine()) != null) {
                    errors.add(line);
                }
                buffreader.close();
                return errors;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Gives null both when the file does not exist and when reading it throws, so callers must
        // check for null.
        return null;
    }

    public WeixinManager(BackendService service) {
        this.backendService = service;
    }
    /**
     * Holds the registered WeixinPushCallback objects that all the notify methods loop over.
     */
    private final CallbackList listeners = new CallbackList();
    public final void registerListener(WeixinPushCallback callback) {
        this.listeners.register(callback);
    }
    public final void unregisterListener(WeixinPushCallback callback) {
        this.listeners.unregister(callback);
    }

    /**
     * Each notify method is synchronized on the manager and swallows any callback exception, so
     * one failing listener does not stop the rest from being called.
     */
    public final synchronized void notifyBindStatus(boolean bindStatus) {
        for (IInterface callback : this.listeners.getCallbacks()) {
            try {
                ((WeixinPushCallback) callback).onStateChanged(bindStatus);
            } catch (Exception e) {
            }
        }
    }

    public final synchronized void notifyChatDatas(WeixinChatDatas datas) {
        for (IInterface callback : this.listeners.getCallbacks()) {
            try {
                ((WeixinPushCallback) callback).onChatDatasReceived(datas);
            } catch (Exception e) {
            }
        }
    }

    private synchronized void notifyChat(WeixinChat chat) {
        for (IInterface callback : this.listeners.getCallbacks()) {
            try {
                ((WeixinPushCallback) callback).onChatReceived(chat);
            } catch (Exception e) {
            }
        }
    }

    private synchronized void notifyUpdate() {
        for (IInterface callback : this.listeners.getCallbacks()) {
            try {
                ((WeixinPushCallback) callback).onRefresh();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Unlike the other notify methods, this one returns from the first listener that answers
     * without throwing, so only that listener decides; with no listeners, or when all of them
     * throw, it returns false and the caller handles the change itself.
     */
    private synchronized boolean notifyHandled(String pid, boolean favorite) {
        for (IInterface callback : this.listeners.getCallbacks()) {
            try {
                return ((WeixinPushCallback) callback).handleFavoriteChange(pid, favorite);
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Calls super.start first, then does the Weixin setup only while the static enabled flag is
     * on; the receivers are then registered with the launcher broadcast permission.
     */
    @Override
    public final void start() {
        super.start();     
        if (enabled) {
            LogUtil.launchVerbose(tag, "WeixinManager      create~~~~~~~~`");   

            // Clears the flags so the first bind check sees a change and can start the push link
            // again after a stop.
            bound = false;
            pushStarted = false;

            // Asks for a bind check right away; its handler starts the push link once the account
            // reads as bound.
            scheduleMessage(msgCheckBindStatus, 0);

            bindReceiver = new BindStatusReceiver();
            IntentFilter bindFilter = new IntentFilter("intent.action.BIND_WEIXIN");
            // The push listener re-sends payloads under this permission and the OPERATE_WEIXIN
            // action, and operateReceiver is registered for both, which links the push thread to
            // OperateReceiver.
            backendService.registerReceiver(bindReceiver, bindFilter, Launcher.BROADCAST_PERMISSION, null);
            LogUtil.launchVerbose(tag, "registerReceiver~~~~~~~INTENT_ACTION_OPERATE_WEIXIN");
            operateReceiver = new OperateReceiver();
            IntentFilter operateFilter = new IntentFilter("intent.action.OPERATE_WEIXIN");
            backendService.registerReceiver(operateReceiver, operateFilter, Launcher.BROADCAST_PERMISSION,
                    null);
        }
    }

    /**
     * Unregisters both receivers; the guard checks only bindReceiver because start registers the
     * two together.
     */
    @Override
    public final void stop() {
        super.stop();
        if (bindReceiver != null) {
            LogUtil.launchVerbose(tag, "unregisterReceiver~~~~~~~INTENT_ACTION_OPERATE_WEIXIN");
            backendService.unregisterReceiver(bindReceiver);
            backendService.unregisterReceiver(operateReceiver);
            bindReceiver = null;
            operateReceiver = null;
        }
    }
     
    /**
     * Gives the task handler its own HandlerThread, so network calls in handleMessage never run on
     * the caller's thread.
     */
    @Override
    protected final void createHandlers() {
        if (taskHandler == null) {
            LogUtil.launchVerbose("WeixinManager","~~~~~~~`createTaskHandler");
            HandlerThread handlerThread = new HandlerThread("Bind_Weixin_Thread");
            handlerThread.start();
            taskHandler = new TaskHandler(handlerThread.getLooper());
        }
    }

    /**
     * Drops every pending task message and quits the looper, which ends the Bind_Weixin_Thread.
     */
    @Override
    protected final void releaseHandlers() {
        if (taskHandler != null) {
            taskHandler.removeCallbacksAndMessages(null);
            taskHandler.getLooper().quit();
        }
    }

    /**
     * Creates the handler on first use, so messages asked for before createHandlers has run still
     * have a handler to go to.
     */
    @Override
    protected final Handler getHandler() {
        if (taskHandler == null) createHandlers();
        return taskHandler;
    }

    @Override
    protected final String getTag() {
        return "WeixinManager";
    }

    /**
     * Maps ids to names for BaseManager logging; ids not listed here, such as msgShowToast and
     * msgStopPush, give null.
     */
    @Override
    protected final String getMessageName(int messageId) {
        String messageName = null;
        switch (messageId) {
            case msgCheckBindStatus:
                messageName = "MSG_CHECK_BIND_STATUS";
                break;
            case msgReceiverPush:
                messageName = "MSG_RECEIVER_PUSH";
                break;
            case msgUploadData:
                messageName = "MSG_UPLOAD_DATA";
                break;
            case msgRepeatBindStatus:
                messageName = "MSG_REPEAT_BIND_STATUS";
                break;
            case msgUpdateWeixinData:
                messageName = "MSG_UPDATA_WEIXIN_DATA";
                break;
            case msgUpdateWeixinBind:
                messageName = "MSG_UPDATA_WEIXIN_BIND";
                break;
            case msgQueryWeixinChats:
                messageName = "MSG_QUERY_WEIXIN_CHATS";
                break;
            case msgCheckPushKeepOnline:
                messageName ="MSG_CHECK_PUSH_KEEP_ONLINE";
                break;
            case msgInsertMedia:
                messageName = "MSG_INSERT_MEDIA";
                break;
            case msgCheckOpenWeixinStatus:
                messageName = "MSG_CHECK_OPEN_WEIXIN_STATUS";
                break;
            case msgSyncCloudData:
                messageName = "MSG_SYNC_CLOUD_DATA";
                break;
            case msgWeixinStatistics:
                messageName = "MSG_WEIXIN_STATISTICS";
                break;
            default:
                break;
        }
        return messageName;
    }

    /**
     * Clearing pushPaused first lets the next statistics run upload again. The open-status check
     * needs only bound, because it is the one message TaskHandler handles while enabled is false.
     */
    public final void resume() {
        this.pushPaused = false;
        if (bound) {
            scheduleMessage(msgCheckOpenWeixinStatus, 0);
        }
        // Reloads the config and syncs cloud data each time the caller resumes, as long as the
        // device is bound and enabled.
        if (enabled&&bound) {
            scheduleMessage(msgUpdateWeixinData, 0);
            scheduleMessage(msgSyncCloudData, 0);
        }
    }

    /**
     * The statistics run is queued before pushPaused is set, but it runs later on the task thread,
     * so it usually sees the paused state and skips the upload while still rescheduling itself.
     */
    public final void pause() {
        scheduleMessage(msgWeixinStatistics, 0);
        this.pushPaused = true;
    }

    /**
     * Reads the JSON in AppSettings.weixinConfig and overrides the tuning fields; nothing happens
     * when context is null or the string is blank.
     */
    private void loadConfigFrom(Context context) {
        if (context != null) {
            String weixinConfig = AppSettings.weixinConfig;
            try {
                if (!StringUtil.isBlank(weixinConfig)) {
                    JSONObject jsonObject = new JSONObject(weixinConfig);
                    // Each key is first looked for as plain text in the raw string, and optInt
                    // then gives 0 for a missing or non-numeric value, which the positive check
                    // rejects, so the defaults remain.
                    if (weixinConfig.contains("repeat_bind_time")) {
                        int temp = jsonObject.optInt("repeat_bind_time");
                        // Only positive values are accepted, so a config with repeat_bind_time 0
                        // or -5 keeps the 10-second default.
                        if (temp > 0) {
                            repeatBindTime = temp;
                        }
                    }
                    if (weixinConfig.contains("max_repeat_get_stat")) {
                        int temp = jsonObject.optInt("max_repeat_get_stat");
                        if (temp > 0) {
                            maxRepeatBindCount = temp;
                        }
                    }
                    if (weixinConfig.contains("increase_repeat_get_stat")) {
                        int temp = jsonObject.optInt("increase_repeat_get_stat");
                        if (temp > 0) {
                            repeatIncrement = temp;
                        }
                    }
                    if (weixinConfig.contains("max_send_fail_count")) {
                        int temp = jsonObject.optInt("max_send_fail_count");
                        if (temp > 0) {
                            maxSendFailCount = temp;
                            Log.d(tag,"READ   WEIXIN_CONFIG_JSON        MAX_SEED_FAIL_COUNT = "+maxSendFailCount);
                        }
                    }
                    if (weixinConfig.contains("max_push_fail_count")) {
                        int temp = jsonObject.optInt("max_push_fail_count");
                        if (temp > 0) {
                            maxPushFailCount = temp;
                            Log.d(tag,"READ   WEIXIN_CONFIG_JSON        MAX_PUSH_FAIL_COUNT = "+maxPushFailCount);
                        }
                    }
                    if (weixinConfig.contains("stop_push_delay")) {
                        int temp = jsonObject.optInt("stop_push_delay");
                        if (temp > 0) {
                            stopPushDelay = temp;
                        }
                    }
                    if (weixinConfig.contains("upload_push_delay")) {
                        int temp = jsonObject.optInt("upload_push_delay");
                        if (temp > 0) {
                            uploadPushDelay = temp;
                        }
                    }
                }
            } catch (Exception e) {
                // Invalid JSON throws before any field is set; fields already replaced before an
                // exception keep their new values.
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs every task message on the Bind_Weixin_Thread and forwards each handled message to
     * BackendHandler afterwards.
     */
    final class TaskHandler extends BackendHandler {

        public TaskHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            LogUtil.launchVerbose(tag, "handleMessage ~~~~~~~~~");
            // While disabled, only the open-status check runs, because that case is the only path
            // in this class that can turn enabled back on.
            if (enabled || msg.what == msgCheckOpenWeixinStatus) {
                switch (msg.what) {
                    // Calls the account API to check binding and acts only when the result differs
                    // from the bound flag kept here.
                    case msgCheckBindStatus:
                        boolean isBindWeixin = AccountApi.isBoundWeixin(backendService);
                        boolean bindStatus = AccountApi.checkWeixinBindState(backendService,isBindWeixin, true);
                        LogUtil.launchVerbose("AccountApi","MSG_CHECK_BIND_STATUS   isBind = "+bindStatus);
                        // Nothing happens when the status has not changed, so repeated checks
                        // while bound neither restart the push link nor download media again.
                        if (bound != bindStatus) {
                            bound = bindStatus;
                            // When the device becomes bound, the push link starts, a cloud sync is
                            // queued, and the first keep-online check is set for twice
                            // keepOnlineTime; keepOnlineTime is multiplied by 1000 here, so it is
                            // in seconds.
                            if (enabled && bound&&!pushStarted) {
                                startPush();
                                scheduleMessage(msgSyncCloudData, 0);
                                scheduleMessage(msgCheckPushKeepOnline, WeixinPushConnection.keepOnlineTime * 1000 * 2);
                            }
                            // Once bound, a pending push shutdown is cancelled, and any media
                            // stored on the account side is downloaded through pushMedia and then
                            // deleted there so it is not fetched twice.
                            if (bindStatus) {
                                cancelMessage(msgStopPush);
                                List<WeixinMediaData> medias = AccountApi.getWeixinMedia(backendService);
                                if (medias != null && medias.size() > 0) {
                                    for (int i = 0; i < medias.size(); i++) {
                                        // start download image 
                                        pushMedia(medias.get(i));
                                    }
                                    AccountApi.deleteWeixinMedia(backendService);
                                }
                            }
                        }
                        break;
                    // Polls the bind state while a QR code is shown and stops at the first check
                    // that reads bound.
                    case msgRepeatBindStatus:
                        repeatBindCount++;
                        boolean bindState = AccountApi.isBoundWeixin(backendService);
                        boolean isBind = AccountApi.checkWeixinBindState(backendService,bindState,false);
                        LogUtil.launchVerbose("AccountApi","MSG_REPEAT_BIND_STATUS   isBind = "+isBind);
                        if (isBind) {
                            bound = isBind;
                            if (enabled && bound&&!pushStarted) {
                                startPush(); 
                                scheduleMessage(msgSyncCloudData, 0);
                                scheduleMessage(msgCheckPushKeepOnline, WeixinPushConnection.keepOnlineTime * 1000 * 2);
                            } 
                            // On success, pending polls are removed and the bind update refreshes
                            // the user lists and broadcasts them.
                            removeMessages(msgRepeatBindStatus);  
                            sendEmptyMessage(msgUpdateWeixinBind);
                        } else {
                            // Stops polling once the count passes maxRepeatBindCount; nothing
                            // reschedules it until the next BIND_WEIXIN broadcast sets the count
                            // back to 0.
                            if (repeatBindCount > maxRepeatBindCount) {
                                removeMessages(msgRepeatBindStatus);
                            } else if (repeatBindCount > 40) {
                                // poll less often the longer the binding takes
                                int rbt =  repeatBindCount / repeatIncrement;
                                // With the defaults, count 41 gives 41/20 = 2 and a 20-second
                                // delay, and count 60 gives 3 and a 30-second delay. The floor of
                                // 2 keeps the delay from ever dropping below twice the base
                                // interval.
                                if (rbt <= 1) rbt = 2;
                                sendEmptyMessageDelayed(msgRepeatBindStatus, rbt * (repeatBindTime * 1000));
                            } else {
                                // For the first 40 polls the interval stays at repeatBindTime,
                                // which is every 10 seconds by default.
                                sendEmptyMessageDelayed(msgRepeatBindStatus, repeatBindTime * 1000);
                            }
                        }
                        break;
                    // msg.obj holds the Bookmark or Channel and msg.arg1 the status, set by
                    // uploadBookmark or uploadChannel.
                    case msgUploadData:
                        LogUtil.launchVerbose("WeixinManager", "MSG_UPLOAD_DATA ~~~~~~~~~");
                        boolean response = false;
                        Object obj = msg.obj;
                        int status = msg.arg1;
                        if (obj != null) {
                            if (obj instanceof Bookmark) {
                                response = AccountApi.uploadBookmark(backendService.getApplicationContext(),status,(Bookmark)(msg.obj));
                            } else if (obj instanceof Channel) {
                                response = AccountApi.uploadChannel(backendService.getApplicationContext(),status,(Channel)(msg.obj));
                            }
                        } else {
                            // A message with no object is still sent as a bookmark upload with a
                            // null bookmark; an object of any other type is not uploaded.
                            response = AccountApi.uploadBookmark(backendService.getApplicationContext(),status,(Bookmark) null);
                        }

                        LogUtil.launchVerbose("WeixinManager", "response = " + response);
                        break;
                    // Reloads the tuning config only while bound; the setting values are unchanged
                    // otherwise.
                    case msgUpdateWeixinData:
                        if (bound) {
                            loadConfigFrom(backendService);
                        }
                        break;
                    // Cancels a pending push shutdown, refreshes the users from the account API,
                    // and broadcasts both the full and the bound user lists.
                    case msgUpdateWeixinBind:
                        cancelMessage(msgStopPush);
                        AccountApi.updateWeixinUsers(backendService);
                        if (backendService != null) {
                            Intent intent = new Intent("intent.action.BIND_WEIXIN_TRANSFORM");
                            List<WeixinUser> allUsers = WeixinDataStore.getInstance(backendService).getAllUsers();
                            List<WeixinUser> bindUsers = WeixinDataStore.getInstance(backendService).getBoundUsers();
                            LogUtil.launchVerbose("WeixinManager", "bindUsers  ="+bindUsers.size());
                            // The raw casts need the data store to return ArrayList instances; any
                            // other List type would throw ClassCastException here.
                            intent.putParcelableArrayListExtra("weixinAllUsers",(ArrayList)allUsers);
                            intent.putParcelableArrayListExtra("weixinBindUsers",(ArrayList)bindUsers);
                            backendService.sendBroadcast(intent);
                        }
                        break;
                    // Expects a String in msg.obj and an int in arg1, and calls listeners only
                    // when chats came back.
                    case msgQueryWeixinChats:
                        WeixinChatDatas datas = AccountApi.getWeixinChats((String)msg.obj,msg.arg1,backendService);
                        if (datas != null && !datas.isEmpty()) {
                            notifyChatDatas(datas);
                        }
                        break;
                    // Every third keepOnlineTime, checks that at least one keep-online result
                    // arrived since the last check; if none did, the push link is restarted.
                    case msgCheckPushKeepOnline:
                        if  (pushOnline) {
                            pushOnline = false;
                            LogUtil.launchVerbose("TTPush", "check push server online----------------------");
                        } else {  
                        LogUtil.launchVerbose("TTPush", "check push server Not online!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"); 
                            if (backendService != null) {
                                startPush(); 
                            }
                        }
                        // Reschedules itself without a condition, so once started the check runs
                        // until msgStopPush cancels it or the handler is released.
                        sendEmptyMessageDelayed(msgCheckPushKeepOnline, 3*WeixinPushConnection.keepOnlineTime * 1000);
                        break;
                    // Receives media from OperateReceiver so that pushMedia and its disk checks
                    // run on this thread; a bad object in msg.obj is ignored.
                    case msgInsertMedia:
                        try {
                            WeixinMediaData media = (WeixinMediaData)msg.obj;
                            pushMedia(media);
                        } catch (Exception e) {}
                        break;
                    // Fetches a remote open status: 0 turns the feature off and stops listening, 1
                    // turns it back on and starts the push link again.
                    case msgCheckOpenWeixinStatus:
                        int openStatus = AdController.fetchAdStatus(backendService);
                        // For -1 the handler returns early, so super.handleMessage is skipped for
                        // this message and enabled does not change.
                        if (openStatus == -1) {
                            return;
                        }
                        // Switching off only when enabled is true means a second 0 result does not
                        // call stopListening again.
                        if (openStatus == 0) {
                            if (enabled) {
                                enabled = false;
                                if (pushClient != null) pushClient.stopListening();
                            }
                        } else if (openStatus == 1 && !enabled) {
                            enabled = true;
                            startPush();
                        }
                        break;
                    // Asks the backend binder to sync cloud data; failures are only logged.
                    case msgSyncCloudData:
                        try {
                            backendService.stubBinder.syncCloudData();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Uploads the persisted push count and the error entries from the cache file,
                    // and clears both only after the server accepts them.
                    case msgWeixinStatistics:
                        try {
                            HashSet<String> errorPids = readErrorCache(backendService);
                            // The entry "0" is removed before upload; a missing file gives null,
                            // which is passed on as it is.
                            if (errorPids != null)
                                errorPids.remove("0");
                            int push_count = getCounter(backendService,"pushCount");
                            // Nothing is uploaded when no pushes were counted, while paused, or
                            // while unbound, and the count keeps growing until a later run uploads
                            // it.
                            if (enabled&&bound&&push_count > 0&&!pushPaused) {
                                boolean success = AccountApi.postWeixinConfig(backendService,push_count,errorPids);
                                if (success) {
                                    resetCounter(backendService,"pushCount");
                                    FileUtil.deleteFileByPath(backendService.getFilesDir()+"/weixin_error_cache");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Removing pending copies before rescheduling keeps exactly one statistics
                        // run queued, even after pause or startPush has queued another.
                        removeMessages(msgWeixinStatistics);
                        sendEmptyMessageDelayed(msgWeixinStatistics, uploadPushDelay * 1000);
                        break;
                    // Shuts the push link down: it stops listening, cancels the keep-online and
                    // statistics loops, and drops any queued connection start on the push thread.
                    case msgStopPush:
                        if (pushClient != null) 
                            pushClient.stopListening();
                        cancelMessage(msgCheckPushKeepOnline);
                        cancelMessage(msgWeixinStatistics);
                        // Without this, a retry queued by onInitFailed could reconnect after the
                        // link had been stopped.
                        if (pushHandler != null) pushHandler.removeMessages(msgReceiverPush);
                        break;
                }
                // Runs for every message while enabled, and for the open-status check, except when
                // that check returns early.
                super.handleMessage(msg);
            }   
        }
    } 

    /**
     * Marks the push link as started and restarts it on the push thread, creating the connection
     * and the statistics loop only on the first call.
     */
    private void startPush() {
        pushStarted = true;

        // The statistics loop is scheduled only when the client is first created, so later
        // restarts do not add more uploads.
        if (pushClient == null) { 
            pushClient = new WeixinPushConnection();
            scheduleMessage(msgWeixinStatistics, uploadPushDelay * 1000);
         } else {
            // An existing client stops listening before it is started again, so two sessions never
            // listen at once.
            pushClient.stopListening();
        }
        pushClient.setListener(pushListener);
        // The actual connection start runs on the push thread, not on the calling thread, which
        // may be the task thread or a broadcast receiver.
        pushHandler.sendEmptyMessage(msgReceiverPush);
    }

    /**
     * Bound to the shared push thread, so connection starts and their 10-second retries run one
     * after another on that thread.
     */
    private Handler pushHandler = new Handler(pushThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case msgReceiverPush:
                      // Starts listening only when startPush has set the client and its listener.
                      if (pushClient != null&&pushClient.getListener() != null)
                        pushClient.startListening(backendService);
                      break;
                }
            }
    };


    /**
     * Push callbacks run on the threads the connection uses; they update the volatile counters and
     * the bound flag, and re-send data as broadcasts.
     */
    private WeixinPushConnection.PushListener pushListener = new WeixinPushConnection.PushListener() {

        @Override
        public void onMessage(String data) {
             LogUtil.launchVerbose("TTPush", "onPush----------data = "+data);
            if (!StringUtil.isBlank(data)) {
                // Every non-blank payload adds one to the persisted pushCount, which the
                // statistics step later uploads.
                incrementCounter(backendService,"pushCount");
                bound = true;
                Intent intent = new Intent("intent.action.OPERATE_WEIXIN");
                intent.putExtra("weixinMsg", data);
                // Receiving any data proves the account is bound; the payload goes to
                // OperateReceiver under the broadcast permission.
                backendService.sendBroadcast(intent, Launcher.BROADCAST_PERMISSION);
            }
        }

        // Retries the start every 10 seconds. With the default of 120, after about 20 minutes of
        // failures in a row the whole process ends through System.exit(0).
        @Override
        public void onInitFailed() {
            LogUtil.launchVerbose("TTPush", "onFail----------");
            pushFailCount++;
            // pushFailCount is volatile but ++ is not atomic; the retries run in order on the push
            // thread, so the count moves by one per failure.
            if (pushFailCount < maxPushFailCount){
                pushHandler.sendEmptyMessageDelayed(msgReceiverPush,10000);
             } else {
                LogUtil.error("TTPush", "onFail----------mPushFailCount = "+pushFailCount);
                System.exit(0);
            }
        }

        @Override
        public void onEmptyData() {
            LogUtil.launchVerbose("TTPush", "onEmpter----------");
        }

        @Override
        public void onError(String errMsg) {
            LogUtil.error("TTPush", "onError--------------msg = "+errMsg);
        } 

        // Any result, good or bad, shows the link is alive: it clears the start-failure count and
        // sets pushOnline for the next keep-online check.
        @Override
        public void onOnlineResult(int code) {
            LogUtil.launchVerbose("TTPush", "onKeepOnLine-------------------");
            // Code 0 ends a run of failures; any other code adds one to keepOnlineFailCount.
            pushFailCount = 0;     
            if (code ==0) {
                keepOnlineFailCount = 0;
            } else {
                keepOnlineFailCount++;
                // With the default of 10, the 11th failure in a row resets the count, stops
                // listening and queues a fresh connection start on the push thread.
                if (keepOnlineFailCount>maxSendFailCount) {
                    keepOnlineFailCount = 0;   
                    if (pushClient != null) pushClient.stopListening(); 
                    pushHandler.sendEmptyMessage(msgReceiverPush);
                } 
            }
            // Set last, so even a result that triggered a restart counts as online for the next
            // check.
            pushOnline = true;
        } 
    };
    /**
     * Queues a bookmark upload with the status in arg1 only when enabled and bound; otherwise the
     * call is only logged.
     */
    public final void uploadBookmark(int status, Bookmark bm) {
        if (enabled && bound){
            LogUtil.launchVerbose("WeixinManager", "isBindWeixin" + "   UPLOAD status = " + status);
            // The task handler reads the bookmark back from msg.obj and the status from msg.arg1.
            Message message = SystemUtil.obtainMessage(msgUploadData, bm, status);
            LogUtil.launchVerbose("WeixinManager", "MSG_UPLOAD_DATA" + "   UPLOAD msg = " + message.what);
            sendDelayedMessage(message, 0);
        } else {
            LogUtil.launchVerbose("WeixinManager", "unBindWeixin");
        }
    }

    /**
     * Same as uploadBookmark, but the Channel in msg.obj makes the task handler use the channel
     * upload.
     */
    public final void uploadChannel(int status, Channel channel) {
        if (enabled && bound){
            LogUtil.launchVerbose("WeixinManager", "isBindWeixin" + "   UPLOAD TV status = " + status);
            Message message = SystemUtil.obtainMessage(msgUploadData, channel, status);
            LogUtil.launchVerbose("WeixinManager", "MSG_UPLOAD_DATA" + "   UPLOAD TV msg = " + message.what);
            sendDelayedMessage(message, 0);
        } else {
            LogUtil.launchVerbose("WeixinManager", "unBindWeixin");
        }
    }

    /**
     * Opens PlayLoadActivity for a program, passing the category and the source index found by
     * findSourceIndex, and adds the favorite flag when the category is cached.
     */
    private void gotoPlay(String pid, int index, int currentSource) {
        Intent intent = new Intent(backendService, PlayLoadActivity.class);
        intent.putExtra("intent.extra.PROGRAM_ID", pid);
        intent.putExtra("intent.extra.CATEGORY_ID", index);
        intent.putExtra("intent.extra.CURRENT", currentSource);

        // Uses getTopActivityName, which gives an empty string rather than null, so the equals
        // calls below cannot throw on a missing task.
        final String topActivity = getTopActivityName(backendService);
        LogUtil.launchVerbose(tag, "topActivity = " + topActivity);
        final Category cate = CategoryCache.getInstance().get(backendService, index);
        if (cate != null) {
            intent.putExtra("intent.extra.is_fav", cate.isFav);
        }
        // When one of the three player screens is on top, the player is finished through the
        // backend binder before the new one starts.
        if (topActivity.equals("com.alvilin.livetv.TvUiActivity") || topActivity.equals("com.alvilin.livevideo.VideoActivity") 
            ||topActivity.equals("com.alvilin.livevideo.PlayLoadActivity")){
            try{
                backendService.stubBinder.finishPlayer(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // The backend service is not an Activity, so FLAG_ACTIVITY_NEW_TASK is needed to start an
        // activity from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        backendService.startActivity(intent);
    }

    /**
     * Returns the class name of the top activity in the most recent running task, or an empty
     * string when context is null, no task is returned or reading it throws.
     */
    private static String getTopActivityName(Context context) {
        String topActivityName = "";
        if (context == null) return topActivityName;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks(1) asks for only the most recent task, so index 0 is the top one.
        List<RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
        if (runningTaskInfos.size() > 0) {
            try {
                RunningTaskInfo topTaskInfo = runningTaskInfos.get(0);
                ComponentName topActivity = topTaskInfo.topActivity;
                topActivityName = topActivity.getClassName();
                topActivityName.contains("com.alvilin");
                return topActivityName;
            } catch (Exception e) {
                return topActivityName;
            }
        }
        return topActivityName;
    }

    /**
     * Loads program details from the HTTP API, passing both arguments on as they are.
     */
    protected static VideoInfo fetchVideoInfo(String programId, String idx) throws RemoteException, IOException, ApiException {

        VideoInfo info = VideoHttpApi.getInstance().getProgramInfo(programId, idx);

        // When the server leaves categoryId at 0, the first argument is parsed into it; callers in
        // this file pass the category there, and a non-numeric value throws NumberFormatException
        // up to the caller.
        if (info != null && info.categoryId == 0) {
            info.categoryId = Integer.valueOf(programId);
        }

        return info;
    }

    /**
     * Runs a server lookup off the main thread for one of three modes: 1 plays, 2 adds a favorite,
     * 3 removes one; execute takes the category and then the program id.
     */
    private final class VideoFetchTask extends AsyncTask<String, Integer, VideoInfo> {

        /**
         * Only the id field that matches the mode is set: playId for mode 1, favoriteId for the
         * others; the other stays an empty string.
         */
        public int mode = 0;
        private String playId = "";
        private String favoriteId = "";

        /**
         * For mode 1 the id is the episode string from the push item; for modes 2 and 3 it is the
         * sender's openid.
         */
        public VideoFetchTask(int mode, String id) {
            this.mode = mode;
            if (mode == 1) {
                playId = id;
            } else {
                favoriteId = id;
            }
        }

        /**
         * Returns the fetched info for mode 1; for modes 2 and 3 it returns null when a listener
         * took the change, and null on any exception.
         */
        @Override
        protected VideoInfo doInBackground(String... params) {
            VideoInfo info = null;
            try {
                info = fetchVideoInfo(params[0], params[1]);
                if (info == null) return null;
                // Favorite changes are first offered to listeners; only when none of them takes it
                // does the bookmark work below run.
                if (mode == 2 || mode == 3) {
                    boolean isFavorite = (mode == 2);
                    // A listener returning true means it handled the change, so the local bookmark
                    // and lists are left as they are.
                    if (notifyHandled(info.id, isFavorite)) {
                        return null;
                    }
                    Category cate = CategoryCache.getInstance().get(backendService, info.categoryId);

                    Bookmark bm = null;
                    try {
                        // An existing bookmark is reused so a favorite updates it rather than
                        // adding a duplicate; a binder failure leaves bm null and a new one is
                        // made.
                        bm = backendService.stubBinder.getBookmark(info.id);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // The bookmark fields are refilled from the fresh program info and stamped
                    // with server time, device level and device code, and collected is set to 1.
                    if(isFavorite){
                        if (bm == null){
                            bm = new Bookmark();
                        }
                        bm.categoryId = info.categoryId;
                        bm.imageUrl = info.getPosterUrl();
                        bm.description = info.infoText;
                        bm.score = info.rating;

                        bm.programId = info.id;
                        bm.updateTime = SystemUtil.getServerTimeMillis();
                        bm.type = LiveVideoUtils.getDeviceLevel();
                        bm.typeId = LiveVideoUtils.getDeviceCode();
                        bm.collected = 1;
                        bm.episodesUpdateNum = info.curEpisode;
                        bm.title = info.title;

                        long timestamp = 0;
                        try {
                            timestamp = backendService.stubBinder.getTimestamp();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // posWeight is raised above the backend timestamp, so with timestamp 5000
                        // and posWeight 3000 it becomes 5001; a higher existing weight stays as it
                        // is.
                        if (bm.posWeight < timestamp) {
                            bm.posWeight = timestamp + 1;
                        }
                       
                        // The sender's nickname and avatar are copied when the store knows the
                        // openid; wxOpenId is set in either case.
                        WeixinUser weixinUser = WeixinDataStore.getInstance(backendService) != null ? WeixinDataStore.getInstance(backendService).getUser(favoriteId) : null;
                        if (weixinUser != null) {
                            bm.name = weixinUser.nickName;
                            bm.avatarUrl = weixinUser.iconUrl;
                        }
                        bm.wxOpenId = favoriteId;

                        try {
                            backendService.stubBinder.updateBookmark(bm);
                            // Programs without a cached category or without a single source go to
                            // the chase-drama list; single-source programs go to the favorites
                            // list.
                            if (cate == null || !LiveVideoUtils.isSingleSource(cate.isFav)) {
                                LogUtil.launchVerbose(tag, "ITEM_VIDEO_CHASEDRAMA~~~~~~~~");
                                backendService.stubBinder.addBookmarkTo("video_chase_drama", "add", bm, false);
                            } else {
                                LogUtil.launchVerbose(tag, "ITEM_VIDEO_FAVORITE~~~~~~~~");
                                backendService.stubBinder.addBookmarkTo("video_favorite", "add", bm, false);     

                                final int cat = cate.isFav;
                                // Only on Webox devices, and only for single-source categories, is
                                // an episode cache entry built for a new favorite.
                                if (AbsMediaPlayer.isWeboxDevice()) {
                                    VideoPlayerCacheData cacheData = null;
                                    if (LiveVideoUtils.isSingleSource(cat)) {
                                        cacheData = VideoPlayerCacheManager.createNewEpisodeCacheData(backendService, info);
                                    } 
                                    if (cacheData == null) {
                                        LogUtil.info(tag, "addVideoPlayerCacheData cacheData is null-----------");
                                    } else {
                                        try {
                                            // A cache entry is added only when none exists for
                                            // that program and episode index; when the existing
                                            // entry has priority 3, the new entry's storePath is
                                            // deleted recursively.
                                            VideoPlayerCacheData oldData = backendService.stubBinder.getCacheData(cacheData.programId, cacheData.episodesIndex);
                                            if (oldData == null) {
                                                backendService.stubBinder.addCacheData(cacheData);
                                            } else {
                                                LogUtil.info(tag, "cache data is exists");
                                                if (oldData.priority == 3) {
                                                    FileUtil.deleteRecursivelyByPath(cacheData.storePath);
                                                }
                                            } 
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } 
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Removing a favorite deletes the record and then discards the program
                        // from the list picked by the category; an unknown category is passed as
                        // 0.
                        try {
                            backendService.stubBinder.deleteFavoriteRecord(info.id);
                            String programId = info.id;
                            final int cat = cate != null ? cate.isFav : 0;

                            try {
                                if (!LiveVideoUtils.isSingleSource(cat)) {
                                    backendService.stubBinder.addBookmarkTo("video_chase_drama", "discard", programId, false);
                                } else {
                                    backendService.stubBinder.addBookmarkTo("video_favorite", "discard", programId, false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including the fetch, makes the result null, so onPostExecute does
                // nothing for mode 1.
                e.printStackTrace();
                info = null;
            }
            return info;
        }

        /**
         * Runs on the main thread; only mode 1 acts, while modes 2 and 3 did all their work in
         * doInBackground.
         */
        @Override
        protected void onPostExecute(VideoInfo result) {
            super.onPostExecute(result);
            switch (mode) {
                case 1://gotoPlay
                    if (result != null) {
                        // The info is cached by program id, so a later push for the same program
                        // can skip the server fetch in OperateReceiver.
                        TimedObjectCache.getInstance().put(result.id, result);
                        int index = findSourceIndex(result, playId);
                        gotoPlay(result.id, result.categoryId, index);
                    }
                    break;
                case 2://favorite
                    break;
                case 3://unfavorite
                    break;
            }
        }
    }

    /**
     * Shows a top toast for a pushed item. The text depends on whether the sender is known and
     * whether the item has a title, with the sender's avatar added when an icon URL is known.
     */
    private void showPushToast(WeixinPlayItem item) {
        String iconUrl = "";
        String toastStr= "";
        // A known sender with a title uses toast1 and without a title toast2; an unknown or
        // missing sender falls back to toast3 with a title or toast4 without one.
        if (!StringUtil.isBlank(item.openid)) {
            WeixinUser user = WeixinDataStore.getInstance(backendService).getUser(item.openid);
            if (user != null) {
                iconUrl = user.iconUrl;
                if (!StringUtil.isBlank(item.title)) {
                    toastStr = backendService.getResources().getString(R.string.weixin_push_toast1,user.nickName,item.title);
                } else {
                    toastStr = backendService.getResources().getString(R.string.weixin_push_toast2,user.nickName);
                }
            } else {
                if (!StringUtil.isBlank(item.title)) {
                    toastStr = backendService.getResources().getString(R.string.weixin_push_toast3,item.title);
                } else {
                    toastStr = backendService.getResources().getString(R.string.weixin_push_toast4);
                }
            }
        } else {
            if (!StringUtil.isBlank(item.title)) {
                toastStr = backendService.getResources().getString(R.string.weixin_push_toast3,item.title);
            } else {
                toastStr = backendService.getResources().getString(R.string.weixin_push_toast4);
            }
        }

        Context context = backendService;
        LayoutInflater factory= LayoutInflater.from(context);
        // The custom layout is inflated with no parent, so it is used only as the toast's view.
        View contentView = factory.inflate(R.layout.layout_weixin_toast_view, null);

        if (!StringUtil.isBlank(iconUrl)){
            CircleImageView userIcon = (CircleImageView) contentView.findViewById(R.id.user_icon);
            ImageFetcher.getImage(context).displayImage(iconUrl,userIcon);
        }

        TextView toastMsgText = (TextView) contentView.findViewById(R.id.toast_msg);
        toastMsgText.setText(toastStr);

        Toast toast = new Toast(context.getApplicationContext());
        // FILL_HORIZONTAL with TOP makes the toast span the width at the top of the screen.
        toast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.TOP, 0, -2);  
        toast.setDuration(Toast.LENGTH_LONG); 
        toast.setView(contentView);
        toast.show();

    }

    /**
     * Returns the first user whose openId equals openid, or null when the list is null, openid is
     * blank or nothing matches.
     */
    public static WeixinUser findUser(List<WeixinUser> users, String openid) {
        if ((users == null) || StringUtil.isBlank(openid)) return null;
        for (int i = 0; i < users.size(); i++) {
            WeixinUser user = users.get(i);
            if (openid.equals(user.openId)) {
                return user;
            }
        }
        return null;

    }

    /**
     * Handles BIND_WEIXIN broadcasts: it starts bind polling when a QR code is shown for an
     * unbound device and schedules a push shutdown when it is not.
     */
    private final class BindStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!enabled) return;
            if ("intent.action.BIND_WEIXIN".equals(intent.getAction())) {
                // Each broadcast starts a fresh poll run, so the 40-poll and maxRepeatBindCount
                // limits count from here.
                repeatBindCount = 0;
                boolean isBindWeixin = intent.getBooleanExtra("isBindWeixin", false);
                boolean isShowQRWindow = intent.getBooleanExtra("isShowWeixinWindow",true);
                LogUtil.launchVerbose("WeixinManager", "BindWeixinReceiver  isBindWeixin = " + bound + "isShowQRWindow =" + isShowQRWindow );
                // Both the local flag and the broadcast must say unbound before the device is
                // treated as unbound.
                if (!bound && !isBindWeixin) {
                    // Showing a QR code reloads the config, starts the push link so the bind event
                    // can arrive, and starts polling after repeatBindTime seconds.
                    if (isShowQRWindow) {
                        loadConfigFrom(context);
                        startPush();
                        scheduleMessage(msgRepeatBindStatus, repeatBindTime * 1000);
                    } else {
                        // With no QR window for an unbound device, the push link is stopped after
                        // stopPushDelay seconds (600000 ms by default) and polling is cancelled; a
                        // bind found before then cancels the shutdown.
                        scheduleMessage(msgStopPush,stopPushDelay*1000);
                        cancelMessage(msgRepeatBindStatus);
                    }
                } else {
                    // Either side reporting bound sets the flag. The push link starts only if it
                    // has not started yet, and polling stops when no QR window is shown.
                    bound = true;
                    if (enabled && bound&&!pushStarted) {
                        startPush(); 
                        scheduleMessage(msgSyncCloudData, 0);
                        scheduleMessage(msgCheckPushKeepOnline, WeixinPushConnection.keepOnlineTime * 1000 * 2);
                    }
                    if (!isShowQRWindow) {
                        cancelMessage(msgRepeatBindStatus);
                    }
                }
            }
        }
    }

    /**
     * Shows plain text toasts from msg.obj; blank text and a missing service are ignored.
     */
    private final class ToastHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgShowToast:
                    String toastMsg = (String)msg.obj;  
                    if (backendService != null && !StringUtil.isBlank(toastMsg)) {    
                        Toast.makeText(backendService, toastMsg, Toast.LENGTH_LONG).show();  
                    } 
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Created lazily in pushMedia with Handler's no-argument constructor, so it uses the looper of
     * the first thread that calls pushMedia, which in this class is the task thread.
     */
    private ToastHandler toastHandler;

    /**
     * Parses each OPERATE_WEIXIN payload by type: cmd starts playback, evt changes favorites or
     * binding, msg passes chats to listeners or queues media.
     */
    private final class OperateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // While disabled, payloads are dropped, even though the push link may still send them.
            if (!enabled) return;
            Bundle bundle = intent.getExtras();
            LogUtil.launchVerbose(tag, "WeixinReceiver~~~~~~~~~~~~");

            String msg = "";
            if (bundle != null) {
                msg = bundle.getString("weixinMsg");
            }
            if (!StringUtil.isBlank(msg)) {
                LogUtil.verbose(tag, "do operate message in weixin manager....");
                LogUtil.launchVerbose(tag, "**********Start***********");
                LogUtil.launchVerbose(tag, msg+"");
                LogUtil.launchVerbose(tag, "**********End***********");
                WeixinPlayItem item = null;
                // The equals calls below need parseType to return a non-null type.
                String msgtype = WeixinMessageParser.parseType(msg);
                if (msgtype.equals("cmd")) {
                    int cmd = WeixinMessageParser.parseCommand(msg);
                    if (cmd == WeixinMessageParser.CMD_PLAY) {
                        item = WeixinMessageParser.parseItem(msg);
                        if (item != null) {
                            // Category 0 is treated as a live TV channel: the pid is saved as the
                            // last channel, a sticky update is broadcast and the TV activity is
                            // opened.
                            if (item.category == 0) {
                                showPushToast(item);
                                String pid = item.pid;
                                // The sticky broadcast stays after being sent, so TV screens that
                                // register later still receive the update.
                                LauncherSettings.setLastChannelId(backendService, pid);
                                Intent intentUpdate = new Intent("intent.action.tv.UPDATE_LAST_CHANNEL");
                                backendService.sendStickyBroadcast(intentUpdate);  

                                Intent tvIntent = new Intent(backendService, TvUiActivity.class);
                                tvIntent.putExtra("intent.extra.is_entrance_actvitiy", false);
                                tvIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                SystemUtil.startActivitySafely(backendService, tvIntent);
                            } else {
                                if (backendService == null) {
                                    LogUtil.launchVerbose("WeixinManager", "WeixinReceiver   gotoPlay!!!!!!! mContext == null");
                                    return;
                                }
                                VideoInfo info = null;
                                // A blank pid skips the cache, so the info is fetched from the
                                // server.
                                if (!StringUtil.isBlank(item.pid)) {
                                    info = (VideoInfo)TimedObjectCache.getInstance().get(item.pid);
                                }
                                showPushToast(item);
                                // Cached info plays right away; otherwise a mode 1 fetch task
                                // loads it and plays in onPostExecute.
                                if (info == null) {
                                    // fetch it from server
                                    new VideoFetchTask(1, item.index).execute(String.valueOf(item.category), item.pid);
                                } else {
                                    // item.index is the episode string, turned into a source
                                    // position by findSourceIndex.
                                    int index = findSourceIndex(info, item.index);
                                    gotoPlay(item.pid, item.category, index);
                                }    
                            }
                        }

                    }
                } else if (msgtype.equals("evt")) {
                    int evt = WeixinMessageParser.parseEvent(msg);
                    if (evt == WeixinMessageParser.EVT_SUBSCRIBE) {
                        WeixinPhoto photo = WeixinMessageParser.parsePhoto(msg);
                        if (photo != null) {
                            // A pid of "undefined" is ignored, so nothing is favorited for it.
                            if (photo.pid.equals("undefined")) return;
                            // With a category, the change goes through a fetch task; without one,
                            // the pid is treated as a channel and set in ChannelDatabase unless a
                            // listener takes it.
                            if (!StringUtil.isBlank(photo.category)) {
                                new VideoFetchTask(2, photo.openid).execute(photo.category, photo.pid);
                            } else {
                                if (!notifyHandled(photo.pid, true)) {
                                    ChannelDatabase.getInstance(backendService).setFavorite(true, photo.pid);
                                }
                            }
                        }
                    } else if (evt == WeixinMessageParser.EVT_UNSUBSCRIBE) {
                        WeixinPhoto photo = WeixinMessageParser.parsePhoto(msg);
                        if (photo != null) {
                            if(photo.pid.equals("undefined")) return;
                            if (!StringUtil.isBlank(photo.category)) {
                                new VideoFetchTask(3, photo.openid).execute(photo.category, photo.pid);
                            } else {
                                if (!notifyHandled(photo.pid, false)) {
                                    ChannelDatabase.getInstance(backendService).setFavorite(false, photo.pid);
                                }
                            }
                        } 
                    } else if (evt == WeixinMessageParser.EVT_BIND) {
                        // Bind and unbind events both refresh the user lists, because the same
                        // handler reloads and broadcasts all users.
                        scheduleMessage(msgUpdateWeixinBind, 0);                      
                    } else if (evt == WeixinMessageParser.EVT_UNBIND){
                        scheduleMessage(msgUpdateWeixinBind, 0);                     
                    } else if (evt == WeixinMessageParser.EVT_CHAT_PREPARE) {
                        // Listeners are told to refresh; no data is passed.
                        notifyUpdate();
                    }
                } else if (msgtype.equals("msg")) {
                    int msgType = WeixinMessageParser.parseMessageType(msg);
                    if (msgType == WeixinMessageParser.MSG_CHAT) {
                        // Passes the parsed chat on as it is; a null from the parser reaches the
                        // listeners as null.
                        WeixinChat chat = WeixinMessageParser.parseChat(msg);           
                        notifyChat(chat);
                    } else if (msgType == WeixinMessageParser.MSG_MEDIA) {
                        WeixinMediaData media = WeixinMessageParser.parseMedia(msg);
                        // Video media is skipped; other media is sent to the task thread, so the
                        // download setup does not run on the receiver thread.
                        if (media != null && !media.type.equals("video")) {
                            LogUtil.launchVerbose("WeixinManager", "parseMedia~~~ + media.url = " + media.url);
                            sendDelayedMessage(SystemUtil.obtainMessage(msgInsertMedia, media, 0), 0);
                        } 
                    }
                }
            }
        }
    }

    /**
     * Checks the download cache first and shows a toast instead of downloading when it is not
     * usable; otherwise it saves the media record and starts the download.
     */
    public final void pushMedia(WeixinMediaData media) {
        if (media == null || backendService == null) return;
        Context context = backendService;
        // Result 1 picks the no-space text, 2 the cache-full text, and 3 or any other nonzero
        // value the no-disk text.
        int result = ShareController.resolveCacheState(context);
        boolean allowDown;
        if (result != 0) {
            LogUtil.launchVerbose("WeixinManager", "onReceive   push media  disk  error ~~~~~~~~~~~~~~~~~~~~~~");
            String toastMsg = context.getString(R.string.weixin_share_push_no_disk);
            if (result == 1) {
                toastMsg = context.getString(R.string.weixin_share_push_no_space);
            } else if (result == 2) {
                toastMsg = context.getString(R.string.weixin_share_push_cache_full);
            } else if (result == 3) {
                toastMsg = context.getString(R.string.weixin_share_push_no_disk);
            }

            // Toasts go through ToastHandler, so the caller's thread only posts a message.
            if (toastHandler == null) { 
                toastHandler = new ToastHandler();
            }
            toastHandler.sendMessage(SystemUtil.obtainMessage(msgShowToast, toastMsg, 0));
            allowDown = false;
        } else {
            allowDown = true;
        }
        // Any nonzero cache state ends the call before the record is saved, so rejected media
        // leaves no database row.
        if (!allowDown) return;

        // The disk cache and its listener are made once; a blank cache directory returns without
        // saving, and the next call tries again.
        if (mediaDiskCache == null) {
            String cacheDir = ShareController.resolveCacheDir(backendService);
            if (StringUtil.isBlank(cacheDir)) return;

            mediaDiskCache = new DownloadImageCache(cacheDir);
            mediaDiskCache.setListener(new DownloadImageCache.Listener() {

                // When a download completes, the stored path is updated, the record is read back
                // by mediaId and broadcast, and a new-picture notification is posted.
                @Override
                public boolean onDownloadComplete(String path, String mediaId) {
                    if (backendService != null) {
                        WeixinDataStore.getInstance(backendService).updateMediaPath(path,mediaId);
                        WeixinMediaData media = WeixinDataStore.getInstance(backendService).getMedia(mediaId);
                        Intent intent = new Intent("intent.action.INSERT_WEIXIN_MEDIA");
                        intent.putExtra("weixinMedia",media);
                        backendService.sendBroadcast(intent);

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("state", true);
                        backendService.getNotificationManager().notify("doule.intent.action.NEW_WEIXIN_PIC_NOTIFICATION", bundle);
                    }
                    return false;
                }

                @Override
                public boolean onBitmapMissing(String mediaId) {
                    return false;
                }
            });            
        }

        // The record is saved before the download starts, because the completion callback looks it
        // up by mediaId.
        WeixinDataStore.getInstance(backendService).saveMedia(media);
        mediaDiskCache.downloadFile(media.url, media.mediaId);
    }

    /**
     * Maps an episode number string to the position of the matching source group, for example
     * episode "3" in groups with episodes 1, 2, 3 gives 2; no match, a blank or non-numeric
     * string, or missing groups give 0.
     */
    private static int findSourceIndex(VideoInfo info, String episode) {
        int index = 0;
        if (info == null || info.sourceGroups == null || StringUtil.isBlank(episode)) return index;

        int targetEpisode = 0;
        try
        {
            targetEpisode = Integer.parseInt(episode);
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            return index;
        }

        final List<SourceGroup> groups = info.sourceGroups;
        // The first matching group wins, so a repeated episode number maps to its earliest
        // position.
        for (int i = 0; i < groups.size(); i++) {
            int currentEpisode = groups.get(i).episode;
            if (targetEpisode == currentEpisode) {
                index = i;
                break;
            }
        }
        return index;
    }
    public final int getMediaCount() {
        return WeixinDataStore.getInstance(backendService).getMediaCount();
    }

    /**
     * Deletes every media row and, only when that succeeds, empties the cache directory on a new
     * thread.
     */
    public final boolean clearAllMedias() {
    
            try {
                if (WeixinDataStore.getInstance(backendService).deleteAllMedias()) {
                    final String diskPath = ShareController.resolveCacheDir(backendService);
                    LogUtil.launchVerbose("WeixinManager", "clearAllMedias diskPath = "+diskPath);
                    // The file deletion runs in the background, so true is returned before the
                    // files are gone.
                    new Thread (new Runnable() {
                        @Override
                        public void run() {
                            if (!StringUtil.isBlank(diskPath)) {
                                File file = new File(diskPath);
                                FileUtil.deleteFilesInDir(file);
                          }
                    }
                }).start(); 
                    return true;
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Persists per-key counters in the private alvilin_weixin preferences; a null key does
     * nothing.
     */
    public static void incrementCounter(Context context,String key) {
        if (key == null) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("alvilin_weixin", Context.MODE_PRIVATE);
        // A missing key counts as 0, so the first increment stores 1.
        int count = sharedPreferences.getInt(key,0)+1;
        // commit writes synchronously, so the new count is saved before the method returns.
        sharedPreferences.edit().putInt(key,count).commit();
    }

    /**
     * Returns 0 for a null key or a key never written.
     */
    public static int getCounter(Context context,String key) {
        if (key == null) return 0;
        SharedPreferences sharedPreferences = context.getSharedPreferences("alvilin_weixin", Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key,0);
    }

    /**
     * Writes 0 instead of removing the key, so getCounter returns 0 afterwards.
     */
    public static void resetCounter(Context context,String key) {
        if (key == null) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("alvilin_weixin", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt(key,0).commit();
    }

    /**
     * Returns true when the file existed and delete was called, false for a blank path, a missing
     * file or an exception; the result of delete() itself is not checked.
     */
    private static boolean deleteFile(String path) {
        if (!StringUtil.isBlank(path)) {
            try {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Removes the media row and its file on a new thread; a null media does nothing.
     */
    public final void  deleteMedia(final WeixinMediaData media) {
        if (media != null) {
            new Thread() {
                @Override
                public void run() {
                    WeixinDataStore.getInstance(backendService).deleteMedia(media.mediaId);
                    // A blank stored path falls back to the cache path derived from mediaId, which
                    // needs the disk cache to exist; otherwise only the row is removed.
                    if (StringUtil.isBlank(media.path)) {
                        if (mediaDiskCache != null) {
                            String path = mediaDiskCache.getCachePath(media.mediaId);
                            deleteFile(path);
                        } 
                    } else {
                        deleteFile(media.path);
                    }
                }
            }.start();
          
        }
    }
}
