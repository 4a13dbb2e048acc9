// Replacement for the dqc-io library type com.garnolor.dqc.io.storage.IRWStorage.
package com.garnolor.dqc.io.storage;

import java.io.IOException;

/**
 * Storage that bytes are appended to and read back from.
 */
public interface IRWStorage extends IROStorage {

    /**
     * Appends len bytes of b from off.
     */
    void write(byte[] b, int off, int len) throws IOException;
}
