// Replacement for the dqc-io library type com.garnolor.dqc.io.stream.StorageInputStream.
package com.garnolor.dqc.io.stream;

import java.io.IOException;
import java.io.InputStream;

import com.garnolor.dqc.io.storage.IROStorage;

/**
 * Reads a storage from its start. Closing the stream leaves the storage open.
 */
public class StorageInputStream extends InputStream {

    private final IROStorage storage;
    private long position;
    private long mark;
    private boolean closed;

    public StorageInputStream(IROStorage storage) {
        this.storage = storage;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n <= 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Stream is closed.");
        }
        if (len == 0) {
            return 0;
        }
        int n = storage.read(position, b, off, len);
        if (n > 0) {
            position += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long left = Math.max(0, storage.getSize() - position);
        long s = Math.max(0, Math.min(n, left));
        position += s;
        return s;
    }

    @Override
    public int available() throws IOException {
        return closed ? 0 : (int) Math.min(Integer.MAX_VALUE, Math.max(0, storage.getSize() - position));
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readlimit) {
        mark = position;
    }

    @Override
    public synchronized void reset() {
        position = mark;
    }

    /**
     * Ends reading; the storage itself is not closed.
     */
    @Override
    public void close() {
        closed = true;
    }
}
