// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.elements.TSortInfoTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.elements;

import java.io.Serializable;

/**
 * Sort order of rows.
 */
public class TSortInfoTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Sort column.
     */
    private String column;

    private boolean ascending = true;

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public String toString() {
        return column + (ascending ? " asc" : " desc");
    }
}
