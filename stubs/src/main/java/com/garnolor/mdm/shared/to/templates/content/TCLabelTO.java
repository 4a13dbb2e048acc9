// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.content.TCLabelTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.content;

/**
 * A static label.
 */
public class TCLabelTO extends BaseContentObjectTO {

    private static final long serialVersionUID = 1L;

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
