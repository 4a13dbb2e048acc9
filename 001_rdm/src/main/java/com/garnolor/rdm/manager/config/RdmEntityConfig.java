/*
 * Holds the configuration of one entity: its columns, sort orders, owner groups, optional
 * business-date columns and related entities, all filled in through setters. validate checks the
 * entity and its columns against the given domains, name rules and generated key column names. It
 * reports most problems to the reporter and carries on, but stops early when the columns are
 * missing or contain null. setupDomains and the column lookups share the same columns array, and
 * the business-date helpers depend on businessDatesColumns being set. validateRelatedEntities is a
 * separate pass that needs all entities, views and data sets.
 */
package com.garnolor.rdm.manager.config;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.date.RdmDateTimeUnit;
import com.garnolor.rdm.dblayer.persistence.RdmColumnType;
import com.garnolor.rdm.manager.RdmConfigurationModelValidator;
import com.garnolor.rdm.manager.config.datasets.RdmDataSetConfig;
import com.garnolor.rdm.manager.config.entity.RdmRelatedEntityConfig;
import com.garnolor.rdm.manager.config.view.RdmViewConfig;
import com.garnolor.rdm.manager.names.RdmSqlNamesValidator;
import com.garnolor.rdm.utils.RdmUtil;

import java.util.Collection;
import java.util.function.Function;

public class RdmEntityConfig {
    private String name;
    private String description;
    private String label;
    private String docLink;
    /**
     * Orders, columns and related entities start as empty arrays, so the loops in validate,
     * setupDomains and validateRelatedEntities run without any setup; a setter given null replaces
     * that default.
     */
    private RdmColumnOrderConfig[] orders = new RdmColumnOrderConfig[0];
    private RdmColumnConfig[] columns = new RdmColumnConfig[0];
    private RdmUsersGroupConfig businessOwners = new RdmUsersGroupConfig();
    private RdmUsersGroupConfig additionalOwners = new RdmUsersGroupConfig();
    /**
     * Defaults to true when the configuration does not set it.
     */
    private boolean showInAllTables = true;
    private RdmRelatedEntityConfig[] relatedEntities = new RdmRelatedEntityConfig[0];

   

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getLabel() {
		// Falls back to the entity name when no label is set; setLabel stores its value through
		// StringUtil.trimToNull, so any input that call maps to null also yields the name.
		return label == null ? name : label;
	}
    public void setLabel(String label) {
		this.label = StringUtil.trimToNull(label);
	}

    public RdmColumnConfig[] getColumns() {
        return columns;
    }

    public void setColumns(RdmColumnConfig[] columns) {
        this.columns = columns;
    }

