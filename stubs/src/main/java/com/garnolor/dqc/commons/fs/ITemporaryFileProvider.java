// Replacement for the dqc-commons library type com.garnolor.dqc.commons.fs.ITemporaryFileProvider.
package com.garnolor.dqc.commons.fs;

import java.io.File;
import java.io.IOException;

/**
 * Gives out new, empty temporary files (for stores that spill to disk).
 */
public interface ITemporaryFileProvider {

    /**
     * Creates a new empty file; the caller deletes it when done.
     */
    File createTempFile(String prefix, String suffix) throws IOException;
}
