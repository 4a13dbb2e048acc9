/*
 * Chooses configuration versions by their process state and opens their filesystems through an
 * IRdmFileSystemProvider, which supplies both the metadata storage and the filesystems. The active
 * configuration is the PROCESSED version with the highest id, while the scheduled and approved
 * ones are simply the first found in that state. New versions start as SCHEDULED and are refused
 * while any APPROVED or SCHEDULED version exists. Every operation runs in the transaction the
 * caller passes.
 */
package com.garnolor.rdm.manager.config.provider;

import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;

import java.util.List;

/**
 * Helper methods for configuration manager.
 */
public class RdmConfigurationManager {
    public static final String TOKEN_MAIN_CONFIGURATION = "config.xml";

    private final IRdmFileSystemProvider fsProvider;


    public RdmConfigurationManager(IRdmFileSystemProvider provider) {

        this.fsProvider = provider;
    }

    /**
     * Returns latest active filesystem
     *
     * @return latest configuration
     */
    public IRdmFileSystem getActiveConfiguration(IRdmTransaction t) {
        // Every PROCESSED version is a candidate, and when there are none the method returns null.
        List<RdmFileSystemVersion> active = fsProvider.getMetadata().getVersionsByState(t, VersionProcessState.PROCESSED);
        // For example, PROCESSED versions with ids 3, 7 and 5 select 7.
        RdmFileSystemVersion latest = findLatestVersion(active);
        if (latest != null) {
            return fsProvider.getFileSystem(latest.getId(), t);
        } else {
            return null;
        }

    }

    public IRdmFileSystem getScheduledConfiguration(IRdmTransaction t) {
        // Takes whichever SCHEDULED version the storage lists first, or null if there is none.
        return fsProvider.getMetadata().getVersionsByState(t, VersionProcessState.SCHEDULED).stream().findFirst().
                map(version -> fsProvider.getFileSystem(version.getId(), t)).orElse(null);
    }

    public IRdmFileSystem getApprovedConfiguration(IRdmTransaction t) {
        return fsProvider.getMetadata().getVersionsByState(t, VersionProcessState.APPROVED).stream().findFirst().
                map(v->fsProvider.getFileSystem(v.getId(),t)).orElse(null);
    }


    /**
     * Linear scan that keeps the largest id; an empty list gives null, and because of the strict
     * greater-than an equal id never replaces the one already kept.
     */
    private RdmFileSystemVersion findLatestVersion(List<RdmFileSystemVersion> active) {
        RdmFileSystemVersion latest = null;

        for (RdmFileSystemVersion version : active) {
            if (latest == null || version.getId() > latest.getId()) {
                latest = version;
            }
        }
        return latest;
    }


    public RdmFileSystemVersion createVersion(String desc, IRdmTransaction t) {
        // The check and the creation use the same transaction t, so both see the same state.
        if (!acceptsNewConfiguration(t)) {
            throw new IllegalStateException("Cannot create new configuration, application already has unprocessed configuration");
        }
        return fsProvider.createVersion(desc, VersionProcessState.SCHEDULED, t);
    }

    /**
     * Move the first configuration found in origin state to target state. Does nothing if no configuration is in origin state.
     *
     * @param originState state the configuration has to be in
     *
     * @param targetState new state of version
     */
    public void moveSingleConfigurationToState(IRdmTransaction t, VersionProcessState originState, VersionProcessState targetState) {
        List<RdmFileSystemVersion> originList = fsProvider.getMetadata().getVersionsByState(t, originState);
        if (originList.isEmpty()) {
            return;
        }

        // Only the first version the storage returns is moved; any others in the origin state keep
        // it.
        RdmFileSystemVersion version = originList.get(0);

        fsProvider.getMetadata().update(version.getId(), targetState, t);
    }

    /**
     * Return list of configurations in given states
     */
    public List<RdmFileSystemVersion> getConfigurationsInStates(IRdmTransaction t, VersionProcessState ... states) {
        return fsProvider.getMetadata().getVersionsByState(t, states);
    }

    /**
     * If this RDM instance can accept configuration
     */
    public boolean acceptsNewConfiguration(IRdmTransaction t) {
        // PROCESSED versions do not block; only a pending APPROVED or SCHEDULED version makes this
        // false.
        return getConfigurationsInStates(t, VersionProcessState.APPROVED, VersionProcessState.SCHEDULED).isEmpty();
    }


    public boolean hasConfigurationInStates(IRdmTransaction t,VersionProcessState ... states){
        return !getConfigurationsInStates(t,states).isEmpty();
    }
    public RdmFileSystemVersion getVersionInfo(long versionId, IRdmTransaction t) {
        return fsProvider.getMetadata().getFsById(versionId, t);
    }

    public IRdmFileSystem getFilesystem(long id, IRdmTransaction t){
        return fsProvider.getFileSystem(id,t);
    }

    public void deleteVersion(long id, IRdmTransaction t) {
        // Removal is delegated entirely to the provider.
        fsProvider.delete(id, t);
    }
}
