// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.content.TCSwitchPanelTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.content;

/**
 * A panel showing one of its options.
 */
public class TCSwitchPanelTO extends BaseContentObjectTO {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the element that switches between the options.
     */
    private String switchElementId;

    public String getSwitchElementId() {
        return switchElementId;
    }

    public void setSwitchElementId(String switchElementId) {
        this.switchElementId = switchElementId;
    }
}
