package com.alvilin.backend;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.alvilin.common.entity.livetv.Channel;
import com.alvilin.common.entity.livetv.ChannelUrl;
import com.alvilin.common.entity.livevideo.Bookmark;
import com.alvilin.common.entity.livevideo.VideoPlayLog;
import com.alvilin.common.entity.livevideo.VideoPlayerCacheData;
import com.alvilin.launcher.model.Pages;
import com.alvilin.weixin.weixinphoto.data.WeixinMediaData;
import java.util.List;
import java.util.Map;

/**
 * The binder interface of BackendService, written by hand from its callers; transaction codes follow
 * the order of the methods below. Callbacks travel as their binders.
 */
public interface IBackendService extends IInterface {

    public static abstract class Stub extends Binder implements IBackendService {

        private static final String DESCRIPTOR = "com.alvilin.backend.IBackendService";

        private static final class Proxy implements IBackendService {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public final IBinder asBinder() {
                return this.mRemote;
            }

            public final void initBackend() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 1);
            }

            public final void setLauncherRunning(boolean running) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 2, running);
            }

            public final void onLauncherDestroyed() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 3);
            }

            public final void syncState() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 4);
            }

            public final void killBackendProcess() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 5);
            }

            public final boolean isRunning() throws RemoteException {
                return BinderCall.toBoolean(BinderCall.call(mRemote, DESCRIPTOR, 6));
            }

            public final void registerStateCallback(SystemCallback callback) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 7, callback);
            }

            public final void unregisterStateCallback(SystemCallback callback) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 8, callback);
            }

            public final void registerMetroCallback(MetroCallback callback, Pages pages) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 9, callback, pages);
            }

            public final void unregisterMetroCallback(MetroCallback callback) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 10, callback);
            }

            public final void registerMetroCallback(MetroCallback callback, String section) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 11, callback, section);
            }

            public final void unregisterMetroCallback(MetroCallback callback, String section) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 12, callback, section);
            }

            public final void setForceRefreshAllPages(boolean force) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 13, force);
            }

            public final void notifyBitmapsLoaded(String section) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 14, section);
            }

            public final void registerListCallback(ServerCallback callback) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 15, callback);
            }

            public final void unregisterListCallback(ServerCallback callback) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 16, callback);
            }

            public final void updateServerList(String listName, boolean reset) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 17, listName, reset);
            }

            public final void updateServerListItem(String listName, boolean reset, String url) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 18, listName, reset, url);
            }

            public final void registerNotificationCallback(NotificationCallback callback) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 19, callback);
            }

            public final void unregisterNotificationCallback(NotificationCallback callback) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 20, callback);
            }

            public final void sendNotification(String action, Bundle extras) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 21, action, extras);
            }

            public final void cancelNotifications(List<String> actions) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 22, actions);
            }

            public final void registerProcessExitCallback(ProcessExitCallback callback) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 23, callback);
            }

            public final void unregisterProcessExitCallback(ProcessExitCallback callback) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 24, callback);
            }

            public final void registerStatusCallback(WeixinPushCallback callback) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 25, callback);
            }

            public final void unregisterStatusCallback(WeixinPushCallback callback) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 26, callback);
            }

            public final void registerEventCallback(TvChannelCallback callback) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 27, callback);
            }

            public final void unregisterEventCallback(TvChannelCallback callback) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 28, callback);
            }

            public final void addChannelUrl(ChannelUrl url) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 29, url);
            }

            public final ChannelUrl getChannelUrl(String id) throws RemoteException {
                return (ChannelUrl) BinderCall.call(mRemote, DESCRIPTOR, 30, id);
            }

            public final void saveChannel(Channel channel) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 31, channel);
            }

            public final void loadChannels() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 32);
            }

            public final void syncRemoteChannels(int type) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 33, type);
            }

            public final void stopPlayback() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 34);
            }

            public final void notifySettingChanged(String key) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 35, key);
            }

            public final void registerLogcatCallback(CatchLogcatCallback callback) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 36, callback);
            }

            public final void unregisterLogcatCallback(CatchLogcatCallback callback) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 37, callback);
            }

            public final void startLogcat() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 38);
            }

            public final void stopLogcat() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 39);
            }

            public final void postSessionEvent(Map event) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 40, event);
            }

            public final void updateSettings(Map settings) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 41, settings);
            }

            public final void resetSslToken() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 42);
            }

            public final long getTimestamp() throws RemoteException {
                return (Long) BinderCall.call(mRemote, DESCRIPTOR, 43);
            }

            public final Bookmark getBookmark(String id) throws RemoteException {
                return (Bookmark) BinderCall.call(mRemote, DESCRIPTOR, 44, id);
            }

            public final List<Bookmark> getBookmarks() throws RemoteException {
                return (List<Bookmark>) BinderCall.call(mRemote, DESCRIPTOR, 45);
            }

            public final void updateBookmark(Bookmark bookmark) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 46, bookmark);
            }

            public final void deleteRecord(String id) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 47, id);
            }

            public final void deleteFavoriteRecord(String id) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 48, id);
            }

            public final void removeNewFlag(String id) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 49, id);
            }

            public final void removeRecommendFlag(String id) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 50, id);
            }

            public final void refreshData() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 51);
            }

            public final void updateVideoDecoder(int decoder) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 52, decoder);
            }

            public final void addBookmarkTo(String item, String operate, Bookmark bookmark, boolean hasProgress) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 53, item, operate, bookmark, hasProgress);
            }

            public final void addBookmarkTo(String item, String operate, String programId, boolean hasProgress) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 54, item, operate, programId, hasProgress);
            }

            public final void deleteCloudData(String item) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 55, item);
            }

            public final void uploadData() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 56);
            }

            public final void uploadBookmark(int type, Bookmark bookmark) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 57, type, bookmark);
            }

            public final void finishPlayer(boolean exit) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 58, exit);
            }

            public final void deleteMedia(WeixinMediaData media) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 59, media);
            }

            public final int getHistoryCount() throws RemoteException {
                return BinderCall.toInt(BinderCall.call(mRemote, DESCRIPTOR, 60));
            }

            public final int getFavouriteCount() throws RemoteException {
                return BinderCall.toInt(BinderCall.call(mRemote, DESCRIPTOR, 61));
            }

            public final int getChaseDramaCount() throws RemoteException {
                return BinderCall.toInt(BinderCall.call(mRemote, DESCRIPTOR, 62));
            }

            public final int getTvFavouriteCount() throws RemoteException {
                return BinderCall.toInt(BinderCall.call(mRemote, DESCRIPTOR, 63));
            }

            public final int getTvCommonCount() throws RemoteException {
                return BinderCall.toInt(BinderCall.call(mRemote, DESCRIPTOR, 64));
            }

            public final int getWeixinPicCount() throws RemoteException {
                return BinderCall.toInt(BinderCall.call(mRemote, DESCRIPTOR, 65));
            }

            public final void clearPlayHistory() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 66);
            }

            public final void clearFavourites() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 67);
            }

            public final void clearChaseDrama() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 68);
            }

            public final void clearTvFavourites() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 69);
            }

            public final void clearTvCommon() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 70);
            }

            public final void clearWeixinPics() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 71);
            }

            public final void logPlay(VideoPlayLog log) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 72, log);
            }

            public final void setCurrentPlayingId(String id) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 73, id);
            }

            public final void loadProgramInfo(String id, int episodeIndex) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 74, id, episodeIndex);
            }

            public final void setPaused(boolean paused) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 75, paused);
            }

            public final void pauseDownloadCache() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 76);
            }

            public final VideoPlayerCacheData getCacheData(String id, int index) throws RemoteException {
                return (VideoPlayerCacheData) BinderCall.call(mRemote, DESCRIPTOR, 77, id, index);
            }

            public final void addCacheData(VideoPlayerCacheData data) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 78, data);
            }

            public final void updateCacheData(VideoPlayerCacheData data) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 79, data);
            }

            public final void removeCacheData(VideoPlayerCacheData data) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 80, data);
            }

            public final boolean hasCacheData(VideoPlayerCacheData data) throws RemoteException {
                return BinderCall.toBoolean(BinderCall.call(mRemote, DESCRIPTOR, 81, data));
            }

            public final void clearVideoCaching() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 82);
            }

            public final boolean registerPushCallback(String key, PushMessageCallback callback) throws RemoteException {
                return BinderCall.toBoolean(BinderCall.call(mRemote, DESCRIPTOR, 83, key, callback));
            }

            public final boolean unregisterPushCallback(String key) throws RemoteException {
                return BinderCall.toBoolean(BinderCall.call(mRemote, DESCRIPTOR, 84, key));
            }

            public final void saveCloudChannel(String item, String operate, Channel channel) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 85, item, operate, channel);
            }

            public final void saveCloudChannelUrl(String item, String operate, ChannelUrl url) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 86, item, operate, url);
            }

            public final void saveCloudChannels(String item, List<Channel> channels) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 87, item, channels);
            }

            public final void syncCloudData() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 88);
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBackendService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            // In the same process the local object is used as it is; otherwise calls go through a Proxy.
            return local instanceof IBackendService ? (IBackendService) local : new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < FIRST_CALL_TRANSACTION || code > 88) {
                return super.onTransact(code, data, reply, flags);
            }
            Object[] a = BinderCall.args(data, DESCRIPTOR);
            Object result = null;
            switch (code) {
                case 1:
                    initBackend();
                    break;
                case 2:
                    setLauncherRunning(BinderCall.toBoolean(a[0]));
                    break;
                case 3:
                    onLauncherDestroyed();
                    break;
                case 4:
                    syncState();
                    break;
                case 5:
                    killBackendProcess();
                    break;
                case 6:
                    result = isRunning();
                    break;
                case 7:
                    registerStateCallback(SystemCallback.Stub.asInterface((IBinder) a[0]));
                    break;
                case 8:
                    unregisterStateCallback(SystemCallback.Stub.asInterface((IBinder) a[0]));
                    break;
                case 9:
                    registerMetroCallback(MetroCallback.Stub.asInterface((IBinder) a[0]), (Pages) a[1]);
                    break;
                case 10:
                    unregisterMetroCallback(MetroCallback.Stub.asInterface((IBinder) a[0]));
                    break;
                case 11:
                    registerMetroCallback(MetroCallback.Stub.asInterface((IBinder) a[0]), (String) a[1]);
                    break;
                case 12:
                    unregisterMetroCallback(MetroCallback.Stub.asInterface((IBinder) a[0]), (String) a[1]);
                    break;
                case 13:
                    setForceRefreshAllPages(BinderCall.toBoolean(a[0]));
                    break;
                case 14:
                    notifyBitmapsLoaded((String) a[0]);
                    break;
                case 15:
                    registerListCallback(ServerCallback.Stub.asInterface((IBinder) a[0]));
                    break;
                case 16:
                    unregisterListCallback(ServerCallback.Stub.asInterface((IBinder) a[0]));
                    break;
                case 17:
                    updateServerList((String) a[0], BinderCall.toBoolean(a[1]));
                    break;
                case 18:
                    updateServerListItem((String) a[0], BinderCall.toBoolean(a[1]), (String) a[2]);
                    break;
                case 19:
                    registerNotificationCallback(NotificationCallback.Stub.asInterface((IBinder) a[0]));
                    break;
                case 20:
                    unregisterNotificationCallback(NotificationCallback.Stub.asInterface((IBinder) a[0]));
                    break;
                case 21:
                    sendNotification((String) a[0], (Bundle) a[1]);
                    break;
                case 22:
                    cancelNotifications((List<String>) a[0]);
                    break;
                case 23:
                    registerProcessExitCallback(ProcessExitCallback.Stub.asInterface((IBinder) a[0]));
                    break;
                case 24:
                    unregisterProcessExitCallback(ProcessExitCallback.Stub.asInterface((IBinder) a[0]));
                    break;
                case 25:
                    registerStatusCallback(WeixinPushCallback.Stub.asInterface((IBinder) a[0]));
                    break;
                case 26:
                    unregisterStatusCallback(WeixinPushCallback.Stub.asInterface((IBinder) a[0]));
                    break;
                case 27:
                    registerEventCallback(TvChannelCallback.Stub.asInterface((IBinder) a[0]));
                    break;
                case 28:
                    unregisterEventCallback(TvChannelCallback.Stub.asInterface((IBinder) a[0]));
                    break;
                case 29:
                    addChannelUrl((ChannelUrl) a[0]);
                    break;
                case 30:
                    result = getChannelUrl((String) a[0]);
                    break;
                case 31:
                    saveChannel((Channel) a[0]);
                    break;
                case 32:
                    loadChannels();
                    break;
                case 33:
                    syncRemoteChannels(BinderCall.toInt(a[0]));
                    break;
                case 34:
                    stopPlayback();
                    break;
                case 35:
                    notifySettingChanged((String) a[0]);
                    break;
                case 36:
                    registerLogcatCallback(CatchLogcatCallback.Stub.asInterface((IBinder) a[0]));
                    break;
                case 37:
                    unregisterLogcatCallback(CatchLogcatCallback.Stub.asInterface((IBinder) a[0]));
                    break;
                case 38:
                    startLogcat();
                    break;
                case 39:
                    stopLogcat();
                    break;
                case 40:
                    postSessionEvent((Map) a[0]);
                    break;
                case 41:
                    updateSettings((Map) a[0]);
                    break;
                case 42:
                    resetSslToken();
                    break;
                case 43:
                    result = getTimestamp();
                    break;
                case 44:
                    result = getBookmark((String) a[0]);
                    break;
                case 45:
                    result = getBookmarks();
                    break;
                case 46:
                    updateBookmark((Bookmark) a[0]);
                    break;
                case 47:
                    deleteRecord((String) a[0]);
                    break;
                case 48:
                    deleteFavoriteRecord((String) a[0]);
                    break;
                case 49:
                    removeNewFlag((String) a[0]);
                    break;
                case 50:
                    removeRecommendFlag((String) a[0]);
                    break;
                case 51:
                    refreshData();
                    break;
                case 52:
                    updateVideoDecoder(BinderCall.toInt(a[0]));
                    break;
                case 53:
                    addBookmarkTo((String) a[0], (String) a[1], (Bookmark) a[2], BinderCall.toBoolean(a[3]));
                    break;
                case 54:
                    addBookmarkTo((String) a[0], (String) a[1], (String) a[2], BinderCall.toBoolean(a[3]));
                    break;
                case 55:
                    deleteCloudData((String) a[0]);
                    break;
                case 56:
                    uploadData();
                    break;
                case 57:
                    uploadBookmark(BinderCall.toInt(a[0]), (Bookmark) a[1]);
                    break;
                case 58:
                    finishPlayer(BinderCall.toBoolean(a[0]));
                    break;
                case 59:
                    deleteMedia((WeixinMediaData) a[0]);
                    break;
                case 60:
                    result = getHistoryCount();
                    break;
                case 61:
                    result = getFavouriteCount();
                    break;
                case 62:
                    result = getChaseDramaCount();
                    break;
                case 63:
                    result = getTvFavouriteCount();
                    break;
                case 64:
                    result = getTvCommonCount();
                    break;
                case 65:
                    result = getWeixinPicCount();
                    break;
                case 66:
                    clearPlayHistory();
                    break;
                case 67:
                    clearFavourites();
                    break;
                case 68:
                    clearChaseDrama();
                    break;
                case 69:
                    clearTvFavourites();
                    break;
                case 70:
                    clearTvCommon();
                    break;
                case 71:
                    clearWeixinPics();
                    break;
                case 72:
                    logPlay((VideoPlayLog) a[0]);
                    break;
                case 73:
                    setCurrentPlayingId((String) a[0]);
                    break;
                case 74:
                    loadProgramInfo((String) a[0], BinderCall.toInt(a[1]));
                    break;
                case 75:
                    setPaused(BinderCall.toBoolean(a[0]));
                    break;
                case 76:
                    pauseDownloadCache();
                    break;
                case 77:
                    result = getCacheData((String) a[0], BinderCall.toInt(a[1]));
                    break;
                case 78:
                    addCacheData((VideoPlayerCacheData) a[0]);
                    break;
                case 79:
                    updateCacheData((VideoPlayerCacheData) a[0]);
                    break;
                case 80:
                    removeCacheData((VideoPlayerCacheData) a[0]);
                    break;
                case 81:
                    result = hasCacheData((VideoPlayerCacheData) a[0]);
                    break;
                case 82:
                    clearVideoCaching();
                    break;
                case 83:
                    result = registerPushCallback((String) a[0], PushMessageCallback.Stub.asInterface((IBinder) a[1]));
                    break;
                case 84:
                    result = unregisterPushCallback((String) a[0]);
                    break;
                case 85:
                    saveCloudChannel((String) a[0], (String) a[1], (Channel) a[2]);
                    break;
                case 86:
                    saveCloudChannelUrl((String) a[0], (String) a[1], (ChannelUrl) a[2]);
                    break;
                case 87:
                    saveCloudChannels((String) a[0], (List<Channel>) a[1]);
                    break;
                case 88:
                    syncCloudData();
                    break;
            }
            BinderCall.reply(reply, result);
            return true;
        }
    }

    void initBackend() throws RemoteException;

    void setLauncherRunning(boolean running) throws RemoteException;

    void onLauncherDestroyed() throws RemoteException;

    void syncState() throws RemoteException;

    void killBackendProcess() throws RemoteException;

    boolean isRunning() throws RemoteException;

    void registerStateCallback(SystemCallback callback) throws RemoteException;

    void unregisterStateCallback(SystemCallback callback) throws RemoteException;

    void registerMetroCallback(MetroCallback callback, Pages pages) throws RemoteException;

    void unregisterMetroCallback(MetroCallback callback) throws RemoteException;

    void registerMetroCallback(MetroCallback callback, String section) throws RemoteException;

    void unregisterMetroCallback(MetroCallback callback, String section) throws RemoteException;

    void setForceRefreshAllPages(boolean force) throws RemoteException;

    void notifyBitmapsLoaded(String section) throws RemoteException;

    void registerListCallback(ServerCallback callback) throws RemoteException;

    void unregisterListCallback(ServerCallback callback) throws RemoteException;

    void updateServerList(String listName, boolean reset) throws RemoteException;

    void updateServerListItem(String listName, boolean reset, String url) throws RemoteException;

    void registerNotificationCallback(NotificationCallback callback) throws RemoteException;

    void unregisterNotificationCallback(NotificationCallback callback) throws RemoteException;

    void sendNotification(String action, Bundle extras) throws RemoteException;

    void cancelNotifications(List<String> actions) throws RemoteException;

    void registerProcessExitCallback(ProcessExitCallback callback) throws RemoteException;

    void unregisterProcessExitCallback(ProcessExitCallback callback) throws RemoteException;

    void registerStatusCallback(WeixinPushCallback callback) throws RemoteException;

    void unregisterStatusCallback(WeixinPushCallback callback) throws RemoteException;

    void registerEventCallback(TvChannelCallback callback) throws RemoteException;

    void unregisterEventCallback(TvChannelCallback callback) throws RemoteException;

    void addChannelUrl(ChannelUrl url) throws RemoteException;

    ChannelUrl getChannelUrl(String id) throws RemoteException;

    void saveChannel(Channel channel) throws RemoteException;

    void loadChannels() throws RemoteException;

    void syncRemoteChannels(int type) throws RemoteException;

    void stopPlayback() throws RemoteException;

    void notifySettingChanged(String key) throws RemoteException;

    void registerLogcatCallback(CatchLogcatCallback callback) throws RemoteException;

    void unregisterLogcatCallback(CatchLogcatCallback callback) throws RemoteException;

    void startLogcat() throws RemoteException;

    void stopLogcat() throws RemoteException;

    void postSessionEvent(Map event) throws RemoteException;

    void updateSettings(Map settings) throws RemoteException;

    void resetSslToken() throws RemoteException;

    long getTimestamp() throws RemoteException;

    Bookmark getBookmark(String id) throws RemoteException;

    List<Bookmark> getBookmarks() throws RemoteException;

    void updateBookmark(Bookmark bookmark) throws RemoteException;

    void deleteRecord(String id) throws RemoteException;

    void deleteFavoriteRecord(String id) throws RemoteException;

    void removeNewFlag(String id) throws RemoteException;

    void removeRecommendFlag(String id) throws RemoteException;

    void refreshData() throws RemoteException;

    void updateVideoDecoder(int decoder) throws RemoteException;

    void addBookmarkTo(String item, String operate, Bookmark bookmark, boolean hasProgress) throws RemoteException;

    void addBookmarkTo(String item, String operate, String programId, boolean hasProgress) throws RemoteException;

    void deleteCloudData(String item) throws RemoteException;

    void uploadData() throws RemoteException;

    void uploadBookmark(int type, Bookmark bookmark) throws RemoteException;

    void finishPlayer(boolean exit) throws RemoteException;

    void deleteMedia(WeixinMediaData media) throws RemoteException;

    int getHistoryCount() throws RemoteException;

    int getFavouriteCount() throws RemoteException;

    int getChaseDramaCount() throws RemoteException;

    int getTvFavouriteCount() throws RemoteException;

    int getTvCommonCount() throws RemoteException;

    int getWeixinPicCount() throws RemoteException;

    void clearPlayHistory() throws RemoteException;

    void clearFavourites() throws RemoteException;

    void clearChaseDrama() throws RemoteException;

    void clearTvFavourites() throws RemoteException;

    void clearTvCommon() throws RemoteException;

    void clearWeixinPics() throws RemoteException;

    void logPlay(VideoPlayLog log) throws RemoteException;

    void setCurrentPlayingId(String id) throws RemoteException;

    void loadProgramInfo(String id, int episodeIndex) throws RemoteException;

    void setPaused(boolean paused) throws RemoteException;

    void pauseDownloadCache() throws RemoteException;

    VideoPlayerCacheData getCacheData(String id, int index) throws RemoteException;

    void addCacheData(VideoPlayerCacheData data) throws RemoteException;

    void updateCacheData(VideoPlayerCacheData data) throws RemoteException;

    void removeCacheData(VideoPlayerCacheData data) throws RemoteException;

    boolean hasCacheData(VideoPlayerCacheData data) throws RemoteException;

    void clearVideoCaching() throws RemoteException;

    boolean registerPushCallback(String key, PushMessageCallback callback) throws RemoteException;

    boolean unregisterPushCallback(String key) throws RemoteException;

    void saveCloudChannel(String item, String operate, Channel channel) throws RemoteException;

    void saveCloudChannelUrl(String item, String operate, ChannelUrl url) throws RemoteException;

    void saveCloudChannels(String item, List<Channel> channels) throws RemoteException;

    void syncCloudData() throws RemoteException;
}
