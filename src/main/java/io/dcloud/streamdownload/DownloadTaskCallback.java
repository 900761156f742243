/*
 * How the download queue reports each finished task, on its worker thread, with a result and an
 * error code.
 */
package io.dcloud.streamdownload;

/**
 * Told when a queued download ends.
 */
public interface DownloadTaskCallback {
    int RESULT_DONE = 1;
    int RESULT_FAILED = 2;
    int ERROR_NONE = 0;
    int ERROR_NETWORK = 20;

    /**
     * @param flag      the task's flag
     * @param result    {@link #RESULT_DONE} or {@link #RESULT_FAILED}
     * @param errorCode {@link #ERROR_NONE}, or {@link #ERROR_NETWORK} for a network failure
     */
    void onDownloadFinish(String url, String filePath, String flag, int result, int errorCode);
}
