/*
 * Remembers the last bundle sent for each notification action and replays them to newly registered
 * clients. On one task thread it also runs three reads: TV channel count and latest history once
 * per screen-on, and a repeating VOD read. The VOD read runs only while the screen is on and the
 * network is up, with linear backoff after failures. Screen and network events come from the
 * service's NetworkMonitor, and errors while adding or removing that listener are ignored.
 */
package com.alvilin.backend.cache;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alvilin.backend.BackendService;
import com.alvilin.backend.BaseManager;
import com.alvilin.backend.CallbackList;
import com.alvilin.backend.NotificationCallback;
import com.alvilin.common.notification.NotificationDispatcher;
import com.alvilin.common.util.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NotificationManager2 extends BaseManager
        implements NetworkMonitor.NetworkListener {
    /**
     * Latest bundle per action, kept even for actions no client received; both replay and
     * sendPendingNotifications read it.
     */
    private final Map<String, Bundle> lastNotifications = new HashMap<String, Bundle>();
    private final CallbackList callbacks = new CallbackList();

    private final BackendService service;

    /**
     * Starts false, so no VOD read is scheduled until the monitor reports the network as up.
     */
    private boolean networkOn = false;
    private boolean screenOn = false;
    /**
     * Counts both on and off transitions since the last screen-on; reads stop being scheduled
     * above 5.
     */
    private int networkChangeCount = 0;
    /**
     * Failed VOD reads in a row; at 5 the chain stops.
     */
    private int retryCount = 0;

    private Handler taskHandler;

    static final int READ_TV = 17;
    static final int READ_VOD = 18;
    static final int READ_HISTORY = 19;
    
    public NotificationManager2(BackendService service) {
        this.service = service;
    }

    @Override
    public void start() {
        super.start();
        try {
            this.service.getNetworkMonitor().addListener(this);
        } catch (Exception e) {
        }

    }

    @Override
    public void stop() {
        super.stop();
        try {
            this.service.getNetworkMonitor().removeListener(this);
        } catch (Exception e) {
        }
    }

    /**
     * Stored notifications are replayed before registering, so a client that is already registered
     * gets them again. An exception stops the replay of the remaining keys but does not prevent
     * registration.
     */
    public void registerNotificationCallback(NotificationCallback callback) {
        CallbackList l = this.callbacks;
        try {
            if (this.lastNotifications != null && this.lastNotifications.size() > 0) {
                Set<String> keys = this.lastNotifications.keySet();
                for (String key : keys) {
                    Log.v("NotificationManager", "send last notification: " + key);
                    callback.onNotify(key, lastNotifications.get(key));
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        if (l.contains(callback) || !l.register(callback)) {
            Log.v("NotificationManager", "notification callback already exist");
        }
    }

    public void unregisterNotificationCallback(NotificationCallback callback) {
        this.callbacks.unregister(callback);
    }

    /**
     * Sends each named action with state set to false. A stored bundle is edited in place and
     * reused, and an unknown action gets a new bundle that notify then stores.
     */
    public void sendPendingNotifications(List<String> names) {
        if (names == null || names.isEmpty()) {
            return;
        }
        
        for (String action : names) {
            Bundle bundle = this.lastNotifications.get(action);
            if (bundle == null) {
                bundle = new Bundle();
            }
            
            if ("doule.intent.action.CHASE_DRAMA_NOTIFICATION".equalsIgnoreCase(action)) {
                bundle.putBoolean("is_chase_drama", false);
            }
            bundle.putBoolean("state", false);
            notify(action, bundle);
        }
    }

    public void notify(String action, Bundle bundle) {
        for (IInterface item : this.callbacks.getCallbacks()) {
            try {
                Log.v("NotificationManager", "send notification: " + action);
                ((NotificationCallback) item).onNotify(action, bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The bundle is stored even if a callback throws. One throwing callback does not
        // skip the remaining callbacks.
        this.lastNotifications.put(action, bundle);
    }

    @Override
    public void onNetworkStateChanged(boolean on) {
        LogUtil.verbose("NotificationManager", "&&&&&&&&&&&&&&&&&&& onNetworkStateChanged: " + on);
        if (on != this.networkOn) {
            this.networkOn = on;
            this.networkChangeCount++;
            if (!this.networkOn) {
                this.cancelMessage(READ_VOD);
            } else {
                this.scheduleNotificationRead();
            }
        }
    }
    
    @Override
    public void onScreenStateChanged(boolean on) {
        LogUtil.verbose("NotificationManager", "&&&&&&&&&&&&&&&&&&& onScreenStateChanged: " + on);
        if (this.screenOn != on) {
            this.screenOn = on;
            if (!this.screenOn) {
                this.cancelMessage(READ_VOD);
            } else {
                this.retryCount = 0;
                this.networkChangeCount = 0;
                this.scheduleMessage(READ_TV, BackendService.getMinTimeout());
                this.scheduleMessage(READ_HISTORY, BackendService.getMinTimeout());
                this.scheduleNotificationRead();
            }
        } 
    }

    /**
     * The first VOD read of a chain waits for the long timeout.
     */
    private void scheduleNotificationRead() {
        if (this.screenOn && this.networkOn && this.networkChangeCount <= 5) {
            // retryCount is reset on screen-on and by a successful read.
            if (this.retryCount < 5) {
                    this.scheduleMessage(READ_VOD, BackendService.getLongTimeout());
            }
        }
    }
    
    
    class NotificationHandler extends BackendHandler {
        public NotificationHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // History and TV read failures are ignored and not retried until the next
                // screen-on.
                case READ_HISTORY:
                    try {
                        NotificationDispatcher.updateHistoryNotification(service,
                                service.getBookmarkManager().getLatestRecord());
                    } catch (Exception e) {
                    }
                    break;

                case READ_TV:
                    try {
                        NotificationDispatcher.updateTvNotification(service,
                                service.getTvChannelManager().countChannels());
                    } catch (Exception e) {
                    }
                    break;

                case READ_VOD:
                    boolean ok = NotificationDispatcher.updateVodNotification(service);
                    if (!ok) {
                        retryCount++;
                        // Linear backoff: retries wait T, 2T, 3T and 4T, where T is the medium
                        // timeout. The fifth failure in a row stops the chain until the next
                        // screen-on or reconnect.
                        if (retryCount < 5) {
                            scheduleMessage(READ_VOD,
                                    BackendService.getMediumTimeout() * retryCount);
                        }
                    } else {
                        // A success resets the backoff and polls again at the refresh interval for
                        // as long as the chain is not cancelled.
                        retryCount = 0;
                        scheduleMessage(READ_VOD, BackendService.getRefreshInterval());
                    }
                    break;

                default:
                    break;
            }

        }
    }
     
    @Override
    protected void createHandlers() {
        // All three reads share this single thread, so they never overlap.
        if (this.taskHandler == null) {
            HandlerThread t = new HandlerThread("NF_Task_Thread");
            t.start();
            this.taskHandler = new NotificationHandler(t.getLooper());
        }
    }
    
    @Override
    protected void releaseHandlers() {
        if (this.taskHandler != null) {
            this.taskHandler.removeCallbacksAndMessages(null);
            Looper l = this.taskHandler.getLooper();
            if (l != Looper.getMainLooper()) {
                l.quit();
            }
            this.taskHandler = null;
        }
    }

    @Override
    protected Handler getHandler() {
        if (this.taskHandler == null) {
            this.createHandlers();
        }
        return this.taskHandler;
    }
    
    @Override
    protected String getTag() {
        return "NotificationManager";
    }

    @Override
    protected String getMessageName(int what) {
        String name = "MSG_UNKNOWN";
        switch(what) {
            case READ_TV:
                name = "MSG_READ_TV";
                break;
                
            case READ_HISTORY:
                name = "MSG_READ_HISTORY";
                break;
                
            case READ_VOD:
                name = "MSG_READ_VOD";
                break;
        }
        return name;
    }

}