    /**
     * pkColumnName and fkColumnNames are the generated key column names that user columns must not
     * reuse; checks run in a fixed order of name, columns, business dates, key clashes, per-column
     * rules, uniqueness and orders.
     */
    public void validate(int index, String pkColumnName, RdmDomainConfig[] domains, ISimpleServerMessageReporter reporter, RdmSqlNamesValidator nameValidator, Collection<String> fkColumnNames) {
        if (name==null)
            reporter.error("Entity["+index+"] must not have empty name.");
        if (!nameValidator.isValidTableName(name))
            reporter.error("Entity[" + index + "] has invalid name '"+name+"'.");

        // Missing or null-containing columns end validation here, because every later step reads
        // each column's name.
        boolean invalidColumns = false;
        if (columns==null||columns.length==0) {
            reporter.error("Entity ["+index+"] ("+(name!=null?name:"<unnamed>")+") must not have empty columns definition.");
            invalidColumns = true;
        }

        // A NullPointerException from the null-element check becomes a reported error with its
        // message rather than escaping.
        try {
            AssertUtil.assertNoNullInArray(columns, "Columns in columns must be not null.");
        } catch (NullPointerException e){
            reporter.error(e.getMessage());
            invalidColumns = true;
        }

        if (invalidColumns){
           return;
        }

        // Business-date columns are optional; when set, they are checked against these columns and
        // the domains.
        if (businessDatesColumns!=null){
            businessDatesColumns.validate(columns, domains, reporter);
        }

        // The comparison ignores case, so a column 'PARENT_ID' clashes with a generated fk column
        // named 'parent_id'.
        for (RdmColumnConfig fkColumn : columns) {
            if (containsCaseInsensitive(fkColumn.getName(), fkColumnNames))
                reporter.error("Column in ["+index+"]("+name+") must not have same name like generated fk column.");
        }

        for (RdmColumnConfig column : columns) {
            // Compared with the pk column name ignoring case; unnamed columns skip this check but
            // still go through their own validate.
            if (column.getName() != null && column.getName().toUpperCase().equalsIgnoreCase(pkColumnName))
                reporter.error("Column in ["+index+"]("+name+") must not have same name like generated pk column.");
            column.validate(this.name, domains, reporter, nameValidator);
        }

	    // Labels are compared as getLabel returns them, so two columns with equal labels are
	    // reported.
	    RdmUtil.validateUniqueness(columns, new RdmUtil.IRdmUniqueItem<RdmColumnConfig>() {
		    @Override public Object getKey(RdmColumnConfig item) {return item.getLabel();}
		    @Override public String getDescription(RdmColumnConfig item) {return " column label '" + item.getLabel() + "' ";}
	    }, reporter);
	    RdmUtil.validateUniqueness(columns, new RdmUtil.IRdmUniqueItem<RdmColumnConfig>() {
		    // Names are lowercased first, so 'Code' and 'code' count as duplicates.
		    @Override public Object getKey(RdmColumnConfig item) {return item.getName() == null ? null : item.getName().toLowerCase();}
		    @Override public String getDescription(RdmColumnConfig item) {return " column name '" + item.getName() + "' ";}
	    }, reporter);
	    
        // Unlike the checks above, an order naming a null or unknown column throws
        // IllegalStateException instead of being reported.
        for (RdmColumnOrderConfig o : orders){
            o.validate(columns, (c)->c.getName());
        }
    }

    /**
     * Returns true when name equals any generated fk name, ignoring case; a null name never
     * matches.
     */
    private boolean containsCaseInsensitive(String name, Collection<String> fkColumnNames) {
        for (String fkcn : fkColumnNames) {
            if (name!=null&&name.equalsIgnoreCase(fkcn)) return true;
        }
        return false;
    }

    /**
     * Returns the type of the first column whose name equals columnName exactly, or null when none
     * matches.
     */
    public RdmColumnType getType(String columnName) {
        for (RdmColumnConfig c : getColumns()) {
            if (c.getName().equals(columnName)){
                return c.getType();
            }
        }

        return null;
    }

    public void setSystems(RdmEntitySystemConfig[] systems) {
    }

