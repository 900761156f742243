/*
 * String helpers: an empty test and UTF-8 URL encoding.
 */
package io.dcloud.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PdrUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** UTF-8 URL encoding; null stays empty. */
    public static String encodeURL(String s) {
        if (s == null) {
            return "";
        }
        try {
            // For example, "a b&c" becomes "a+b%26c": spaces turn into plus signs, as in form
            // encoding.
            return URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
