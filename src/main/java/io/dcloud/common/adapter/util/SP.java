/*
 * Each call opens the named private preferences file through DeviceInfo.sApplicationContext, so
 * DeviceInfo.initPath must have run first or the lookup throws a NullPointerException.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the SharedPreferences named by the bundle, through the application context that
 * DeviceInfo keeps.
 */
public class SP {
    private static SharedPreferences bundle(String bundle) {
        return DeviceInfo.sApplicationContext.getSharedPreferences(bundle, Context.MODE_PRIVATE);
    }

    /** The value, null when none is set. */
    public static String getBundleData(String bundle, String key) {
        return bundle(bundle).getString(key, null);
    }

    public static void setBundleData(String bundle, String key, String value) {
        // commit writes synchronously and returns only once the value is stored.
        bundle(bundle).edit().putString(key, value).commit();
    }
}
