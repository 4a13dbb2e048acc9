/*
 * Shared state for one preprocessing run: the variable registry, resource reading (text and
 * last-modified value), and the collected document infos.
 */
package com.garnolor.rdm.templates.server.css;

import java.io.IOException;

public interface ICssPreprocessorContext {
    boolean hasVariable(String variableName);

    String getVariableValue(String variableName);

    void registerVariable(String name, String value) throws PreprocessingException;

    StringBuilder readResource(String resource) throws IOException;

    long readResourceLM(String resourceName) throws IOException;

    void addDocumentInfo(CssDocumentInfo documentInfo);

    CssDocumentInfo[] getDocumentInfos();
}
