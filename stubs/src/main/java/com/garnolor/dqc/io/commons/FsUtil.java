// Replacement for the dqc-io library type com.garnolor.dqc.io.commons.FsUtil.
package com.garnolor.dqc.io.commons;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Stream copying helpers. None of them closes a stream.
 */
public final class FsUtil {

    private static final int BUFFER_SIZE = 8192;

    private FsUtil() {
    }

    /**
     * Copies everything left in the input to the output.
     *
     * @return number of bytes copied
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        long total = 0;
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }

    /**
     * Copies everything left in the reader to the writer.
     *
     * @return number of characters copied
     */
    public static long copy(Reader in, Writer out) throws IOException {
        char[] buf = new char[BUFFER_SIZE];
        long total = 0;
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }

    /**
     * Reads exactly len bytes into b from off.
     *
     * @throws EOFException when the input ends first
     */
    public static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        int done = 0;
        while (done < len) {
            int n = in.read(b, off + done, len - done);
            if (n < 0) {
                throw new EOFException("Unexpected end of stream: " + done + " of " + len + " bytes read");
            }
            done += n;
        }
    }
}
