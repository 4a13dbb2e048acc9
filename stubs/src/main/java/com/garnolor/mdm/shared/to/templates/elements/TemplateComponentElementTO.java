// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.elements.TemplateComponentElementTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.elements;

import java.io.Serializable;

/**
 * An action or header component of a content element.
 */
public class TemplateComponentElementTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Action name; the user's rights to it are checked.
     */
    private String action;

    private String label;

    private String image;

    private EnablementTO enablement;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public EnablementTO getEnablement() {
        return enablement;
    }

    public void setEnablement(EnablementTO enablement) {
        this.enablement = enablement;
    }

    /**
     * Copies every property of src onto dst (the enablement by reference).
     */
    public static void copyTo(TemplateComponentElementTO src, TemplateComponentElementTO dst) {
        dst.setAction(src.getAction());
        dst.setLabel(src.getLabel());
        dst.setImage(src.getImage());
        dst.setEnablement(src.getEnablement());
    }
}
