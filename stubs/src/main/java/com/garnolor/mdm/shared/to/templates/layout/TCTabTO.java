// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.layout.TCTabTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.layout;

import com.garnolor.mdm.shared.template.TemplatePath;
import com.garnolor.mdm.shared.to.templates.content.BaseContentObjectTO;

/**
 * One tab of a tab panel; holds layouts.
 */
public class TCTabTO extends BaseContentObjectTO {

    private static final long serialVersionUID = 1L;

    private String label;

    /**
     * Image path relative to the template; rewritten when the template is loaded.
     */
    @TemplatePath
    private String image;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
