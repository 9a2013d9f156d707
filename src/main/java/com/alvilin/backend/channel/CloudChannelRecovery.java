/*
 * Uploads local live-TV data to the cloud store once, then pulls the server's copies back into the
 * local channel database. scheduleInitialRecovery starts a private handler thread whose check
 * message uploads favourites, then decode URLs, then commonly used channels, one type per message,
 * marking each type uploaded on success and backing off exponentially on failure; once all three
 * are marked it runs recoverChannels. Recovery queries the server for URLs and for the favourite
 * and common lists, filters the returned channels, queues local writes on ChannelDbManager and
 * hands channels unknown locally to CloudStoreManager.putChannels. Which pulls are still pending
 * is kept as boolean flags in one private SharedPreferences file; start and onCategoryChanged
 * clear those flags to force fresh pulls.
 */
package com.alvilin.backend.channel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.alvilin.backend.cache.CloudStoreManager;
import com.alvilin.common.entity.livetv.Channel;
import com.alvilin.common.entity.livetv.ChannelUrl;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.launcher.util.LauncherSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 下载云端频道列表任务
 */
public final class CloudChannelRecovery implements ChannelDbManager.CategoryChangeListener {
    /**
     * Message code for the check step; scheduleRecovery removes any waiting copy before posting,
     * so at most one check is queued.
     */
    private static final int MSG_CHECK_TV_RECOVERY_TASK = 28673;
    /**
     * Handled by running recoverChannels directly, without the upload checks.
     */
    private static final int MSG_RECOVERY_LIVE_TV_DATA = 28674;
    Context context;
    /**
     * Count of consecutive failed uploads; nextRetryDelay raises it and scheduleRecovery stops
     * scheduling once it exceeds 5. In this class only a successful upload sets it back to 0.
     */
    int retryCount;
    /**
     * Set by scheduleInitialRecovery, start and onCategoryChanged; read on the recovery thread and
     * also on ChannelDbManager's database thread when that thread calls onCategoryChanged.
     */
    ChannelDbManager channelDb;
    /** The handler thread. */
    private HandlerThread thread;
    /**
     * Created lazily together with thread on the first scheduleRecovery call and reused
     * afterwards.
     */
    private Handler handler;

    /** The channel API. */
    private CloudStoreManager cloudApi;

    /**
     * Keeps the process-wide application context rather than the one passed in.
     */
    public CloudChannelRecovery(Context context, CloudStoreManager cloudApi) {
        this.context = context.getApplicationContext();
        // May be null; applyRecoveredChannels then skips handing unknown channels to it.
        this.cloudApi = cloudApi;
    }

