package com.garnolor.rdm.manager;

/**
 * Edit rights of a role on one entity: whether the role may create rows and whether it may
 * delete rows there.
 */
public class RdmGetEntityEditPermission {
    private final String entityName;
    private final boolean create;
    private final boolean delete;

    public RdmGetEntityEditPermission(String entityName, boolean create, boolean delete) {
        this.entityName = entityName;
        this.create = create;
        this.delete = delete;
    }

    public String getEntityName() {
        return entityName;
    }

    public boolean isCreate() {
        return create;
    }

    public boolean isDelete() {
        return delete;
    }
}
