/*
 * Builds stream-server URLs on the base URL from StringConst, which is read again on every call,
 * and reads the stream-app source extra from an intent.
 */
package io.dcloud.common.constant;

import android.content.Intent;

import io.dcloud.common.util.PdrUtil;

/**
 * The stream server's URLs, and the stream-app values an activity's intent carries.
 */
public class DataInterface {
    public static final String EXTRA_STREAMAPP_FROM = "streamapp_from";

    public static String getStatisticsUrl(String appid, String imei, int sType, String baseVer, String model) {
        // For appid "a b" and sType 2, the query starts "collect/startup?appid=a+b&imei=" and
        // carries "&s=2"; appid, imei and baseVer are URL-encoded, and a null one becomes empty.
        return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "collect/startup?appid=" + PdrUtil.encodeURL(appid)
                + "&imei=" + PdrUtil.encodeURL(imei) + "&s=" + sType + "&vb=" + PdrUtil.encodeURL(baseVer)
                + "&md=" + model;
    }

    /** An app's URL on the stream server. */
    public static String getAppUrl(String appid) {
        return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "apps/" + appid + "/";
    }

    public static String getIconImageUrl(String appid, String width) {
        // For appid "x" and width "96", this gives the base URL followed by
        // "apps/x/icon.png?w=96".
        return getAppUrl(appid) + "icon.png?w=" + width;
    }

    /** The stream-app source carried by the intent, null when absent. */
    public static String getStreamappFrom(Intent intent) {
        return intent == null ? null : intent.getStringExtra(EXTRA_STREAMAPP_FROM);
    }
}
