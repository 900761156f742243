/*
 * Supplies the service class so callers need no direct reference to DownloadService.
 */
package io.src.dcloud.adapter;

import io.dcloud.streamdownload.DownloadService;

public class DCloudAdapterUtil {
    /** The download service that StreamAppDownloadManager starts and binds. */
    public static Class<?> getDownloadServiceClass() {
        return DownloadService.class;
    }
}
