// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.TemplatePartsTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates;

import java.io.Serializable;

/**
 * Part definitions and part providers of a template setup.
 */
public class TemplatePartsTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private TemplatePartDefinitionTO[] definitions;

    private TemplatePartProviderTO[] providers;

    public TemplatePartDefinitionTO[] getDefinitions() {
        return definitions;
    }

    public void setDefinitions(TemplatePartDefinitionTO[] definitions) {
        this.definitions = definitions;
    }

    public TemplatePartProviderTO[] getProviders() {
        return providers;
    }

    public void setProviders(TemplatePartProviderTO[] providers) {
        this.providers = providers;
    }
}
