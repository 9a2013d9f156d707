package com.alvilin.launcher.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The installed launchable apps, by group: a group id is a comma-separated list of package-name
 * prefixes, and a blank id takes every app. Listeners hear the group's list when they are added
 * and again whenever a package is added or removed.
 */
public final class AppsManager {

    public interface AppsListener {
        void onAttached();

        void onDetached();

        void onUpdateAllApps(String id, ArrayList<AppInfo> apps);

        void onUpdateApps(String id, ArrayList<AppInfo> removedApps, ArrayList<AppInfo> addedApps);
    }

    private static AppsManager instance;

    private final Context context;
    private final Map<AppsListener, String> listeners = new HashMap<AppsListener, String>();
    private BroadcastReceiver receiver;

    private AppsManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppsManager(context);
        }
        return instance;
    }

    public synchronized void addListener(String id, AppsListener listener) {
        listeners.put(listener, id == null ? "" : id);
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    publish(loadApps());
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            context.registerReceiver(receiver, filter);
        }
        listener.onAttached();
        listener.onUpdateAllApps(listeners.get(listener), group(loadApps(), listeners.get(listener)));
    }

    public synchronized void removeListener(String id, AppsListener listener) {
        if (listeners.remove(listener) != null) {
            listener.onDetached();
        }
    }

    private synchronized void publish(List<AppInfo> apps) {
        for (Map.Entry<AppsListener, String> entry : listeners.entrySet()) {
            entry.getKey().onUpdateAllApps(entry.getValue(), group(apps, entry.getValue()));
        }
    }

    private List<AppInfo> loadApps() {
        PackageManager manager = context.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppInfo> apps = new ArrayList<AppInfo>();
        for (ResolveInfo info : manager.queryIntentActivities(main, 0)) {
            apps.add(AppInfo.loadAppInfo(context, manager, info));
        }
        return apps;
    }

    private static ArrayList<AppInfo> group(List<AppInfo> apps, String id) {
        ArrayList<AppInfo> result = new ArrayList<AppInfo>();
        for (AppInfo app : apps) {
            String pkg = app.componentName == null ? "" : app.componentName.getPackageName();
            boolean match = id.trim().length() == 0;
            for (String prefix : id.split(",")) {
                match |= prefix.trim().length() > 0 && pkg.startsWith(prefix.trim());
            }
            if (match) {
                result.add(app);
            }
        }
        return result;
    }
}
