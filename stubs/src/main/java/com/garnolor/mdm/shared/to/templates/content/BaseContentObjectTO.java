// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.content.BaseContentObjectTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.content;

import com.garnolor.mdm.shared.to.templates.elements.TemplateComponentElementTO;

/**
 * Base of the content element beans.
 */
public class BaseContentObjectTO extends BaseTemplateConfigObjectTO {

    private static final long serialVersionUID = 1L;

    /**
     * Unique id of the enclosing content container.
     */
    private String layoutId;

    private TemplateComponentElementTO[] actions;

    public String getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    public TemplateComponentElementTO[] getActions() {
        return actions;
    }

    public void setActions(TemplateComponentElementTO[] actions) {
        this.actions = actions;
    }
}
