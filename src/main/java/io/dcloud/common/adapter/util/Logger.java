/*
 * Thin wrappers over android.util.Log; the forms without a tag log under "dcloud", and p logs at
 * warning level.
 */
package io.dcloud.common.adapter.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "dcloud";

    public static void i(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /** An exception's message. */
    public static void p(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }
}
