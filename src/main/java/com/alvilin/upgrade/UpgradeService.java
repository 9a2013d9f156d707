/*
 * Hosts the upgrade engine as a bindable service: onCreate builds and starts one UpgradeManager,
 * and the binder returned from onBind forwards each UpgradeServiceInterface call to it. Several
 * calls map to differently named manager methods, such as checkUpgrade resuming a paused job and
 * pauseUpgrade stopping the download. onDestroy stops the manager and then kills the hosting
 * process.
 */
package com.alvilin.upgrade;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.alvilin.common.crash.CrashHandler;

import java.util.Map;

public class UpgradeService extends Service {

    private UpgradeManager upgrader;
    /**
     * The delegates read upgrader at call time; it is set in onCreate, which the system runs
     * before onBind.
     */
    public UpgradeServiceInterface.Stub binder = new UpgradeServiceInterface.Stub() {

        @Override
        public int registerCallback(UpgradeCallback callback) throws RemoteException {
            return upgrader.addListener(callback);
        }

        @Override
        public void checkUpgrade() throws RemoteException {
            upgrader.resumeIfPaused();
        }

        @Override
        public void startUpgrade() throws RemoteException {
            upgrader.startUpgrade();
        }

        @Override
        public void pauseUpgrade() throws RemoteException {
            upgrader.stopDownload();
        }

        @Override
        public void resumeUpgrade() throws RemoteException {
            upgrader.continueDownload();
        }

        @Override
        public void cancelUpgrade() throws RemoteException {
            upgrader.cancelUpgrade();
        }

        @Override
        public boolean isUpgrading() throws RemoteException {
            return upgrader.isDownloading();
        }

        @Override
        public boolean hasNewVersion() throws RemoteException {
            return upgrader.hasNewUpdate();
        }

        @Override
        public Map<String, String> getUpgradeInfo() throws RemoteException {
            return upgrader.getUpdateInfo();
        }

        @Override
        public void unregisterCallback(UpgradeCallback callback) throws RemoteException {
            upgrader.removeListener(callback);
        }

        @Override
        public void stopService() throws RemoteException {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // The null check keeps this instance from building and starting a second manager.
        if (upgrader == null) {
            CrashHandler.getInstance().init(this);
            upgrader = new UpgradeManager(this);
            upgrader.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        upgrader.stop();
        // Killing the process ends every component running in it, and remote clients see their
        // binder to this service die.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
