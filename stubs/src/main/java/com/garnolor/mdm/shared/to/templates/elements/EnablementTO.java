// Replacement for the transfer object com.garnolor.mdm.shared.to.templates.elements.EnablementTO of the maker's mdm shared library
// (served by no registry): a plain bean with the members the tree uses.
package com.garnolor.mdm.shared.to.templates.elements;

import java.io.Serializable;

/**
 * Enablement of an action.
 */
public class EnablementTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Whether the action can be run.
     */
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
