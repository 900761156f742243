/*
 * A single shared instance holds the appid whose pages.zip failed last; callers reach it through
 * getInstance, and an empty string means none.
 */
package io.dcloud.appstream.c;

/**
 * Keeps the appid whose pages.zip failed last, "" after a success.
 */
public class PagesZipFailure {
    private static final PagesZipFailure sInstance = new PagesZipFailure();
    private String mFailedAppid = "";

    public static PagesZipFailure getInstance() {
        return sInstance;
    }

    public void setFailedAppid(String appid) {
        mFailedAppid = appid;
    }
}
