// Replacement for the dqc-io library type com.garnolor.dqc.io.multipart.MultipartReader.
package com.garnolor.dqc.io.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.garnolor.dqc.io.commons.MimeType;

/**
 * Reads the parts of a multipart body (RFC 2046 layout, as {@link MultipartWriter} writes it)
 * one after the other, streaming: a part's bytes are read from the input as the part is read.
 * The text before the first boundary is skipped; the input ending without the closing boundary
 * ends the last part.
 */
public class MultipartReader {

    private final PushbackInputStream in;
    private final byte[] delimiter;
    private MultipartPart current;
    private boolean partEnded = true;
    private boolean finished;

    /**
     * @param in the body; closed by {@link #close()}
     * @param boundary the boundary (without the leading "--")
     */
    public MultipartReader(InputStream in, String boundary) {
        this.delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII);
        this.in = new PushbackInputStream(in, delimiter.length + 2);
        try {
            // The first boundary line has no line break before it.
            this.in.unread(new byte[] { '\r', '\n' });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        partEnded = false;
    }

    /**
     * @param contentType the body's media type, whose boundary parameter is used
     * @throws IOException when the media type has no boundary
     */
    public MultipartReader(InputStream in, MimeType contentType) throws IOException {
        this(in, boundaryOf(contentType));
    }

    private static String boundaryOf(MimeType contentType) throws IOException {
        String boundary = contentType == null ? null : contentType.getParameter("boundary");
        if (boundary == null || boundary.isEmpty()) {
            throw new IOException("No multipart boundary in content type '" + contentType + "'.");
        }
        return boundary;
    }

    /**
     * Skips what is left of the current part and starts the next one.
     *
     * @return the next part, or null after the last one
     */
    public MultipartPart nextMultipartPart() throws IOException {
        if (finished) {
            return null;
        }
        skipToPartEnd();
        if (finished) {
            return null;
        }
        // After a boundary: "--" closes the body, otherwise the line ends and headers follow.
        int a = in.read();
        int b = in.read();
        if (a == '-' && b == '-' || a < 0 || b < 0) {
            finished = true;
            return null;
        }
        if (a == '\n') {
            in.unread(b);
        } else if (!(a == '\r' && b == '\n')) {
            in.unread(b);
            in.unread(a);
            readLine(); // transport padding up to the line end
        }
        Map<String, String> headers = new LinkedHashMap<>();
        String line;
        while ((line = readLine()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        partEnded = false;
        InputStream partIn = new InputStream() {
            @Override
            public int read() throws IOException {
                return readPartByte();
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                int n = 0;
                while (n < len) {
                    int c = readPartByte();
                    if (c < 0) {
                        break;
                    }
                    buf[off + n++] = (byte) c;
                }
                return n == 0 ? -1 : n;
            }

            /** Leaves the multipart input open; the part ends with MultipartPart.close(). */
            @Override
            public void close() {
            }
        };
        current = new MultipartPart(partIn, null, headers, this::skipToPartEnd);
        return current;
    }

    /**
     * @return the next byte of the current part, or -1 at its end
     */
    private int readPartByte() throws IOException {
        if (partEnded) {
            return -1;
        }
        int b = in.read();
        if (b < 0) {
            partEnded = true;
            finished = true;
            return -1;
        }
        if (b != (delimiter[0] & 0xFF)) {
            return b;
        }
        byte[] buf = new byte[delimiter.length];
        buf[0] = (byte) b;
        int n = 1;
        boolean matches = true;
        while (n < delimiter.length) {
            int c = in.read();
            if (c < 0) {
                matches = false;
                break;
            }
            buf[n++] = (byte) c;
            if (c != (delimiter[n - 1] & 0xFF)) {
                matches = false;
                break;
            }
        }
        if (matches) {
            partEnded = true;
            return -1;
        }
        in.unread(buf, 1, n - 1);
        return b;
    }

    private void skipToPartEnd() throws IOException {
        while (readPartByte() >= 0) {
            // skipping
        }
    }

    /** @return a header line without its line break, or null at the end of the input */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /**
     * Closes the input.
     */
    public void close() throws IOException {
        finished = true;
        in.close();
    }
}
