// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.TemplatePartProviderTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates;

import java.io.Serializable;

/**
 * Expression that provides part names for a record.
 */
public class TemplatePartProviderTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Optional identifier, used in messages.
     */
    private String id;

    /**
     * String expression yielding part names (see {@link PartNamesParser}).
     */
    private String expression;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
