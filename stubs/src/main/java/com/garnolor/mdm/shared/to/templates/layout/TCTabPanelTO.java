// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.layout.TCTabPanelTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.layout;

import com.garnolor.mdm.shared.to.templates.content.BaseContentObjectTO;

/**
 * A panel of tabs.
 */
public class TCTabPanelTO extends BaseContentObjectTO {

    private static final long serialVersionUID = 1L;
}
