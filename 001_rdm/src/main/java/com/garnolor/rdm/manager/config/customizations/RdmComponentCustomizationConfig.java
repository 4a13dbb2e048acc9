/*
 * Holds one component's customization as read from configuration: the component name, its
 * visibility setting and the per-item settings. The validator checks the name and item names, and
 * the model indexes them by name.
 */
package com.garnolor.rdm.manager.config.customizations;

public class RdmComponentCustomizationConfig {

    private String name;
    private RdmVisibilityEnablement visibleFor;

    public RdmComponentItemCustomizationConfig[] items;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RdmComponentItemCustomizationConfig[] getItems() {
        return items;
    }

    public void setItems(RdmComponentItemCustomizationConfig[] items) {
        this.items = items;
    }

    public RdmVisibilityEnablement getVisibleFor() {
        return visibleFor;
    }

    public void setVisibleFor(RdmVisibilityEnablement visibleFor) {
        this.visibleFor = visibleFor;
    }
}
