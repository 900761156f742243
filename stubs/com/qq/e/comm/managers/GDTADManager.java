/*
 * Stand-in for the GDT ad SDK's manager (an ad service, not rebuilt): the SDK is never initialised
 * here, so its app id is null.
 */
package com.qq.e.comm.managers;

public class GDTADManager {
    private static final GDTADManager sInstance = new GDTADManager();
    private final AppStatus mAppStatus = new AppStatus();

    public static GDTADManager getInstance() {
        return sInstance;
    }

    public AppStatus getAppStatus() {
        return mAppStatus;
    }

    public static class AppStatus {
        public String getAPPID() {
            return null;
        }
    }
}
