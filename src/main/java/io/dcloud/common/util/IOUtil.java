/*
 * Reads a whole stream into memory in 8 KB chunks.
 */
package io.dcloud.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtil {
    /** Reads the stream to its end and closes it. */
    public static byte[] getBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed in finally, even when a read throws, so callers must not use it
            // afterwards.
            in.close();
        }
    }
}
