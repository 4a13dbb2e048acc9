// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.content.TCImageTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.content;

import com.garnolor.mdm.shared.template.TemplatePath;

/**
 * An image.
 */
public class TCImageTO extends BaseContentObjectTO {

    private static final long serialVersionUID = 1L;

    /**
     * Image path relative to the template; rewritten when the template is loaded.
     */
    @TemplatePath
    private String src;

    private String title;

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
