/*
 * Holds one item's name and visibility setting inside a component customization; the validator
 * checks the name against the component's registered items.
 */
package com.garnolor.rdm.manager.config.customizations;

public class RdmComponentItemCustomizationConfig {

    private String name;
    private RdmVisibilityEnablement visibleFor;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public RdmVisibilityEnablement getVisibleFor() {
        return visibleFor;
    }

    public void setVisibleFor(RdmVisibilityEnablement visibleFor) {
        this.visibleFor = visibleFor;
    }

}
