/*
 * Reads Settings.Secure.ANDROID_ID, which Android scopes to the app's signing key and the user.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.provider.Settings;

public class TelephonyUtil {
    /** The device's id. Apps can no longer read the IMEI, so this is the Android id. */
    public static String getIMEI(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
