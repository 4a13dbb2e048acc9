// Replacement for the dqc-commons library type com.garnolor.dqc.commons.io.FilesystemUtils.
package com.garnolor.dqc.commons.io;

import java.io.File;
import java.io.IOException;

/**
 * File system helpers.
 */
public final class FilesystemUtils {

    private FilesystemUtils() {
    }

    /**
     * Deletes the file, or the folder with everything in it. A file that does not exist is fine.
     *
     * @throws IOException when something could not be deleted
     */
    public static void delete(File file) throws IOException {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!file.delete() && file.exists()) {
            throw new IOException("Cannot delete '" + file + "'");
        }
    }
}
