/*
 * Collects start-up timings and errors for stream apps. PointTime keeps named timers in a static
 * registry from construction until destroyPointTime, and each timer records "index:elapsed"
 * points; errors go to a static list, and the last code and type are also kept in fields. The
 * strings are stored for a later send in a preferences file named after the appid, and
 * PointTimeExt keeps wall-clock points per appid for downloads.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.dcloud.common.constant.StringConst;

/**
 * Timing points and errors of a stream-app start, and the data kept for a later statistics send.
 */
public class TestUtil {
    public static final String STREAM_APP_POINT = "stream_app_point";
    public static final String START_STREAM_APP_RETRY = "start_stream_app_retry";

    /**
     * An error's code and type, written as "code_type" by getErrorInfoString.
     */
    public static class DCErrorInfo {
        final int code;
        final int type;

        public DCErrorInfo(int code, int type) {
            this.code = code;
            this.type = type;
        }
    }

    /** A named timer, kept from its creation until it is destroyed. */
    public static class PointTime {
        /**
         * Live timers by name; creating a timer under a name already in use replaces the earlier
         * one.
         */
        private static final Map<String, PointTime> sPointTimes = new HashMap<>();
        private static final List<DCErrorInfo> sErrors = new ArrayList<>();
        /** The code and type of the last error. */
        public static int mEc;
        public static int mEt;
        static final String KEY_POINT_DATA = "point_data";
        static final String KEY_STATUS = "stream_app_status";

        /**
         * The clock starts at construction, so point(int) measures from the constructor.
         */
        private final long mStartTime = System.currentTimeMillis();
        private final StringBuilder mPoints = new StringBuilder();
        private int mIndex;

        public PointTime(String name) {
            synchronized (sPointTimes) {
                // Every new timer is reachable by name at once, and destroyPointTime is the only
                // way to drop it.
                sPointTimes.put(name, this);
            }
        }

        public static PointTime getPointTime(String name) {
            synchronized (sPointTimes) {
                return sPointTimes.get(name);
            }
        }

        public static boolean hasPointTime(String name) {
            return getPointTime(name) != null;
        }

        public static void destroyPointTime(String name) {
            synchronized (sPointTimes) {
                sPointTimes.remove(name);
            }
        }

        /** Points the time since the start. */
        public void point(int index) {
            point(index, System.currentTimeMillis() - mStartTime);
        }

        public synchronized void point(int index, long value) {
            mIndex = index;
            // Trace: point(3, 120) then point(5, 340) give "3:120,5:340" and getIndex 5; no comma
            // goes before the first pair.
            mPoints.append(mPoints.length() == 0 ? "" : ",").append(index).append(':').append(value);
        }

        /** "index:value" pairs joined by commas. */
        public synchronized String getPointsString() {
            return mPoints.toString();
        }

        public long getStartTime() {
            return mStartTime;
        }

        /** The last index pointed. */
        public int getIndex() {
            return mIndex;
        }

        public static void addErrorInfo(DCErrorInfo info) {
            synchronized (sErrors) {
                // The list and the last code and type change under one lock, so concurrent adders
                // cannot mix their values.
                sErrors.add(info);
                mEc = info.code;
                mEt = info.type;
            }
        }

        /** "&err=code_type,..." for the kept errors, "" when none. */
        public static String getErrorInfoString() {
            synchronized (sErrors) {
                StringBuilder sb = new StringBuilder();
                for (DCErrorInfo info : sErrors) {
                    // Trace: errors (10, 1) then (20, 2) give "&err=10_1,20_2", ready to append to
                    // a query string.
                    sb.append(sb.length() == 0 ? "&err=" : ",").append(info.code).append('_').append(info.type);
                }
                return sb.toString();
            }
        }

        /** The host app's version name. */
        public static String getBaseVer(Context context) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // null when the package manager does not know this package.
                return null;
            }
        }

        /** The app's data kept for a later send. */
        private static SharedPreferences data(Context context, String appid) {
            // Each appid gets its own private preferences file named after it, so keys such as
            // point_data never collide between apps.
            return context.getSharedPreferences(appid, Context.MODE_PRIVATE);
        }

        public static void saveData(Context context, String appid, String name, String value) {
            // commit writes synchronously, so the data is stored before the call returns.
            data(context, appid).edit().putString(name, value).commit();
        }

        public static void delData(Context context, String appid, String name) {
            data(context, appid).edit().remove(name).commit();
        }

        public static void savePointData(Context context, String appid, int cType, String errInfo) {
            // Trace: cType 2 with errInfo "&err=10_1" stores "&c=2&err=10_1"; a null errInfo
            // stores just "&c=2".
            saveData(context, appid, KEY_POINT_DATA, "&c=" + cType + (errInfo == null ? "" : errInfo));
        }

        public static void delPointData(Context context, String appid) {
            delData(context, appid, KEY_POINT_DATA);
        }

        public static void saveStreamAppStatus(Context context, String appid, String status) {
            saveData(context, appid, KEY_STATUS, status);
        }

        /** Reports an ad's show or click to the statistics service, on the caller's thread. */
        public static void commitTid(Context context, String featureId, String adType, String adUnitId, int type,
                                     String appKey, String adpid, String dcloudAdpid) throws IOException {
            // The request blocks on network I/O, so it must run off the main thread; the answer is
            // discarded, a non-200 reply passes silently and I/O errors propagate.
            NetTool.httpGetThrows(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "collect/tid?appid="
                    + PdrUtil.encodeURL(featureId) + "&at=" + adType + "&adid=" + PdrUtil.encodeURL(adUnitId)
                    + "&t=" + type + "&ak=" + PdrUtil.encodeURL(appKey) + "&adpid=" + PdrUtil.encodeURL(adpid)
                    + "&dcloud_adpid=" + PdrUtil.encodeURL(dcloudAdpid), false);
        }
    }

    /** Time points kept per appid. */
    public static class PointTimeExt {
        /**
         * Wall-clock millisecond points per appid; every method locks the class, so points added
         * from download threads and the readers do not interleave.
         */
        private static final Map<String, StringBuilder> sPoints = new HashMap<>();

        public static synchronized void point(String appid) {
            StringBuilder points = sPoints.get(appid);
            if (points == null) {
                // The first point starts a new builder with no leading comma, and later ones are
                // comma-separated, as in "t1,t2".
                sPoints.put(appid, points = new StringBuilder());
            } else {
                points.append(',');
            }
            points.append(System.currentTimeMillis());
        }

        /** The points joined by commas, empty when none. */
        public static synchronized String getPointsString(String appid) {
            StringBuilder points = sPoints.get(appid);
            return points == null ? "" : points.toString();
        }

        public static synchronized void del(String appid) {
            // Removing the appid clears its points, so the next point starts a fresh list.
            sPoints.remove(appid);
        }
    }
}
