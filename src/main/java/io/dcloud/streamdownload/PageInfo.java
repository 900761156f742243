/*
 * Models one page of a stream app from its JSON entry. Each relative url becomes a download URL
 * under the app's base URL and a file path under the app's www folder. Each resource becomes a
 * ResourceInfo that points back at this page, so resources read the page's priority live.
 * refreshStatus derives the page status from its resources. checkDownloadFile and unZipPageFile
 * unpack the app-level zips into www before checking the disk, and referenced pages are looked up
 * in the app's page list only when asked for.
 */
package io.dcloud.streamdownload;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.LogUtils;
import io.dcloud.streamdownload.utils.ZipUtils;

/**
 * A page of appstream.json with its resources: status 0 pending, 1 done (all resources done), 2
 * failed (a resource failed).
 */
public class PageInfo {
    private final AppInfo mAppInfo;
    private final String mUrl;
    private final String mFilePath;
    private final boolean mMainPage;
    private final String mZipUrl;
    private final String mZipPageUrl;
    private final String mZipIdleUrl;
    private final JSONArray mRefer;
    private final int mReferPriority;
    private final List<ResourceInfo> mResourceInfos = new ArrayList<>();
    private int mPriority;
    private int mStatus;

    PageInfo(AppInfo appInfo, JSONObject json) throws JSONException {
        mAppInfo = appInfo;
        // With an app URL ending in /apps/plain/ and url "index.html", the page URL ends in
        // /apps/plain/index.html and the file is www/index.html under the app folder; resources
        // are resolved the same way.
        mUrl = appInfo.getUrl() + json.getString("url");
        mFilePath = getWWWPath() + json.getString("url");
        mMainPage = json.optBoolean("main");
        mZipUrl = optUrl(json, "zip");
        mZipPageUrl = optUrl(json, "pagesZip");
        mZipIdleUrl = optUrl(json, "idleZip");
        mRefer = json.optJSONArray("refer");
        mReferPriority = json.optInt("referPriority", 2);
        // Main pages start at 1 and others at 10; setPriority may change it later, and every
        // resource of the page sees the new value at once.
        mPriority = mMainPage ? 1 : 10;
        JSONArray resources = json.getJSONArray("resources");
        for (int i = 0; i < resources.length(); i++) {
            // A resource named by two pages, like app.js in the tests, becomes two ResourceInfo
            // objects with one file path, so once either is downloaded the other reads as done
            // from disk.
            mResourceInfos.add(new ResourceInfo(this, appInfo.getUrl() + resources.getString(i),
                    getWWWPath() + resources.getString(i)));
        }
    }

    private String optUrl(JSONObject json, String key) {
        return json.has(key) ? mAppInfo.getUrl() + json.optString(key) : null;
    }

    private String getWWWPath() {
        return AppidUtils.getWWWFilePathByAppid(mAppInfo.getAppid()) + "/";
    }

    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    public String getAppid() {
        return mAppInfo.getAppid();
    }

    public String getUrl() {
        return mUrl;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public boolean isMainPage() {
        return mMainPage;
    }

    /** The index.zip holding the main page, null when none. */
    public String getZipUrl() {
        return mZipUrl;
    }

    /** pages.zip, null when none. */
    public String getZipPageUrl() {
        return mZipPageUrl;
    }

    /** The idle zip, null when none. */
    public String getZipIdleUrl() {
        return mZipIdleUrl;
    }

    public List<ResourceInfo> getResourceInfos() {
        return mResourceInfos;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    /** The page's priority when another page refers to it. */
    public int getReferPriority() {
        return mReferPriority;
    }

    /** The pages this page refers to. */
    public List<PageInfo> getReferPages() {
        List<PageInfo> pages = new ArrayList<>();
        // A null refer array gives an empty list; entries are matched by absolute URL against
        // every page of the app, so an entry naming no page adds nothing and a repeated entry adds
        // the page twice.
        for (int i = 0; mRefer != null && i < mRefer.length(); i++) {
            for (PageInfo page : mAppInfo.getPageInfos()) {
                if (page.getUrl().equals(mAppInfo.getUrl() + mRefer.optString(i))) {
                    pages.add(page);
                }
            }
        }
        return pages;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    /**
     * Recomputes the status, with checkFiles after reading each resource's status from its file;
     * returns whether it changed.
     */
    public boolean refreshStatus(boolean checkFiles) {
        int done = 0;
        int status = 0;
        for (ResourceInfo resource : mResourceInfos) {
            if (checkFiles) {
                resource.readStatusFromFile();
            }
            done += resource.getStatus() == 1 ? 1 : 0;
            status = resource.getStatus() == 2 ? 2 : status;
        }
        // Any failed resource makes the page 2 unless all are done: statuses 1, 2, 0 give done 1
        // and page status 2, while 1, 1 give 1. With no resources, done 0 equals size 0, so the
        // page counts as done.
        status = done == mResourceInfos.size() ? 1 : status;
        boolean changed = status != mStatus;
        mStatus = status;
        return changed;
    }

    /**
     * Unpacks the page's index.zip, when it is on disk, into the app's www folder, marks the
     * resources whose files exist done and returns those still missing.
     */
    public List<ResourceInfo> checkDownloadFile() {
        // index.zip is per app, not per page, so it is unpacked again on every call while the file
        // exists.
        File zip = new File(AppStreamUtils.getIndexZipFilePath(getAppid()));
        if (zip.exists()) {
            unZip(zip);
        }
        List<ResourceInfo> missing = new ArrayList<>();
        for (ResourceInfo resource : mResourceInfos) {
            // Reading from disk resets a failed resource whose file is absent to pending, so it is
            // returned as missing.
            resource.readStatusFromFile();
            if (resource.getStatus() != 1) {
                missing.add(resource);
            }
        }
        return missing;
    }

    /** Unpacks pages.zip into the app's www folder. */
    public void unZipPageFile() {
        unZip(new File(AppStreamUtils.getPagesZipFilePath(getAppid())));
    }

    private void unZip(File zip) {
        try {
            ZipUtils.upZipFile(zip, getWWWPath());
        } catch (IOException e) {
            LogUtils.debugStreamMsg("PageInfo unzip failed " + zip + " " + e);
        }
    }
}
