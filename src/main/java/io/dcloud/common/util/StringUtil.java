/*
 * Formats through String.format, which uses the default locale.
 */
package io.dcloud.common.util;

public class StringUtil {
    public static String format(String format, Object... args) {
        return String.format(format, args);
    }
}
