package com.garnolor.rdm.templates.server;

/**
 * The view instance context - storage for all the variables and data
 * needed in an ongoing render process.
 */
public interface ITemplateRenderingContext {

}
