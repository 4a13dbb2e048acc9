// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.TemplateSlotOptionTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates;

import java.io.Serializable;

/**
 * One option of the template's slot (child of the template's slotOptions element).
 */
public class TemplateSlotOptionTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
