package com.garnolor.rdm.templates.server;

/**
 * Template element instance that can be rendered at runtime.
 */
public interface ITemplateElementInstance {

    /**
     * Render element content, e.g. append a portion of the model to an 
     * ongoing view creation.
     * 
     * @param context view creation context
     */
    public void render(ITemplateRenderingContext context);
}
