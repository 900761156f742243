/*
 * Derives an app's folder by appending the appid directly to the apps root, with its www folder
 * beneath it.
 */
package io.dcloud.streamdownload.utils;

import io.dcloud.common.adapter.util.DeviceInfo;

public class AppidUtils {
    /** The app's folder under the apps root. */
    public static String getAppFilePathByAppid(String appid) {
        return DeviceInfo.sBaseFsAppsPath + appid;
    }

    /** The app's www folder. */
    public static String getWWWFilePathByAppid(String appid) {
        return getAppFilePathByAppid(appid) + "/www";
    }
}
