// Replacement for the dqc-commons library type com.garnolor.dqc.commons.fs.DefaultTemporaryFileProvider.
package com.garnolor.dqc.commons.fs;

import java.io.File;
import java.io.IOException;

/**
 * Creates temporary files in the given folders, taking the folders in turn. Without folders the
 * system temporary folder is used.
 */
public class DefaultTemporaryFileProvider implements ITemporaryFileProvider {

    private final File[] folders;
    private int next;

    public DefaultTemporaryFileProvider(File[] folders) {
        this.folders = folders == null ? new File[0] : folders.clone();
    }

    @Override
    public synchronized File createTempFile(String prefix, String suffix) throws IOException {
        String p = prefix == null || prefix.length() < 3 ? "tmp" + (prefix == null ? "" : prefix) : prefix;
        if (folders.length == 0) {
            return File.createTempFile(p, suffix);
        }
        File folder = folders[next];
        next = (next + 1) % folders.length;
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create temporary folder '" + folder + "'");
        }
        return File.createTempFile(p, suffix, folder);
    }
}
