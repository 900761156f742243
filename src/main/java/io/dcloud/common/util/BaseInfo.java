/*
 * Small helpers over the host app's "pdr" settings file and an activity intent: the statistics
 * switch, the wap2app appid test and the launch-type extra.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.content.Intent;

public class BaseInfo {
    /** The host app's settings, a SharedPreferences file. */
    public static final String HOST_SETTINGS = "pdr";
    /** The statistics switch among the host app's settings, on when unset. */
    public static final String KEY_STREAMAPP_STATISTIC = "streamapp_statistic";
    /** Wap2app appids start with this. */
    public static final String WAP2APP_PREFIX = "W2A";
    public static final String EXTRA_LAUNCH_TYPE = "launch_type";

    public static boolean useStreamAppStatistic(Context context) {
        // A missing key counts as on, so the switch is off only after the host app stores false.
        return context.getSharedPreferences(HOST_SETTINGS, Context.MODE_PRIVATE).getBoolean(KEY_STREAMAPP_STATISTIC, true);
    }

    public static boolean isWap2AppAppid(String appid) {
        // The prefix test is case-sensitive, and a null appid is never a wap2app one.
        return appid != null && appid.startsWith(WAP2APP_PREFIX);
    }

    /** No decoder is written here, so the plain text is read. */
    public static String handleEncryption(Context context, byte[] data) {
        return null;
    }

    /** The launch type carried by the intent, null when absent. */
    public static String getLaunchType(Intent intent) {
        return intent == null ? null : intent.getStringExtra(EXTRA_LAUNCH_TYPE);
    }
}
