package io.dcloud.appstream.c;

/**
 * Keeps the appid whose pages.zip failed last, "" after a success.
 */
public class a {
    private static final a sInstance = new a();
    private String mFailedAppid = "";

    public static a a() {
        return sInstance;
    }

    public void a(String appid) {
        mFailedAppid = appid;
    }
}
