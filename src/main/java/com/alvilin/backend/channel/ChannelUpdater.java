/*
 * Keeps the local TV channel and category database in step with the server. requestCategoryList
 * and requestChannelList start HTTP fetches whose results arrive in requestCallback. That callback
 * compares each result with what ChannelDbManager holds and queues clears, inserts, updates or URL
 * deletions on it. When the store finishes, it calls back onChannelListResult or
 * onChannelRequestDone, which record the new sequence value and notify listeners. Listener
 * notifications, the custom channel import and the region lookup all run as messages on one shared
 * handler thread, and posting a message first drops any unhandled message of the same kind.
 */
package com.alvilin.backend.channel;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.alvilin.api.ChannelApi;
import com.alvilin.a.http.HttpRequest2;
import com.alvilin.a.http.HttpResponse2;
import com.alvilin.a.http.ResultCallback;
import com.alvilin.backend.BackendService;
import com.alvilin.common.api.AccountApi;
import com.alvilin.common.api.HttpBaseApi;
import com.alvilin.common.config.HttpSettings;
import com.alvilin.common.entity.livetv.Channel;
import com.alvilin.common.entity.livetv.ChannelCache;
import com.alvilin.common.entity.livetv.ChannelCategory;
import com.alvilin.common.entity.livetv.ChannelRequest;
import com.alvilin.common.entity.livetv.ChannelUrl;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.launcher.util.LauncherSettings;
import com.alvilin.region.RegionCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements both store callbacks so that every request queued with callback set to this instance
 * reports back through onChannelListResult or onChannelRequestDone.
 */
