// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.content.TCRowGridTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.content;

import com.garnolor.mdm.shared.to.templates.elements.TSortInfoTO;

/**
 * Rows of a relation shown as a grid.
 */
public class TCRowGridTO extends HeaderBodyContentObjectTO {

    private static final long serialVersionUID = 1L;

    /**
     * Relation whose rows are shown.
     */
    private String relation;

    /**
     * Target entity of the relation; set by validation.
     */
    private String baseEntity;

    private TSortInfoTO sort;

    /**
     * Comma-separated columns to show; all when unset.
     */
    private String columns;

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getBaseEntity() {
        return baseEntity;
    }

    public void setBaseEntity(String baseEntity) {
        this.baseEntity = baseEntity;
    }

    public TSortInfoTO getSort() {
        return sort;
    }

    public void setSort(TSortInfoTO sort) {
        this.sort = sort;
    }

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }
}
