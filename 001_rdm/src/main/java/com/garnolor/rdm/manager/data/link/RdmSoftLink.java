package com.garnolor.rdm.manager.data.link;

/**
 * Represents "soft" reference between two entities. "Soft" = there is no foreign key constraint in database but we need simillar way
 * to construct new filter based on source entity.
 */
public abstract class RdmSoftLink {

    private final String sourceEntity;

    private final String targetEntity;

    /**
     * Entities are kept as names. The manager indexes links by these names and by getLinkId, so a
     * link id must be unique across registered links.
     */
    protected RdmSoftLink(String sourceEntity, String targetEntity) {
        this.sourceEntity = sourceEntity;
        this.targetEntity = targetEntity;
    }

    /**
     * Get unique id of link - best composed from entity ids
     *
     * @return link identifier
     */
    public abstract String getLinkId();

    public String getSourceEntity() {
        return sourceEntity;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

}
