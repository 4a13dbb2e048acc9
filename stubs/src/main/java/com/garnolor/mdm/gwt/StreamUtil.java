// Replacement for the mdm-gwt library type com.garnolor.mdm.gwt.StreamUtil.
package com.garnolor.mdm.gwt;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers.
 */
public final class StreamUtil {

    private static final int BUFFER_SIZE = 8192;

    private StreamUtil() {
    }

    /**
     * Reads the stream to its end, decodes it with the charset and closes it.
     *
     * @param bufferSize size of the read buffer
     */
    public static String readToString(InputStream in, String charset, int bufferSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[bufferSize > 0 ? bufferSize : BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString(charset);
    }

    /**
     * {@link #readToString(InputStream, String, int)} in UTF-8.
     */
    public static String readToUtfString(InputStream in) throws IOException {
        return readToString(in, StandardCharsets.UTF_8.name(), BUFFER_SIZE);
    }

    /**
     * Copies the input to its end into the output; neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    /**
     * Closes the stream, ignoring null and any failure.
     */
    public static void safeClose(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // nothing more can be done
        }
    }
}
