// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.content.TreeElementTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.content;

import java.io.Serializable;

/**
 * One node of an exported template tree.
 */
public class TreeElementTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private BaseTemplateConfigObjectTO element;

    private TreeElementTO[] children;

    public BaseTemplateConfigObjectTO getElement() {
        return element;
    }

    public void setElement(BaseTemplateConfigObjectTO element) {
        this.element = element;
    }

    public TreeElementTO[] getChildren() {
        return children;
    }

    public void setChildren(TreeElementTO[] children) {
        this.children = children;
    }
}
