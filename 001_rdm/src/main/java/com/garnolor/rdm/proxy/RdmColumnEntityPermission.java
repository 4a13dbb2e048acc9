/*
 * Holds a column name and whether editing it is allowed; both are set once in the constructor.
 */
package com.garnolor.rdm.proxy;

public class RdmColumnEntityPermission {

    private String name;

    private boolean edit;

    public RdmColumnEntityPermission(String name, boolean edit) {
        this.name = name;
        this.edit = edit;
    }

    public String getName() {
        return name;
    }

    public boolean isEdit() {
        return edit;
    }
}
