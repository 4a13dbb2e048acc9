/*
 * Permission entry for one entity, identified by name, holding role lists for confirming, editing
 * and viewing. Edit and view share the RdmViewEditRoleConfig type, while confirm has its own. The
 * arrays have no default and stay null until set, so readers must handle null.
 */
package com.garnolor.rdm.manager.config;

public class RdmPermissionEntityConfig {

    private String name;

    private RdmConfirmRoleConfig[] confirmRoles;

    private RdmViewEditRoleConfig[] editRoles;

    private RdmViewEditRoleConfig[] viewRoles;

    public RdmConfirmRoleConfig[] getConfirmRoles() {
        return confirmRoles;
    }

    public void setConfirmRoles(RdmConfirmRoleConfig[] confirmRoles) {
        this.confirmRoles = confirmRoles;
    }

    public RdmViewEditRoleConfig[] getEditRoles() {
        return editRoles;
    }

    public void setEditRoles(RdmViewEditRoleConfig[] editRoles) {
        this.editRoles = editRoles;
    }

    public RdmViewEditRoleConfig[] getViewRoles() {
        return viewRoles;
    }

    public void setViewRoles(RdmViewEditRoleConfig[] viewRoles) {
        this.viewRoles = viewRoles;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
