/*
 * Keeps a device's locally cached user data (bookmarks, channels, channel URLs and activity
 * records) in step with a cloud server, with all network work done on one background handler
 * thread. checkInitStatus asks the server whether the device is initialised and initialises it if
 * not. It then makes sure device info was uploaded once before the upload loop starts. Each pass
 * of the loop first sends "clear" operations for items flagged as cleared, then posts every
 * item/action batch from CloudCacheStore and reschedules itself. The put methods write changes
 * into the cache and nudge the loop, and failed requests go through scheduleRetry, which shares
 * one static retry counter with parseStatus.
 */
package com.alvilin.backend.cache;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.alvilin.backend.BackendService;
import com.alvilin.backend.BaseManager;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.api.HttpBaseApi;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.common.entity.livetv.Channel;
import com.alvilin.common.entity.livetv.ChannelUrl;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.util.BookmarkJson;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.datacenter.cache.CloudCacheStore;
import com.alvilin.launcher.util.LauncherSettings;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudStoreManager extends BaseManager {
    
    /**
     * Created lazily on its own HandlerThread; all message handling and the Runnables posted by
     * the put methods run there one at a time.
     */
    private Handler handler;
    
    private BackendService service;
    
    private CloudCacheStore dataCache;
    
    /**
     * Kept in memory only and set only when the server answers isInit 1, so after a restart, or
     * after a successful MSG_TRY_INIT (which does not set it), checkInitStatus queries the server
     * again.
     */
    private boolean deviceInited = false;
    
    /**重试次数计数，异常时递增，恢复正常时清零**/
    private static int retryCount = 0;
    
    /**重试次数上限，来自后端配置**/
    private static int RETRY_LIMIT = 2;
    
    public CloudStoreManager(BackendService service) {
        this.service = service;
        dataCache = CloudCacheStore.getInstance(this.service);
    }

    @Override
    public final void start() {
        super.start();
        // Loading the retry config here gives RETRY_LIMIT the backend value before any retry
        // happens; scheduleRetry reads it again on every failure.
        loadRetryConfig();
    }

    @Override
    protected final Handler getHandler() {
        if (handler == null) {
            createHandlers();
        }
        return handler;
    }
    
    @Override
    protected final void createHandlers() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("Cloud_Store_Thread");
            thread.start();
            handler = new CloudStoreHandler(thread.getLooper());
        }
    }

    @Override
    protected final void releaseHandlers() {
        if (handler != null) {
            // Pending messages and Runnables, including a scheduled upload loop, are dropped
            // before the looper stops. The handler field stays non-null, so getHandler does not
            // build a new thread afterwards.
            handler.removeCallbacksAndMessages(null);
            Looper loop = handler.getLooper();
            //主线程的looper不能调用quit()
            if (loop != Looper.getMainLooper()) {
                loop.quit();
            }
        }
    }

    @Override
    protected final String getTag() {
        return "CloudStore";
    }

    final class CloudStoreHandler extends BackendHandler {

        public CloudStoreHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_GET_DEVICE_ID:      
                uploadDeviceInfo();
                break;
            case MSG_CHECK_ISINIT: { //检查设备是否已经初始化
                //get device id 
                String deviceId = AccountApi.getDeviceId(service);
                // A blank device id means the device is not registered yet, so only the local init
                // flag is cleared and no request is made.
                if (StringUtil.isBlank(deviceId)) { //若为空则标记为未初始化
                    LauncherSettings.setCloudStoreInit(service, false);
                } else {  //已注册，则检查是否已初始化
                    String url = buildUrl("/isInit/", deviceId);
                    String response = HttpBaseApi.fetchString(url);
                    if (!StringUtil.isBlank(response)) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // Only a response with status 0 is acted on; any other status, an
                            // empty response or a parse error ends this check with nothing
                            // rescheduled.
                            if (json.getInt("status") == 0) {
                                int isInit = json.getInt("isInit");
                                // isInit 1 means the device already exists on the server, so the
                                // device-info and upload path runs directly and deviceInited stops
                                // later checks.
                                if (isInit == 1) { //已初始化， 发送同步请求
                                    LogUtil.info(getTag(), "cloud server is init ======================= ");
                                    ensureDeviceUploaded();
                                    LauncherSettings.setCloudStoreInit(service, true);
                                    deviceInited = true;
                                } else { //未初始化，尝试初始化
                                    scheduleMessage(MSG_TRY_INIT, 0);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }
            case MSG_TRY_INIT: {//尝试初始化设备
                String deviceId = AccountApi.getDeviceId(service);
                JSONObject deviceInfo = new JSONObject();
                // One shared empty JSONArray goes under every local cache key, so the body looks
                // like {"_id": deviceId, key1: [], key2: [], ...}.
                JSONArray init = new JSONArray();
                try {
                    deviceInfo.put("_id", deviceId);
                    for (String item : CloudCacheStore.localCacheKeys) {
                        deviceInfo.put(item, init);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                LogUtil.launchVerbose(getTag(), "init string -- " + deviceInfo);
                String url = buildUrl("/init", "");
                String response = AccountApi.postJson(url, deviceInfo.toString().trim());
                int status = parseStatus(response);
                // On success the device-info check continues through MSG_UPLOAD_DATA; otherwise
                // MSG_TRY_INIT itself is retried with backoff.
                if (status == 0) {
                    LogUtil.info(getTag(), "init devices success ============================== ");
                    scheduleMessage(MSG_UPLOAD_DATA, 0);
                    LauncherSettings.setCloudStoreInit(service, true);
                } else {
                    scheduleRetry(msg.what);
                }
                break;
            }
            case MSG_UPLOAD_DATA: //首次上传设备信息
                ensureDeviceUploaded();
                break;
            case MSG_LOOP_UPLOAD_CACHE: //检查是否有更新数据需要上传
                dispatchUpload();
                break;
            case MSG_UPLOAD_CACHE: //上传历史缓存数据
                uploadCachedItems();
                break;
            case MSG_CLEAR_ITEMS: //清除历史缓存的变更数据
                clearCachedItems();
                break;
            default:
                break;
            }
        }
    }

    /**
     * 检查是否已经对该设备初始化云端存储功能
     * 若已初始化，则不需再发送该消息
     * 若未初始化，则尝试先初始化该设备，初始化成功的再提交缓存数据给服务器
     */
    public final void checkInitStatus() {
        if (!deviceInited) {
            scheduleMessage(MSG_CHECK_ISINIT, 0);
        } else {
            LogUtil.info(getTag(), "this deviceId is inited already no need check again >>>>>>>>>. ");
        }
        
    }
    
    /**
     * Re-queues the failed message with backoff, and the static retryCount is shared by every
     * message type. With RETRY_LIMIT 2 the first failure makes the count 1 and the delay 3000, and
     * the second makes it 2 and the delay 6000. At the third failure the count reaches 3, which
     * exceeds the limit, so it resets to 0 and the delay is AppSettings.cloudUploadDuration. The
     * next failure starts again at 3000.
     */
    private void scheduleRetry(int what) {
        // Re-reading the config here lets a changed retry_time take effect without a restart.
        loadRetryConfig();
        int delay;
        if (++retryCount <= RETRY_LIMIT) {
            delay = (int) (3000 * Math.pow(2, retryCount - 1));
        } else {
            retryCount = 0;
            delay = AppSettings.cloudUploadDuration;
        }
        scheduleMessage(what, delay);
    }
    
    /**
     * Parses AppSettings.cloudStore as JSON and reads retry_time. A missing, zero or negative
     * value, or a parse error, leaves RETRY_LIMIT at its previous value, which is 2 at first.
     */
    private static void loadRetryConfig() {
        String config = AppSettings.cloudStore;
        try {
            if (!StringUtil.isBlank(config)) {
                JSONObject json = new JSONObject(config);
                int retry = json.optInt("retry_time");
                if (retry > 0) {
                    RETRY_LIMIT = retry;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Plain concatenation of server base, action and content; callers must pass content already in
     * URL form, e.g. "/isInit/" plus the device id.
     */
    private static String buildUrl(String action, String content) {
        String url = HttpSettings.cloudServer + action + content;
        return url;
    }
    
    /**
     * 首次上传设备信息， 上传成功后开始上传缓存数据
     */
    private void uploadDeviceInfo() {
        // The query string is the device params and the device info joined by "&", appended after
        // "/saveDeviceInfo?".
        String url = buildUrl("/saveDeviceInfo?", 
                AccountApi.getDeviceParams(service) + "&" +
                        AccountApi.getDeviceInfo());
        String response = HttpBaseApi.fetchString(url);
        int status = parseStatus(response);
        if (status == 0) { //第一次上报成功
            // Persisting the flag in Settings.System makes ensureDeviceUploaded skip this request
            // on later runs, including after restarts.
            Settings.System.putInt(service.getContentResolver(), 
                    "doule_device_info_upload", 1);
            dispatchUpload();
        } else {
            // Retries MSG_GET_DEVICE_ID, whose handler calls this method again.
            scheduleRetry(MSG_GET_DEVICE_ID);
        }
    }
    
    /**
     * Builds the /operateItems body {_id, Item, create_time, Operate, Elems}. For item "active",
     * the first array element's create_time becomes the body's create_time and Elems is sent
     * empty, so [{"create_time": 1700}] gives create_time 1700 and Elems []. A missing or
     * non-positive time falls back to SystemUtil.getServerTimeMillis(), and null elems become an
     * empty array.
     */
    private static String buildOperateData(Context context, String item, String operate, Object elems) {
        JSONObject content = new JSONObject();
        try {
            content.put("_id", AccountApi.getDeviceId(context));
            content.put("Item", item);
            long create_time = 0;
            if ("active".equals(item) && (elems instanceof JSONArray)) {
                JSONObject json = ((JSONArray) elems).optJSONObject(0);
                if (json != null) {
                    create_time = json.optLong("create_time");
                }
                elems = new JSONArray();
            }
            content.put("create_time", create_time > 0 ? create_time : SystemUtil.getServerTimeMillis());
            content.put("Operate", operate);
            if (elems != null) {
                content.put("Elems", elems);
            } else {
                content.put("Elems", new JSONArray());
            }
        } catch (Exception e1) {
            // JSON errors are only printed, so a partly filled object can still be returned.
            e1.printStackTrace();
        }
        LogUtil.launchVerbose("CloudStore", "cotent - :" + content);
        return content.toString().trim();
    }
    
    /**
     * Always holds id and create_time (server time divided by 1000). Discard entries stop there;
     * other entries add the joined categories and num, and used_time only for tv_common_use.
     */
    public static JSONObject channelToJson(Channel channel, boolean isDiscard, String item) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", channel.channelId);
            json.put("create_time", SystemUtil.getServerTimeMillis() / 1000);
            if (!isDiscard) {
                if ("tv_common_use".equals(item)) {
                    json.put("used_time", channel.usedTime);
                }
                json.put("category", StringUtil.join(channel.categories));
                json.put("num", channel.num);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * Keyed by url with a create_time in the same units as channelToJson; codec and channel_id are
     * added only for entries that are not discards.
     */
    public static JSONObject channelUrlToJson(ChannelUrl channelUrl, boolean isDiscard) {
        JSONObject json = new JSONObject();
        try {
            json.put("url", channelUrl.url);
            json.put("create_time", SystemUtil.getServerTimeMillis() / 1000);
            if (!isDiscard) {
                json.put("codec", channelUrl.codec);
                json.put("channel_id", channelUrl.channelId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
    
    /**
     * Returns the response's "status". It returns 1 when the response is blank, not JSON, or has
     * no integer status, so callers treat those cases as failures. As a side effect, status 0
     * resets the shared retryCount and ends any backoff in progress.
     */
    public static int parseStatus(String result) {
        int status = 1;
        if (!StringUtil.isBlank(result)) {
            try {
                JSONObject json = new JSONObject(result);
                status = json.getInt("status");
                if (status == 0) {
                    retryCount = 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return status;
    }
    
    /**
     * Posts the built body to cloudServer + "/operateItems" on the calling thread and returns the
     * raw response for parseStatus.
     */
    public static String uploadDataToServer(Context context, String item, String operate, Object elems) {
        String url = buildUrl("/operateItems", "");
        String content = buildOperateData(context, item, operate, elems);
        String result = AccountApi.postJson(url, content);
        LogUtil.launchVerbose("CloudStore", "uploadDataToServer: item - " + item + " operate " + operate + " response -- " + result);
        return result;
    }
    
    /**
     * The cache entry is keyed by programId, and discard entries are built with BookmarkJson's
     * discard flag set. Only discards and items other than video_history start an upload after
     * 15000; plain video_history updates wait for the periodic loop.
     */
    public final void putBookmark(final String item, final String operate, final Bookmark bookmark, final boolean hasProgress) {
        getHandler().post(new Runnable() {
            
            @Override
            public void run() {
                LogUtil.launchVerbose("CloudStore", "put BookmarkData to cache -- item " + item + " operate - " + operate);
                if ("discard".equals(operate)) {
                    dataCache.putCache(bookmark.programId, item, operate, 
                            BookmarkJson.toJsonObject(bookmark, true, hasProgress).toString());
                } else {
                    dataCache.putCache(bookmark.programId, item, operate,
                            BookmarkJson.toJsonObject(bookmark, false, hasProgress).toString());
                }
                //删除操作或非播放历史的记录，触发上传
                if ("discard".equals(operate) || !"video_history".equals(item)) {
                    retryCount = 0; //活跃用户，如果有数据更新，就尝试重置下失败数； 
                    scheduleMessage(MSG_LOOP_UPLOAD_CACHE, 15000);
                }
            }
        });
    }
    
    /**
     * Keyed by channelId; tv_common_use changes are cached but never start an upload on their own.
     */
    public final void putChannel(final String item, final String operate, final Channel channel) {
        getHandler().post(new Runnable() {
            
            @Override
            public void run() {
                LogUtil.launchVerbose("CloudStore", "put ChannelData to cache -- item " + item + " operate - " + operate);
                boolean isDiscard = "discard".equals(operate);
                dataCache.putCache(channel.channelId, item, operate,
                        channelToJson(channel, isDiscard, item).toString());
                //常用台操作不触发上传
                if (!"tv_common_use".equals(item)) {
                    retryCount = 0; //活跃用户，如果有数据更新，就尝试重置下失败数； 
                    scheduleMessage(MSG_LOOP_UPLOAD_CACHE, 15000);
                }
            }
        });
    }
    
    /**
     * Keyed by URL; every change resets the backoff and starts an upload after 15000.
     */
    public final void putChannelUrl(final String item, final String operate, final ChannelUrl channelUrl) {
        getHandler().post(new Runnable() {
            
            @Override
            public void run() {
                LogUtil.launchVerbose("CloudStore", "put ChannelUrlData to cache -- item " + item + " operate - " + operate);
                if ("discard".equals(operate)) {
                    dataCache.putCache(channelUrl.url, item, operate,
                            channelUrlToJson(channelUrl, true).toString());
                } else {
                    dataCache.putCache(channelUrl.url, item, operate,
                            channelUrlToJson(channelUrl, false).toString());
                }
                retryCount = 0; //活跃用户，如果有数据更新，就尝试重置下失败数； 
                scheduleMessage(MSG_LOOP_UPLOAD_CACHE, 15000);
            }
        });
    }
    
    /**
     * Unlike the single put methods, this runs on the caller's thread and leaves retryCount alone.
     * Each channel is serialised in discard form (id and create_time only), and all are saved in
     * one saveDiscardItems call. A repeated channelId keeps the last channel's JSON, and a null or
     * empty list does nothing.
     */
    public final void putChannels(String item, List<Channel> channels) {
        if (channels != null && !channels.isEmpty()) {
            HashMap<String, String> updateItems = new HashMap<String, String>();
            for (Channel channel : channels) {
                updateItems.put(channel.channelId, channelToJson(channel, true, item).toString());
            }
            dataCache.saveDiscardItems(item, updateItems);
            scheduleMessage(MSG_LOOP_UPLOAD_CACHE, 15000);
        }
    }
    
    public final void putBookmarkById(String item, String operate, String programId, boolean hasProgress) {
        // The bookmark carries only programId, so callers can act on an entry by id alone.
        Bookmark bookmark = new Bookmark();
        bookmark.programId = programId;
        putBookmark(item, operate, bookmark, hasProgress);
    }
    
    /**
     * Runs on the caller's thread. It flags the item as cleared, drops its local changes and
     * queues MSG_CLEAR_ITEMS at once, so the server clears the item before new uploads for it are
     * sent.
     */
    public final void resetCache(String item) {
        retryCount = 0;
        dataCache.setCleared(item, true);
        dataCache.removeCacheByKey(item);
        scheduleMessage(MSG_CLEAR_ITEMS, 0);
    }
    
    /**
     * Stores an "active" entry under the fixed key activeId with operate "discard" and the current
     * server time; buildOperateData later lifts that time into the request body and sends Elems
     * empty.
     */
    public final void createActivityRecord() {
        getHandler().post(new Runnable() {
            
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("create_time", SystemUtil.getServerTimeMillis());
                    String key = "activeId";
                    dataCache.putCache(key, "active", "discard", json.toString());
                    LogUtil.launchVerbose("CloudStore", "create activity record ==========>>>>>>>>>>>>>>>>>>>>>");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * 确认设备信息已经上传
     */
    private void ensureDeviceUploaded() {
        // The default of 0 covers devices where the flag was never written.
        int uploaded = Settings.System.getInt(service.getContentResolver(), "doule_device_info_upload", 0);
        if (uploaded != 1) {
            uploadDeviceInfo();
        } else {
            dispatchUpload();
        }
    }
    
    /**
     * Pending clears take priority: if any item is flagged, clearCachedItems runs and queues
     * uploading itself afterwards; otherwise uploadCachedItems runs now.
     */
    private void dispatchUpload() {
        boolean isCleared = false;
        for (String item : CloudCacheStore.localCacheKeys) {
            if (dataCache.isCleared(item)) {
                isCleared = true;
                break;
            }
        }
        if (isCleared) {
            clearCachedItems();
        } else {
            uploadCachedItems();
        }
    }
    
    /**
     * Resets the backoff and goes straight to uploading without checking the clear flags first.
     */
    public final void startUploadCache() {
        retryCount = 0;
        scheduleMessage(MSG_UPLOAD_CACHE, 0);
    }
    
    /**
     * Walks each item and action, posting only non-empty batches; a batch leaves the cache only
     * after status 0. The first failure retries the whole pass and returns, so later batches wait,
     * while batches already sent are gone and are not resent. A full pass schedules
     * MSG_LOOP_UPLOAD_CACHE after cloudUploadDuration, which keeps the loop running.
     */
    private void uploadCachedItems() {
        for (String item : CloudCacheStore.localCacheKeys) {
            for (String action : CloudCacheStore.uploadActions) {
                JSONArray updates = dataCache.getUploadItems(item, action);
                if (updates != null && updates.length() > 0) {
                    LogUtil.launchVerbose(getTag(), "upload item - " + item + " operate " + action + " upload data -- " + updates);
                    String response = uploadDataToServer(service, item, action, updates);
                    int status = parseStatus(response);
                    if (status == 0) {
                        dataCache.removeCacheItem(item, action);
                    } else {
                        scheduleRetry(MSG_UPLOAD_CACHE);
                        return;
                    }
                }
            }
        }
        //定时再次检查缓存数据
        scheduleMessage(MSG_LOOP_UPLOAD_CACHE, AppSettings.cloudUploadDuration);
    }
    
    /**
     * Sends a "clear" operation with empty Elems for each flagged item and drops the flag on
     * success. A failure retries MSG_CLEAR_ITEMS and stops the pass. Once every flag is handled,
     * uploading is queued at once.
     */
    private void clearCachedItems() {
        for (String item : CloudCacheStore.localCacheKeys) {
            if (dataCache.isCleared(item)) {
                String response = uploadDataToServer(service, item, "clear", null);
                LogUtil.launchVerbose(getTag(), "clear item response -- " + response);
                int status = parseStatus(response);
                if (status != 0) {
                    scheduleRetry(MSG_CLEAR_ITEMS);
                    return;
                } else {
                    dataCache.setCleared(item, false);
                }
            }
        }
        scheduleMessage(MSG_UPLOAD_CACHE, 0);
    }
    
    /**
     * Message codes handled by CloudStoreHandler; each must differ from the others for the switch
     * to route correctly.
     */
    private static final int MSG_GET_DEVICE_ID           = 0x6001;
    
    private static final int MSG_LOOP_UPLOAD_CACHE       = 0x7001;
    
    private static final int MSG_CHECK_ISINIT            = 0x6002;
    
    private static final int MSG_TRY_INIT                = 0x6003;
    
    private static final int MSG_UPLOAD_DATA             = 0x6004;
    
    private static final int MSG_UPLOAD_CACHE            = 0x7003;
    
    private static final int MSG_CLEAR_ITEMS             = 0x7002;

    @Override
    protected final String getMessageName(int what) {
        String msgName = "MSG_UNKNOW";
        switch (what) {
            case MSG_GET_DEVICE_ID:
                msgName = "MSG_GET_DEVICE_ID";
                break;
            case MSG_CHECK_ISINIT:
                msgName = "MSG_CHECK_ISINIT";
                break;
            case MSG_TRY_INIT:
                msgName = "MSG_TRY_INIT";
                break;
            case MSG_UPLOAD_DATA:
                msgName = "MSG_UPLOAD_DATA";
                break;
            case MSG_LOOP_UPLOAD_CACHE:
                msgName = "MSG_LOOP_UPLOAD_CACHE";
                break;
            case MSG_CLEAR_ITEMS:
                msgName = "MSG_CLEAR_ITEMS";
                break;
            case MSG_UPLOAD_CACHE:
                msgName = "MSG_UPLOAD_CACHE";
                break;
            default:
                break;
        }
        return msgName;
    }
    
}
