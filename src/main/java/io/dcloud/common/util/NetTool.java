/*
 * Plain HTTP GETs over HttpURLConnection with fixed timeouts; httpGetBytes makes the request, and
 * httpGetThrows decodes its body as UTF-8.
 */
package io.dcloud.common.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetTool {
    /**
     * Milliseconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 15000;

    /**
     * One GET. Returns the body for a 200 answer and null for any other; I/O errors, a timeout
     * among them (SocketTimeoutException), are thrown.
     *
     * @param useCaches whether the connection may answer from a cache
     */
    public static String httpGetThrows(String url, boolean useCaches) throws IOException {
        byte[] body = httpGetBytes(url, useCaches);
        return body == null ? null : new String(body, "utf-8");
    }

    /** As httpGetThrows, with the body's bytes. */
    public static byte[] httpGetBytes(String url, boolean useCaches) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setUseCaches(useCaches);
            // Any status other than 200 gives null rather than an exception, so callers must check
            // for null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return IOUtil.getBytes(conn.getInputStream());
        } finally {
            // disconnect runs in finally, after the body is read or the request has failed.
            conn.disconnect();
        }
    }
}
