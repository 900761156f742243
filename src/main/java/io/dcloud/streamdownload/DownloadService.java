/*
 * A bound service whose binder forwards every call, unchanged, to one task manager that is built
 * after DeviceInfo is set up.
 */
package io.dcloud.streamdownload;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import io.dcloud.common.adapter.util.DeviceInfo;

/**
 * The download service that StreamAppDownloadManager binds: each call goes to its
 * AppStreamTaskManager unchanged.
 */
public class DownloadService extends Service {
    private AppStreamTaskManager mManager;

    private final IDownloadService.Stub mBinder = new IDownloadService.Stub() {
        @Override
        public void scheduleAppTask(String appid, String launchType, String sfd) {
            mManager.scheduleAppTask(appid, launchType, sfd);
        }

        @Override
        public void removeAppTask(String appid) {
            mManager.removeAppTask(appid);
        }

        @Override
        public void resumeDownload(String appid) {
            mManager.resumeDownload(appid);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // initPath runs before the manager is built, so the static context and apps path are set
        // by the time the manager exists.
        DeviceInfo.initPath(this);
        // onCreate always runs before onBind, so the binder never reaches a null manager.
        mManager = new AppStreamTaskManager(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
