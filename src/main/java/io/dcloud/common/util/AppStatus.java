/*
 * Tells whether the device holds an app by checking that the folder AppidUtils maps the appid to
 * exists on disk.
 */
package io.dcloud.common.util;

import java.io.File;

import io.dcloud.streamdownload.utils.AppidUtils;

public class AppStatus {
    public static final int STATUS_NONE = 0;
    public static final int STATUS_HELD = 1;

    /** 0 for an app this device does not hold (no appid or no app folder), otherwise 1. */
    public static int getAppStatus(String appid) {
        return !PdrUtil.isEmpty(appid) && new File(AppidUtils.getAppFilePathByAppid(appid)).exists() ? STATUS_HELD : STATUS_NONE;
    }
}
