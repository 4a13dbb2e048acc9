// Replacement for the dqc-io library type com.garnolor.dqc.io.multipart.MultipartPart.
package com.garnolor.dqc.io.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;

/**
 * One part of a multipart body: readable when it comes from a {@link MultipartReader}, writable
 * when it comes from a {@link MultipartWriter}. Closing the part's stream does not end the part;
 * {@link #close()} does (a read part is then skipped to its end).
 */
public class MultipartPart {

    private final InputStream in;
    private final OutputStream out;
    private final Map<String, String> headers;
    private final IOAction closeAction;
    private boolean closed;

    /** What closing a part does. */
    interface IOAction {
        void run() throws IOException;
    }

    MultipartPart(InputStream in, OutputStream out, Map<String, String> headers, IOAction closeAction) {
        this.in = in;
        this.out = out;
        this.headers = headers == null ? Collections.emptyMap() : headers;
        this.closeAction = closeAction;
    }

    /**
     * @return the part's body; only for parts being read
     */
    public InputStream getInputStream() {
        if (in == null) {
            throw new IllegalStateException("Part is written, not read.");
        }
        return in;
    }

    /**
     * @return where to write the part's body; only for parts being written
     */
    public OutputStream getOutputStream() {
        if (out == null) {
            throw new IllegalStateException("Part is read, not written.");
        }
        return out;
    }

    /**
     * @param name header name, lower case
     * @return the part's header value, or null
     */
    public String getHeader(String name) {
        return headers.get(name);
    }

    boolean isClosed() {
        return closed;
    }

    /**
     * Ends the part: a written part is finished, a read part is skipped to its end.
     */
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        closeAction.run();
    }
}
