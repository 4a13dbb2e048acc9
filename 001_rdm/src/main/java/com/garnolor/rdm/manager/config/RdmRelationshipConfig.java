package com.garnolor.rdm.manager.config;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.manager.RdmLookupType;
import com.garnolor.rdm.manager.names.RdmSqlNamesValidator;

/**
 * Config of relationship between two entities.
 */
public class RdmRelationshipConfig {
    /**
     * Lookup type.
     */
    private RdmLookupType lookupType = RdmLookupType.WINDOW;
    
    /**
     * Name of the relationship.
     */
    private String name;
    
    /**
     * Label of the relationship.
     */
    private String label;
    
    /**
     * Parent entity of the relationship. Must match entity name.
     */
    private String parentEntity;
    
    /**
     * Child entity of the relationship. Must match entity name.
     */
    private String childEntity;
    
    /**
     * Columns used for establishing relationship.
     */
    private RdmRelationshipColumnPair[] columns = new RdmRelationshipColumnPair[0];
    
    /**
     * Orders set on parent entity columns.
     */
    private RdmEntityConfig.RdmColumnOrderConfig[] orders = new RdmEntityConfig.RdmColumnOrderConfig[0];
    
    /**
     * Filter used for relationship.
     */
    private RdmFilterConfig filter;
    
    /**
     * @return name of relationship
     */
    public String getName() {
        return name;
    }

    /**
     * @param name Sets the name of relationship.
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * @return name of parent entity
     */
    public String getParentEntity() {
        return parentEntity;
    }

    /**
     * @param parentEntity Sets the parent entity name.
     */
    public void setParentEntity(String parentEntity) {
        this.parentEntity = parentEntity;
    }
    
    /**
     * @return child entity name
     */
    public String getChildEntity() {
        return childEntity;
    }

    /**
     * @param relEntity Sets the child entity name.
     */
    public void setChildEntity(String relEntity) {
        this.childEntity = relEntity;
    }
    
    /**
     * @param columns Sets the columns.
     */
    public void setColumns(RdmRelationshipColumnPair[] columns) {
        this.columns = columns;
    }
    
    /**
     * @return the columns.
     */
    public RdmRelationshipColumnPair[] getColumns() {
        return columns;
    }

    /**
     * Validates this relationship.
     *
     * @param entities the entites
     * @param reporter the reporter
     * @param nameValidator the name validator
     */
    public void validate(RdmEntityConfig[] entities, ISimpleServerMessageReporter reporter,
            RdmSqlNamesValidator nameValidator) {
        // A null name is reported and ends validation, because every later message embeds the
        // name.
        if (name == null) {
            reporter.error("Relationship has name set to null.");
            
            return;
        }
        
        // An invalid name is only reported; the remaining checks still run.
        if (!nameValidator.isValidTableName(name)) {
            reporter.error("Relationship name '" + name + "' is invalid.");
        }
        
        // The field defaults to WINDOW, so this fires only when the setter was given null. Later
        // checks depend on the lookup type, so validation stops here.
        if (lookupType == null) {
            reporter.error("Relationship must have lookup type.");
            
            return;
        }
        
        // Both entities are resolved before the column check, so an unknown parent or child name
        // throws IllegalStateException instead of being reported, even when columns are empty.
        RdmEntityConfig pe = getEntity(entities, parentEntity);
        RdmEntityConfig ce = getEntity(entities, childEntity);
        
        // validation of relationship
        if (columns.length <= 0) {
            reporter.error("1:N relationship '" + name + "' must have columns.");
            
            return;
        }
        
        // Infinity boundaries are compared only when both entities define business dates columns.
        // If either one lacks them, the check is skipped.
        if (pe.getBusinessDatesColumns() != null && ce.getBusinessDatesColumns() != null
                && !pe.getBusinessDatesColumns().hasInfinityEqual(ce.getBusinessDatesColumns())) {
            reporter.error(
                    "Parent table '" + pe.getLabel() + "' and child table '" + ce.getLabel() + "' in '" + getName()
                            + "' don't have same infinity boundaries.");
        }
        
        // A COMBO lookup allows exactly one column pair. Two or more pairs are reported, but
        // validation continues.
        if (RdmLookupType.COMBO.equals(lookupType) && (columns.length > 1)) {
            reporter.error("Only one column relationship can be of '" + RdmLookupType.COMBO + "' type.");
        }
        
        // Each pair must name existing columns on both sides, or getColumn throws. Parent and
        // child key types must be equal.
        for (RdmRelationshipColumnPair cp : columns) {
            RdmColumnConfig cCol = getColumn(ce, cp.getChildKeyColumn());
            RdmColumnConfig pCol = getColumn(pe, cp.getParentKeyColumn());
            
            if (!cCol.getType().equals(pCol.getType())) {
                reporter.error("Parent key '" + pCol.getName() + "' in entity '" + pe.getName()
                        + "' has different type compared to child column '" + cCol.getName() + "' in entity '" + ce.getName() + "'.");
            }
        }
        
        // Orders refer to parent entity columns, matched by column name.
        for (RdmEntityConfig.RdmColumnOrderConfig oc : orders) {
            oc.validate(pe.getColumns(), c -> c.getName());
        }
    }
    
    /**
     * Returns column identified by colName within entity.
     *
     * @param e the entity
     * @param colName the column name
     * @return selected column
     */
    private RdmColumnConfig getColumn(RdmEntityConfig e, String colName) {
        // Exact, case-sensitive name match; the first column with that name wins.
        for (RdmColumnConfig c : e.getColumns()) {
            if (c.getName() != null && c.getName().equals(colName)) {
                return c;
            }
        }
        
        // A missing column is thrown, not reported, so it aborts the rest of validation.
        throw new IllegalStateException(
                "Relatioship references to non-existent column '" + colName + "' in entity '" + e.getName() + "'.");
    }
    
    /**
     * Returns entity identified by entityName within entities.
     *
     * @param entities the entities
     * @param entityName the entity name
     * @return selected entity
     */
    private RdmEntityConfig getEntity(RdmEntityConfig[] entities, String entityName) {
        // The first entity with a matching name wins. A null entityName never matches, so it ends
        // in the exception below.
        for (RdmEntityConfig e : entities) {
            if (e.getName().equals(entityName)) {
                return e;
            }
        }
        
        throw new IllegalStateException(
                "Relationship '" + name + "' references to non-existent entity '" + entityName + ".");
    }

    /**
     * @param lookupType Sets the lookup type.
     */
    public void setLookupType(RdmLookupType lookupType) {
        this.lookupType = lookupType;
    }
    
    /**
     * @return the lookup type.
     */
    public RdmLookupType getLookupType() {
        return lookupType;
    }
    
    /**
     * @return the filter.
     */
    public RdmFilterConfig getFilter() {
        return filter;
    }

    /**
     * @param filter the filter to set
     */
    public void setFilter(RdmFilterConfig filter) {
        this.filter = filter;
    }

    /**
     * @return the label
     */
    public String getLabel() {
    	// Falls back to the name when no label is set. Returns null only when both are null.
    	return (label == null) ? name : label;
    }

    /**
     * @param label the label to set
     */
    public void setLabel(String label) {
    	this.label = label;
    }

    /**
     * @return the definitions of orders for this relationship.
     */
    public RdmEntityConfig.RdmColumnOrderConfig[] getOrders() {
        return orders;
    }

    /**
     * @param orders the orders to set
     */
    public void setOrders(RdmEntityConfig.RdmColumnOrderConfig[] orders) {
        this.orders = orders;
    }
}
