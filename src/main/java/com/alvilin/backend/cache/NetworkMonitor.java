package com.alvilin.backend.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IInterface;
import android.os.PowerManager;

import com.alvilin.backend.BackendService;
import com.alvilin.backend.CallbackList;
import com.alvilin.backend.SystemCallback;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the network and the screen for the backend. The managers listen through NetworkListener;
 * remote SystemCallbacks hear of network changes. Every listener hears each change once.
 */
public final class NetworkMonitor {

    public interface NetworkListener {
        void onNetworkStateChanged(boolean on);

        void onScreenStateChanged(boolean on);
    }

    private final BackendService service;
    private final List<NetworkListener> listeners = new ArrayList<NetworkListener>();
    private final CallbackList callbacks = new CallbackList();
    private VideoPlayerCacheManager playerCacheManager;
    private BroadcastReceiver receiver;

    public NetworkMonitor(BackendService service) {
        this.service = service;
    }

    public void start() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    notifyNetwork(SystemUtil.isNetworkConnected(service));
                } else {
                    notifyScreen(Intent.ACTION_SCREEN_ON.equals(action));
                }
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        service.registerReceiver(receiver, filter);
    }

    public void stop() {
        if (receiver != null) {
            service.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public synchronized void addListener(NetworkListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(NetworkListener listener) {
        listeners.remove(listener);
    }

    public void registerCallback(SystemCallback callback) {
        callbacks.register(callback);
    }

    public void unregisterCallback(SystemCallback callback) {
        callbacks.unregister(callback);
    }

    public void setPlayerCacheManager(VideoPlayerCacheManager manager) {
        this.playerCacheManager = manager;
    }

    /** Hands the present network and screen state to every listener. */
    public void checkState() {
        PowerManager power = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        notifyScreen(power == null || power.isInteractive());
        notifyNetwork(SystemUtil.isNetworkConnected(service));
    }

    private void notifyNetwork(boolean on) {
        LogUtil.verbose("NetworkMonitor", "network connected: " + on);
        for (NetworkListener listener : snapshot()) {
            listener.onNetworkStateChanged(on);
        }
        for (IInterface item : callbacks.getCallbacks()) {
            try {
                ((SystemCallback) item).onStateChanged(on);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Pre-caching runs only while the network is up.
        if (playerCacheManager != null) {
            if (on) {
                playerCacheManager.startDownloadCache();
            } else {
                playerCacheManager.pauseDownloadCache();
            }
        }
    }

    private void notifyScreen(boolean on) {
        for (NetworkListener listener : snapshot()) {
            listener.onScreenStateChanged(on);
        }
    }

    private synchronized List<NetworkListener> snapshot() {
        return new ArrayList<NetworkListener>(listeners);
    }
}
