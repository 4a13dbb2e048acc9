// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.TemplateRequestConfigTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates;

import com.garnolor.mdm.shared.template.TemplateContextType;
import com.garnolor.mdm.shared.to.templates.content.TemplateParameterTO;

import java.io.Serializable;

/**
 * A client's request for a template.
 */
public class TemplateRequestConfigTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entity;

    private TemplateContextType contextType;

    private String slot;

    private String refRelation;

    private TemplateParameterTO[] params;

    /**
     * When nothing matches, use a built-in default template.
     */
    private boolean fallbackToDefault;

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

    public String getSlot() {
        return slot;
    }

    public void setSlot(String slot) {
        this.slot = slot;
    }

    public String getRefRelation() {
        return refRelation;
    }

    public void setRefRelation(String refRelation) {
        this.refRelation = refRelation;
    }

    public TemplateParameterTO[] getParams() {
        return params;
    }

    public void setParams(TemplateParameterTO[] params) {
        this.params = params;
    }

    public boolean isFallbackToDefault() {
        return fallbackToDefault;
    }

    public void setFallbackToDefault(boolean fallbackToDefault) {
        this.fallbackToDefault = fallbackToDefault;
    }
}
