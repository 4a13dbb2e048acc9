/*
 * Describes a role's access to one named entity: its role type, create and delete flags, column
 * settings and an optional SQL restriction. validate checks type before name and then each column,
 * so the first failing assertion decides which message is raised.
 */
package com.garnolor.rdm.manager.config.security;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.rdm.manager.persistence.RdmRoleType;

public class RdmRoleEntityConfig {

    private String name;

    private RdmRoleType type;

    private boolean create;

    private boolean delete;

    /**
     * Empty by default, so an entity with no column settings validates on type and name alone.
     */
    private RdmRoleEntityColumnConfig[] columns = new RdmRoleEntityColumnConfig[0];

    private String sqlRestriction;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RdmRoleEntityColumnConfig[] getColumns() {
        return columns;
    }

    public void setColumns(RdmRoleEntityColumnConfig[] columns) {
        this.columns = columns;
    }

    public RdmRoleType getType() {
        return type;
    }

    public void setType(RdmRoleType type) {
        this.type = type;
    }

    public void validate() {
        AssertUtil.assertNotNull(type, "Type is null.");
        AssertUtil.assertNotNull(name, "Name is null.");
        for (RdmRoleEntityColumnConfig col : columns) {
            col.validate();
        }
    }

    public boolean isCreate() {
        return create;
    }

    public void setCreate(boolean create) {
        this.create = create;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    /**
     * Alias of getSqlRestriction that returns the same stored value.
     */
    public String sqlRestriction() {
        return getSqlRestriction();
    }

    public String getSqlRestriction() {
        return this.sqlRestriction;
    }

    /**
     * The value is stored only after StringUtil.trimToNull, so both getters return that normalised
     * form and never the raw input.
     */
    public void setSqlRestriction(String sqlRestriction) {
        this.sqlRestriction = StringUtil.trimToNull(sqlRestriction);
    }
}
