/*
 * Entry point that hands out version metadata, opens a version's filesystem by id, creates a
 * version in a given state and deletes one, all within a caller's transaction.
 */
package com.garnolor.rdm.manager.config.provider;

import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;

/**
 * Access point for RDM UI configurations.
 */
public interface IRdmFileSystemProvider {
    IVersionMetadataStorage getMetadata();

    IRdmFileSystem getFileSystem(long id, IRdmTransaction t);

    RdmFileSystemVersion createVersion(String description, VersionProcessState state, IRdmTransaction t);

    void delete(long id, IRdmTransaction t);
}
