// Replacement for the mdm-shared library type com.garnolor.mdm.shared.template.TemplateContextType.
package com.garnolor.mdm.shared.template;

/**
 * What a template shows: one row of an entity, a whole entity, or data not bound to an entity.
 */
public enum TemplateContextType {
    ROW(true),
    ENTITY(true),
    GLOBAL(false);

    private final boolean needsEntity;

    TemplateContextType(boolean needsEntity) {
        this.needsEntity = needsEntity;
    }

    /**
     * True when the template works on an entity, which must then be known when it is used.
     */
    public boolean needsEntityResolution() {
        return needsEntity;
    }
}
