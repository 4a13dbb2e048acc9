// Replacement for the dqc-io library type com.garnolor.dqc.io.stream.StorageOutputStream.
package com.garnolor.dqc.io.stream;

import java.io.IOException;
import java.io.OutputStream;

import com.garnolor.dqc.io.storage.IRWStorage;

/**
 * Appends to a storage. Closing the stream leaves the storage open, so it can be read back.
 */
public class StorageOutputStream extends OutputStream {

    private final IRWStorage storage;
    private boolean closed;

    public StorageOutputStream(IRWStorage storage) {
        this.storage = storage;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Stream is closed.");
        }
        storage.write(b, off, len);
    }

    @Override
    public void close() {
        closed = true;
    }
}
