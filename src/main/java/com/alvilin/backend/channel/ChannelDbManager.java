package com.alvilin.backend.channel;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.alvilin.common.entity.livetv.Channel;
import com.alvilin.common.entity.livetv.ChannelCache;
import com.alvilin.common.entity.livetv.ChannelCategory;
import com.alvilin.common.entity.livetv.ChannelRequest;
import com.alvilin.common.entity.livetv.ChannelUrl;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.livetv2.ChannelDatabase;

import java.util.List;

/**
 * Wraps ChannelDatabase. Writes are posted as numbered messages to one shared thread and run in
 * posting order. Reads call the database directly on the caller's thread, so a read made right
 * after a queue call may not see that write yet.
 */
public final class ChannelDbManager {
    /** The database object. */
    private ChannelDatabase database;

    /** The handler thread. */
    private static HandlerThread dbThread = new HandlerThread("TvChannelDbThread");

    private CategoryChangeListener categoryListener;

    /** The handler used by public API methods. */
    private Handler handler = new Handler(dbThread.getLooper()) {
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (msg.obj != null) {
                        ChannelCache req = (ChannelCache) msg.obj;
                        boolean updated = database.replaceCategories(req.categoryType, req.categories);
                        // The callback fires only when replaceCategories reports a
                        // change.
                        if (updated) {
                            if (req.callback != null) {
                                req.callback.onChannelListResult(req);
                            }
                        } 
                    }
                    break;
                case 1:
                    database.clearCategories(msg.arg1);
                    break;
                case 2:
                    if (msg.obj != null) {
                        database.insertUrl((ChannelUrl) msg.obj);
                    }
                    break;
                case 3:
                    if (msg.obj != null) {
                        database.deleteUrl((String) msg.obj);
                    }
                    break;
                case 4:
                    if (msg.obj != null) {
                        database.deleteUrls((List<ChannelUrl>) msg.obj);
                    }
                    break;
                case 5:
                    database.deleteAllUrls();
                    break;
                case 6:
                    database.deleteCustomChannelUrls();
                    break;
                case 7:
                    if (msg.obj != null) {
                        database.updateUrlCodec((ChannelUrl) msg.obj);
                    }
                    break;
                case 8:
                    if (msg.obj != null) {
                        List<ChannelUrl> params = (List<ChannelUrl>) msg.obj;
                        database.updateUrls(params);
                    }
                    break;
                case 9:
                    if (msg.obj != null) {
                        ChannelRequest request = (ChannelRequest) msg.obj;
                        if (database.updateChannels(request.channels)) {
                            if (request.callback != null)
                                request.callback.onChannelRequestDone(request);
                            // The listener runs on this database thread, after the request
                            // callback, and only when updateChannels reports a change.
                            if (categoryListener != null) categoryListener.onCategoryChanged(
                                    instance, request.id);
                        }
                    }
                    break;
                case 10:
                    database.deleteInvalidChannels();
                    break;
                case 11:
                    if (msg.obj != null) {
                        database.deleteCustomChannelsBelow1000();
                    }
                    break;
                case 12:
                    if (msg.obj != null) {
                        ChannelRequest req = (ChannelRequest) msg.obj;
                        database.deleteAllCustomChannels();
                        if (req.callback != null)
                            req.callback.onChannelRequestDone(req);
                    }
                    break;
                case 14:
                    database.clearFavorites();
                    break;
                case 15:
                    database.resetUsage();
                    break;
                case 16:
                    if (msg.obj != null) {
                        database.updateChannel((Channel) msg.obj);
                    }
                    break;
                case 17:
                    if (msg.obj != null) {
                        ChannelRequest req = (ChannelRequest) msg.obj;
                        if (database.updateChannels(req.channels)) {
                            if (req.callback != null) {
                                req.callback.onChannelRequestDone(req);
                            }
                        }
                    }
                    break;
                case 18:
                    List<ChannelUrl> urls = (List<ChannelUrl>) msg.obj;
                    if (urls != null && !urls.isEmpty()) {
                        for (ChannelUrl url : urls) {
                            // URLs for which hasUrl is true are skipped, so repeating a restore
                            // with the same list inserts nothing new.
                            if (!database.hasUrl(url.url)) {
                                database.insertUrl(url);
                            }
                        }
                    }
                    break;
                // Codes 19 to 22 differ only in the flags queueChannelListByFlags encodes. The
                // handler treats all four alike and passes them to updateChannelUsage.
                case 19:
                case 20:
                case 21:
                case 22:
                    if (msg.obj != null) {
                        List<Channel> params = (List<Channel>) msg.obj;
                        if (params != null) {
                            database.updateChannelUsage(params);
                        }
                    }
                    break;
                // Code 23 comes from queueChannelListSave and writes favourite state. Cloud
                // recovery uses it to unmark favourites.
                case 23:
                    List<Channel> params = (List<Channel>)msg.obj;
                    database.updateFavorites(params);
                    break;
            }
        }
    };

    /** The reference to singleton instance. */
    private static ChannelDbManager instance;

    static {
        // The thread is started in the static initialiser, before any instance exists, so the
        // handler field initialiser can take its looper.
        dbThread.start();
        instance = null;
    }

    /**
     * Constructor.
     *
     * @param context the context
     */
    private ChannelDbManager(Context context) {
        // Create database (this doesn't do any long-running op)
        database = ChannelDatabase.getInstance(context);
    }

    /**
     * Returns the singleton channel database handler.
     *
     * @param context the context
     * @return the channel database handler
     */
    public static synchronized ChannelDbManager getInstance(Context context) {
        // Lazy singleton under the class lock. It keeps only the application context, so a
        // shorter-lived context passed in is not retained.
        if (instance == null) {
            instance = new ChannelDbManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Set a listener to receive notifications on category change event.
     *
     * @param listener the listener
     */
    public void setCategoryListener(CategoryChangeListener listener) {
        categoryListener = listener;
    }

    /**
     * Queue a channel list request.
     *
     * @param categories the categories to cache
     */
    public void queueChannelListRequest(ChannelCache categories) {
        postMessage(0, categories, 0);
    }

    /**
     * Queue a category operation.
     *
     * @param category the category to operate on
     */
    public void queueCategoriesClear(int category) {
        // The category travels in arg1, and the handler passes it to clearCategories.
        postMessage(1, null, category);
    }

    /**
     * Check the given category in the database.
     *
     * @param category the category
     * @return the result of the database check
     */
    public boolean isCategoryEmpty(int category) {
        return database.isCategoryEmpty(category);
    }

    /**
     * Return the categories for the given category.
     *
     * @param category the category for which to return the categories
     * @return the category list
     */
    public List<ChannelCategory> getCategories(int category) {
        return database.getCategories(category);
    }

    /**
     * Queue a URL save operation to the channel database.
     *
     * @param url the URL to save
     */
    public void queueUrlSave(ChannelUrl url) {
        postMessage(2, url, 0);
    }

    /**
     * Queue a removal of the given URL.
     *
     * @param url the value to be removed
     */
    public void queueUrlDelete(String url) {
        // Code 3 passes this URL to deleteUrl.
        postMessage(3, url, 0);
    }

    /**
     * Queue a URL list operation to the channel database.
     *
     * @param urls the URLs
     */
    public void queueUrlListDelete(List<ChannelUrl> urls) {
        // Code 4 passes the whole list to deleteUrls.
        postMessage(4, urls, 0);
    }

    /**
     * Queue a clear URL data operation for custom channels.
     */
    public void queueCustomUrlDelete() {
        // Code 6 removes only the URLs of custom channels.
        postMessage(6, null, 0);
    }

    /**
     * Queue a delete of every channel URL.
     */
    public void queueUrlDeleteAll() {
        // Code 5 removes every stored URL.
        postMessage(5, null, 0);
    }

    /**
     * Queue a URL update to database.
     *
     * @param url the URL to save
     */
    public void queueUrlUpdate(ChannelUrl url) {
        postMessage(7, url, 0);
    }

    /**
     * Queue a URL list restore operation.
     *
     * @param urls the URLs to restore
     */
    public void queueUrlRestore(List<ChannelUrl> urls) {
        // Code 18 ignores a null or empty list.
        postMessage(18, urls, 0);
    }

    /**
     * Check the URL data in database.
     *
     * @return the result of the database check
     */
    public boolean isUrlTableEmpty() {
        return database.isUrlTableEmpty();
    }

    /**
     * Find URL based on given value in database.
     *
     * @param code the code to search for
     * @return the URL if found, null otherwise
     */
    public ChannelUrl findUrl(String code) {
        return database.getUrl(code);
    }

    /**
     * Load URLs from database.
     *
     * @return the list of URLs from database
     */
    public List<ChannelUrl> loadUrls() {
        return database.getAllUrls();
    }

    /**
     * Find URLs based on given channel object.
     *
     * @param ch the channel to analyze
     * @return the list of matching URLs
     */
    public List<ChannelUrl> findUrlsForChannel(Channel ch) {
        return ChannelDatabase.toChannelUrls(ch);
    }

    /**
     * Queue a channel list request.
     *
     * @param ch the channel request
     */
    public void queueChannelRequest(ChannelRequest ch) {
        // Besides the callback, code 9 notifies the category listener with the request id
        // after a change.
        postMessage(9, ch, 0);
    }

    /**
     * Queue a delete of invalid channels.
     */
    public void queueInvalidChannelDelete() {
        postMessage(10, null, 0);
    }

    /**
     * Queue a channel list reset operation.
     *
     * @param ch the channel request
     */
    public void queueReset(ChannelRequest ch) {
        // Code 12 deletes all custom channels, then calls the callback without checking a result.
        postMessage(12, ch, 0);
    }

    /**
     * Queue clearing the favourites.
     */
    public void queueFavoritesClear() {
        // Code 14 runs clearFavorites.
        postMessage(14, null, 0);
    }

    /**
     * Queue clearing the channels' access and used times.
     */
    public void queueUsageReset() {
        // Code 15 runs resetUsage.
        postMessage(15, null, 0);
    }

    /**
     * Queue a channel save operation.
     *
     * @param ch the channel to save
     */
    public void queueChannelSave(Channel ch) {
        postMessage(16, ch, 0);
    }

    /**
     * Queue a channel save operation for the given category channels.
     *
     * @param req the channel request
     */
    public void queueChannelUpdate(ChannelRequest req) {
        // Code 17 is code 9 without the listener notification.
        postMessage(17, req, 0);
    }

    /**
     * Queue a channel list save operation to database.
     *
     * @param channels the channels to save
     */
    public void queueChannelListSave(List<Channel> channels) {
        postMessage(23, channels, 0);
    }

    /**
     * Queue a channel list save operation to database.
     *
     * @param channels the channels to save
     * @param custom the custom mode
     * @param favorite the favorite mode
     */
    public void queueChannelListByFlags(List<Channel> channels, boolean custom, boolean favorite) {
        // Favourite and custom give 21, favourite only gives 19, custom only gives 22, and neither
        // gives 20.
        if (favorite) {
            if (custom) {
                postMessage(21, channels, 0);
            } else {
                postMessage(19, channels, 0);
            }
        } else {
            if (custom) {
                postMessage(22, channels, 0);
            } else {
                postMessage(20, channels, 0);
            }
        }
    }

    /**
     * Check the channel data in database.
     *
     * @return the result of the database check
     */
    public boolean isChannelTableEmpty() {
        return database.isChannelTableEmpty();
    }

    /**
     * Check if a given channel is present in database.
     *
     * @param id the channel id to search for
     * @return true if the channel was found, false otherwise
     */
    public boolean isChannelPresent(String id) {
        return database.hasChannel(id);
    }

    /**
     * Check for existing custom channels in database.
     *
     * @return true if there is some custom channel data in the database,false
     *         otherwise
     */
    public boolean hasCustomChannels() {
        return database.hasHighNumCustomChannel();
    }

    /**
     * Check for existing non-custom channels in database.
     *
     * @return true if there is some non-custom channel data in the database,
     *         false otherwise
     */
    public boolean hasNonCustomChannels() {
        return database.hasNonCustomChannel();
    }

    /**
     * Find a default channel from database.
     *
     * @return the default channel, null if none
     */
    public Channel getDefaultChannel(boolean recovery) {
        return database.getLastAccessedChannel(recovery);
    }

    /**
     * Find a channel matching the given province.
     *
     * @param province
     * @return the channel matching the given province, or null if none found
     */
    public Channel findChannelByProvince(String province) {
    	return database.getChannelByProvince(province);
    }

    
    /**
     * Find a channel matching the given id.
     *
     * @param id the channel id to search for
     * @return the channel matching the given id, or null if none found
     */
    public Channel findChannel(String id) {
        return database.getChannel(id);
    }

    /**
     * Load the channel list from database.
     *
     * @return the list of channels from database
     */
    public List<Channel> loadChannelsBelow1000() {
        return database.getChannelsBelow1000();
    }
    
    public List<Channel> loadCustomChannels() {
    	return database.getCustomChannels();
    }
    

    /**
     * Count the channels present in database.
     *
     * @return the number of channels
     */
    public int countChannels() {
        return database.countActiveChannels();
    }

    /**
     * Count the custom channels present in database.
     *
     * @return the number of favorite channels
     */
    public int countFavorites() {
        return database.countFavoriteChannels();
    }

    /**
     * Count the non-custom channels present in database
     *
     * @return the number of non-custom channels
     */
    public int countCommonChannels() {
        return database.countRecentChannels();
    }

    /**
     * Load the custom channels from database.
     *
     * @return the list of channels from database
     */
    public List<Channel> loadFavoriteChannels() {
        return database.getFavoriteChannels();
    }
    
    public List<Channel> loadFavoriteChannelsBelow1000() {
    	return database.getFavoriteChannelsBelow1000();
    }
    
    public List<Channel> loadFavoriteCustomChannels() {
    	return database.getFavoriteCustomChannels();
    }

    /**
     * Load the channels with non-custom attribute.
     *
     * @return the list of channels from database
     */
    public List<Channel> loadCommonChannels() {
        return database.getRecentlyUsedChannels();
    }

    /**
     * Utility method to post a message. All data posted through this method
     * will be processed on the DB thread.
     *
     * @param what the message type
     * @param obj the message object
     * @param arg1 an extra integer argument
     */
    private void postMessage(int what, Object obj, int arg1) {
        Message msg = SystemUtil.obtainMessage(what, obj, arg1);
        // Every queue method comes through here, so each write runs on the database thread and
        // never on the caller's.
        handler.sendMessage(msg);
    }

    public static interface ChannelRequestCallback {
        void onChannelRequestDone(ChannelRequest request);
    }

    public static interface ChannelListCallback {
        void onChannelListResult(ChannelCache request);
    }

    public static interface CategoryChangeListener {
        public void onCategoryChanged(ChannelDbManager db, int category);
    }

}
