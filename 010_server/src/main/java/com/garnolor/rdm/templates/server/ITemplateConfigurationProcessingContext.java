/*
 * Supplies template streams by path and receives errors and warnings raised while parsing
 * templates.
 */
package com.garnolor.rdm.templates.server;

import java.io.InputStream;

public interface ITemplateConfigurationProcessingContext {

    public InputStream getContent(String path);

    public boolean isValid();

    public void error(String msg, Throwable err);

    public void warning(String msg);

}
