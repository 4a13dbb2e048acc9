// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.content.TCStringTemplateTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.content;

/**
 * Content rendered from a string template.
 */
public class TCStringTemplateTO extends BaseContentObjectTO {

    private static final long serialVersionUID = 1L;

    /**
     * The template text.
     */
    private String template;

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }
}
