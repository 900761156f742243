/*
 * Holds one downloadable file of a page, with its absolute URL and local path, and a status set
 * either by a download result or by checking whether the file is on disk.
 */
package io.dcloud.streamdownload;

import java.io.File;

/**
 * A file of a page: status 0 pending, 1 done, 2 failed.
 */
public class ResourceInfo {
    private final PageInfo mPageInfo;
    private final String mUrl;
    private final String mFilePath;
    private int mStatus;

    ResourceInfo(PageInfo pageInfo, String url, String filePath) {
        mPageInfo = pageInfo;
        mUrl = url;
        mFilePath = filePath;
    }

    public PageInfo getPageInfo() {
        return mPageInfo;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getFilePath() {
        return mFilePath;
    }

    /** A resource's priority is its page's. */
    public int getPriority() {
        return mPageInfo.getPriority();
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    /** Sets the status from a download's result; returns whether it succeeded. */
    public boolean onDownloadFinish(int result) {
        // Any result other than RESULT_DONE counts as failed.
        mStatus = result == DownloadTaskCallback.RESULT_DONE ? 1 : 2;
        return mStatus == 1;
    }

    /** Done when the file is on disk, else pending. */
    void readStatusFromFile() {
        // Only existence is checked, so any file at that path counts as done; a missing file
        // resets even a failed status to pending.
        mStatus = new File(mFilePath).exists() ? 1 : 0;
    }
}