    /**
     * Utility method to parse a JSON array of channel URLs.
     *
     * @param data the JSON array
     * @return the list of parsed URLs, null if none
     */
    private static List<ChannelUrl> parseChannelUrls(JSONArray data) {
        // Returns null for a null or empty array, otherwise the URLs in array order. url and codec
        // are required; the first item that throws stops the loop, so only earlier items are kept.
        // Example: three items where the second lacks codec give a list with just the first; if
        // the first item fails, an empty list, not null, comes back.
        final List<ChannelUrl> response;
        // Get the count
        int count = data != null ? data.length() : -1;
        if (count > 0) {
            // Create the result list
            response = new ArrayList<ChannelUrl>();
        } else {
            response = null;
        }

        // Parse the channel URLs
        for (int i = 0; i < count; i++) {
            try {
                // Get the item
                JSONObject item = data.getJSONObject(i);
                // Parse the URL
                ChannelUrl url = new ChannelUrl();
                url.url = item.getString("url");
                url.codec = item.getInt("codec");
                // channel_id is optional; without it channelId keeps its default.
                if (item.has("channel_id")) {
                    url.channelId = item.getString("channel_id");
                }
                // Add the URL
                response.add(url);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        // recoverChannels passes even a null result to queueUrlRestore; the database handler for
        // code 18 skips a null or empty list and inserts only URLs it does not already hold.
        return response;
    }

    /**
     * Start the local task to do initial recovery of the channel data.
     *
     * @param db the channel database
     */
    public final void scheduleInitialRecovery(ChannelDbManager db) {
        // Stores the manager for later uploads and pulls; with a null manager nothing is
        // scheduled.
        channelDb = db;
        if (channelDb != null) {
            // The first check runs one second later on the recovery thread.
            scheduleRecovery(1000);
        }
    }

    /**
     * Drops every pending message and quits the looper; a message already running still finishes.
     */
    public final void release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (thread != null) {
            thread.quit();
        }
    }

    /**
     * Start the local task to do recovery of the channel data.
     *
     * @param delay the delay before performing recovery
     */
    private void scheduleRecovery(long delay) {
        // See if we are fine to retry
        if (retryCount <= 5) {
            // Create handler if needed
            if (handler == null) {
                // Built once and reused, so every check step runs one at a time, in posting order,
                // on this thread.
                thread = new HandlerThread("cloud_init_recovery_thread");
                // start must come before getLooper, which returns null for a thread that has not
                // started.
                thread.start();

                handler = new Handler(thread.getLooper()) {
                    public final void handleMessage(Message msg) {
                        try {
                            switch (msg.what) {
                                // Each message handles only the first type not yet uploaded, in
                                // the fixed order tv_favorite, tv_decode, tv_common_use. A success
                                // or an empty local list marks the type and posts the next check
                                // with no delay, so the following message moves on to the next
                                // type. If the cloud store is not initialised the step ends
                                // without rescheduling.
                                case MSG_CHECK_TV_RECOVERY_TASK:
                                    LogUtil.info("CloudStore",
                                            "check upload or recovery channel datas");
                                    if (LauncherSettings.isCloudStoreInit(context)) {
                                        boolean result;
                                        if (!LauncherSettings.isUploaded(context,
                                                "tv_favorite")) {
                                            // fav
                                            List<Channel> chList = channelDb
                                                    .loadFavoriteChannels();
                                            // With no local favourites there is nothing to send,
                                            // so the type counts as uploaded and both its pull
                                            // flags become true, meaning no server pull runs for
                                            // it until start or onCategoryChanged clears them.
                                            if (chList.isEmpty()) {
                                                LogUtil.info(
                                                        "CloudStore",
                                                        "has no local favorite channel   ---");
                                                LauncherSettings.markUploaded(context,
                                                        "tv_favorite");
                                                resetChannelFlags("tv_favorite");
                                                scheduleRecovery(0);
                                            } else {
                                            	JSONArray ja = channelsToJson(chList,"tv_favorite");
                                                String response = CloudStoreManager
                                                        .uploadDataToServer(
                                                                context,
                                                                "tv_favorite",
                                                                "add", ja);
                                                LogUtil.info(
                                                        "CloudStore",
                                                        "content tryUploadFavoriteChannels response -- "
																+ response);
                                                // Only a status of 0 counts as success; any other
                                                // value takes the retry path.
                                                result = CloudStoreManager
                                                        .parseStatus(response) == 0;
                                                if (result) {
                                                    retryCount = 0;
                                                    LauncherSettings.markUploaded(context,
                                                            "tv_favorite");
                                                    resetChannelFlags("tv_favorite");
                                                    scheduleRecovery(0);
                                                } else {
                                                    // nextRetryDelay runs before scheduleRecovery, so
                                                    // scheduleRecovery checks the already raised
                                                    // retryCount.
                                                    scheduleRecovery(nextRetryDelay());
                                                }
                                            }
                                        } else if (!LauncherSettings.isUploaded(context,
                                                "tv_decode")) {
                                            // decode
                                            List<ChannelUrl> urlList = channelDb.loadUrls();
                                            // An empty URL table marks the type uploaded and sets
                                            // the decode sync key, so recoverChannels will not
                                            // query URLs.
                                            if (urlList.isEmpty()) {
                                                LogUtil.info(
                                                        "CloudStore",
                                                        "has no local channel devode ---");
                                                LauncherSettings.markUploaded(context,
                                                        "tv_decode");
                                                setDecodeSynced();
                                                scheduleRecovery(0);
                                            } else {
                                                String response = CloudStoreManager
                                                        .uploadDataToServer(
                                                                context,
                                                                "tv_decode",
                                                                "add",
                                                                urlsToJson(urlList));
                                                LogUtil.info(
                                                        "CloudStore",
                                                        "content tryUploadTvDecode response -- "
																+ response);
                                                result = CloudStoreManager
                                                        .parseStatus(response) == 0;
                                                if (result) {
                                                    LauncherSettings.markUploaded(context,
                                                            "tv_decode");
                                                    // Setting the sync key right after the upload keeps
                                                    // recoverChannels from pulling back the URLs just
                                                    // sent.
                                                    setDecodeSynced();
                                                    retryCount = 0;
                                                    scheduleRecovery(0);
                                                } else {
                                                    scheduleRecovery(nextRetryDelay());
                                                }
                                            }
                                        } else if (!LauncherSettings.isUploaded(context,
                                                "tv_common_use")) {
                                            // 常用
                                            List<Channel> chList = channelDb
                                                    .loadCommonChannels();
                                            // Same handling as favourites: nothing local means the
                                            // type is marked and its pull flags set true.
                                            if (chList.isEmpty()) {
                                                LogUtil.info(
                                                        "CloudStore",
                                                        "has no local commonuse channel ---");
                                                LauncherSettings.markUploaded(context,
                                                        "tv_common_use");
                                                resetChannelFlags("tv_common_use");
                                                scheduleRecovery(0);
                                            } else{
                                                JSONArray ja = channelsToJson(chList,"tv_common_use");
                                                String response = CloudStoreManager
                                                        .uploadDataToServer(
                                                                context,
                                                                "tv_common_use",
                                                                "add",
                                                                ja);
                                                LogUtil.info(
                                                        "CloudStore",
                                                        "content tryUploadCommonChannels response -- "
																+ response);
                                                result = CloudStoreManager
                                                        .parseStatus(response) == 0;
                                                if (result) {
                                                    LauncherSettings.markUploaded(context,
                                                            "tv_common_use");
                                                    resetChannelFlags("tv_common_use");
                                                    retryCount = 0;
                                                    scheduleRecovery(0);
                                                } else {
                                                    scheduleRecovery(nextRetryDelay());
                                                }
                                            }
                                        } else {
                                            // All three types are uploaded, so pull server data;
                                            // no further check is scheduled from this branch.
                                            recoverChannels();
                                        }
                                    }
                                    break;
                                case MSG_RECOVERY_LIVE_TV_DATA:
                                    recoverChannels();
                                    break;
                            }
                        } catch (Exception e) {
                            // An exception thrown before a step reschedules ends the chain until
                            // scheduleRecovery is called again.
                            e.printStackTrace();
                        }
                    }
                };
            }
            // Make sure there is only one pending task at any given time
            handler.removeMessages(MSG_CHECK_TV_RECOVERY_TASK);
            // Even a delay of 0 goes through the queue, so the next step runs only after the
            // current message returns.
            handler.sendEmptyMessageDelayed(MSG_CHECK_TV_RECOVERY_TASK, delay);
            LogUtil.info("CloudStore",
                    "handle msg:MSG_CHECK_TV_RECOVERY_TASK delay:" + delay);
        } else {
            // Once retryCount passes 5 every call lands here, including from
            // scheduleInitialRecovery, until the counter is reset.
            LogUtil.info("CloudStore", "retry time more than 5,the servers may not available");
        }
    }

    /**
     * Raises retryCount and returns 5000 ms times 2 to the power of the new count minus 1: 5000,
     * 10000, 20000, 40000 and 80000 ms for counts 1 to 5. Count 6 yields 160000, but
     * scheduleRecovery then refuses, so at most five retries follow a first failure.
     */
    final long nextRetryDelay() {
        // Exponential backoff
        retryCount++;
        return (long) (5000 * Math.pow(2, retryCount - 1));
    }

    /**
     * Marks both the custom and the default pull of type as done, so after an upload
     * recoverChannels does not pull back what was just sent.
     */
    final void resetChannelFlags(String type) {
        setCustomChannelFlag(type, true);
        setDefaultChannelFlag(type, true);
    }

    /**
     * Restores decode URLs at most once, then runs the default and custom pulls for both types.
     * Each pull runs only while its flag is false, and in this class only start and
     * onCategoryChanged set flags to false.
     */
    final void recoverChannels() {
        // We were asked to recover the data
        // Recovery URLs first if needed
        if (!isDecodeSynced()) { 
            // A type never uploaded has no server copy to pull, so the sync key is just set.
            if (!LauncherSettings.isUploaded(context, "tv_decode")) {
                setDecodeSynced();
            } else {
                // Call the API
                String response = CloudStoreManager.uploadDataToServer(context,
                        "tv_decode", "query", null);
                if (!StringUtil.isBlank(response)) {
                    // Parse the response
                    try {
                        JSONObject result = new JSONObject(response);
                        boolean success = result.getInt("status") == 0;
                        // The sync key is set only after a status-0 reply; a blank reply or a
                        // parse failure leaves it unset, so the next recoverChannels call queries
                        // again.
                        if (success) { // Prepare the channel URL list
                            JSONArray data = result.getJSONArray("data");
                            List<ChannelUrl> urls = parseChannelUrls(data);
                            // Restore the list
                            channelDb.queueUrlRestore(urls);
                            // Mark data recovered
                            setDecodeSynced();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // pull default and custom channel lists
        pullDefaultChannelList("tv_favorite");
        // Default lists are pulled before custom lists; each call reads its own flag, so one
        // failed pull does not block the others.
        pullDefaultChannelList("tv_common_use");
        pullChannelList("tv_favorite");
        pullChannelList("tv_common_use");
    }

    /**
     * Runs only while the custom flag for the type is false. The server is queried only when
     * hasCustomChannels is true. If it is not, or if the query fails, the flag stays false, so a later
     * call retries.
     */
    private void pullChannelList(String type) {
        // 同步[喜爱频道列表][常用频道列表]
        if (!getCustomChannelFlag(type)) { 
            if (!LauncherSettings.isUploaded(context, type)) {
                setCustomChannelFlag(type, true);
            } else {
                // We have some effective data in db
                if (channelDb.hasCustomChannels()) {
                    try {
                        String response = CloudStoreManager.uploadDataToServer(context, type,
                                "query", null);
                        if (!StringUtil.isBlank(response)) {
                            // Parse the result of request
                            JSONObject result = new JSONObject(response);
                            boolean success = result.getInt("status") == 0;
                            if (success) {
                                // Prepare the channel list
                                JSONArray data = result.getJSONArray("data");
                                // The second argument marks the parsed channels as favourite only
                                // for tv_favorite.
                                List<Channel> customeChannels = parseChannels(data,
                                        "tv_favorite".equals(type));
                                // Applying sets the custom flag true even when the server list is
                                // empty.
                                applyRecoveredChannels(customeChannels, type, true);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Counterpart of pullChannelList for default channels: runs only while the default flag for
     * type is false, queries the server only when the database holds non-custom channels, and
     * applies the result with isCustomChannel false. A blank reply, a non-zero status or a parse
     * failure leaves the flag false, so a later call retries.
     */
    private void pullDefaultChannelList(String type) {
        if (!getDefaultChannelFlag(type)) {
            if (!LauncherSettings.isUploaded(context, type)) {
                setDefaultChannelFlag(type, true);
            } else {
                // We have some effective data in db
                if (channelDb != null && channelDb.hasNonCustomChannels()) {
                    // Call the API
                    String response = CloudStoreManager.uploadDataToServer(context, type,
                            "query", null);
                    if (!StringUtil.isBlank(response)) {
                        // Parse the response
                        try {
                            JSONObject result = new JSONObject(response);
                            boolean success = result.getInt("status") == 0;
                            if (success) {
                                // Prepare the channel list
                                JSONArray data = result.getJSONArray("data");
                                List<Channel> commonChannels = parseChannels(data,
                                        "tv_favorite".equals(type));
                                applyRecoveredChannels(commonChannels, type, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles one server list with the database: for favourites it first clears the favourite
     * mark on local channels the server list lacks, then splits the server channels by local
     * presence, sends unknown ones to cloudApi and queues usage updates for known ones, and
     * finally sets the matching pull flag true. Database writes are queued to ChannelDbManager's
     * thread rather than run here.
     */
    private void applyRecoveredChannels(List<Channel> channels, String type, boolean isCustomChannel) {
        LogUtil.launchVerbose("CloudStore",
                "recovery channels  item:" + type + " custom:" + isCustomChannel);
        // 删除本地无用的喜爱频道
        if ("tv_favorite".equals(type)) {
	        	// Custom mode compares against favourite custom channels and default mode against
	        	// favourites below 1000, so each mode unmarks only its own set.
	        	List<Channel> localChannels;
            // Find matching favorite channels in our database
        		if(isCustomChannel){
        			localChannels = channelDb.loadFavoriteCustomChannels();
        		} else {  
        			localChannels = channelDb.loadFavoriteChannelsBelow1000();
        		}
	        if (localChannels != null && !localChannels.isEmpty()) {
	            List<Channel> unmarks = new ArrayList<Channel>();
	            for (Channel ch : localChannels) {
	                // A null or empty server list unmarks every local favourite of this set;
	                // otherwise a channel stays marked only if contains finds an equal one by
	                // Channel.equals. Example: local favourites A and B against server list [A]
	                // unmark only B.
	                if (channels == null || channels.isEmpty()) {
	                    ch.favorite = false;
	                    unmarks.add(ch);
	                } else if (!channels.contains(ch)) {
	                    ch.favorite = false;
	                    unmarks.add(ch);
	                }
	            }
	            if (!unmarks.isEmpty()) {
	                // Code 23 on the database thread passes these channels to updateFavorites.
	                channelDb.queueChannelListSave(unmarks);
	            }
	        }
        }
                
        if (channels != null && !channels.isEmpty()) {
            List<Channel> enqueue = new ArrayList<Channel>();
            List<Channel> parseAllow = new ArrayList<Channel>();
            for (Channel ch : channels) {
                // Presence is read straight from the database on the calling thread, so writes
                // still waiting in ChannelDbManager's queue are not seen.
                if (!channelDb.isChannelPresent(ch.channelId)) {
                    if (isCustomChannel) {
                        // Custom mode keeps only channels whose category tokens include 5 and
                        // whose num is at least 1000; default mode keeps only channels without
                        // token 5. Example: num 1005 in category 5 is custom, num 12 in category 1
                        // is default, and num 12 in category 5 is dropped in both modes.
                        if (ch.categories.contains("5")
                                && ch.num >= 1000) {
                            enqueue.add(ch);
                        } 
                    } else {
                        if (!ch.categories.contains("5")) { 
                            enqueue.add(ch); 
                        }
                    }
                } else {
                    if (isCustomChannel) {
                        if (ch.categories.contains("5")
                                && ch.num >= 1000) {
                            parseAllow.add(ch);
                        } 
                    } else if (!ch.categories.contains("5")) {
                        parseAllow.add(ch);
                    }
                }
            }
            if (!enqueue.isEmpty()) {
                channels.removeAll(enqueue);
                // Channels unknown locally go to cloudApi.putChannels instead of the database; a
                // failure there is only printed.
                if (cloudApi != null) {
                    try {
                        cloudApi.putChannels(type, enqueue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Queued even when parseAllow is empty; the favourite and custom flags select codes 19
            // to 22, all of which the database handler sends to updateChannelUsage.
            channelDb.queueChannelListByFlags(parseAllow, isCustomChannel,
                    "tv_favorite".equals(type));
        }

        // Set whether or not anything was applied, so the same list is not pulled again until
        // start or onCategoryChanged clears the flag.
        if (isCustomChannel) {
            setCustomChannelFlag(type, true); 
        } else {
            setDefaultChannelFlag(type, true); 
        }
    }

    /**
     * JSONArray utils
     *
     * @param data the JSON array to parse
     * @return the list of parsed channel items
     */
    private static List<Channel> parseChannels(JSONArray data, boolean custom) {
        // Prepare the expected result
        List<Channel> response = new ArrayList<Channel>();
        // Check each element of the array
        try {
            // id is required, while used_time, category and num are optional; favourite is set
            // only when custom is true. Any exception, including one from a null data array, stops
            // parsing and returns the channels read so far, possibly none.
            int count = data.length();
            for (int i = 0; i < count; i++) {
                // Get the channel object
                JSONObject item = data.getJSONObject(i);
                // Create the channel instance
                Channel ch = new Channel();
                ch.channelId = item.getString("id");
                if (item.has("used_time")) {
                    ch.usedTime = item.getLong("used_time");
                }
                if (item.has("category")) {
                    // categories holds the split category string, which applyRecoveredChannels
                    // tests for the token "5".
                    ch.categories = StringUtil.split(item.getString("category"));
                }
                if (item.has("num")) {
                    ch.num = item.getInt("num");
                }
                // Set favorite field
                if (custom) {
                    ch.favorite = true;
                }
                // Add the parsed channel data
                response.add(ch);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Utility method that returns the list of JSON objects for {@link Channel}
     * data in the given list.
     *
     * @param src the channel list
     * @return the JSON array
     */
    private static JSONArray channelsToJson(List<? extends Channel> src,String type) {
        // Keeps list order; the upload paths call this only for non-empty lists.
        JSONArray response = new JSONArray();
        for (Channel ch : src) {
            response.put(CloudStoreManager.channelToJson(ch, false,type));
        }
        return response;
    }

    /**
     * Utility method that returns the list of JSON objects for {@link ChannelUrl}
     * data in the given list.
     *
     * @param src the urls list
     * @return the JSON array
     */
    private static JSONArray urlsToJson(List<? extends ChannelUrl> src) {
        // Same conversion as channelsToJson, one JSON object per URL, in order.
        JSONArray response = new JSONArray();
        for (ChannelUrl url : src) {
            response.put(CloudStoreManager.channelUrlToJson(url, false));
        }
        return response;
    }

    // Use shared preference to save the data recovery index
    private void setDefaultChannelFlag(String type, boolean isUpdated) {
        try {
            // All flags live in one private preference file. commit writes synchronously,
            // so the next read sees the value.
            context.getSharedPreferences("live_tv_recovery_index_pref", Context.MODE_PRIVATE).edit()
                    .putBoolean("default_channel_" + type, isUpdated)
                    .commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to true when the key is absent or reading fails, so a missing flag means no default
     * pull is pending.
     */
    private boolean getDefaultChannelFlag(String type) {
        boolean result = true;
        try {
            result = context.getSharedPreferences(
                    "live_tv_recovery_index_pref", Context.MODE_PRIVATE).getBoolean(
                            "default_channel_" + type, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Once set, recoverChannels no longer queries URLs; nothing in this class sets the key back to
     * false.
     */
    final void setDecodeSynced() {
        try {
            context.getSharedPreferences("live_tv_recovery_index_pref", Context.MODE_PRIVATE).edit()
                    .putBoolean("tv_decode", true).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to false, so while the key is absent the URL pull stays pending.
     */
    private boolean isDecodeSynced() {
        boolean result = false;
        try {
            result = context.getSharedPreferences("live_tv_recovery_index_pref", Context.MODE_PRIVATE)
                    .getBoolean("tv_decode", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void setCustomChannelFlag(String type, boolean isTrue) {
        try {
            context.getSharedPreferences("live_tv_recovery_index_pref", Context.MODE_PRIVATE).edit()
                    .putBoolean("custom_channel_" + type, isTrue).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to true like the default flag, so a custom pull is pending only after an explicit
     * false.
     */
    private boolean getCustomChannelFlag(String type) {
        boolean result = true;
        try {
            SharedPreferences sp = context.getSharedPreferences(
                    "live_tv_recovery_index_pref", Context.MODE_PRIVATE);
            result = sp.getBoolean("custom_channel_" + type, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

	/**
	 * Called by ChannelDbManager on its database thread, with the request id, when a queued
	 * channel request changes data. Id 0 forces the default pulls through start; id 5 with an
	 * initialised cloud store clears and reruns the custom pulls. These pulls make network calls
	 * on that thread, and the writes they queue run there only after this callback returns.
	 */
	@Override
	public final void onCategoryChanged(ChannelDbManager db, int id) {
		this.channelDb = db;
        LogUtil.info("CloudStore", "recovery channels catgory :" + id);
        if (channelDb != null) {
            if (id == 0) {
                start(db);
            } else {
                try {
                    if (id == 5
                            && LauncherSettings.isCloudStoreInit(context)) {
                        setCustomChannelFlag("tv_favorite", false);
                        setCustomChannelFlag("tv_common_use", false);
                        pullChannelList("tv_favorite");
                        pullChannelList("tv_common_use");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
	}

	/**
	 * Clears both default flags, then pulls both lists at once on the caller's thread; without an
	 * initialised cloud store the flags stay as they were. Exceptions are only printed, and a
	 * failed pull leaves its flag false for recoverChannels to retry.
	 */
	public final void start(ChannelDbManager db) {
        try {
            channelDb = db;
            if (LauncherSettings.isCloudStoreInit(context)) {
                setDefaultChannelFlag("tv_favorite", false);
                setDefaultChannelFlag("tv_common_use", false);
                pullDefaultChannelList("tv_favorite");
                pullDefaultChannelList("tv_common_use");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

}
