// Replacement for the dqc-io library type com.garnolor.dqc.io.storage.TempStorage.
package com.garnolor.dqc.io.storage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Storage that stays in memory up to a limit and moves to a temporary file once it grows past
 * it. Closing deletes the file.
 */
public class TempStorage implements IRWStorage {

    private final int memoryLimit;
    private MemoryStorage memory = new MemoryStorage();
    private File file;
    private RandomAccessFile raf;
    private long size;
    private boolean closed;

    /**
     * @param memoryLimit most bytes held in memory before switching to a temporary file
     */
    public TempStorage(int memoryLimit) {
        this.memoryLimit = memoryLimit;
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        checkOpen();
        if (raf == null && size + len > memoryLimit) {
            spill();
        }
        if (raf == null) {
            memory.write(b, off, len);
        } else {
            raf.seek(size);
            raf.write(b, off, len);
        }
        size += len;
    }

    private void spill() throws IOException {
        file = File.createTempFile("storage", ".tmp");
        raf = new RandomAccessFile(file, "rw");
        byte[] buf = new byte[8192];
        long pos = 0;
        int n;
        while ((n = memory.read(pos, buf, 0, buf.length)) > 0) {
            raf.write(buf, 0, n);
            pos += n;
        }
        memory.close();
        memory = null;
    }

    @Override
    public synchronized long getSize() throws IOException {
        checkOpen();
        return size;
    }

    @Override
    public synchronized int read(long position, byte[] b, int off, int len) throws IOException {
        checkOpen();
        if (raf == null) {
            return memory.read(position, b, off, len);
        }
        if (position >= size) {
            return -1;
        }
        raf.seek(position);
        return raf.read(b, off, (int) Math.min(len, size - position));
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        if (memory != null) {
            memory.close();
            memory = null;
        }
        if (raf != null) {
            try {
                raf.close();
            } finally {
                raf = null;
                if (file != null && !file.delete() && file.exists()) {
                    file.deleteOnExit();
                }
            }
        }
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("Storage is closed.");
        }
    }
}
