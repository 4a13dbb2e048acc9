// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.filesystem.IFilesystem.
package com.garnolor.mdm.be.shared.filesystem;

import java.io.FilenameFilter;
import java.util.Collection;

/**
 * A store of items addressed by '/'-separated paths.
 *
 * @param <C> context type passed to every operation
 */
public interface IFilesystem<C extends IFilesystemContext> {

    /**
     * The item at the path; whether it exists shows when it is opened.
     */
    IFile<C> getItem(String path, C context);

    boolean hasItem(String path, C context) throws FilesystemException;

    /**
     * Paths of the items the filter accepts.
     */
    Collection<String> listItems(FilenameFilter filter, C context) throws FilesystemException;

    /**
     * The path of a name within a directory; a null directory gives the name.
     */
    String combinePath(String directory, String name);
}
