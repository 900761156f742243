/*
 * Sends debug messages to Logger under one tag for stream apps and another for downloads.
 */
package io.dcloud.streamdownload.utils;

import io.dcloud.common.adapter.util.Logger;

public class LogUtils {
    public static void debugStreamMsg(String msg) {
        Logger.d("streamapp", msg);
    }

    public static void debugDownloadMsg(String msg) {
        Logger.d("download_manager", msg);
    }
}
