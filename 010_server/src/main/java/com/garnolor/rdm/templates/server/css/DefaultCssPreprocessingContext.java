/*
 * Implements the preprocessor context with a variable map, a growing list of document infos, and a
 * reader that fetches resource text and last-modified values. Each variable may be defined once;
 * predefined variables also go through registerVariable, so a template that defines the same name
 * again fails.
 */
package com.garnolor.rdm.templates.server.css;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultCssPreprocessingContext implements ICssPreprocessorContext {

    private IReferencedDataReader dataReader;
    private Map<String,String> values = new HashMap<String, String>();
    private List<CssDocumentInfo> documentInfos = new ArrayList<CssDocumentInfo>();

    public DefaultCssPreprocessingContext(IReferencedDataReader reader) throws PreprocessingException {
        this(reader, null);
    }

    public DefaultCssPreprocessingContext(IReferencedDataReader reader, Map<String,String> predefiendVariables) throws PreprocessingException{
        this.dataReader = reader;

        // A null map means there are no predefined variables.
        if(predefiendVariables != null) {
            for (Map.Entry<String,String> entry:predefiendVariables.entrySet()) {
                registerVariable(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public boolean hasVariable(String variableName) {
        return this.values.containsKey(variableName);
    }

    @Override
    public String getVariableValue(String variableName) {
        return this.values.get(variableName);
    }

    @Override
    public void registerVariable(String name, String value) throws PreprocessingException {
        // Rejects any redefinition, even one with an identical value; the message reports both the
        // new and the existing value.
        if(this.hasVariable(name)) {
            throw new PreprocessingException("Variables collision, attempt to define variable '" + name + "' with value '" + value + "' which is already defined with value " + getVariableValue(name), null);
        }
        this.values.put(name, value);
    }

    @Override
    public StringBuilder readResource(String resource) throws IOException {
        return this.dataReader.readReference(resource);
    }

    @Override
    public long readResourceLM(String resourceName) throws IOException{
        return this.dataReader.readReferenceLM(resourceName);
    }

    @Override
    public void addDocumentInfo(CssDocumentInfo info) {
        this.documentInfos.add(info);
    }

    @Override
    public CssDocumentInfo[] getDocumentInfos() {
        // Returns a new array in insertion order, so later additions do not change it.
        return this.documentInfos.toArray(new CssDocumentInfo[0]);
    }


}