    public RdmEntitySystemConfig[] getSystems() {
        return null;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Passes the domain list, together with this entity's name, to each column; columns must be
     * set before this call.
     */
    public void setupDomains(RdmDomainConfig[] domains) {
        for (RdmColumnConfig c : columns) {
            c.setupDomain(domains, name);
        }
    }

    public RdmColumnOrderConfig[] getOrders() {
        return orders;
    }

    public void setOrders(RdmColumnOrderConfig[] orders) {
        this.orders = orders;
    }

    /**
     * One sort entry: a column name, plus whether the sort is descending, which defaults to false.
     */
    public static class RdmColumnOrderConfig{
        private String name;
        private boolean desc=false;

        public String getName() {
            return name;
        }

        /**
         * Returns once a column name read through columnNameAccessor equals this order's name
         * exactly; for example, order 'id' over columns 'code' and 'id' returns on the second
         * column.
         */
        public <C>void validate(C[] columns, Function<C,String> columnNameAccessor){
            if (name==null) throw new IllegalStateException("Name in order can't be null.");
            for (C c : columns) {
                if (name.equals(columnNameAccessor.apply(c)))
                    return;
            }
            throw new IllegalStateException("Unknown '" + name + "' column.");
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isDesc() {
            return desc;
        }

        public void setDesc(boolean desc) {
            this.desc = desc;
        }
    }

    public RdmUsersGroupConfig getBusinessOwners() {
        return businessOwners;
    }

    public void setBusinessOwners(RdmUsersGroupConfig businessOwners) {
        this.businessOwners = businessOwners;
    }

    public boolean isShowInAllTables() {
        return showInAllTables;
    }

    public void setShowInAllTables(boolean showInAllTables) {
        this.showInAllTables = showInAllTables;
    }


    public RdmUsersGroupConfig getAdditionalOwners() {
        return additionalOwners;
    }

    public void setAdditionalOwners(RdmUsersGroupConfig additionalOwners) {
        this.additionalOwners = additionalOwners;
    }


    public RdmBusinessDatesColumnsConfig getBusinessDatesColumns() {
        return businessDatesColumns;
    }

    public void setBusinessDatesColumns(RdmBusinessDatesColumnsConfig businessDatesColumns) {
        this.businessDatesColumns = businessDatesColumns;
    }

    public IRdmExecutionPlanConfig getExecutionPlanConfig() {
        return executionPlanConfig;
    }

    public void setExecutionPlanConfig(IRdmExecutionPlanConfig executionPlanConfig) {
        this.executionPlanConfig = executionPlanConfig;
    }

    /**
     * Null means the entity has no business-date columns; the helpers below then return false or
     * null.
     */
    private RdmBusinessDatesColumnsConfig businessDatesColumns = null;
    private IRdmExecutionPlanConfig executionPlanConfig;


    public boolean isFromBusinessDateColumn(RdmColumnConfig col) {
        if (businessDatesColumns==null)
            return false;
        // Compares the configured from-column name with the column's name exactly, with case
        // counting.
        return businessDatesColumns.getFromColumn().equals(col.getName());
    }
    public boolean isToBusinessDateColumn(RdmColumnConfig col) {
        if (businessDatesColumns==null)
            return false;
        return businessDatesColumns.getToColumn().equals(col.getName());
    }

    /**
     * Returns the from/to difference unit of the business-date columns, or null when none are
     * configured.
     */
    public RdmDateTimeUnit getToFromDifferenceSecs() {
        if (businessDatesColumns==null)
            return null;
        return businessDatesColumns.getFromToDifference();
    }

    public String getDocLink() {
        return docLink;
    }

    public void setDocLink(String docLink) {
        this.docLink = docLink;
    }

    /**
     * Returns null when the columns array is null or no named column equals name exactly; unnamed
     * columns are skipped.
     */
    public RdmColumnConfig getColumn(String name) {
        if(columns == null) {
            return null;
        }

        for (RdmColumnConfig c : columns) {
            if (c.getName() != null && c.getName().equals(name)) {
                return c;
            }
        }

        return null;
    }


    public RdmRelatedEntityConfig[] getRelatedEntities() {
		return relatedEntities;
	}

    public void setRelatedEntities(RdmRelatedEntityConfig[] relatedEntities) {
		this.relatedEntities = relatedEntities;
	}

    /**
     * Each related entity name must exist among the entities, views or data sets; every missing
     * one is reported, and checking goes on.
     */
    public void validateRelatedEntities(RdmEntityConfig[] entities, RdmViewConfig[] views, RdmDataSetConfig[] dataSets, ISimpleServerMessageReporter reporter) {
        for (RdmRelatedEntityConfig relatedEntity : relatedEntities) {
            if (!RdmConfigurationModelValidator.existsEntity(relatedEntity.getName(), entities, views, dataSets)) {
                reporter.error("Related entity '" + relatedEntity.getName() + "' does not exist in table '" + getName() + "'.");
            }
        }
    }
}
