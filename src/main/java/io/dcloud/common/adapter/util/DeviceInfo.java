/*
 * Holds the application context and the apps folder path as statics; initPath must run before
 * anything reads them, SP among them, or those readers find null.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;

public class DeviceInfo {
    /** The application context, kept by initPath. */
    public static Context sApplicationContext;
    /** Where the apps live: "apps/" under the app's files folder. */
    public static String sBaseFsAppsPath;

    public static void initPath(Context context) {
        sApplicationContext = context.getApplicationContext();
        sBaseFsAppsPath = sApplicationContext.getFilesDir().getAbsolutePath() + "/apps/";
    }
}
