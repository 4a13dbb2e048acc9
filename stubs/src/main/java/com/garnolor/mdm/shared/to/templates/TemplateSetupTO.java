// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.TemplateSetupTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates;

import java.io.Serializable;

/**
 * The optional setup element of a template.
 */
public class TemplateSetupTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private TemplatePartsTO parts;

    public TemplatePartsTO getParts() {
        return parts;
    }

    public void setParts(TemplatePartsTO parts) {
        this.parts = parts;
    }
}
