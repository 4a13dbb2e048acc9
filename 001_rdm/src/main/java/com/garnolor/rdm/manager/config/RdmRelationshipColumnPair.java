package com.garnolor.rdm.manager.config;

/**
 * Data transfer object that represents a relationship between two columns.
 */
public class RdmRelationshipColumnPair {

    /**
     * @see #setParentKeyColumn(String)
     */
    private String parentKeyColumn;

    /**
     * @see #setChildKeyColumn(String)
     */
    private String childKeyColumn;

    /**
     * Returns the parent key column.
     */
    public String getParentKeyColumn() {
        // No default; null until the setter runs.
        return parentKeyColumn;
    }

    /**
     * Sets the parent key column.
     */
    public void setParentKeyColumn(String parentKeyColumn) {
        // Stored as given; this class does not check that the column exists.
        this.parentKeyColumn = parentKeyColumn;
    }


    /**
     * Returns the child key column.
     */
    public String getChildKeyColumn() {
        return childKeyColumn;
    }


    /**
     * Sets the child key column.
     */
    public void setChildKeyColumn(String childKeyColumn) {
        // Stored as given, like the parent key column.
        this.childKeyColumn = childKeyColumn;
    }

}