public final class ChannelUpdater implements ChannelDbManager.ChannelListCallback,
        ChannelDbManager.ChannelRequestCallback {

    private static final String TAG = "TvChannelUpdator";

    /**
     * Distinct what values for the handler; postMessage uses them to replace a pending message of
     * the same kind.
     */
    private static final int MESSAGE_SYNC_CHANNELS = 2;
    private static final int MESSAGE_QUERY_REGION = 3;
    private static final int MESSAGE_LOAD_CATEGORIES = 4;
    private static final int MESSAGE_CHANNELS_LOADED = 5;
    private static final int MESSAGE_CHANNELS_CHANGED = 6;

    /**
     * Matched against the taskName that requestCallback receives, to tell a channel list response
     * from a category response.
     */
    private static final int HTTP_REQUEST_CHANNEL = 1;
    private static final int HTTP_REQUEST_CATEGORY = 2;

    /**
     * Started once when the class loads and shared by every instance, so all handler work from all
     * updaters runs one message at a time on this thread.
     */
    private static HandlerThread updateThread;

    static {
        updateThread = new HandlerThread("TvChannelUpdateThread");
        updateThread.start();
    }

    /**
     * Used as the Context for system settings, cache files, the region cache and account checks.
     */
    private BackendService service;
    /**
     * Singleton store from ChannelDbManager.getInstance; every database change here is queued on
     * it, not written directly.
     */
    private ChannelDbManager store;
    private ChannelLoadListener loadListener;
    private CategoryLoadListener categoryListener;
    private OnlineChannelListener onlineListener;
    /**
     * Bound to updateThread's looper, so listener callbacks, the custom file import and the region
     * network fetch all run on that background thread.
     */
    private Handler handler = new Handler(updateThread.getLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_SYNC_CHANNELS:
                // Wraps the custom channels as category id -1 so onChannelRequestDone reports it
                // as an imported list. The import result is queued as an update when custom
                // channels already exist, otherwise as a plain request.
                List<Channel> oldChannels = store.loadCustomChannels();
                ChannelRequest category = new ChannelRequest(-1, null,
                        oldChannels, null);
                // The import may return null or a list without channels; in that case nothing is
                // queued and no listener hears of it.
                category = ChannelApi.importCustomChannelFiles(category);
                if (category != null && category.channels != null && category.channels.size() > 0) {
                    category.callback = ChannelUpdater.this;
                    if (oldChannels.size() > 0) { //local channels exist
                        store.queueChannelUpdate(category);
                    } else {
                        store.queueChannelRequest(category);
                    }
                }
                break;
            case MESSAGE_LOAD_CATEGORIES:
                if (categoryListener != null) {
                    Log.v(TAG, "notify load channel category");
                    categoryListener.onCategoryLoaded(msg.arg1);
                }
                break;
            case MESSAGE_CHANNELS_LOADED:
                if (loadListener != null) {
                    Log.v(TAG, "notify load all channels");
                    loadListener.onChannelsLoaded();
                }
                break;
            case MESSAGE_QUERY_REGION:
                // Read before the fetch so that a region already set locally is not replaced by
                // the looked-up province.
                String origRegion = LauncherSettings.getLocalRegion(service);
                String regionJson = null;
                try {
                    // The network fetch runs here on updateThread. A malformed body makes the
                    // JSONObject constructor throw, and the catch below leaves the settings and
                    // cache file unchanged.
                    regionJson = HttpBaseApi.fetchWithEtag(HttpSettings.queryRegionUrl);
                    Log.v("ConfigApi", "queryRegion get str: " + regionJson);
                    JSONObject region = new JSONObject(regionJson);
                    if (StringUtil.isBlank(origRegion)) { //local region not exist
                        String locRegion = region.optString("province");
                        if (!StringUtil.isBlank(locRegion)) {
                            SystemUtil.putSystemSetting(service,
                                    "doule_local_region", locRegion);
                        }
                    }
                    // City and ISP are overwritten on every lookup when present. optString returns
                    // an empty string for a missing key, and a blank value leaves the setting as
                    // it was.
                    String locCity = region.optString("city");
                    if (!StringUtil.isBlank(locCity)) {
                        SystemUtil.putSystemSetting(service,
                                "doule_local_city", locCity);
                    }
                    String locIsp = region.optString("isp");
                    if (!StringUtil.isBlank(locIsp)) {
                        SystemUtil.putSystemSetting(service,
                                "doule_local_isp", locIsp);
                    }
                    // The plain names have already gone to system settings. From here the JSON
                    // fields are replaced by the values from getEncodeNum, so the cached region
                    // file holds those values and not the names.
                    RegionCache regionCache = RegionCache.getInstance(service);
                    region.put("country", regionCache.getEncodeNum(region.optString("country")));
                    region.put("province", regionCache.getEncodeNum(region.optString("province")));
                    region.put("city", regionCache.getEncodeNum(locCity));
                    region.put("district", regionCache.getEncodeNum(region.optString("district")));
                    region.put("isp", regionCache.getEncodeNum(locIsp));
                    if (!StringUtil.isBlank(region.toString())) {
                        FileUtil.writeCacheFile(service, "region",
                                region.toString(), 1);
                    }
                } catch (Exception e) {
                    // Any failure in the lookup is only printed; there is no retry and no listener
                    // message.
                    e.printStackTrace();
                }
                break;
            case MESSAGE_CHANNELS_CHANGED:
                if (onlineListener != null) {
                    Log.v("TvChannelUpdator", "notify update online custom channels: " + msg.arg1);
                    onlineListener.onOnlineChannelsChanged(msg.arg1);
                }
                break;
            }
        }
    };
    /**
     * Requests that ChannelApi accepted. Each one leaves the list when its response arrives;
     * cancelRequests cancels whatever is still here.
     */
    private List<HttpRequest2> pendingRequests = new ArrayList<HttpRequest2>();
    private ResultCallback requestCallback = new ResultCallback() {

        @Override
        public final void onResult(final HttpRequest2 request, final int taskName,
                final HttpResponse2 response) {
            // A null response means the request has not finished, so it is ignored and stays
            // pending. Here taskName tells category responses from channel responses.
            if (response != null) { //request done
                try {
                    // Removal comes first, so a finished request is no longer cancelled by
                    // cancelRequests even if handling below throws.
                    pendingRequests.remove(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                response.getCode();
                Object data = response.getData();
                switch (taskName) {
                case HTTP_REQUEST_CATEGORY:
                    if (request.getAttachment() != null) {
                        // The attachment is the category type; only type 1 takes its etag from the
                        // referer value, and every other type uses the response ETag.
                        int requestType = (Integer) request.getAttachment();
                        boolean categoryEmpty = store.isCategoryEmpty(requestType);
                        String etag = (requestType == 1) ? request.getReferer()
                                : request.getEtag();
                        ChannelCache cache = ChannelApi.buildCategoryResult(service, (String) data,
                                etag, requestType, categoryEmpty);
                        if (cache != null && cache.categories != null && cache.categories.size() > 0) {
                            // A first category with id -1 is the server's marker that no
                            // categories remain. The marker case clears that type in the store,
                            // and for type 1 it also rechecks account binding and tells the
                            // category listener with type 0.
                            if (cache.categories.get(0).category == -1) {
                                // all custom categories are deleted on server side
                                store.queueCategoriesClear(requestType);
                                if (requestType == 1) {
                                    Log.v(TAG, "all custom categories deleted on server side");
                                    AccountApi.checkBindStatus(service);
                                    postMessage(MESSAGE_LOAD_CATEGORIES, 0);
                                }
                            } else {
                                List<ChannelCategory> temp = cache.categories; //new list
                                List<ChannelCategory> origin = store.getCategories(requestType); //old list
                                // The stored list carries one extra leading entry, so it matches
                                // only when it is exactly one longer. For example, stored [extra,
                                // A, B, C] against remote [A, B, C] gives len1 = len2 = 3. The
                                // extra entry is dropped and A, B and C are compared by id,
                                // ordinal, title and model.
                                int len1 = origin.size() - 1;
                                int len2 = temp.size();
                                if (len2 > 0 && len1 == len2) { // local list has one extra leading category
                                    origin.remove(0);
                                    int n = 0;
                                    for (; n < len1; ++n) {
                                        ChannelCategory c1 = origin.get(n);
                                        ChannelCategory c2 = temp.get(n);
                                        boolean equal = c1.category == c2.category && c1.ordinal == c2.ordinal
                                                && StringUtil.isEqual(c1.title, c2.title)
                                                && StringUtil.isEqual(c1.model, c2.model);
                                        if (!equal) {
                                            break;
                                        }
                                    }
                                    // The loop ran to the end without a mismatch, so nothing is
                                    // queued and onChannelListResult is not called for this
                                    // response. A size mismatch skips the comparison and always
                                    // queues the new list.
                                    if (n >= len1) {
                                        Log.v(TAG, "channel category not changed");
                                        return;
                                    }
                                }
                                // The callback makes the store report completion through
                                // onChannelListResult, which saves the sequence and notifies the
                                // category and load listeners.
                                cache.callback = ChannelUpdater.this;
                                store.queueChannelListRequest(cache);
                            }
                        }
                    }
                    break;
                case HTTP_REQUEST_CHANNEL:
                    if (request.getAttachment() != null) {
                        int requestType = (Integer) request.getAttachment();
                        // When no body came back, the referer value is used instead of the ETag.
                        String etag = (data == null) ? request.getReferer() : request.getEtag();
                        ChannelRequest category = null;
                        // Type 5 is the custom channel list; every other type is parsed as the
                        // default list.
                        if (requestType == 5) {
                            category = ChannelApi.buildCustomChannelList(service, (String) data,
                                    etag);
                        } else {
                            category = ChannelApi.buildDefaultChannelList(service, (String) data,
                                    etag);
                        }
                        try {
                            // The last stored sequence for this list type; the request's name is
                            // compared with it to tell unchanged from failed.
                            String lastSet = (requestType == 5)
                                    ? SystemUtil.getSystemSetting(service,
                                            "doule_custom_channel_sequence")
                                    : SystemUtil.getSystemSetting(service,
                                            "doule_default_channel_sequence");
                            // Cases: with channels, or with a null name, the list is processed.
                            // With no channels and a name equal to the stored sequence, it is
                            // logged as not changed. With no channels and a different name, or a
                            // null request, it counts as failed; for example name "13" against
                            // stored "12" with an empty list goes to the failure branch.
                            if (category != null && (category.channels.size() > 0
                                    || category.name == null || category.name.equals(lastSet))) {
                                if (category.channels.size() > 0 || category.name == null
                                        || !category.name.equals(lastSet)) {
                                    Log.v(TAG, "load remote channel list from network success");
                                    category.callback = ChannelUpdater.this;
                                    List<Channel> remote = category.channels;
                                    if (requestType == 5) {
                                        // When the store has no custom channels, the stored custom
                                        // sequence is reset to an empty string before the markers
                                        // are checked.
                                        boolean hasCustomChannels = store.hasCustomChannels();
                                        if (!hasCustomChannels) {
                                            SystemUtil.putSystemSetting(service,
                                                    "doule_custom_channel_sequence",
                                                    "");
                                        }
                                        // Only the first channel is inspected for server markers
                                        // in its num. -1 means all custom channels were
                                        // deleted, -101 means the fetch failed and -100 means
                                        // unchanged. -100 and -101 are passed on to the online
                                        // listener. An empty list carries no marker.
                                        int marker = remote.isEmpty() ? 0 : remote.get(0).num;
                                        if (marker == -1) {
                                            Log.v(TAG, "all custom channels deleted on server side");
                                            store.queueReset(category);
                                            store.queueCustomUrlDelete();
                                            AccountApi.checkBindStatus(service);
                                            return;
                                        }
                                        if (marker == -101) {
                                            Log.v(TAG, "get online custom channel failed");
                                            postMessage(MESSAGE_CHANNELS_CHANGED,
                                                    -101);
                                            return;
                                        }
                                        if (marker == -100) {
                                            Log.v(TAG, "online custom channel not changed");
                                            postMessage(MESSAGE_CHANNELS_CHANGED,
                                                    -100);
                                            return;
                                        }
                                    }
                                    Log.v(TAG, "merge with local channels");
                                    // Type 0 merges with the channels below 1000 and type 5
                                    // with the custom channels. Any other type gets an empty list
                                    // and is queued as received.
                                    List<Channel> local = (requestType == 0) ? store
                                            .loadChannelsBelow1000()
                                            : ((requestType == 5) ? store
                                                    .loadCustomChannels() : new ArrayList<Channel>());
                                    int localSize = local.size();
                                    int remoteSize = remote.size();
                                    boolean channelTableEmpty = store.isChannelTableEmpty();
                                    // A request is queued whole when the channel table is empty or
                                    // this type has no local channels. This includes any type
                                    // other than 0 and 5, since those get an empty local list.
                                    if (channelTableEmpty || localSize <= 0) {
                                        // nothing to merge, queue remote channels as they are
                                        store.queueChannelRequest(category);
                                    } else { //merge remote and local channel data
                                        if (localSize > 0) {
                                            //first step collect new or changed remote channels
                                            List<Channel> results = new ArrayList<Channel>();
                                            // matchAndRemoveChannel returns true for new or
                                            // changed channels and takes each matched channel out
                                            // of local. Whatever stays in local afterwards exists
                                            // only on this device.
                                            for (int i = 0; i < remoteSize; i++) {
                                                if (matchAndRemoveChannel(local, remote.get(i))) {
                                                    results.add(remote.get(i));
                                                }
                                            }
                                            //second step check local channel deleted on remote side
                                            int localLeft = local.size();
                                            if (localLeft > 0) {
                                                // Local channels that the server no longer lists are
                                                // kept in the update, flagged as disabled, so the
                                                // store can mark them deleted instead of silently
                                                // keeping them.
                                                for (int i = 0; i < localLeft; i++) {
                                                    LogUtil.launchVerbose(TAG, "local channel: "
                                                            + local.get(i).name + " is deleted");
                                                    local.get(i).enabled = false;
                                                }
                                                //third step add the disabled local channels to the update list
                                                results.addAll(local);
                                            }
                                            //final step queue & save url changes
                                            int resSize = results.size();
                                            // Worked case: local [A, B, C] and remote [A
                                            // unchanged, B renamed, D new] give results [B, D, C]
                                            // with C disabled. C's URLs are then queued for
                                            // deletion.
                                            if (resSize > 0) {
                                                for (int k = 0; k < resSize; k++) {
                                                    Channel chan = results.get(k);
                                                    if (!chan.enabled) {//delete
                                                        List<ChannelUrl> urls = store
                                                                .findUrlsForChannel(chan);
                                                        store.queueUrlListDelete(urls);
                                                    }
                                                }
                                                // The request now carries only the changed, new and
                                                // disabled channels, not the full remote list.
                                                category.channels = results;
                                                store.queueChannelUpdate(category);
                                                Log.v(TAG, "find " + results.size()
                                                        + " remote channels updated");
                                            } else {
                                                // For custom channels an empty diff is reported to
                                                // the online listener as -100, the same code the
                                                // server's unchanged marker produces.
                                                if (requestType == 5) {
                                                    postMessage(MESSAGE_CHANNELS_CHANGED,
                                                            -100);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    Log.w(TAG, "remote channel not changed!");
                                }
                            } else {
                                // Only custom channel failures reach the online listener, as -101;
                                // a failed default list is only logged.
                                Log.w(TAG, "get remote channel list failed!");
                                if (requestType == 5) {
                                    postMessage(MESSAGE_CHANNELS_CHANGED,
                                            -101);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // An exception anywhere in parsing or merging is reported like a
                            // failed fetch for type 5.
                            if (requestType == 5) {
                                postMessage(MESSAGE_CHANNELS_CHANGED,
                                        -101);
                            }
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Listeners start out null; until they are set, handler messages for them are consumed without
     * effect.
     */
    public ChannelUpdater(BackendService service) {
        this.service = service;
        store = ChannelDbManager.getInstance(this.service);
    }

    public final void setLoadListener(ChannelLoadListener listener) {
        this.loadListener = listener;
    }

    public final void setOnlineListener(OnlineChannelListener listener) {
        this.onlineListener = listener;
    }

    public final void setCategoryListener(CategoryLoadListener listener) {
        this.categoryListener = listener;
    }

    /**
     * Custom categories (categoryType 1) keep the sequence in a system setting. Default ones store
     * it as the cache file's modified time.
     */
    @Override
    public final void onChannelListResult(ChannelCache cache) {
        if (cache != null) {
            Log.v(TAG, "channel category insert, sequence: " + cache.sequence);
            if (cache.categoryType == 1) {
                SystemUtil.putSystemSetting(service,
                        "doule_custom_category_sequence", cache.sequence);
            } else {
                FileUtil.setFileModifiedTime(cache.file, cache.sequence);
            }
            // Both notifications carry the category type; the channel load listener takes no
            // argument and does not see it.
            postMessage(MESSAGE_LOAD_CATEGORIES, cache.categoryType);
            postMessage(MESSAGE_CHANNELS_LOADED, cache.categoryType);
        }
    }

    @Override
    public final void onChannelRequestDone(ChannelRequest category) {
        if (category != null) {
            Log.v(TAG, "channel updated, sequence: " + category.name);
            // Id 5 is the custom channel list. Its sequence is saved first, and a non-empty list
            // is reported as a change count unless its first num is -1, the server's deletion
            // marker.
            if (category.id == 5) {
                SystemUtil.putSystemSetting(service,
                        "doule_custom_channel_sequence", category.name);
                if (category.channels != null && category.channels.size() > 0
                        && category.channels.get(0).num != -1) {
                    postMessage(MESSAGE_CHANNELS_CHANGED, category.channels.size());
                }
            } else if (category.id == -1) {
                // Id -1 is the list built by the custom file import in the MESSAGE_SYNC_CHANNELS
                // case. Its size is reported even when it is zero.
                if (category.channels != null) {
                    postMessage(MESSAGE_CHANNELS_CHANGED, category.channels.size());
                }
            } else if (category.id == 0) {
                SystemUtil.putSystemSetting(service,
                        "doule_default_channel_sequence", category.name);
            }
            // Every completed request, whatever its id, also triggers the general channel load
            // notification.
            postMessage(MESSAGE_CHANNELS_LOADED, category.id);
        }
    }

    /**
     * Id 1 fetches custom categories and any other id fetches default ones. The response is
     * handled in requestCallback under the category task.
     */
    public final void requestCategoryList(int id) {
        HttpRequest2 request = new HttpRequest2();
        boolean result;
        if (id == 1) {
            result = ChannelApi.requestCustomCategories(service, request, requestCallback);
        } else {
            result = ChannelApi.requestDefaultCategories(service, request, requestCallback);
        }
        // A request that ChannelApi declined is not tracked, so no response or cancellation is
        // expected for it.
        if (result) {
            pendingRequests.add(request);
        }
    }

    /**
     * Id 5 fetches the custom channel list and any other id the default list. The result is merged
     * in requestCallback under the channel task.
     */
    public final void requestChannelList(int id) {
        HttpRequest2 request = new HttpRequest2();
        boolean result;
        if (id == 5) {
            result = ChannelApi.requestCustomChannels(service, request, requestCallback);
        } else {
            result = ChannelApi.requestDefaultChannels(service, request, requestCallback);
        }
        if (result) {
            pendingRequests.add(request);
        }
    }

    /**
     * Runs the custom channel file import on updateThread instead of on the caller's thread.
     */
    public final void syncCustomChannels() {
        postMessage(MESSAGE_SYNC_CHANNELS, 0);
    }

    /**
     * Runs the blocking region fetch on updateThread; a second call made before the first is
     * handled replaces it.
     */
    public final void queryRegion() {
        postMessage(MESSAGE_QUERY_REGION, 0);
    }

    /**
     * Returns true when remoteChan must go into the update list: new and enabled, or matched and
     * changed or disabled. Returns false for null arguments, an unchanged match, or a disabled
     * channel with no local match. Removing the match from local is what lets the caller find
     * locally-only channels afterwards.
     */
    private boolean matchAndRemoveChannel(List<Channel> local, Channel remoteChan) {
        if (local == null || remoteChan == null) {
            return false;
        }
        boolean isChanged = true;
        int localSize = local.size();
        int i = 0;
        for (; i < localSize; i++) {
            Channel localChan = local.get(i);
            // Only the first local entry with the same channelId is handled, because the loop
            // breaks after removing it.
            if (localChan.channelId.equals(remoteChan.channelId)) { //channel found
                List<String> localBackUp = localChan.urls;
                List<String> remoteBackUp = remoteChan.urls;
                if (localBackUp != null && remoteBackUp != null) {
                    int orig = localBackUp.size();
                    for (int m = 0; m < orig; m++) {
                        int last = remoteBackUp.size();
                        String src = localBackUp.get(m);
                        // Empty or null local URLs are skipped. Every other local URL missing from
                        // the remote list is queued for deletion; for example local [u1, u2]
                        // against remote [u2, u3] deletes u1.
                        if (src == null || src.equals("")) {
                            continue;
                        }
                        int n = 0;
                        for (; n < last; n++) {
                            if (src.equals(remoteBackUp.get(n))) {
                                break;
                            }
                        }
                        // backup url no longer present remotely
                        if (n >= last) {
                            store.queueUrlDelete(src);
                        }
                    }
                }
                // A remote channel marked disabled always counts as changed, so its deletion
                // reaches the store and its URLs are dropped by the caller.
                isChanged = (localChan.oid != remoteChan.oid)
                        || (localChan.num != remoteChan.num)
                        || !StringUtil.isEqual(localChan.name, remoteChan.name)
                        || !StringUtil.isEqual(localChan.categories, remoteChan.categories)
                        || !StringUtil.isEqual(localChan.urls, remoteChan.urls)
                        || !StringUtil.isEqual(localChan.province, remoteChan.province)
                        || !remoteChan.enabled;
                local.remove(i);
                break;
            }
        }
        // i reaching localSize means no match was found. A disabled channel that was never stored
        // locally is left out, while a new enabled one keeps isChanged true.
        if (i >= localSize && !remoteChan.enabled) { //never added & deleted
            isChanged = false;
        }
        return isChanged;
    }

    /**
     * Only the latest message of each kind waits in the queue. Two quick MESSAGE_CHANNELS_CHANGED
     * posts with 3 and -100 deliver just -100 if the first was not yet handled. The handler reads
     * the code from msg.arg1.
     */
    private void postMessage(int what, int code) {
        handler.removeMessages(what);
        Message msg = SystemUtil.obtainMessage(what, null, code);
        handler.sendMessage(msg);
    }

    /**
     * Cancels every tracked HTTP request and then drops this updater's pending handler messages;
     * messages of other instances on the shared thread stay queued.
     */
    public final void cancelRequests() {
        try {
            if (!pendingRequests.isEmpty()) {
                for (HttpRequest2 request : pendingRequests) {
                    request.cancel();
                }
            }
            // A null token removes all of this handler's messages and callbacks, including a
            // queued import or region lookup that has not started.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on updateThread after categories load or any channel request completes.
     */
    public interface ChannelLoadListener {
        public void onChannelsLoaded();
    }

    /**
     * Called on updateThread whenever onChannelListResult completes or the server reports that all
     * custom categories were removed.
     */
    public interface CategoryLoadListener {
        /**
         * type is the category type from onChannelListResult, or 0 after a server-side removal
         * of custom categories.
         */
        public void onCategoryLoaded(int type);
    }

    /**
     * code is a channel count from a completed custom list or import, -100 when custom channels
     * are unchanged, or -101 when fetching or processing them failed.
     */
    public interface OnlineChannelListener {
        public void onOnlineChannelsChanged(int code);
    }
}
