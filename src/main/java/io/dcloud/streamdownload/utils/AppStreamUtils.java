/*
 * Builds a stream app's download URLs and the local paths of its json and zip files under the app
 * folder. The launchType and from values are URL-encoded into the query. It also parses the saved
 * appstream.json into an AppInfo whose statuses are read from disk. It sends the download-result
 * broadcast that the tests' receivers collect.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.streamdownload.AppInfo;

/**
 * A stream app's URLs and files, and the download result broadcasts.
 */
public class AppStreamUtils {
    /** The broadcast action is the package name followed by this. */
    public static final String CONTRACT_BROADCAST_ACTION = ".streamapp.download.result";

    private static String query(String launchType, String from) {
        // For example, launchType "lt" and from "sfd" give "?launchType=lt&from=sfd", which is
        // what the task manager test expects on the json request.
        return "?launchType=" + PdrUtil.encodeURL(launchType) + "&from=" + PdrUtil.encodeURL(from);
    }

    public static String getJsonUrl(String appid, String launchType, Context context, String from) {
        return DataInterface.getAppUrl(appid) + "appstream.json" + query(launchType, from);
    }

    public static String getWap2AppIndexUrl(String appid, String launchType, Context context, String from) {
        return DataInterface.getAppUrl(appid) + "wap2app_index.zip" + query(launchType, from);
    }

    public static String getJsonFilePath(String appid) {
        return AppidUtils.getAppFilePathByAppid(appid) + "/appstream.json";
    }

    public static String getIndexZipFilePath(String appid) {
        return AppidUtils.getAppFilePathByAppid(appid) + "/index.zip";
    }

    public static String getPagesZipFilePath(String appid) {
        return AppidUtils.getAppFilePathByAppid(appid) + "/pages.zip";
    }

    public static String getIdleZipFilePath(String appid) {
        return AppidUtils.getAppFilePathByAppid(appid) + "/idle.zip";
    }

    public static String getWap2AppIndexFilePath(String appid) {
        return AppidUtils.getAppFilePathByAppid(appid) + "/wap2app_index.zip";
    }

    /** The app described by the json file, with its status read from disk; null when it can't be read. */
    public static AppInfo parseAppJson(String path, String appid) {
        try {
            // The whole file is read and decoded as UTF-8 before parsing; refreshStatus(true) then
            // checks every resource file, so the returned app already reflects what is on disk.
            AppInfo appInfo = new AppInfo(appid, new JSONObject(new String(IOUtil.getBytes(new FileInputStream(path)), "utf-8")));
            appInfo.refreshStatus(true);
            return appInfo;
        } catch (Exception e) {
            LogUtils.debugStreamMsg("AppStreamUtils#parseAppJson failed " + path + " " + e);
            return null;
        }
    }

    public static void sendDownloadFinishBroadcast(Context context, String url, String filePath, String appid, String flag, int type, int status) {
        // Callers without an error code send 0.
        sendDownloadFinishBroadcast(context, url, filePath, appid, flag, type, status, 0);
    }

    public static void sendDownloadFinishBroadcast(Context context, String url, String filePath, String appid, String flag, int type, int status, int errorCode) {
        // The action is this app's package name plus the suffix, and setPackage limits delivery to
        // this package, so a receiver must register that exact action string.
        Intent intent = new Intent(context.getPackageName() + CONTRACT_BROADCAST_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("flag", flag);
        intent.putExtra("status", status);
        intent.putExtra("type", type);
        intent.putExtra("appid", appid);
        intent.putExtra("url", url);
        intent.putExtra("file", filePath);
        intent.putExtra("errorCode", errorCode);
        context.sendBroadcast(intent);
    }

    /** Clears the app's own SharedPreferences. */
    public static void deleteAppBundleData(Context context, String appid) {
        // commit writes synchronously, so the preferences are empty when this returns.
        context.getSharedPreferences(appid, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
