/*
 * Strips a leading byte order mark the first time read() is called: up to four bytes are read and
 * matched against the known marks, and whatever follows the mark is pushed back so later reads see
 * it unchanged.
 */
package io.dcloud.common.adapter.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads the stream without its byte order mark (UTF-8, UTF-16 or UTF-32), if it has one.
 */
public class UnicodeInputStream extends InputStream {
    /**
     * Order matters: the four-byte entry that begins with the same two bytes as the last entry is
     * tried first, so its tail is not left in the stream.
     */
    private static final byte[][] BOMS = {
            {0, 0, (byte) 0xFE, (byte) 0xFF}, {(byte) 0xFF, (byte) 0xFE, 0, 0},
            {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, {(byte) 0xFE, (byte) 0xFF}, {(byte) 0xFF, (byte) 0xFE}};
    private final PushbackInputStream mIn;
    private boolean mChecked;

    /** @param defaultEncoding the encoding of a stream without a mark */
    public UnicodeInputStream(InputStream in, String defaultEncoding) {
        mIn = new PushbackInputStream(in, 4);
    }

    private void skipBom() throws IOException {
        mChecked = true;
        byte[] head = new byte[4];
        // Trace: three mark bytes and one more byte give n = 4 and skip = 3, so one byte is pushed
        // back; an empty stream gives n = -1, and nothing is pushed back.
        int n = mIn.read(head, 0, 4);
        int skip = 0;
        for (byte[] bom : BOMS) {
            if (n >= bom.length && startsWith(head, bom)) {
                skip = bom.length;
                break;
            }
        }
        if (n > skip) {
            mIn.unread(head, skip, n - skip);
        }
    }

    private static boolean startsWith(byte[] head, byte[] bom) {
        for (int i = 0; i < bom.length; i++) {
            if (head[i] != bom[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int read() throws IOException {
        if (!mChecked) {
            skipBom();
        }
        return mIn.read();
    }

    @Override
    public void close() throws IOException {
        mIn.close();
    }
}
