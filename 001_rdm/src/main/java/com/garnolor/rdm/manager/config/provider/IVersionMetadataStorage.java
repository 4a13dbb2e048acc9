/*
 * Persistence for configuration version records: adding one, moving it to a new state, deleting
 * it, fetching it by id and listing versions either by any of several states or all at once, each
 * inside the caller's transaction.
 */
package com.garnolor.rdm.manager.config.provider;

import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;

import java.util.List;

public interface IVersionMetadataStorage {
    void add(RdmFileSystemVersion ver,IRdmTransaction t);

    void update(long id, VersionProcessState newState, IRdmTransaction t);


    void delete(long id, IRdmTransaction t);

    RdmFileSystemVersion getFsById(long id, IRdmTransaction t);

    List<RdmFileSystemVersion> getVersionsByState(IRdmTransaction t, VersionProcessState ... states);

    List<RdmFileSystemVersion> getAllVersions(IRdmTransaction t);
}
