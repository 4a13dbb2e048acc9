// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.BaseLayoutObjectTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates;

import com.garnolor.mdm.shared.to.templates.content.BaseTemplateConfigObjectTO;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the layout beans. Attributes of a layout tag that name no property are kept in
 * {@link #getAttributes()}.
 */
public class BaseLayoutObjectTO extends BaseTemplateConfigObjectTO {

    private static final long serialVersionUID = 1L;

    /**
     * If true, the layout is hidden when it has no visible content.
     */
    private boolean hideWhenEmpty;

    /**
     * XML attributes that match no bean property, in document order.
     */
    private Map<String, String> attributes = new LinkedHashMap<>();

    public boolean isHideWhenEmpty() {
        return hideWhenEmpty;
    }

    public void setHideWhenEmpty(boolean hideWhenEmpty) {
        this.hideWhenEmpty = hideWhenEmpty;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    /**
     * Keeps an XML attribute that names no bean property; a later value replaces an earlier one.
     */
    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }
}
