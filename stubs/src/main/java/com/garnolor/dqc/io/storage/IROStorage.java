// Replacement for the dqc-io library type com.garnolor.dqc.io.storage.IROStorage.
package com.garnolor.dqc.io.storage;

import java.io.Closeable;
import java.io.IOException;

/**
 * Bytes that can be read at any position.
 */
public interface IROStorage extends Closeable {

    /**
     * @return number of bytes held
     */
    long getSize() throws IOException;

    /**
     * Reads up to len bytes from the given position.
     *
     * @return bytes read, or -1 when position is at or past the end
     */
    int read(long position, byte[] b, int off, int len) throws IOException;

    /**
     * Releases the storage (memory, temporary files); it cannot be used afterwards.
     */
    @Override
    void close() throws IOException;
}
