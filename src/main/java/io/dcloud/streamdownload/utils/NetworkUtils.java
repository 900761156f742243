/*
 * Classifies the device's active connection through ConnectivityManager. getNetType maps it to the
 * WIFI/2G/3G/4G codes that the is* predicates test and that the statistics reports send as "net".
 * checkNetworkType reads the preferred APN's "user" column and the network's extra info to detect
 * carrier WAP access, which isNeedProxyWap exposes. getDownloadType chooses whole-package or
 * stream download from an estimated 2G transfer time.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class NetworkUtils {
    // 接点类型
    private static final int TYPE_CM_CU_WAP = 4;
    private static final int TYPE_CT_WAP = 5;
    /**
     * Public because getNetType also returns it for subtypes outside its 2G, 3G and 4G lists.
     */
    public final static int TYPE_OTHER_NET = 6;

    // Make sure APN type is lower-case!
    private static final String CMWAP = "cmwap";
    private static final String UNIWAP = "uniwap";
    private static final String WAP_3G = "3gwap";
    private static final String CTWAP = "ctwap";
    /**
     * Row of the preferred APN; checkNetworkType reads its "user" column to spot ctwap.
     */
    private static final Uri PREFERRED_APN_URI = Uri
            .parse("content://telephony/carriers/preferapn");

    /** 网络 */
    public static final int UNAVAILABLE_NETWORK = 0; // 网络开关没开
    public static final int WIFI_NETWORK = 1;
    public static final int MOBILE2G_NETWORK = 2;
    public static final int MOBILE3G_NETWORK = 3;
    public static final int MOBILE4G_NETWORK = 4;

    /**
     * getDownloadType compares size / MOBILE2G_DOWNLOAD_SPEED against this threshold.
     */
    private static final int DOWNLOAD_TIME_THRESHOLD = 5; // 下载时间阈值
    private static final int MOBILE2G_DOWNLOAD_SPEED = 20; // 2G移动网络下载速度
    private static final int MOBILE3G_DOWNLOAD_SPEED = 100; // 3G移动网络下载速度
    private static final int MOBILE4G_DOWNLOAD_SPEED = 300; // 4G移动网络下载速度
    private static final int WIFI_DOWNLOAD_SPEED = 200; // WIFI下载速度

    public static final int CONTRACT_DOWNLOAD_TYPE_STREAM = 0; // 流式下载方式
    public static final int CONTRACT_DOWNLOAD_TYPE_WGT = 1; // 整包下载方式

    public static boolean isNeedProxyWap(Context context) {
        if (checkNetworkType(context) == TYPE_CM_CU_WAP) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Any exception, a missing network or an unavailable one yields TYPE_OTHER_NET, as does wifi.
     */
    private static int checkNetworkType(Context c) {
        try {
            int netType = TYPE_OTHER_NET;
            ConnectivityManager mConnectivityManager = (ConnectivityManager) c
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager
                    .getActiveNetworkInfo();
            if (mNetworkInfo == null || !mNetworkInfo.isAvailable()) {
                return TYPE_OTHER_NET;
            }
            int nType = mNetworkInfo.getType();
            if (nType == ConnectivityManager.TYPE_WIFI) {
                netType = TYPE_OTHER_NET; // wifi
            } else if (nType == ConnectivityManager.TYPE_MOBILE) { // mobile
                // 判读电信wap设置
                Cursor c2 = c.getContentResolver().query(PREFERRED_APN_URI,
                        null, null, null, null);
                // A ctwap user returns right away, so the APN-name test below is only reached for
                // other users or when the query gives no cursor.
                if (c2 != null) {
                    String user;
                    try {
                        c2.moveToFirst();
                        user = c2.getString(c2.getColumnIndex("user"));
                    } finally {
                        c2.close();
                    }
                    if (!TextUtils.isEmpty(user)) {
                        if (user.startsWith(CTWAP)) {
                            netType = TYPE_CT_WAP; // ctwap
                            return netType;
                        }
                    }
                }
                String netMode = mNetworkInfo.getExtraInfo();
                // The extra info is lowercased so that "CMWAP" also matches; null extra info
                // leaves netType as TYPE_OTHER_NET.
                if (netMode != null) {
                    // 通过apn名称判断是否是非wifi
                    netMode = netMode.toLowerCase();
                    if (netMode.equals(CMWAP) || netMode.equals(WAP_3G)
                            || netMode.equals(UNIWAP)) {
                        netType = TYPE_CM_CU_WAP; // cmwap
                    } else {
                        netType = TYPE_OTHER_NET; // other net
                    }
                }
            }
            return netType;
        } catch (Exception e) {
            e.printStackTrace();
            return TYPE_OTHER_NET;
        }
    }

    /**
     * 4G and TYPE_OTHER_NET both give false here, even though they are connections.
     */
    public static boolean is2G3GorWifi(Context context) {
        try {
            int net_type = getNetType(context);
            if (net_type == WIFI_NETWORK || net_type == MOBILE3G_NETWORK
                    || net_type == MOBILE2G_NETWORK) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    public static boolean is3GorWifi(Context context) {
        try {
            int net_type = getNetType(context);
            if (net_type == WIFI_NETWORK || net_type == MOBILE3G_NETWORK) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    public static boolean isWifi(Context context) {
        try {
            int net_type = getNetType(context);
            if (net_type == WIFI_NETWORK) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Wifi that is not connected falls through to the subtype checks. Example: subtype
     * NETWORK_TYPE_UNKNOWN (0) is in no list and gives TYPE_OTHER_NET (6).
     */
    public static int getNetType(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        // With no active network the result is 0 (UNAVAILABLE_NETWORK).
        if (networkInfo == null) {
            return UNAVAILABLE_NETWORK; // 网络连接断开
        }
        int nType = networkInfo.getType();
        int mobileType = networkInfo.getSubtype();
        if (nType == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
            return WIFI_NETWORK; // wifi
        } else {
            // CDMA, EDGE, GPRS and iDEN map to 2G. Every other subtype is tested against the 3G list,
            // then the 4G list, and otherwise gives TYPE_OTHER_NET.
            if (mobileType != TelephonyManager.NETWORK_TYPE_CDMA
                    && mobileType != TelephonyManager.NETWORK_TYPE_EDGE
                    && mobileType != TelephonyManager.NETWORK_TYPE_GPRS
                    && mobileType != TelephonyManager.NETWORK_TYPE_IDEN) {
                if (mobileType == TelephonyManager.NETWORK_TYPE_EVDO_0
                        || mobileType == TelephonyManager.NETWORK_TYPE_EVDO_A
                        || mobileType == TelephonyManager.NETWORK_TYPE_EVDO_B
                        || mobileType == TelephonyManager.NETWORK_TYPE_HSDPA
                        || mobileType == TelephonyManager.NETWORK_TYPE_HSUPA
                        || mobileType == TelephonyManager.NETWORK_TYPE_HSPA
                        || mobileType == TelephonyManager.NETWORK_TYPE_UMTS) {
                    return MOBILE3G_NETWORK; // mobile 3g
                } else if (mobileType == TelephonyManager.NETWORK_TYPE_LTE
                        || mobileType == TelephonyManager.NETWORK_TYPE_HSPAP) {
                    return MOBILE4G_NETWORK; // mobile 4g
                } else {
                    return TYPE_OTHER_NET;// 其他
                }
            } else {
                return MOBILE2G_NETWORK; // mobile 2g
            }
        }
    }

    /**
     * 检测网络是否可用.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        } else {
            // Any network, not only the active one, counts when it is connected or still
            // connecting.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED
                            || info[i].getState() == NetworkInfo.State.CONNECTING) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 有网络的情况下,判断是否采用整包下载
     */
    public static int getDownloadType(Context context, long size) {
        // 有网络的情况下, 判断使用哪种方式 流式 or 整包；预估时间按2G速度计算
        getNetType(context);
        // Integer division against the 2G speed. Example: size 80 gives 4, below 5, so
        // whole-package (1); size 100 gives 5, so stream (0).
        int predictTime = (int) (size / MOBILE2G_DOWNLOAD_SPEED);
        if (predictTime < DOWNLOAD_TIME_THRESHOLD) {
            return CONTRACT_DOWNLOAD_TYPE_WGT;
        } else {
            return CONTRACT_DOWNLOAD_TYPE_STREAM;
        }
    }

}
