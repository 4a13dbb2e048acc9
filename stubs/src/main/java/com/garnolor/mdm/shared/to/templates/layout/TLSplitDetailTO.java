// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.layout.TLSplitDetailTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.layout;

import com.garnolor.mdm.shared.to.templates.BaseLayoutObjectTO;

/**
 * Detail part of a split panel.
 */
public class TLSplitDetailTO extends BaseLayoutObjectTO {

    private static final long serialVersionUID = 1L;

    /**
     * Initial size of the detail part, a unit string.
     */
    private String defaultSize;

    public String getDefaultSize() {
        return defaultSize;
    }

    public void setDefaultSize(String defaultSize) {
        this.defaultSize = defaultSize;
    }
}
