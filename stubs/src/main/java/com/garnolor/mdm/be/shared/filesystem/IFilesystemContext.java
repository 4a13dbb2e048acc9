// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.filesystem.IFilesystemContext.
package com.garnolor.mdm.be.shared.filesystem;

/**
 * State a file system needs for one piece of work (e.g. the transaction it reads in).
 */
public interface IFilesystemContext {
}
