// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.content.TemplateParameterTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.content;

import java.io.Serializable;
import java.util.Objects;

/**
 * A template parameter with its value. Equal by name and value.
 */
public class TemplateParameterTO implements Serializable {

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

    public TemplateParameterTO() {
    }

    public TemplateParameterTO(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public TemplateParameterTO copy() {
        return new TemplateParameterTO(name, value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TemplateParameterTO)) {
            return false;
        }
        TemplateParameterTO other = (TemplateParameterTO) obj;
        return Objects.equals(name, other.name) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
