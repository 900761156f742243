/*
 * Builds a stream app's model from its appstream.json: the constructor turns each entry of the
 * "pages" array into a PageInfo linked back to this app, and the URL comes from DataInterface.
 * refreshStatus folds the pages' statuses into the app's status and can ask each page to recheck
 * its files first.
 */
package io.dcloud.streamdownload;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.dcloud.common.constant.DataInterface;

/**
 * A stream app as its appstream.json describes it: status 0 pending, 1 done (all pages done), 2
 * failed (a page failed).
 */
public class AppInfo {
    private final String mAppid;
    private final String mUrl;
    private final List<PageInfo> mPageInfos = new ArrayList<>();
    private int mStatus;

    public AppInfo(String appid, JSONObject json) throws JSONException {
        mAppid = appid;
        mUrl = DataInterface.getAppUrl(appid);
        // getJSONArray throws JSONException when "pages" is missing or not an array, so no AppInfo
        // is built from such JSON.
        JSONArray pages = json.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            mPageInfos.add(new PageInfo(this, pages.getJSONObject(i)));
        }
    }

    public String getAppid() {
        return mAppid;
    }

    /** The app's URL on the stream server. */
    public String getUrl() {
        return mUrl;
    }

    public List<PageInfo> getPageInfos() {
        return mPageInfos;
    }

    /** The page marked main, else the first. */
    public PageInfo getMainPageInfo() {
        for (PageInfo page : mPageInfos) {
            if (page.isMainPage()) {
                return page;
            }
        }
        // With no pages, this get(0) throws IndexOutOfBoundsException.
        return mPageInfos.get(0);
    }

    /** Every resource of every page. */
    public List<ResourceInfo> getResourceInfos() {
        List<ResourceInfo> resources = new ArrayList<>();
        for (PageInfo page : mPageInfos) {
            resources.addAll(page.getResourceInfos());
        }
        return resources;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Recomputes the status over the pages, with checkFiles after re-reading their resources'
     * files; returns whether it changed.
     */
    public boolean refreshStatus(boolean checkFiles) {
        int done = 0;
        int status = 0;
        for (PageInfo page : mPageInfos) {
            if (checkFiles) {
                page.refreshStatus(true);
            }
            done += page.getStatus() == 1 ? 1 : 0;
            // A failed page outranks pending ones, and a later page never clears an earlier
            // failure.
            status = page.getStatus() == 2 ? 2 : status;
        }
        // Trace: page statuses 1, 2 and 0 give 1 done of 3 and status 2; three pages at 1 give
        // status 1; an app with no pages also counts as done.
        status = done == mPageInfos.size() ? 1 : status;
        boolean changed = status != mStatus;
        mStatus = status;
        return changed;
    }
}
