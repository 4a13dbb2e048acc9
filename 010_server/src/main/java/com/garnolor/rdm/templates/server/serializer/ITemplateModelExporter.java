/*
 * Turns a template model instance into an output type T.
 */
package com.garnolor.rdm.templates.server.serializer;

import com.garnolor.rdm.templates.server.config.TemplateModelInstance;

public interface ITemplateModelExporter<T> {

    T export(TemplateModelInstance prototype);

}
