// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.content.TCSwitchPanelOptionTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.content;

/**
 * One option of a switch panel.
 */
public class TCSwitchPanelOptionTO extends BaseContentObjectTO {

    private static final long serialVersionUID = 1L;

    private String activeLabel;

    private String inactiveLabel;

    public String getActiveLabel() {
        return activeLabel;
    }

    public void setActiveLabel(String activeLabel) {
        this.activeLabel = activeLabel;
    }

    public String getInactiveLabel() {
        return inactiveLabel;
    }

    public void setInactiveLabel(String inactiveLabel) {
        this.inactiveLabel = inactiveLabel;
    }
}
