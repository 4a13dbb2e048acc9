// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.layout.TLSplitPanelTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.layout;

import com.garnolor.mdm.shared.to.templates.BaseLayoutObjectTO;

/**
 * Layout split into a master and a detail part.
 */
public class TLSplitPanelTO extends BaseLayoutObjectTO {

    private static final long serialVersionUID = 1L;
}
