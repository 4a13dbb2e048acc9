// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.content.TCFieldDescriptionTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.content;

/**
 * The description of a field.
 */
public class TCFieldDescriptionTO extends BaseContentObjectTO {

    private static final long serialVersionUID = 1L;

    /**
     * Name of the entity field.
     */
    private String field;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }
}
