// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.content;

import java.io.Serializable;

/**
 * Base of all template element beans.
 */
public class BaseTemplateConfigObjectTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    /**
     * CSS classes.
     */
    private String classes;

    /**
     * CSS style.
     */
    private String style;

    /**
     * Names of the parts the element is shown in (see PartNamesParser).
     */
    private String parts;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClasses() {
        return classes;
    }

    public void setClasses(String classes) {
        this.classes = classes;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getParts() {
        return parts;
    }

    public void setParts(String parts) {
        this.parts = parts;
    }
}
