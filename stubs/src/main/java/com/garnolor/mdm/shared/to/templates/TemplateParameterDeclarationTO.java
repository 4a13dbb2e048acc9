// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.TemplateParameterDeclarationTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates;

import java.io.Serializable;

/**
 * Declaration of one template parameter (child of the template's parameters element).
 */
public class TemplateParameterDeclarationTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Declared parameter name.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
