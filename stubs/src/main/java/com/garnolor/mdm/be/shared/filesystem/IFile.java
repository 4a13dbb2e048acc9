// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.filesystem.IFile.
package com.garnolor.mdm.be.shared.filesystem;

import java.io.InputStream;

/**
 * An item of a file system.
 *
 * @param <C> context type of the file system
 */
public interface IFile<C extends IFilesystemContext> {

    /**
     * Path of the item within its file system.
     */
    String getPath();

    /**
     * Opens the content; null when the item does not exist.
     */
    InputStream open(C context) throws FilesystemException;
}
