/*
 * Mutable bean holding one role's five permission flags on an entity, filled through its setters.
 * Every flag starts false, so a new instance grants nothing until set, and the role name stays
 * null until setRole is called.
 */
package com.garnolor.rdm.manager;

/**
 * Permissions of one role on an entity: view, edit, create, delete and confirm.
 */
public class RdmEntityRolesPermissions {
    private String role;
    private boolean view;
    private boolean edit;
    private boolean create;
    private boolean delete;
    /**
     * Independent of edit: setting edit to true leaves confirm false.
     */
    private boolean confirm;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public boolean isView() {
        return view;
    }

    public void setView(boolean view) {
        this.view = view;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public boolean isCreate() {
        return create;
    }

    public void setCreate(boolean create) {
        this.create = create;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isConfirm() {
        return confirm;
    }

    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }
}
