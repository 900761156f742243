/*
 * Gives the paths of a stream app's root, manifest, splash and icon, and writes the completion
 * marker file into an app folder.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Where a stream app's files are.
 */
public class StorageUtils {
    /** The marker file saying the app is complete. */
    public static final String COMPLETE_FILE = ".complete";

    public static String getAppRootDirectory(String appid) {
        return AppidUtils.getAppFilePathByAppid(appid);
    }

    public static String getAppManifestPath(String appid) {
        return AppidUtils.getWWWFilePathByAppid(appid) + "/manifest.json";
    }

    public static String getAppSplashByAppid(String appid) {
        return AppidUtils.getAppFilePathByAppid(appid) + "/splash.png";
    }

    public static String getAppIconPath(Context context, String appid) {
        return AppidUtils.getAppFilePathByAppid(appid) + "/icon.png";
    }

    /** Writes the marker file saying the app in dir is complete. */
    public static void putDirResourceCompleteFile(String dir) {
        try {
            // The folder is created first so the marker can be written even before anything else
            // exists there.
            new File(dir).mkdirs();
            // An existing marker is left in place, and failures are only logged.
            new File(dir, COMPLETE_FILE).createNewFile();
        } catch (IOException e) {
            LogUtils.debugStreamMsg("StorageUtils#putDirResourceCompleteFile failed " + dir + " " + e);
        }
    }
}
