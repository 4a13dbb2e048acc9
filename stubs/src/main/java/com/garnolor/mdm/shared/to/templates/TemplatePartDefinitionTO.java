// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.TemplatePartDefinitionTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates;

import java.io.Serializable;

/**
 * Definition of a named template part.
 */
public class TemplatePartDefinitionTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Part name.
     */
    private String name;

    /**
     * Boolean expression; the part is active for a record when it is true.
     */
    private String condition;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
