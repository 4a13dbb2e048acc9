// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.content.HeaderBodyContentObjectTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.content;

import com.garnolor.mdm.shared.to.templates.elements.TemplateComponentElementTO;

/**
 * Content with a header and a body of components.
 */
public class HeaderBodyContentObjectTO extends BaseContentObjectTO {

    private static final long serialVersionUID = 1L;

    /**
     * Components of the header; the inherited actions form the body.
     */
    private TemplateComponentElementTO[] header;

    public TemplateComponentElementTO[] getHeader() {
        return header;
    }

    public void setHeader(TemplateComponentElementTO[] header) {
        this.header = header;
    }
}
