// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.content.TCFieldLabelTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.content;

/**
 * The label of a field.
 */
public class TCFieldLabelTO extends BaseContentObjectTO {

    private static final long serialVersionUID = 1L;

    /**
     * Name of the entity field.
     */
    private String field;

    /**
     * Text replacing the field's own label.
     */
    private String label;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
