// Replacement for the dqc-io library type com.garnolor.dqc.io.multipart.MultipartWriter.
package com.garnolor.dqc.io.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Writes a multipart body (RFC 2046 layout): each part is "--boundary", CRLF, an empty header
 * block (CRLF), the part's bytes and CRLF; the body ends with "--boundary--" CRLF.
 */
public class MultipartWriter {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] CRLF = { '\r', '\n' };

    private final OutputStream out;
    private final byte[] dashBoundary;
    private MultipartPart current;
    private boolean closed;

    /**
     * @param out where the body goes; closed by {@link #close()}
     * @param boundary the boundary announced in the Content-Type header
     * @throws UnsupportedEncodingException when the boundary is not plain ASCII
     */
    public MultipartWriter(OutputStream out, String boundary) throws UnsupportedEncodingException {
        for (int i = 0; i < boundary.length(); i++) {
            if (boundary.charAt(i) > 126 || boundary.charAt(i) < 32) {
                throw new UnsupportedEncodingException("Boundary must be printable ASCII: " + boundary);
            }
        }
        this.out = out;
        this.dashBoundary = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * @return a new random boundary
     */
    public static String createBoundary() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder("----=_Part_");
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Ends the current part, if any, and starts the next one.
     */
    public MultipartPart nextMultipartPart() throws IOException {
        checkOpen();
        endCurrent();
        out.write(dashBoundary);
        out.write(CRLF);
        out.write(CRLF);
        PartOutputStream partOut = new PartOutputStream();
        MultipartPart part = new MultipartPart(null, partOut, null, () -> {
            partOut.ended = true;
            out.write(CRLF);
        });
        current = part;
        return part;
    }

    private void endCurrent() throws IOException {
        if (current != null) {
            current.close();
            current = null;
        }
    }

    /**
     * Ends the current part, writes the closing boundary and closes the output.
     */
    public void close() throws IOException {
        if (closed) {
            return;
        }
        try {
            endCurrent();
            out.write(dashBoundary);
            out.write(new byte[] { '-', '-' });
            out.write(CRLF);
            out.flush();
        } finally {
            closed = true;
            out.close();
        }
    }

    /**
     * The body of one part: written straight through to the output.
     */
    private final class PartOutputStream extends OutputStream {

        private boolean ended;

        @Override
        public void write(int b) throws IOException {
            check();
            out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            check();
            out.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        /**
         * Only flushes: the part itself ends with MultipartPart.close(), and a later write to the
         * part still works.
         */
        @Override
        public void close() throws IOException {
            if (!ended) {
                out.flush();
            }
        }

        private void check() throws IOException {
            if (ended) {
                throw new IOException("Multipart part is closed.");
            }
        }
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("Multipart writer is closed.");
        }
    }
}
