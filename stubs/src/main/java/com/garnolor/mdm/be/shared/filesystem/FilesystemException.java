// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.filesystem.FilesystemException.
package com.garnolor.mdm.be.shared.filesystem;

/**
 * Checked failure of a configuration file system operation.
 */
public class FilesystemException extends Exception {

    private static final long serialVersionUID = 1L;

    public FilesystemException(String message) {
        super(message);
    }

    public FilesystemException(Throwable cause) {
        super(cause);
    }

    public FilesystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
