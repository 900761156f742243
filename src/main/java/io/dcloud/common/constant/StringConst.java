/*
 * Both addresses are read from system properties on every call, so a property set at run time
 * takes effect on the next URL built; canChangeHost and changeHost move a URL from the base host
 * to the spare one.
 */
package io.dcloud.common.constant;

/**
 * The stream server's addresses. Both are settings (Java system properties), so that runs and
 * tests can point them at another host.
 */
public class StringConst {
    public static final String BASE_URL_SETTING = "streamapp.baseurl";
    public static final String SPARE_URL_SETTING = "streamapp.spareurl";

    /** The stream server's base URL, ending in "/". */
    public static String STREAMAPP_KEY_BASESERVICEURL() {
        return System.getProperty(BASE_URL_SETTING, "http://stream.example/");
    }

    /** The spare stream server's base URL, ending in "/". */
    public static String STREAMAPP_KEY_SPARESERVICEURL() {
        return System.getProperty(SPARE_URL_SETTING, "http://spare.stream.example/");
    }

    /** A URL under the base URL can move to the spare one; one under the spare one can't move again. */
    public static boolean canChangeHost(String url) {
        // For the base URL plus "apps/x/" this is true, and changeHost then gives the spare URL
        // plus "apps/x/"; a URL already under the spare host, or a null one, gives false.
        return url != null && url.startsWith(STREAMAPP_KEY_BASESERVICEURL())
                && !url.startsWith(STREAMAPP_KEY_SPARESERVICEURL());
    }

    /** The same path under the spare base URL. */
    public static String changeHost(String url) {
        // The URL must start with the base URL, as canChangeHost checks; otherwise the wrong
        // number of characters is cut off.
        return STREAMAPP_KEY_SPARESERVICEURL() + url.substring(STREAMAPP_KEY_BASESERVICEURL().length());
    }
}
