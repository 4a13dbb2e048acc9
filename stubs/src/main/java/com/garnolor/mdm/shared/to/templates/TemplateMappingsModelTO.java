// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.TemplateMappingsModelTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates;

import com.garnolor.mdm.shared.template.TemplateContextType;

import java.io.Serializable;

/**
 * The mappings element of a template: where the template applies.
 */
public class TemplateMappingsModelTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Slot the template is offered for.
     */
    private String slot;

    /**
     * Entity the template is bound to; null for any entity.
     */
    private String entity;

    private TemplateContextType contextType;

    private String[] modes;

    private String[] roles;

    /**
     * Reference relation the template is mapped to.
     */
    private String refRelation;

    public String getSlot() {
        return slot;
    }

    public void setSlot(String slot) {
        this.slot = slot;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public TemplateContextType getContextType() {
        return contextType;
    }

    public void setContextType(TemplateContextType contextType) {
        this.contextType = contextType;
    }

    public String[] getModes() {
        return modes;
    }

    public void setModes(String[] modes) {
        this.modes = modes;
    }

    public String[] getRoles() {
        return roles;
    }

    public void setRoles(String[] roles) {
        this.roles = roles;
    }

    public String getRefRelation() {
        return refRelation;
    }

    public void setRefRelation(String refRelation) {
        this.refRelation = refRelation;
    }
}
