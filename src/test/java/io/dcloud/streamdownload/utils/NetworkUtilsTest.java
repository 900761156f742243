/*
 * Checks NetworkUtils against Robolectric's shadowed ConnectivityManager: each case installs a
 * NetworkInfo with a chosen type, subtype and state, then reads the classification back.
 * getNetType maps the active network to a number, and the wifi and 2G/3G checks build on that
 * number. isNeedProxyWap also reads the user column of a row from the provider registered under
 * the telephony authority, answered here by ApnProvider. isNetworkAvailable reads the per-type
 * infos rather than the active one.
 */
package io.dcloud.streamdownload.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    /** The preferred-APN row that the telephony provider answers with. */
    public static class ApnProvider extends ContentProvider {
        /**
         * The field is static so each proxyWap call can set what the next query answers. The query
         * ignores all its arguments and always returns exactly one row holding this value, null
         * included.
         */
        static String user;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"user"});
            cursor.addRow(new Object[]{user});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private NetworkInfo connect(int type, int subType, NetworkInfo.State state) {
        // The network is always marked available, so only type, subtype and state vary between
        // cases.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, subType, true, state);
        shadowOf(cm).setActiveNetworkInfo(info);
        return info;
    }

    private boolean proxyWap(String apn, String user) {
        ApnProvider.user = user;
        // The APN name travels as the network's extra info on a connected mobile network, and the
        // user comes from the provider row.
        shadowOf(connect(ConnectivityManager.TYPE_MOBILE, 0, NetworkInfo.State.CONNECTED)).setExtraInfo(apn);
        return NetworkUtils.isNeedProxyWap(context);
    }

    @Test
    public void needProxyWapOnlyForCmUniAnd3gWap() {
        // Registering under the telephony authority routes the code's provider queries to
        // ApnProvider; without it the user column could not be controlled.
        Robolectric.setupContentProvider(ApnProvider.class, "telephony");
        // The APN match ignores case and accepts cmwap, uniwap and 3gwap whatever the user is,
        // except that a ctwap@cdma user turns even cmwap down. cmnet never needs the proxy.
        assertTrue(proxyWap("CMWAP", null));
        assertTrue(proxyWap("uniwap", ""));
        assertTrue(proxyWap("3gwap", "someone"));
        assertFalse(proxyWap("cmnet", null));
        assertFalse(proxyWap("cmwap", "ctwap@cdma"));
        // Only a mobile network can need the proxy: wifi gives false, and so does no active
        // network at all.
        connect(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTED);
        assertFalse(NetworkUtils.isNeedProxyWap(context));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isNeedProxyWap(context));
    }

    private int netType(int type, int subType) {
        connect(type, subType, NetworkInfo.State.CONNECTED);
        return NetworkUtils.getNetType(context);
    }

    @Test
    public void netTypeFollowsTheMobileSubtype() {
        // Wifi gives 1. The listed 2G subtypes give 2, the 3G ones give 3, LTE and HSPAP give 4,
        // NR gives 6, and no active network gives 0.
        assertEquals(1, netType(ConnectivityManager.TYPE_WIFI, 0));
        int mobile = ConnectivityManager.TYPE_MOBILE;
        for (int sub : new int[]{TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_IDEN}) {
            assertEquals(2, netType(mobile, sub));
        }
        for (int sub : new int[]{TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSUPA}) {
            assertEquals(3, netType(mobile, sub));
        }
        for (int sub : new int[]{TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_HSPAP}) {
            assertEquals(4, netType(mobile, sub));
        }
        assertEquals(6, netType(mobile, TelephonyManager.NETWORK_TYPE_NR));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, NetworkUtils.getNetType(context));
    }

    @Test
    public void wifiAnd3gChecksBuildOnNetType() {
        netType(ConnectivityManager.TYPE_WIFI, 0);
        // is2G3GorWifi is an exact-set check, not an "at least" one: LTE (type 4) fails it, while
        // EDGE passes it but not is3GorWifi.
        assertTrue(NetworkUtils.isWifi(context) && NetworkUtils.is3GorWifi(context) && NetworkUtils.is2G3GorWifi(context));
        netType(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        assertTrue(!NetworkUtils.isWifi(context) && NetworkUtils.is3GorWifi(context) && NetworkUtils.is2G3GorWifi(context));
        netType(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertTrue(!NetworkUtils.is3GorWifi(context) && NetworkUtils.is2G3GorWifi(context));
        netType(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertFalse(NetworkUtils.is2G3GorWifi(context));
    }

    @Test
    public void networkAvailableWhenConnectedOrConnecting() {
        int wifi = ConnectivityManager.TYPE_WIFI, mobile = ConnectivityManager.TYPE_MOBILE;
        // setNetworkInfo fills the per-type infos, not the active one, so this tests a scan over
        // them. DISCONNECTED and SUSPENDED do not count; CONNECTING and CONNECTED do.
        shadowOf(cm).setNetworkInfo(wifi, ShadowNetworkInfo.newInstance(null, wifi, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(mobile, ShadowNetworkInfo.newInstance(null, mobile, 0, true, NetworkInfo.State.SUSPENDED));
        assertFalse(NetworkUtils.isNetworkAvailable(context));
        shadowOf(cm).setNetworkInfo(mobile, ShadowNetworkInfo.newInstance(null, mobile, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(NetworkUtils.isNetworkAvailable(context));
        shadowOf(cm).setNetworkInfo(mobile, ShadowNetworkInfo.newInstance(null, mobile, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isNetworkAvailable(context));
    }

    @Test
    public void downloadTypeSwitchesToStreamAtTheThreshold() {
        // The switch is inclusive: 99 still gives the WGT type, and 100 already gives the stream
        // type.
        assertEquals(NetworkUtils.CONTRACT_DOWNLOAD_TYPE_WGT, NetworkUtils.getDownloadType(context, 99));
        assertEquals(NetworkUtils.CONTRACT_DOWNLOAD_TYPE_STREAM, NetworkUtils.getDownloadType(context, 100));
    }
}
