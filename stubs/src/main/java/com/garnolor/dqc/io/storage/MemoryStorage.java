// Replacement for the dqc-io library type com.garnolor.dqc.io.storage.MemoryStorage.
package com.garnolor.dqc.io.storage;

import java.io.IOException;
import java.util.Arrays;

/**
 * Storage held in a growing byte array.
 */
public class MemoryStorage implements IRWStorage {

    private byte[] data = new byte[1024];
    private int size;
    private boolean closed;

    public MemoryStorage() {
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        checkOpen();
        if (size + len > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, size + len));
        }
        System.arraycopy(b, off, data, size, len);
        size += len;
    }

    @Override
    public synchronized long getSize() throws IOException {
        checkOpen();
        return size;
    }

    @Override
    public synchronized int read(long position, byte[] b, int off, int len) throws IOException {
        checkOpen();
        if (position >= size) {
            return -1;
        }
        int n = (int) Math.min(len, size - position);
        System.arraycopy(data, (int) position, b, off, n);
        return n;
    }

    @Override
    public synchronized void close() {
        closed = true;
        data = null;
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("Storage is closed.");
        }
    }
}
