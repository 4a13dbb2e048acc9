package com.garnolor.rdm.manager.config;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;

/**
 * Configuration of unique key.
 */
public class RdmUniqueKeyConfig {
    /**
     * The columns.
     */
    private RdmKeyColumnConfig[] columns;
    
    /**
     * The entity.
     */
    private String entity;
    
    /**
     * The name.
     */
    private String name;
    
    /**
     * False by default. validate does not look at this flag.
     */
    private boolean primary;

    /**
     * Sets the name.
     *
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the columns.
     *
     * @param columns the columns to set
     */
    public void setColumns(RdmKeyColumnConfig[] columns) {
        this.columns = columns;
    }

    /**
     * Returns the columns.
     *
     * @return columns
     */
    public RdmKeyColumnConfig[] getColumns() {
        return columns;
    }

    /**
     * @param entity Sets the entity name.
     */
    public void setEntity(String entity) {
        this.entity = entity;
    }

    /**
     * @return the entity name
     */
    public String getEntity() {
        return entity;
    }

    public String getName() {
        return name;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    /**
     * Validates this unique key.
     *
     * @param entities the entities
     */
    public void validate(RdmEntityConfig[] entities) {
    	// The name is checked first because all later messages embed it.
    	AssertUtil.assertNotNull(name, "Name of unique key must not be null.");
        AssertUtil.assertNotNull(entity, "Unique key '" + name + "' must have entity.");
        // The null check must come before the length check, which dereferences the array. An empty
        // array fails with the same message as null.
        AssertUtil.assertNotNull(columns, "Unique key '" + name + "' must have columns.");
        AssertUtil.assertTrue(columns.length > 0, "Unique key '" + name + "' must have columns.");

        // Throws IllegalStateException when no entity has the configured name.
        RdmEntityConfig t = getTable(entities);

        for (RdmKeyColumnConfig cConfig : columns) {
            // Each key column needs a name that exists in the entity. A null result from getColumn
            // means no such column.
            AssertUtil.assertNotNull(cConfig.getName(), "Column in unique key '" + name + "' can't be null.");

            RdmColumnConfig column = t.getColumn(cConfig.getName());
            AssertUtil.assertNotNull(column, 
                    "Column '" + cConfig.getName() + "' does not exist in unique key '" + name + "'.");
            
            // Columns of type MNREFERENCES cannot take part in a unique key.
            AssertUtil.assertFalse(RdmColumnType.MNREFERENCES.equals(column.getType()),
                    "Unique key column can't be of '" + column.getType().toString() + "'.");
        }
    }

    /**
     * Returns the entity associated with this unique key.
     *
     * @param entities the entities
     * @return entity
     */
    private RdmEntityConfig getTable(RdmEntityConfig[] entities) {
        for (RdmEntityConfig t : entities) {
            // The entity name is the receiver here; it was asserted non-null in validate before
            // this call.
            if (entity.equals(t.getName())) {
                return t;
            }
        }

        throw new IllegalStateException("Entity '" + entity + " in unique key '" + name + "' does not exist.");
    }
}
