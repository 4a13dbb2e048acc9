package com.garnolor.rdm.proxy;

import com.garnolor.rdm.manager.data.IRdmEntityBase;
import com.garnolor.rdm.manager.data.RdmEntityType;
import com.garnolor.rdm.manager.data.dataSets.RdmSqlDataSet;
import com.garnolor.rdm.manager.persistence.IRdmBusinessDatesSpi;

import java.util.ArrayList;
import java.util.List;

/**
 * Data set description.
 *
 */
public class RdmDataSetDescription {

    /** All columns. */
    private final List<IRdmColumnProxy> columns;
    /** Whether the entity can be confirmed. */
    private boolean confirm;
    /** Whether the entity can be deleted. */
    private boolean delete;
    /** Whether the entity can be created. */
    private boolean create;
    /** Whether the entity can be edited. */
    private boolean edit;
    /** Restrictions. */
    private RdmRowRestriction[] restrictions;
    /** Described entity. */
    private final IRdmEntityBase<?> table;

    
    /**
     * Row restriction.
     *
     */
    public static class RdmRowRestriction {
        /** SQL restriction. */
        private String restriction;
        /** Whether the restriction is applied in 'edit' mode. */
        private boolean edit;

        /**
         * Main constructor.
         *
         * @param restriction restriction
         * @param edit whether the restriction is applied in 'edit' mode
         */
        public RdmRowRestriction(String restriction, boolean edit) {
            // Both values are stored exactly as given, with no check, so the restriction text may
            // be null.
            this.restriction = restriction;
            this.edit = edit;
        }

        /**
         * Returns the SQL restriction.
         *
         * @return the SQL restriction
         */
        public String getRestriction() {
            return restriction;
        }

        /**
         * Sets the SQL restriction.
         *
         * @param restriction the SQL restriction to set
         */
        public void setRestriction(String restriction) {
            this.restriction = restriction;
        }

        /**
         * Returns whether the restriction is applied in 'edit' mode.
         *
         * @return the whether the restriction is applied in 'edit' mode
         */
        public boolean isEdit() {
            return edit;
        }

        /**
         * Sets whether the restriction is applied in 'edit' mode.
         *
         * @param edit whether the restriction is applied in 'edit' mode to set
         */
        public void setEdit(boolean edit) {
            this.edit = edit;
        }
    }

    /**
     * Returns the entity's description.
     *
     * @return the entity's description
     */
    public String getDescription() {
        // Read from the wrapped entity on every call, not cached. A null entity passed to the
        // constructor fails here with a NullPointerException.
        return table.getDescription();
    }

    /**
     * Returns all columns.
     *
     * @return all columns
     */
    public List<IRdmColumnProxy> getColumns() {
        // Returns the internal list itself, so changes made by the caller change this description.
        return columns;
    }

    /**
     * Adds a column.
     *
     * @param col column to add
     */
    public void addColumn(IRdmColumnProxy col) {
        // Columns keep the order of the calls. Duplicates are not checked.
        columns.add(col);
    }

    /**
     * Sets whether the entity can be confirmed.
     *
     * @param confirm whether the entity can be confirmed
     */
    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    /**
     * Returns whether the entity can be confirmed.
     *
     * @return whether the entity can be confirmed
     */
    public boolean isConfirm() {
        return confirm;
    }

    /**
     * Sets whether the entity can be deleted.
     *
     * @param delete whether the entity can be deleted
     */
    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    /**
     * Returns whether the entity can be deleted.
     *
     * @return whether the entity can be deleted
     */
    public boolean isDelete() {
        return delete;
    }

    /**
     * Sets whether the entity can be created.
     *
     * @param create whether the entity can be created
     */
    public void setCreate(boolean create) {
        this.create = create;
    }

    /**
     * Returns whether the entity can be created.
     *
     * @return whether the entity can be created
     */
    public boolean isCreate() {
        return create;
    }

    /**
     * Sets whether the entity can be edited.
     *
     * @param edit whether the entity can be edited
     */
    public void setEdit(boolean edit) {
        // This flag applies to the whole entity. It is separate from RdmRowRestriction.isEdit,
        // which marks a single row restriction.
        this.edit = edit;
    }

    /**
     * Returns whether the entity can be edited.
     *
     * @return whether the entity can be edited
     */
    public boolean isEdit() {
        return edit;
    }

    /**
     * Returns the entity's name.
     *
     * @return the entity's name
     */
    public String getEntityName() {
        return table.getName();
    }

    /**
     * Returns the entity's label.
     *
     * @return the entity's label
     */
    public String getLabel() {
        return table.getLabel();
    }

    /**
     * Returns restrictions.
     *
     * @return restrictions
     */
    public RdmRowRestriction[] getRestrictions() {
        // Null until setRestrictions is called. The stored array is returned as-is, so callers
        // share it.
        return restrictions;
    }

    /**
     * Sets restrictions.
     *
     * @param restrictions the restrictions to set
     */
    public void setRestrictions(RdmRowRestriction[] restrictions) {
        // Only the array reference is kept, so later changes to the caller's array show up here.
        this.restrictions = restrictions;
    }

    /**
     * Main constructor.
     *
     * @param table entity to describe
     */
    public RdmDataSetDescription(IRdmEntityBase<?> table) {
        // The column list starts empty and grows only through addColumn. All permission flags stay
        // false until their setters are called.
        this.columns = new ArrayList<>();
        this.table = table;
    }

    /**
     * Returns the entity's type.
     *
     * @return the entity's type
     */
    public RdmEntityType getEntityType() {
        return table.getEntityType();
    }

    /**
     * Returns the business dates of the described entity if it is an SQL data set.
     *
     * @return business dates, or <code>null</code> for other entities
     */
    public IRdmBusinessDatesSpi getDataSetBusinessDates() {
        // Only SQL data sets carry business dates, so callers must handle null for every other
        // entity kind.
        if (table instanceof RdmSqlDataSet) {
            return ((RdmSqlDataSet)table).getBusinessDatesSpi();
        } else {
            return null;
        }
    }

    /**
     * Returns documentation link
     * @return Documentation link
     */
    public String getDocLink() {
        return table.getDocLink();
    }
}
