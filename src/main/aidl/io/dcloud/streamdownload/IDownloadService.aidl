package io.dcloud.streamdownload;

// The download service's calls, made by StreamAppDownloadManager.
interface IDownloadService {
    void scheduleAppTask(String appid, String launchType, String sfd);
    void removeAppTask(String appid);
    void resumeDownload(String appid);
}
